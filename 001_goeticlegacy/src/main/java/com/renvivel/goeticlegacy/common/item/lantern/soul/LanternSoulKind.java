/*
 * Lists the lantern soul kinds. Each has an id in the goeticlegacy namespace, an optional
 * correction id of the form goeticlegacy:lantern_soul/<path>, and damage and health bonuses with
 * plain and corrected values. parse maps a full id string back to its kind.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** Lantern soul kinds with their damage and health bonuses. */
public enum LanternSoulKind {
    /**
     * The numbers after the path are damage, corrected damage, health and corrected health, in
     * that order. So BROOD_MOTHER gives damage(true) 1.00 and health(false) 0.25.
     */
    BROOD_MOTHER("brood_mother", 0.75d, 1.00d, 0.25d, 0.50d),
    BONE_LORD("bone_lord", 0.50d, 0.75d, 0.0d, 0.0d),
    SKULL_LORD("skull_lord", 0.50d, 0.75d, 0.0d, 0.0d),
    WITHER_NECROMANCER("wither_necromancer", 0.50d, 0.75d, 0.0d, 0.0d),
    WIGHT("wight", 0.50d, 0.75d, 0.0d, 0.0d),
    WITHER("wither", true),
    APOSTLE("apostle", true),
    CRONE("crone", true),
    /**
     * Built with no correction id, so correction() returns null for it.
     */
    MINISTER("minister"),
    VIZIER("vizier", true),
    HERESIARCH("heresiarch", true),
    ENDER_KEEPER("ender_keeper", true),
    REDSTONE_GOLEM("redstone_golem", true),
    GENERIC("generic", true),
    ENDER_DRAGON("ender_dragon", true),
    ENDERSENT("endersent", 0.50d, 0.75d, 0.0d, 0.0d),
    REDSTONE_MONSTROSITY("redstone_monstrosity", true);

    private final ResourceLocation id;
    @Nullable private final ResourceLocation correction;
    private final double damage;
    private final double correctedDamage;
    private final double health;
    private final double correctedHealth;

    LanternSoulKind(String path) {
        this(path, false);
    }

    /**
     * A true flag creates a correction id but leaves all four bonuses at zero.
     */
    LanternSoulKind(String path, boolean correctionDependency) {
        this.id = new ResourceLocation("goeticlegacy", path);
        this.correction = correctionDependency ? new ResourceLocation("goeticlegacy", "lantern_soul/" + path) : null;
        this.damage = this.correctedDamage = this.health = this.correctedHealth = 0.0d;
    }

    /**
     * This constructor always sets a correction id, whatever the bonus values.
     */
    LanternSoulKind(String path, double damage, double correctedDamage, double health, double correctedHealth) {
        this.id = new ResourceLocation("goeticlegacy", path);
        this.correction = new ResourceLocation("goeticlegacy", "lantern_soul/" + path);
        this.damage = damage;
        this.correctedDamage = correctedDamage;
        this.health = health;
        this.correctedHealth = correctedHealth;
    }

    public ResourceLocation id() { return id; }

    @Nullable public ResourceLocation correction() { return correction; }

    public double damage(boolean corrected) { return corrected ? correctedDamage : damage; }

    public double health(boolean corrected) { return corrected ? correctedHealth : health; }

    /**
     * Compares against the full id text, such as goeticlegacy:wight, so a bare path like wight
     * finds nothing. Strings over 256 characters are rejected before the scan.
     */
    public static Optional<LanternSoulKind> parse(String value) {
        if (value.length() > 256) return Optional.empty();
        for (LanternSoulKind kind : values()) {
            if (kind.id.toString().equals(value)) return Optional.of(kind);
        }
        return Optional.empty();
    }
}
