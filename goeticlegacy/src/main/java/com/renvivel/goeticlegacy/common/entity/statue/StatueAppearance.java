/*
 * Holds the three statue looks, each with a save key, a purple flag and an emissive flag. save
 * writes the key and the glow flag. load matches the key first, falls back to the glow flag, and
 * otherwise defaults to GLOWING.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public enum StatueAppearance {
    STONE("stone", false, false),
    PURPLE("purple", true, false),
    GLOWING("glowing", true, true);

    private final String key;
    private final boolean purple;
    private final boolean emissive;

    StatueAppearance(String key, boolean purple, boolean emissive) {
        this.key = key;
        this.purple = purple;
        this.emissive = emissive;
    }

    public boolean purple() { return purple; }

    public boolean emissive() { return emissive; }

    public StatueAppearance next() {
        StatueAppearance[] values = values();
        // Wraps around: GLOWING goes back to STONE.
        return values[(ordinal() + 1) % values.length];
    }

    public void save(CompoundTag tag) {
        tag.m_128359_("StatueAppearance", key);
        tag.m_128379_("StatueGlow", emissive);
    }

    public static StatueAppearance load(@Nullable CompoundTag tag) {
        if (tag != null) {
            // Without a known appearance key, fall back to the plain glow flag.
            for (StatueAppearance appearance : values()) {
                if (appearance.key.equals(tag.m_128461_("StatueAppearance"))) return appearance;
            }
            // Only a stored false glow gives STONE; a true or absent flag, or a null tag, gives
            // GLOWING.
            if (tag.m_128441_("StatueGlow") && !tag.m_128471_("StatueGlow")) return STONE;
        }
        return GLOWING;
    }
}
