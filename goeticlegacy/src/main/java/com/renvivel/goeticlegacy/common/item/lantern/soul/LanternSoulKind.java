/*
 * Enumerates the lantern soul kinds, each with an id under the goeticlegacy namespace, an optional
 * correction id under lantern_soul/, and damage and health values for the corrected and normal
 * states. damage and health read Config for the kinds they single out and fall back to constructor
 * fields otherwise, and parse maps a full id string back to its kind.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.Config;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public enum LanternSoulKind {
    BROOD_MOTHER("brood_mother", 0.75, 1.0, 0.25, 0.5),
    BONE_LORD("bone_lord", 0.5, 0.75),
    SKULL_LORD("skull_lord", 0.5, 0.75),
    WITHER_NECROMANCER("wither_necromancer", 0.5, 0.75),
    WIGHT("wight", 0.5, 0.75),
    WITHER("wither", true),
    APOSTLE("apostle", true),
    CRONE("crone", true),
    MINISTER("minister"),
    VIZIER("vizier", true),
    HERESIARCH("heresiarch", true),
    ENDER_KEEPER("ender_keeper", true),
    REDSTONE_GOLEM("redstone_golem", true),
    GENERIC("generic", true),
    ENDER_DRAGON("ender_dragon", true),
    ENDERSENT("endersent", 0.5, 0.75),
    REDSTONE_MONSTROSITY("redstone_monstrosity", true);

    private final ResourceLocation id;
    @Nullable
    private final ResourceLocation correction;
    private final double damage;
    private final double correctedDamage;
    private final double health;
    private final double correctedHealth;

    /**
     * Single-argument constants get no correction id; MINISTER is the only such constant.
     */
    LanternSoulKind(String path) {
        this(path, false);
    }

    LanternSoulKind(String path, boolean correction) {
        this.id = new ResourceLocation("goeticlegacy", path);
        this.correction = correction ? new ResourceLocation("goeticlegacy", "lantern_soul/" + path) : null;
        // Kinds built without numbers report 0.0 for every fallback value.
        this.damage = this.correctedDamage = this.health = this.correctedHealth = 0.0D;
    }

    LanternSoulKind(String path, double damage, double correctedDamage) {
        this(path, damage, correctedDamage, 0.0D, 0.0D);
    }

    /**
     * The numeric constructors always create a correction id, so MINISTER is the only kind whose
     * correction() returns null.
     */
    LanternSoulKind(String path, double damage, double correctedDamage, double health, double correctedHealth) {
        this.id = new ResourceLocation("goeticlegacy", path);
        this.correction = new ResourceLocation("goeticlegacy", "lantern_soul/" + path);
        this.damage = damage;
        this.correctedDamage = correctedDamage;
        this.health = health;
        this.correctedHealth = correctedHealth;
    }

    public ResourceLocation id() {
        return this.id;
    }

    @Nullable
    public ResourceLocation correction() {
        return this.correction;
    }

    // Brood and school souls read their damage from the config; the rest use the constructor values.
    public double damage(boolean corrected) {
        // Every kind reaching the default branch was built with the boolean or single-argument
        // constructor, so that branch yields 0.0.
        return switch (this) {
            case BROOD_MOTHER -> Config.read(corrected ? Config.LANTERN_SOULS.broodCorrectedDamage : Config.LANTERN_SOULS.broodDamage);
            case BONE_LORD, SKULL_LORD, WITHER_NECROMANCER, WIGHT, ENDERSENT ->
                    Config.read(corrected ? Config.LANTERN_SOULS.schoolCorrectedDamage : Config.LANTERN_SOULS.schoolDamage);
            default -> corrected ? correctedDamage : damage;
        };
    }

        public double health(boolean corrected) {
            // Only BROOD_MOTHER reads health from Config; every other kind returns 0.0, since the
            // school constants pass 0.0 for health through the three-argument constructor.
            return this == BROOD_MOTHER ? Config.read(corrected ? Config.LANTERN_SOULS.broodCorrectedHealth : Config.LANTERN_SOULS.broodHealth) : corrected ? correctedHealth : health;
        }

    public static Optional<LanternSoulKind> parse(String value) {
        // Strings over 256 characters are rejected before the scan; matching compares the full id,
        // so "goeticlegacy:wight" returns WIGHT while "wight" returns empty.
        if (value.length() > 256) return Optional.empty();
        for (LanternSoulKind kind : values()) if (kind.id.toString().equals(value)) return Optional.of(kind);
        return Optional.empty();
    }
}
