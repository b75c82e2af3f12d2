/* Host stand-in for Minecraft's KeyMapping with Forge's conflict context (see README): a named key
   binding that counts clicks and knows whether its key is held, fed by the keys the host presses. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new LinkedHashMap<>();

    private final String name;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** click(key): a press of the key counts a click on its mappings. */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            mapping.clickCount++;
        }
    }

    /** set(key, down). */
    public static void m_90837_(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            mapping.m_7249_(down);
        }
    }

    /** releaseAll. */
    public static void m_90855_() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.isDown = false;
        }
    }

    /** resetMapping: rebuilds the key to mapping lookup after keys changed. */
    public static void m_90854_() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    /** All mappings by name, as the host looks them up. */
    public static Map<String, KeyMapping> all() {
        return ALL;
    }

    /** consumeClick. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** isDown: held, and its conflict context is active. */
    public boolean m_90857_() {
        return isDown && conflictContext.isActive();
    }

    /** setDown. */
    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    /** Counts one click, as a press of its key would. */
    public void click() {
        clickCount++;
    }

    /** getName. */
    public String m_90860_() {
        return name;
    }

    /** getKey (Forge). */
    public InputConstants.Key getKey() {
        return key;
    }

    /** setKey. */
    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    /** isUnbound. */
    public boolean m_90862_() {
        return key.equals(InputConstants.f_84822_);
    }

    /** getTranslatedKeyMessage: the bound key's display name. */
    public Component m_90863_() {
        return key.m_84875_();
    }

    @Override
    public String toString() {
        return name + "=" + key.m_84874_();
    }
}
