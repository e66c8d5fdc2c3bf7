/*
 * Reads and writes a phylactery item's persistent state directly on its stack's compound tag,
 * fetching the tag again on every call so the handler itself caches nothing. Each timed state
 * (confirm window, body, projection and guard cooldowns, just-bound window) is stored as an
 * absolute game-time deadline and tested as currentGameTime < deadline, so a deadline of 0 counts
 * as inactive for any positive game time. Body and projection cooldowns also store their total
 * length, which lets getCooldownPercent turn remaining ticks into a fraction. Pact state, the
 * bonded-servant record and contact counters are delegated to PactState, BondedServantRecord and
 * ContactTracker, which use the same tag.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * NBT 读写帮助类。所有持久状态挂在饰品的 ItemStack CompoundTag 上。
 * 每次调用都从当前 Tag 重新读取，不缓存值。
 *
 * 状态分两层：
 * - Body Out：使者本体在容器外的世界中。
 * - Projection：主动召唤出的投影实体。
 */
public class PhylacteryHandler {
    // ==== 时间常量(tick) ====
    public static final long CONFIRM_WINDOW_TICKS = 100L;            // 确认窗口时长
    /**
     * At 20 ticks per second this is three minutes.
     */
    public static final long PROJECTION_SUMMON_COOLDOWN_TICKS = 3600L;    // Projection 主动召唤冷却
    public static final long PROJECTION_DEATH_EXTRA_TICKS = 1200L;        // Projection 死亡额外惩罚
    /**
     * A fraction, not ticks: at full health a recall keeps 5% of the remaining projection
     * cooldown.
     */
    public static final float PROJECTION_RECALL_MAX_REDUCTION = 0.95F;    // 容器内高血量主动收回时的最大冷却减少比例
    public static final long PROJECTION_BODY_DEATH_EXTRA_TICKS = 12000L;  // Body Out 死亡惩罚
    /**
     * Used both as the deadline offset and as the stored total, so a fresh body cooldown shows a
     * fraction of 1.
     */
    public static final long BODY_DEATH_PROTECT_COOLDOWN_TICKS = 15600L;  // Body 冷却时长
    public static final long PROJECTION_GUARD_COOLDOWN_TICKS = 2400L;     // 被攻击触发器的主动防御冷却
    /** 刚结契窗口的长度(tick)。 */
    public static final long JUST_BOUND_WINDOW_TICKS = 20L;

    // ==== NBT 键(ContactTracker 使用的键在 ContactTracker.java 内) ====
    private static final String TAG_CONFIRM_EXPIRE = "ConfirmExpire";
    /**
     * Present only while a confirm window was opened with a target.
     */
    private static final String TAG_CONFIRM_TARGET_UUID = "ConfirmTargetUUID";
    private static final String TAG_STORED_INSIDE_VESSEL = "StoredInsideVessel";
    private static final String TAG_BODY_OUT_IN_WORLD = "BodyOutInWorld";
    private static final String TAG_BODY_OUT_ENTITY_UUID = "BodyOutEntityUUID";
    private static final String TAG_BODY_COOLDOWN_UNTIL = "BodyCooldownUntil";
    /**
     * Saved next to the deadline so fractionLeft can divide remaining ticks by it;
     * clearBodyCooldown removes only the deadline and leaves this total stored.
     */
    private static final String TAG_BODY_COOLDOWN_TOTAL = "BodyCooldownTotal";

    private static final String TAG_PROJECTION_IN_WORLD = "ProjectionInWorld";
    private static final String TAG_PROJECTION_UUID = "ProjectionEntityUUID";
    private static final String TAG_PROJECTION_COOLDOWN_UNTIL = "ProjectionCooldownUntil";
    private static final String TAG_PROJECTION_COOLDOWN_TOTAL = "ProjectionCooldownTotal";
    /**
     * The guard cooldown has no stored total; its fraction uses PROJECTION_GUARD_COOLDOWN_TICKS.
     */
    private static final String TAG_PROJECTION_GUARD_COOLDOWN_UNTIL = "ProjectionGuardCooldownUntil";

    private static final String TAG_JUST_BOUND_UNTIL = "JustBoundUntil";
    private static final String TAG_WOUNDED_IN_VESSEL = "WoundedInVessel";
    private static final String TAG_VESSEL_ID = "VesselId";
    /**
     * Baseline game time shared by consumeProgressElapsed and resetProgressClock.
     */
    private static final String TAG_LAST_PROGRESS_TIME = "LastProgressGameTime";

    /**
     * Every accessor goes through this stack, so changes land on the stack's own tag.
     */
    private final ItemStack stack;

    public PhylacteryHandler(ItemStack stack) {
        this.stack = stack;
    }

    private CompoundTag tag() {
        return stack.m_41784_();
    }

    // ==== Vessel ID & 进度计时 ====

    /** 获取或创建 VesselId，作为本容器的稳定身份标识。 */
    public UUID getOrCreateVesselId() {
        CompoundTag nbt = tag();
        // Created lazily on first call; later calls return the same id, and clearAllProgress does
        // not remove it.
        if (!nbt.m_128403_(TAG_VESSEL_ID)) {
            nbt.m_128362_(TAG_VESSEL_ID, UUID.randomUUID());
        }
        return nbt.m_128342_(TAG_VESSEL_ID);
    }

    /** 获取 VesselId 但不创建(不存在时返回 null)。 */
    @Nullable
    public UUID getVesselId() {
        // Unlike getOrCreateVesselId, this never writes to the tag.
        return tag().m_128403_(TAG_VESSEL_ID) ? tag().m_128342_(TAG_VESSEL_ID) : null;
    }

    /**
     * 读取上次进度时间并更新为当前值,返回自上次以来经过的 game-time 差(tick)。
     * 没有基线或时间未前进时返回 1。
     */
    public long consumeProgressElapsed(long currentGameTime) {
        CompoundTag nbt = tag();
        long previous = nbt.m_128454_(TAG_LAST_PROGRESS_TIME);
        // The new baseline is written before returning. For example, a previous value of 1000 and
        // a current time of 1060 return 60 and store 1060.
        nbt.m_128356_(TAG_LAST_PROGRESS_TIME, currentGameTime);
        // A previous value of 0 or less counts as no baseline. A current time equal to or before
        // the baseline also returns 1, so the result is never 0 or negative.
        return previous > 0 && currentGameTime > previous ? (currentGameTime - previous) : 1L;
    }

    /** 将进度计时基线重置为当前 game-time。 */
    public void resetProgressClock(long currentGameTime) {
        tag().m_128356_(TAG_LAST_PROGRESS_TIME, currentGameTime);
    }

    // ==== 通用状态 ====

    public PactState getPactState() {
        return PactState.load(tag());
    }

    public void setPactState(PactState state) {
        state.save(tag());
    }

    // ==== 确认窗口 ====

    public boolean isConfirmWindowActive(long currentGameTime) {
        // With the expiry set to t + 100, the window is active from t to t + 99 and closed at t +
        // 100.
        return currentGameTime < getConfirmExpire();
    }

    public long getConfirmExpire() {
        return tag().m_128454_(TAG_CONFIRM_EXPIRE);
    }

    public void openConfirmWindow(long currentGameTime, @Nullable UUID targetUuid) {
        // Reopening overwrites both the deadline and the target, so only the latest window counts.
        tag().m_128356_(TAG_CONFIRM_EXPIRE, currentGameTime + CONFIRM_WINDOW_TICKS);
        if (targetUuid != null) {
            tag().m_128362_(TAG_CONFIRM_TARGET_UUID, targetUuid);
        } else {
            // Removing the old target on a null argument stops a stale target from matching in
            // matchesConfirmTarget.
            tag().m_128473_(TAG_CONFIRM_TARGET_UUID);
        }
    }

    public void closeConfirmWindow() {
        tag().m_128473_(TAG_CONFIRM_EXPIRE);
        tag().m_128473_(TAG_CONFIRM_TARGET_UUID);
    }

    @Nullable
    public UUID getConfirmTargetUUID() {
        CompoundTag nbt = tag();
        return nbt.m_128403_(TAG_CONFIRM_TARGET_UUID) ? nbt.m_128342_(TAG_CONFIRM_TARGET_UUID) : null;
    }

    public boolean matchesConfirmTarget(@Nullable UUID targetUuid) {
        UUID recorded = getConfirmTargetUUID();
        // Both sides must be present; a missing record never matches, even against null.
        return recorded != null && targetUuid != null && recorded.equals(targetUuid);
    }

    // ==== Bonded Servant 结契状态 ====

    public boolean hasBondedServant() {
        return BondedServantRecord.hasRecord(tag());
    }

    @Nullable
    public BondedServantRecord getBondedServant() {
        return BondedServantRecord.load(tag());
    }

    public void setBondedServant(@Nullable BondedServantRecord record) {
        // A null record removes the stored servant instead of saving one.
        if (record != null) {
            record.save(tag());
        } else {
            BondedServantRecord.remove(tag());
        }
    }

    // ==== 容器内部仓储 ====

    /** 使者是否存放在容器内。 */
    public boolean isStoredInsideVessel() {
        return tag().m_128471_(TAG_STORED_INSIDE_VESSEL);
    }

    public void setStoredInsideVessel(boolean value) {
        tag().m_128379_(TAG_STORED_INSIDE_VESSEL, value);
    }

    // ==== Body Out：使者本体在容器外 ====

    /** 使者本体当前是否在容器外的世界中。 */
    public boolean isBodyOutInWorld() {
        return tag().m_128471_(TAG_BODY_OUT_IN_WORLD);
    }

    public void setBodyOutInWorld(boolean value) {
        tag().m_128379_(TAG_BODY_OUT_IN_WORLD, value);
    }

    /** 当前 BodyOut 实体 UUID(未记录时为 null)。 */
    @Nullable
    public UUID getBodyOutEntityUUID() {
        CompoundTag nbt = tag();
        return nbt.m_128403_(TAG_BODY_OUT_ENTITY_UUID) ? nbt.m_128342_(TAG_BODY_OUT_ENTITY_UUID) : null;
    }

    public void setBodyOutEntityUUID(@Nullable UUID uuid) {
        if (uuid != null) {
            tag().m_128362_(TAG_BODY_OUT_ENTITY_UUID, uuid);
        } else {
            tag().m_128473_(TAG_BODY_OUT_ENTITY_UUID);
        }
    }

    public boolean isBodyOnCooldown(long currentGameTime) {
        return currentGameTime < getBodyCooldownUntil();
    }

    public long getBodyCooldownUntil() {
        return tag().m_128454_(TAG_BODY_COOLDOWN_UNTIL);
    }

    /** 启动 Body 冷却(15600 tick)——按本方法被调用的 game-time 计。 */
    public void startBodyCooldown(long currentGameTime) {
        // Delegates so both entry points write the same deadline and total.
        startBodyCooldownAt(currentGameTime);
    }

    /**
     * 启动 Body 冷却窗口，起点为事件实际发生的时刻。
     * @param occurredAtGameTime 事件真实发生的 game-time。
     */
    public void startBodyCooldownAt(long occurredAtGameTime) {
        // For example, an event at 50,000 gives until 65,600 and total 15,600. A check at 57,800
        // then has 7,800 ticks left, a fraction of 0.5.
        tag().m_128356_(TAG_BODY_COOLDOWN_UNTIL, occurredAtGameTime + BODY_DEATH_PROTECT_COOLDOWN_TICKS);
        tag().m_128356_(TAG_BODY_COOLDOWN_TOTAL, BODY_DEATH_PROTECT_COOLDOWN_TICKS);
    }

    public void clearBodyCooldown() {
        // Only the deadline is removed.
        tag().m_128473_(TAG_BODY_COOLDOWN_UNTIL);
    }

    /** 容器内重伤状态标记。 */
    public boolean isWoundedInVessel() {
        return tag().m_128471_(TAG_WOUNDED_IN_VESSEL);
    }

    public void setWoundedInVessel(boolean value) {
        tag().m_128379_(TAG_WOUNDED_IN_VESSEL, value);
    }

    // ==== Projection：主动召唤的投影 ====

    /** 当前是否有 Projection 实体存在于世界。 */
    public boolean isProjectionInWorld() {
        return tag().m_128471_(TAG_PROJECTION_IN_WORLD);
    }

    public void setProjectionInWorld(boolean value) {
        tag().m_128379_(TAG_PROJECTION_IN_WORLD, value);
    }

    @Nullable
    public UUID getProjectionUUID() {
        CompoundTag nbt = tag();
        return nbt.m_128403_(TAG_PROJECTION_UUID) ? nbt.m_128342_(TAG_PROJECTION_UUID) : null;
    }

    public void setProjectionUUID(@Nullable UUID uuid) {
        if (uuid != null) {
            tag().m_128362_(TAG_PROJECTION_UUID, uuid);
        } else {
            tag().m_128473_(TAG_PROJECTION_UUID);
        }
    }

    public boolean isProjectionOnCooldown(long currentGameTime) {
        return currentGameTime < getProjectionCooldownUntil();
    }

    public long getProjectionCooldownUntil() {
        return tag().m_128454_(TAG_PROJECTION_COOLDOWN_UNTIL);
    }

    /** 启动 Projection 冷却窗口，按本方法被调用的 game-time 计。 */
    public void startProjectionCooldown(long currentGameTime, long totalTicks) {
        // The total is supplied by the caller and stored so getCooldownPercent scales by this
        // length.
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_UNTIL, currentGameTime + totalTicks);
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_TOTAL, totalTicks);
    }

    /**
     * 启动 Projection 冷却窗口，起点取事件真实发生的 tick 而不是调用时刻，
     * 使 until ≈ occurredAt + total。
     * @param occurredAtGameTime 事件真实发生的 game-time。
     * @param totalTicks 冷却总时长(ticks)。
     */
    public void startProjectionCooldownAt(long occurredAtGameTime, long totalTicks) {
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_UNTIL, occurredAtGameTime + totalTicks);
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_TOTAL, totalTicks);
    }

    /**
     * 主动收回时按血量比例缩短剩余冷却：最多减少 PROJECTION_RECALL_MAX_REDUCTION，至少保留 1 tick。
     */
    public void reduceProjectionCooldownOnRecall(long currentGameTime, float healthPercent) {
        long remaining = getProjectionCooldownUntil() - currentGameTime;
        // Nothing to shorten if the deadline has already passed.
        if (remaining <= 0L) {
            return;
        }

        // Clamping keeps the reduction between 0 and PROJECTION_RECALL_MAX_REDUCTION.
        float clampedHealth = Math.max(0.0F, Math.min(1.0F, healthPercent));
        double reduction = clampedHealth * PROJECTION_RECALL_MAX_REDUCTION;
        // For example, 2000 ticks left at health 0.5 give a reduction of 0.475 and 1050 ticks
        // left; at full health 100 ticks remain. The floor of 1 keeps a small remainder from
        // rounding down to 0.
        long reducedRemaining = Math.max(1L, Math.round(remaining * (1.0D - reduction)));
        // Only the deadline moves. The stored total stays the same, so the displayed fraction
        // drops in proportion.
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_UNTIL, currentGameTime + reducedRemaining);
    }

    /** Projection 主动防御(被攻击触发器)专用冷却。 */
    public boolean isProjectionGuardOnCooldown(long currentGameTime) {
        return currentGameTime < getProjectionGuardCooldownUntil();
    }

    public long getProjectionGuardCooldownUntil() {
        return tag().m_128454_(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL);
    }

    public void startProjectionGuardCooldown(long currentGameTime) {
        tag().m_128356_(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL, currentGameTime + PROJECTION_GUARD_COOLDOWN_TICKS);
    }

    /**
     * True while any of the three deadlines is still ahead.
     */
    public boolean isAnyCooldownActive(long currentGameTime) {
        return isProjectionOnCooldown(currentGameTime)
                || isProjectionGuardOnCooldown(currentGameTime)
                || isBodyOnCooldown(currentGameTime);
    }

    /**
     * 返回各冷却中最大的剩余比例(0f=全空闲, 1f=刚开始冷却)。
     * 如果所有冷却都已结束，返回 0f。
     */
    public float getCooldownPercent(long gameTime) {
        float best = 0f;
        // Takes the largest fraction, so the display follows the cooldown that is furthest from
        // done relative to its own length.
        best = Math.max(best, fractionLeft(TAG_PROJECTION_COOLDOWN_UNTIL, TAG_PROJECTION_COOLDOWN_TOTAL, gameTime));
        best = Math.max(best, fractionLeft(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL, PROJECTION_GUARD_COOLDOWN_TICKS, gameTime));
        // Body cooldown reads its stored total
        best = Math.max(best, fractionLeft(TAG_BODY_COOLDOWN_UNTIL, TAG_BODY_COOLDOWN_TOTAL, gameTime));
        return best;
    }

    private float fractionLeft(String untilTag, String totalTag, long gameTime) {
        long until = tag().m_128454_(untilTag);
        // A deadline of 0 or less, a deadline already passed, or a total of 0 or less each give 0;
        // the last check also prevents division by zero.
        if (until <= 0L) return 0f;
        long remain = until - gameTime;
        if (remain <= 0L) return 0f;
        long total = tag().m_128454_(totalTag);
        if (total <= 0L) return 0f;
        // Capped at 1 in case the remaining time exceeds the stored total. Example: until 10,000
        // at time 9,000 with total 2,000 gives 0.5.
        return Math.min(1f, (float) remain / (float) total);
    }

    /** 同上但用固定 total(如 Guard cooldown)。 */
    private float fractionLeft(String untilTag, long total, long gameTime) {
        long until = tag().m_128454_(untilTag);
        if (until <= 0L) return 0f;
        long remain = until - gameTime;
        if (remain <= 0L) return 0f;
        // No zero-total check here; the only caller passes the positive guard constant.
        return Math.min(1f, (float) remain / (float) total);
    }

    // ====== 刚结契窗口 ======

    /** 标记刚结契，窗口持续 JUST_BOUND_WINDOW_TICKS。 */
    public void markJustBound(long currentGameTime) {
        // The check uses strict less-than, so the window covers ticks t through t + 19.
        tag().m_128356_(TAG_JUST_BOUND_UNTIL, currentGameTime + JUST_BOUND_WINDOW_TICKS);
    }

    /** 当前是否处于刚结契窗口。 */
    public boolean isJustBound(long currentGameTime) {
        return currentGameTime < tag().m_128454_(TAG_JUST_BOUND_UNTIL);
    }

    // ====== 深契计数 / 累计 ======

    /** Projection 召唤计数加一。 */
    public void incrementProjectionSummons() {
        // Counters and flags kept through ContactTracker live in the same tag under
        // ContactTracker's own keys.
        ContactTracker.incrementProjectionSummons(tag());
    }

    /** 累加 Bond Duration(tick)。 */
    public void addBondDuration(long ticks) {
        ContactTracker.addBondDuration(tag(), ticks);
    }

    /** 累加总伤害。 */
    public void addTotalDamage(float amount) {
        ContactTracker.addTotalDamage(tag(), amount);
    }

    /** Projection 死亡计数加一。 */
    public void incrementProjectionDeaths() {
        ContactTracker.incrementProjectionDeaths(tag());
    }

    /** 深契标记。 */
    public boolean isDeepBondReached() {
        return ContactTracker.isDeepBondReached(tag());
    }

    public void setDeepBondReached(boolean value) {
        ContactTracker.setDeepBondReached(tag(), value);
    }

    public boolean isDeepBondEligible(float servantMaxHealth) {
        // The eligibility rule lives in ContactTracker; only the servant's max health is passed
        // in.
        return ContactTracker.isEligible(tag(), servantMaxHealth);
    }

    // ==== 全量清空进度（含 ContactTracker，保留 VesselId） ====

    public void clearAllProgress() {
        CompoundTag nbt = tag();
        // Removes every key declared in this class except TAG_VESSEL_ID, plus the bonded-servant
        // record and all ContactTracker data, so the vessel keeps its identity while the other
        // state is reset.
        nbt.m_128473_(TAG_CONFIRM_EXPIRE);
        nbt.m_128473_(TAG_CONFIRM_TARGET_UUID);
        BondedServantRecord.remove(nbt);
        nbt.m_128473_(TAG_STORED_INSIDE_VESSEL);
        nbt.m_128473_(TAG_BODY_OUT_IN_WORLD);
        nbt.m_128473_(TAG_BODY_OUT_ENTITY_UUID);
        nbt.m_128473_(TAG_BODY_COOLDOWN_UNTIL);
        nbt.m_128473_(TAG_BODY_COOLDOWN_TOTAL);
        nbt.m_128473_(TAG_PROJECTION_IN_WORLD);
        nbt.m_128473_(TAG_PROJECTION_UUID);
        nbt.m_128473_(TAG_PROJECTION_COOLDOWN_UNTIL);
        nbt.m_128473_(TAG_PROJECTION_COOLDOWN_TOTAL);
        nbt.m_128473_(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL);
        nbt.m_128473_(TAG_JUST_BOUND_UNTIL);
        nbt.m_128473_(TAG_WOUNDED_IN_VESSEL);
        nbt.m_128473_(TAG_LAST_PROGRESS_TIME);
        ContactTracker.clearAll(nbt);
    }
}
