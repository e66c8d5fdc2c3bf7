/*
 * Six prefab rarity levels, each with either a ChatFormatting colour or a custom format code.
 * applyTo styles text, and getDisplayName styles the translation key
 * "rarity.goeticlegacy.prefab.<name>" the same way. The parsers accept names in any letter case.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Rarity levels for prefabs.
 */
public enum PrefabRarity {
    INITIATE(ChatFormatting.WHITE, null),
    COMMON(ChatFormatting.GRAY, null),
    UNCOMMON(ChatFormatting.GREEN, null),
    RARE(ChatFormatting.BLUE, null),
    EPIC(ChatFormatting.GOLD, null),
    /**
     * TRANSCENDENT has no colour, so getColor returns null for it.
     */
    TRANSCENDENT(null, "§g§l");

    @Nullable
    private final ChatFormatting color;
    @Nullable
    private final String formatCode; // For '§g§l' and other custom formats

    PrefabRarity(@Nullable ChatFormatting color, @Nullable String formatCode) {
        this.color = color;
        this.formatCode = formatCode;
    }

    @Nullable
    public ChatFormatting getColor() {
        return color;
    }

    public MutableComponent applyTo(Component component) {
        // When a format code is set, the text is made bold; otherwise the level's colour is
        // applied.
        if (formatCode != null) {
            // If it's one of our special '§g' formats
            return component.m_6879_().m_130940_(ChatFormatting.BOLD);
        }
        // Standard Minecraft formatting
        return component.m_6879_().m_130940_(color);
    }

    public String getSerializedName() {
        // EPIC gives "epic", which also forms the translation key.
        return name().toLowerCase(Locale.ROOT);
    }

    public Component getDisplayName() {
        // Return the rarity name itself, translated
        return applyTo(Component.m_237115_("rarity.goeticlegacy.prefab." + getSerializedName()));
    }

    @Nullable
    public static PrefabRarity fromString(@Nullable String value) {
        // Null, empty and unknown names give null rather than throwing; "rare" and "Rare" both
        // give RARE.
        if (value == null || value.isEmpty()) return null;
        try {
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Example: "legendary" with default COMMON gives COMMON.
     */
    public static PrefabRarity fromStringOrDefault(@Nullable String value, PrefabRarity def) {
        PrefabRarity rarity = fromString(value);
        return rarity != null ? rarity : def;
    }
}
