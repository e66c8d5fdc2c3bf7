// Stand-in for net.minecraft.ChatFormatting (host/library type; only what the mod uses).
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    BLACK("BLACK", '0', 0x000000),
    DARK_BLUE("DARK_BLUE", '1', 0x0000AA),
    DARK_GREEN("DARK_GREEN", '2', 0x00AA00),
    DARK_AQUA("DARK_AQUA", '3', 0x00AAAA),
    DARK_RED("DARK_RED", '4', 0xAA0000),
    DARK_PURPLE("DARK_PURPLE", '5', 0xAA00AA),
    GOLD("GOLD", '6', 0xFFAA00),
    GRAY("GRAY", '7', 0xAAAAAA),
    DARK_GRAY("DARK_GRAY", '8', 0x555555),
    BLUE("BLUE", '9', 0x5555FF),
    GREEN("GREEN", 'a', 0x55FF55),
    AQUA("AQUA", 'b', 0x55FFFF),
    RED("RED", 'c', 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 0xFF55FF),
    YELLOW("YELLOW", 'e', 0xFFFF55),
    WHITE("WHITE", 'f', 0xFFFFFF),
    OBFUSCATED("OBFUSCATED", 'k', true),
    BOLD("BOLD", 'l', true),
    STRIKETHROUGH("STRIKETHROUGH", 'm', true),
    UNDERLINE("UNDERLINE", 'n', true),
    ITALIC("ITALIC", 'o', true),
    RESET("RESET", 'r', false);

    private final String name;
    private final char code;
    private final boolean isFormat;
    private final Integer color;

    ChatFormatting(String name, char code, int color) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.code = code;
        this.isFormat = false;
        this.color = color;
    }

    ChatFormatting(String name, char code, boolean isFormat) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.code = code;
        this.isFormat = isFormat;
        this.color = null;
    }

    public static ChatFormatting m_126645_(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatFormatting formatting : values()) {
            if (formatting.code == lower) return formatting;
        }
        return null;
    }

    /** The text without its § formatting codes. */
    public static String m_126649_(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9A-FK-OR]", "");
    }

    /**
     * Matches the lowercased name with its underscores kept, so "dark_blue" finds DARK_BLUE and
     * "darkblue" gives null in this stub, unlike Minecraft, which removes every character outside
     * a to z from both names before comparing.
     */
    public static ChatFormatting getByName(String name) {
        if (name == null) return null;
        for (ChatFormatting formatting : values()) {
            if (formatting.name.equals(name.toLowerCase(Locale.ROOT))) return formatting;
        }
        return null;
    }

    public char m_178510_() {
        return code;
    }

    public boolean m_126661_() {
        return isFormat;
    }

    public boolean m_126664_() {
        return !isFormat && this != RESET;
    }

    public Integer m_126665_() {
        return color;
    }

    public String m_126666_() {
        return name;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
