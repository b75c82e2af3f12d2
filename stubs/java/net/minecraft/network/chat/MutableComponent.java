/* Host stand-in for Minecraft's MutableComponent (see README): text or translation key, formats, siblings. */
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Map<String, Map<String, String>> LANG = new ConcurrentHashMap<>();

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<ChatFormatting> formats = new ArrayList<>();
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** withStyle(format). */
    public MutableComponent m_130940_(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    /** withStyle(formats...). */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        this.formats.addAll(Arrays.asList(formats));
        return this;
    }

    /** append(String). */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** append(Component). */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.formats.addAll(formats);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text != null ? text : translate());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    private String translate() {
        int dot = key.indexOf('.');
        int next = dot < 0 ? -1 : key.indexOf('.', dot + 1);
        // The file is picked from the key's second dot-separated segment (for example
        // "block.mymod.thing" gives "mymod"), and only en_us is read from the class path. The real
        // client merges language files from all loaded resources.
        String namespace = dot < 0 ? "minecraft" : key.substring(dot + 1, next < 0 ? key.length() : next);
        String pattern = LANG.computeIfAbsent(namespace, MutableComponent::loadLang).getOrDefault(key, key);
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            // Uses String.format and falls back to the raw pattern on error. The real translatable
            // contents parse %s and %1$s with their own formatter.
            return String.format(pattern, plain);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    /** Reads assets/<namespace>/lang/en_us.json from the class path: one flat object of strings. */
    private static Map<String, String> loadLang(String namespace) {
        Map<String, String> map = new HashMap<>();
        try (InputStream in = MutableComponent.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return map;
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int[] at = {0};
            while (true) {
                String k = nextString(json, at);
                if (k == null) break;
                String v = nextString(json, at);
                if (v == null) break;
                map.put(k, v);
            }
        } catch (IOException e) {
            // no translations: keys are shown as they are
        }
        return map;
    }

    private static String nextString(String json, int[] at) {
        int start = json.indexOf('"', at[0]);
        if (start < 0) return null;
        StringBuilder sb = new StringBuilder();
        int i = start + 1;
        while (i < json.length()) {
            char c = json.charAt(i++);
            if (c == '"') break;
            if (c == '\\' && i < json.length()) {
                char e = json.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(json.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        at[0] = i;
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Compares flattened text and formats. Vanilla compares contents, style and siblings.
        return o instanceof MutableComponent m && getString().equals(m.getString()) && formats.equals(m.formats);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
