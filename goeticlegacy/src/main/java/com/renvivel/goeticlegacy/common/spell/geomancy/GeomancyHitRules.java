/*
 * Validated per-contact tick durations, a level cap and upgrade settings for geomancy statuses,
 * stored in and loaded from a compound tag. save writes each field under its own name. load
 * rebuilds the rules through the constructor, so invalid stored values fall back to UNCONFIGURED
 * instead of throwing.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import net.minecraft.nbt.CompoundTag;

/** Authoritative authored geomancy atoms for one damaging contact. Minecraft ticks. */
public record GeomancyHitRules(
        int deteriorationTicks,
        int earthboundTicks,
        int starTicks,
        int maxLevel,
        double starUpgradeChance,
        boolean refreshDeterioration,
        boolean refreshStar) {
    /** Fallback state for carriers whose stored rules are missing or invalid. */
    public static final GeomancyHitRules UNCONFIGURED =
            new GeomancyHitRules(0, 0, 0, 128, 0.0, false, false);

    /**
     * Tick counts must be non-negative, maxLevel must be from 1 to 128 inclusive, and
     * starUpgradeChance must be a finite value from 0.0 to 1.0.
     */
    public GeomancyHitRules {
        if (deteriorationTicks < 0 || earthboundTicks < 0 || starTicks < 0
                || maxLevel < 1 || maxLevel > 128 || !Double.isFinite(starUpgradeChance)
                || starUpgradeChance < 0.0 || starUpgradeChance > 1.0) {
            throw new IllegalArgumentException("invalid geomancy hit rules");
        }
    }

    /**
     * Returns the constant 0.5 for every rules value. It is not saved, so loaded rules return it
     * too.
     */
    public double deteriorationUpgradeChance() {
        return 0.5;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Deterioration", deteriorationTicks);
        tag.m_128405_("Earthbound", earthboundTicks);
        tag.m_128405_("Star", starTicks);
        tag.m_128405_("MaxLevel", maxLevel);
        tag.m_128347_("StarChance", starUpgradeChance);
        tag.m_128379_("RefreshDeterioration", refreshDeterioration);
        tag.m_128379_("RefreshStar", refreshStar);
        return tag;
    }

    public static GeomancyHitRules load(CompoundTag tag) {
        try {
            // Absent keys read as zero or false, so a missing MaxLevel fails the range check and
            // yields UNCONFIGURED.
            return new GeomancyHitRules(tag.m_128451_("Deterioration"), tag.m_128451_("Earthbound"),
                    tag.m_128451_("Star"), tag.m_128451_("MaxLevel"), tag.m_128459_("StarChance"),
                    tag.m_128471_("RefreshDeterioration"), tag.m_128471_("RefreshStar"));
        } catch (IllegalArgumentException ignored) {
            // Invalid stored rules fall back to the unconfigured sentinel.
            return UNCONFIGURED;
        }
    }
}
