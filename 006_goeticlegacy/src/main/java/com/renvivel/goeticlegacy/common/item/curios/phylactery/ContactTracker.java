/*
 * Keeps progress counters for a deep bond in a "Contact" compound inside a caller-supplied tag:
 * projection summons, total bond ticks, damage taken and projection deaths. Every accessor goes
 * through contact(), which creates an empty Contact compound when it is missing, so reads on a
 * non-null parent also change that parent. hasProgress tests for the compound without creating it.
 * isEligible requires all four thresholds at once. clearAll drops the whole compound, which resets
 * all counters and the deep-bond flag.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public final class ContactTracker {
    public static final int REQUIRED_PROJECTION_SUMMONS = 10;
    /**
     * At 20 ticks per second, 120000 ticks is 100 minutes of accumulated bond time.
     */
    public static final long REQUIRED_BOND_DURATION_TICKS = 120000L;
    /**
     * This multiplies the servant's max health; for example, 40 max health needs at least 100
     * total damage taken.
     */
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

    private static CompoundTag contact(CompoundTag parent) {
        // 10 is the NBT compound type id. A Contact key that holds another type is overwritten
        // with an empty compound.
        if (!parent.m_128425_(TAG_CONTACT, 10)) {
            parent.m_128365_(TAG_CONTACT, new CompoundTag());
        }
        return parent.m_128469_(TAG_CONTACT);
    }

    public static int getProjectionSummons(CompoundTag parent) {
        return contact(parent).m_128451_(KEY_SUMMONS);
    }

    public static void incrementProjectionSummons(CompoundTag parent) {
        CompoundTag c = contact(parent);
        c.m_128405_(KEY_SUMMONS, c.m_128451_(KEY_SUMMONS) + 1);
    }

    public static long getBondDurationTicks(CompoundTag parent) {
        // Missing keys read as zero, so a new parent starts every counter at 0.
        return contact(parent).m_128454_(KEY_DURATION);
    }

    public static void addBondDuration(CompoundTag parent, long ticks) {
        CompoundTag c = contact(parent);
        // Duration is kept as a long and grows by whatever the caller passes, including negative
        // values.
        c.m_128356_(KEY_DURATION, c.m_128454_(KEY_DURATION) + ticks);
    }

    public static float getTotalDamageTaken(CompoundTag parent) {
        return contact(parent).m_128457_(KEY_DAMAGE);
    }

    public static void addTotalDamage(CompoundTag parent, float amount) {
        CompoundTag c = contact(parent);
        c.m_128350_(KEY_DAMAGE, c.m_128457_(KEY_DAMAGE) + amount);
    }

    public static int getProjectionDeaths(CompoundTag parent) {
        return contact(parent).m_128451_(KEY_DEATHS);
    }

    public static void incrementProjectionDeaths(CompoundTag parent) {
        CompoundTag c = contact(parent);
        c.m_128405_(KEY_DEATHS, c.m_128451_(KEY_DEATHS) + 1);
    }

    /**
     * This does not call contact(), so checking for progress never adds an empty Contact compound
     * to the tag.
     */
    public static boolean hasProgress(@Nullable CompoundTag parent) {
        return parent != null && parent.m_128425_(TAG_CONTACT, 10);
    }

    public static boolean isDeepBondReached(CompoundTag parent) {
        // The null check comes before contact(). A non-null parent without progress gets an empty
        // Contact created as a side effect and returns false.
        return parent != null && contact(parent).m_128471_(KEY_DEEP);
    }

    public static void setDeepBondReached(CompoundTag parent, boolean value) {
        contact(parent).m_128379_(KEY_DEEP, value);
    }

    public static boolean isEligible(CompoundTag parent, float servantMaxHealth) {
        CompoundTag c = contact(parent);
        // Each counter must reach its threshold; for example, 10 summons, 120000 ticks, 100 damage
        // for a servant with 40 max health, and 2 deaths. Any one counter below its threshold
        // fails the check.
        return c.m_128451_(KEY_SUMMONS) >= REQUIRED_PROJECTION_SUMMONS
                && c.m_128454_(KEY_DURATION) >= REQUIRED_BOND_DURATION_TICKS
                && c.m_128457_(KEY_DAMAGE) >= servantMaxHealth * REQUIRED_DAMAGE_MULTIPLIER
                && c.m_128451_(KEY_DEATHS) >= REQUIRED_PROJECTION_DEATHS;
    }

    public static void clearAll(CompoundTag parent) {
        if (parent != null) parent.m_128473_(TAG_CONTACT);
    }
}
