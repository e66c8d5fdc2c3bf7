/*
 * Keeps four running counters for a pact challenge (projection summons, bond ticks, damage taken
 * and projection deaths) plus a deep-bond flag, all inside a Contact compound under the caller's
 * tag. Every getter, adder and the deep-bond methods go through contact(), which creates that
 * compound when it is missing, so even a read leaves an empty Contact entry in the parent.
 * isEligible compares the counters against the fixed thresholds, scaling the damage threshold by
 * the servant's max health. clearAll drops the whole compound to reset progress.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * 契约挑战累计状态，保存在父 NBT 的 "Contact" 子标签中。
 */
public final class ContactTracker {

    // ==================== 阈值 ====================

    /** 投影召唤次数 */
    public static final int REQUIRED_PROJECTION_SUMMONS = 10;
    /** 绑定持续 tick */
    public static final long REQUIRED_BOND_DURATION_TICKS = 120_000L;
    /** 累计受击乘子（× 仆从最大生命值） */
    public static final float REQUIRED_DAMAGE_MULTIPLIER = 2.5f;
    /** 投影死亡次数 */
    public static final int REQUIRED_PROJECTION_DEATHS = 2;

    private static final String TAG_CONTACT = "Contact";

    private static final String KEY_SUMMONS = "ProjectionSummons";
    private static final String KEY_DURATION = "BondDurationTicks";
    private static final String KEY_DAMAGE = "TotalDamageTaken";
    private static final String KEY_DEATHS = "ProjectionDeaths";
    /** deep bond reached 标志的 NBT 键 */
    private static final String KEY_DEEP = "DeepBondReached";

    private ContactTracker() {
    }

    /**
     * Returns the Contact child, first inserting an empty one if the parent lacks it, so writes
     * through the returned tag land in the parent and missing keys read as zero or false.
     */
    private static CompoundTag contact(CompoundTag parent) {
        if (!parent.m_128425_(TAG_CONTACT, 10)) parent.m_128365_(TAG_CONTACT, new CompoundTag());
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
        return contact(parent).m_128454_(KEY_DURATION);
    }

    public static void addBondDuration(CompoundTag parent, long ticks) {
        CompoundTag c = contact(parent);
        // There is no clamping, so a negative ticks value lowers the stored total.
        c.m_128356_(KEY_DURATION, c.m_128454_(KEY_DURATION) + ticks);
    }

    public static float getTotalDamageTaken(CompoundTag parent) {
        return contact(parent).m_128457_(KEY_DAMAGE);
    }

    public static void addTotalDamage(CompoundTag parent, float amount) {
        CompoundTag c = contact(parent);
        // Damage builds up as a float sum of every reported amount, with no cap.
        c.m_128350_(KEY_DAMAGE, c.m_128457_(KEY_DAMAGE) + amount);
    }

    public static int getProjectionDeaths(CompoundTag parent) {
        return contact(parent).m_128451_(KEY_DEATHS);
    }

    public static void incrementProjectionDeaths(CompoundTag parent) {
        CompoundTag c = contact(parent);
        c.m_128405_(KEY_DEATHS, c.m_128451_(KEY_DEATHS) + 1);
    }

    /** 是否存在累计进度 */
    public static boolean hasProgress(@Nullable CompoundTag parent) {
        // Checks only that the compound is present and does not create it; a null parent counts as
        // no progress, and an empty Contact left by an earlier getter still counts.
        return parent != null && parent.m_128425_(TAG_CONTACT, 10);
    }

    public static boolean isDeepBondReached(CompoundTag parent) {
        // A null parent reads as not reached; for a non-null parent the lookup creates Contact if
        // it is missing.
        return parent != null && contact(parent).m_128471_(KEY_DEEP);
    }

    public static void setDeepBondReached(CompoundTag parent, boolean value) {
        contact(parent).m_128379_(KEY_DEEP, value);
    }

    /**
     * 标记 deep bond reached；已 reached 时返回 false。
     */
    public static boolean markDeepBondReached(CompoundTag parent) {
        // Returns true only on the first change from unset to set, so a caller can run a one-time
        // effect; a repeat call writes nothing and returns false.
        if (isDeepBondReached(parent)) return false;
        setDeepBondReached(parent, true);
        return true;
    }

    /**
     * 四类阈值全部满足判定。
     *
     * @param servantMaxHealth 仆从最大生命值
     */
    public static boolean isEligible(CompoundTag parent, float servantMaxHealth) {
        CompoundTag c = contact(parent);
        // Example with servantMaxHealth 20: damage must reach 20 × 2.5 = 50, together with at
        // least 10 summons, 120000 bond ticks and 2 deaths; missing keys read as 0 and fail.
        return c.m_128451_(KEY_SUMMONS) >= REQUIRED_PROJECTION_SUMMONS
                && c.m_128454_(KEY_DURATION) >= REQUIRED_BOND_DURATION_TICKS
                && c.m_128457_(KEY_DAMAGE) >= servantMaxHealth * REQUIRED_DAMAGE_MULTIPLIER
                && c.m_128451_(KEY_DEATHS) >= REQUIRED_PROJECTION_DEATHS;
    }

    /** 清空累计状态。 */
    public static void clearAll(CompoundTag parent) {
        // Removing the compound resets all four counters and the deep-bond flag at once; a null
        // parent is ignored.
        if (parent != null) parent.m_128473_(TAG_CONTACT);
    }
}
