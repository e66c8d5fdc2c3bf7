// Stand-in for com.mojang.blaze3d.platform.InputConstants (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.m_84895_(-1);

    /** Key for a key code, or for its scan code when the key code is unknown (-1). */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    /** Host input: a keyboard key goes down or up in the game window (what GLFW would report). */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            HELD.add(key);
        } else {
            HELD.remove(key);
        }
    }

    /** Whether the key is held in the game window (the only window here), as the host reported it. */
    public static boolean m_84830_(long window, int key) {
        return HELD.contains(key);
    }

    public static boolean isKeyDown(long window, int key) {
        return m_84830_(window, key);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(defaultPrefix + "." + (v == -1 ? "unknown" : v), this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public Type getType() {
            return m_84868_();
        }

        public int m_84873_() {
            return value;
        }

        public int getValue() {
            return m_84873_();
        }

        public String m_84874_() {
            return name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
