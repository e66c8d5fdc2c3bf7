/*
 * Keeps a servant's bond progress in a Contact compound inside a parent tag: projection summons,
 * bond ticks, damage taken, projection deaths and a deep-bond flag. Every getter and setter goes
 * through contact(), which stores an empty Contact when none exists. So even a read leaves the
 * parent changed, and hasProgress is true afterward. isEligible compares all four counters with
 * Config values to decide whether the bond is complete.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.renvivel.goeticlegacy.Config;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public final class ContactTracker {
    public static final int REQUIRED_PROJECTION_SUMMONS = 10;
    public static final long REQUIRED_BOND_DURATION_TICKS = 120_000;
    public static final float REQUIRED_DAMAGE_MULTIPLIER = 2.5f;
    public static final int REQUIRED_PROJECTION_DEATHS = 2;

    private static final String TAG_CONTACT = "Contact";
    private static final String KEY_SUMMONS = "ProjectionSummons";
    private static final String KEY_DURATION = "BondDurationTicks";
    private static final String KEY_DAMAGE = "TotalDamageTaken";
    private static final String KEY_DEATHS = "ProjectionDeaths";
    private static final String KEY_DEEP = "DeepBondReached";

    private ContactTracker() {
    }

    /**
     * When no compound sits under Contact, a new empty one is stored first, so callers always get
     * a child attached to the parent.
     */
    private static CompoundTag contact(CompoundTag parent) {
        if (!parent.m_128425_(TAG_CONTACT, 10)) {
            parent.m_128365_(TAG_CONTACT, new CompoundTag());
        }
        return parent.m_128469_(TAG_CONTACT);
    }

    public static int getProjectionSummons(CompoundTag parent) {
        return contact(parent).m_128451_(KEY_SUMMONS);
    }

    public static void incrementProjectionSummons(CompoundTag parent) {
        var c = contact(parent);
        // A fresh Contact has no count, which reads as zero, so the first call stores 1.
        c.m_128405_(KEY_SUMMONS, c.m_128451_(KEY_SUMMONS) + 1);
    }

    public static long getBondDurationTicks(CompoundTag parent) {
        return contact(parent).m_128454_(KEY_DURATION);
    }

    public static void addBondDuration(CompoundTag parent, long ticks) {
        var c = contact(parent);
        // Ticks are added as given, with no cap or sign check.
        c.m_128356_(KEY_DURATION, c.m_128454_(KEY_DURATION) + ticks);
    }

    public static float getTotalDamageTaken(CompoundTag parent) {
        return contact(parent).m_128457_(KEY_DAMAGE);
    }

    public static void addTotalDamage(CompoundTag parent, float amount) {
        var c = contact(parent);
        c.m_128350_(KEY_DAMAGE, c.m_128457_(KEY_DAMAGE) + amount);
    }

    public static int getProjectionDeaths(CompoundTag parent) {
        return contact(parent).m_128451_(KEY_DEATHS);
    }

    public static void incrementProjectionDeaths(CompoundTag parent) {
        var c = contact(parent);
        c.m_128405_(KEY_DEATHS, c.m_128451_(KEY_DEATHS) + 1);
    }

    public static boolean hasProgress(@Nullable CompoundTag parent) {
        // Looks for the child without calling contact(), so it never creates one, and it accepts
        // null.
        return parent != null && parent.m_128425_(TAG_CONTACT, 10);
    }

    public static boolean isDeepBondReached(CompoundTag parent) {
        // The null guard lets callers ask before any tag exists; for a non-null parent, contact()
        // still creates an empty Contact.
        return parent != null && contact(parent).m_128471_(KEY_DEEP);
    }

    public static void setDeepBondReached(CompoundTag parent, boolean value) {
        contact(parent).m_128379_(KEY_DEEP, value);
    }

    /**
     * Returns true only on the false-to-true change, which lets a caller run a one-time effect;
     * later calls return false.
     */
    public static boolean markDeepBondReached(CompoundTag parent) {
        if (isDeepBondReached(parent)) return false;
        setDeepBondReached(parent, true);
        return true;
    }

    /**
     * All four thresholds must hold, and the damage one scales with the servant: with max health
     * 20 and a configured multiplier of 2.5, it needs at least 50 total damage taken.
     */
    public static boolean isEligible(CompoundTag parent, float servantMaxHealth) {
        var c = contact(parent);
        return c.m_128451_(KEY_SUMMONS) >= Config.read(Config.LANTERN_SOULS.contractBondSummons)
                && c.m_128454_(KEY_DURATION) >= Config.read(Config.LANTERN_SOULS.contractBondDurationTicks)
                && c.m_128457_(KEY_DAMAGE) >= servantMaxHealth * Config.read(Config.LANTERN_SOULS.contractBondDamageMultiplier).floatValue()
                && c.m_128451_(KEY_DEATHS) >= Config.read(Config.LANTERN_SOULS.contractBondDeaths);
    }

    /**
     * Drops the whole Contact, deep-bond flag included; null is ignored.
     */
    public static void clearAll(CompoundTag parent) {
        if (parent != null) {
            parent.m_128473_(TAG_CONTACT);
        }
    }
}
