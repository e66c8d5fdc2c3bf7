package com.renvivel.goeticlegacy.common.structure;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Enum representing prefab rarity tiers.
 * Supports standard ChatFormatting colors and custom §-code formats.
 */
public enum PrefabRarity {
    /** Common tier - gray */
    COMMON(ChatFormatting.GRAY, null),
    /** Uncommon tier - green */
    UNCOMMON(ChatFormatting.GREEN, null),
    /** Rare tier - blue */
    RARE(ChatFormatting.BLUE, null),
    /** Epic tier - gold */
    EPIC(ChatFormatting.GOLD, null),
    /** Transcendent tier - custom format code, rendered bold */
    TRANSCENDENT(null, "§g§l");

    @Nullable
    private final ChatFormatting color;
    @Nullable
    private final String formatCode;

    PrefabRarity(@Nullable ChatFormatting color, @Nullable String formatCode) {
        this.color = color;
        this.formatCode = formatCode;
    }

    /** Gets the ChatFormatting color for vanilla tiers, null for custom tiers. */
    @Nullable
    public ChatFormatting getColor() {
        return color;
    }

    /**
     * Applies this rarity's formatting to the given component.
     * Tiers with a custom format code are rendered bold; others use their color.
     * @param component the component to format
     * @return a new mutable component with the rarity's formatting applied
     */
    public MutableComponent applyTo(Component component) {
        // Tiers with a format code ignore its characters here and get bold only, with no color,
        // because their color field is null.
        if (formatCode != null) {
            // Custom format codes are rendered as bold only
            return component.m_6879_().m_130940_(ChatFormatting.BOLD);
        }
        // For tiers without a format code the color is set in the constructor, so it is never null
        // on this path.
        return component.m_6879_().m_130940_(color);
    }

    /** Gets the serialized name (lowercase). */
    public String getSerializedName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /** Gets a translatable component for this rarity. */
    public Component getDisplayName() {
        // The key suffix comes from getSerializedName, so a tier named EPIC resolves to
        // rarity.goeticlegacy.prefab.epic.
        return applyTo(Component.m_237115_("rarity.goeticlegacy.prefab." + getSerializedName()));
    }

    /**
     * Parses a rarity string. Case-insensitive.
     * @param s the rarity string (e.g., "common", "uncommon", "rare", "epic", "transcendent")
     * @return the matching PrefabRarity, or null if invalid
     */
    @Nullable
    public static PrefabRarity fromString(@Nullable String s) {
        // Null and empty input return null before valueOf, which would otherwise throw on null.
        if (s == null || s.isEmpty()) return null;
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale, so a name like
            // "epic" matches EPIC under any locale.
            return PrefabRarity.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parses a rarity string, with a fallback if invalid.
     * @param s the rarity string
     * @param fallback the fallback value if parsing fails
     * @return the matching PrefabRarity, or fallback if invalid
     */
    public static PrefabRarity fromStringOrDefault(@Nullable String s, PrefabRarity fallback) {
        // A null fallback is passed through as is, so this returns null only when the caller
        // supplies a null fallback.
        PrefabRarity result = fromString(s);
        return result != null ? result : fallback;
    }
}
