// Stand-in for net.minecraft.network.chat.TextColor (host/library type; only what the mod uses).
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

public class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor m_131270_(ChatFormatting formatting) {
        Integer color = formatting.m_126665_();
        return color == null ? null : new TextColor(color, formatting.m_126666_());
    }

    public int m_131265_() {
        return value;
    }

    /** The legacy color's name, or #RRGGBB. */
    public String serialize() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    /** Reads what serialize writes; null when the text is neither. */
    public static TextColor parseColor(String text) {
        // Null text gives null in this stub, unlike Minecraft, whose parseColor reads the text at
        // once and throws on null.
        if (text == null) return null;
        if (text.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting formatting = ChatFormatting.getByName(text);
        return formatting == null ? null : m_131270_(formatting);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && other.value == value && java.util.Objects.equals(other.name, name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(value, name);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
