/* Host stand-in for Mojang's InputConstants (see README): keys and their names, and isKeyDown reading
   the keys the host pressed (host.ClientHost) instead of a GLFW window. */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * Keys are made on first request and cached in one map per type, so each code gives a single Key
 * per type. KEYSYM names come from the fixed code table in keyName. isKeyDown answers from PRESSED
 * and ignores its window argument. getKey by name returns the unknown key when neither the cache
 * nor codes 32 to 348 match.
 */
public final class InputConstants {
    /** Key codes the host holds down right now. */
    public static final Set<Integer> PRESSED = ConcurrentHashMap.newKeySet();

    /** UNKNOWN: the "no key" key. */
    public static final Key f_84822_ = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    /** getKey(keyCode, scanCode). */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** isKeyDown(window, key). */
    public static boolean m_84830_(long window, int key) {
        return PRESSED.contains(key);
    }

    /** getKey(name), e.g. "key.keyboard.z". */
    public static Key m_84851_(String name) {
        for (Type type : Type.values()) {
            for (Key key : type.keys.values()) {
                if (key.name.equals(name)) return key;
            }
        }
        for (int code = 32; code < 349; code++) {
            Key key = Type.KEYSYM.getOrCreate(code);
            if (key.name.equals(name)) return key;
        }
        return f_84822_;
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** getOrCreate. */
        public Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                key = new Key(this, value);
                keys.put(value, key);
            }
            return key;
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
            this.name = type == Type.KEYSYM ? type.prefix + "." + keyName(value) : type.prefix + "." + value;
        }

        /** getType. */
        public Type m_84868_() {
            return type;
        }

        /** getValue. */
        public int m_84873_() {
            return value;
        }

        /** getName. */
        public String m_84874_() {
            return name;
        }

        /** getDisplayName. */
        public Component m_84875_() {
            return Component.m_237113_(displayName());
        }

        String displayName() {
            if (value == -1) return "Not Bound";
            if (type != Type.KEYSYM) return name;
            String n = keyName(value);
            if (n.length() == 1) return n.toUpperCase();
            return switch (n) {
                case "up" -> "Up Arrow";
                case "down" -> "Down Arrow";
                case "left" -> "Left Arrow";
                case "right" -> "Right Arrow";
                case "left.shift" -> "Left Shift";
                case "right.shift" -> "Right Shift";
                case "left.control" -> "Left Control";
                case "right.control" -> "Right Control";
                case "left.alt" -> "Left Alt";
                default -> Character.toUpperCase(n.charAt(0)) + n.substring(1);
            };
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The game's name part for a GLFW key code. */
    private static String keyName(int code) {
        if (code >= 'A' && code <= 'Z' || code >= '0' && code <= '9') return String.valueOf((char) Character.toLowerCase(code));
        if (code >= 290 && code <= 314) return "f" + (code - 289);
        return switch (code) {
            case -1 -> "unknown";
            case 32 -> "space";
            case 256 -> "escape";
            case 257 -> "enter";
            case 258 -> "tab";
            case 259 -> "backspace";
            case 261 -> "delete";
            case 262 -> "right";
            case 263 -> "left";
            case 264 -> "down";
            case 265 -> "up";
            case 340 -> "left.shift";
            case 341 -> "left.control";
            case 342 -> "left.alt";
            case 344 -> "right.shift";
            case 345 -> "right.control";
            case 346 -> "right.alt";
            default -> String.valueOf(code);
        };
    }
}
