/*
 * Rarity tiers for prefabs. Each tier styles its translated name with a single color, except the
 * last tier, which uses bold and no color. Names round-trip through lower-case serialized strings.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum PrefabRarity {
    INITIATE(ChatFormatting.WHITE, null),
    COMMON(ChatFormatting.GRAY, null),
    UNCOMMON(ChatFormatting.GREEN, null),
    RARE(ChatFormatting.BLUE, null),
    EPIC(ChatFormatting.GOLD, null),
    TRANSCENDENT(null, "§g§l");

    @Nullable
    private final ChatFormatting color;
    @Nullable
    private final String formatCode;

    PrefabRarity(@Nullable ChatFormatting color, @Nullable String formatCode) {
        this.color = color;
        this.formatCode = formatCode;
    }

    @Nullable
    public ChatFormatting getColor() {
        return color;
    }

    public MutableComponent applyTo(Component component) {
        // A tier with a format code gets only bold here. Its color is null, so callers of getColor
        // must handle null.
        if (formatCode != null) {
            return component.m_6879_().m_130940_(ChatFormatting.BOLD);
        }
        return component.m_6879_().m_130940_(color);
    }

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component getDisplayName() {
        // For example, EPIC looks up rarity.goeticlegacy.prefab.epic.
        return applyTo(Component.m_237115_("rarity.goeticlegacy.prefab." + getSerializedName()));
    }

    @Nullable
    public static PrefabRarity fromString(@Nullable String s) {
        // Parsing ignores case. Null, empty or unknown names give null instead of throwing, so
        // "rare" gives RARE and "mythic" gives null.
        if (s == null || s.isEmpty()) return null;
        try {
            return valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static PrefabRarity fromStringOrDefault(@Nullable String s, PrefabRarity def) {
        PrefabRarity r = fromString(s);
        return r != null ? r : def;
    }
}
