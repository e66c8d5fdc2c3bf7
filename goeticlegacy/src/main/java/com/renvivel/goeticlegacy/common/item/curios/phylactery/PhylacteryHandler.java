/*
 * Keeps a phylactery item's pact, body, projection and cooldown state in the stack's own compound
 * tag, with no copy cached in the handler. A caller wraps a stack and then reads or updates the
 * pact state, the two-step confirm window, the bonded servant record, the body and projection
 * flags with their entity UUIDs, three cooldown timers and the bond counters kept by
 * ContactTracker. Each timer stores an absolute game-time end point, so checks compare the current
 * game time against it, and a missing end point reads as zero and counts as expired. Lantern
 * carriers skip body and projection cooldowns. clearAllProgress wipes all of this except the
 * vessel id.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.renvivel.goeticlegacy.Config;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * 护符状态的读写入口。
 * <p>
 * 持有一个 {@link ItemStack}，暴露按语义命名的
 * 存取器：契约 / 本体 cooldown / 投影 cooldown / 亲密 / 重伤态。
 * 状态直接存放在 stack 的标签中。
 */
public class PhylacteryHandler {

    /** 契约确认窗口：5 秒。 */
    public static final long CONFIRM_WINDOW_TICKS = 100L;
    /**
     * Fixed tick counts at 20 ticks per second, as the 100-tick, 5-second confirm window implies:
     * 3600 is 3 minutes and 1200 is 1 minute. The accessor methods below read their values from
     * Config, not from these constants.
     */
    public static final long PROJECTION_SUMMON_COOLDOWN_TICKS = 3600L;
    public static final long PROJECTION_DEATH_EXTRA_TICKS = 1200L;
    public static final float PROJECTION_RECALL_MAX_REDUCTION = 0.95F;
    public static final long PROJECTION_BODY_DEATH_EXTRA_TICKS = 12000L;
    /**
     * 15600 is 3600 + 12000, the same sum that bodyDeathProtectCooldownTicks builds from the
     * configured values.
     */
    public static final long BODY_DEATH_PROTECT_COOLDOWN_TICKS = 15600L;
    public static final long PROJECTION_GUARD_COOLDOWN_TICKS = 2400L;
    public static final long JUST_BOUND_WINDOW_TICKS = 20L;

    /** 投影召唤 cooldown（读取配置）。 */
    public static long projectionSummonCooldownTicks() {
        return Config.read(Config.LANTERN_SOULS.projectionSummonCooldownTicks);
    }

    /** 投影死亡后额外的 cooldown（读取配置）。 */
    public static long projectionDeathExtraTicks() {
        return Config.read(Config.LANTERN_SOULS.projectionDeathExtraTicks);
    }

    /** 本体死亡后额外的 cooldown（读取配置）。 */
    public static long projectionBodyDeathExtraTicks() {
        return Config.read(Config.LANTERN_SOULS.projectionBodyDeathExtraTicks);
    }

    /** 投影召回后的守护 cooldown（读取配置）。 */
    public static long projectionGuardCooldownTicks() {
        return Config.read(Config.LANTERN_SOULS.projectionGuardCooldownTicks);
    }

    /** 召回时按血量百分比减免投影 cooldown 的上限。 */
    public static float projectionRecallMaxReduction() {
        // The fraction of the remaining projection cooldown that a recall at full health removes,
        // in reduceProjectionCooldownOnRecall.
        return Config.read(Config.LANTERN_SOULS.projectionRecallMaxReduction).floatValue();
    }

    /**
     * 本体保护 cooldown：召唤 cooldown 与本体死亡额外 cooldown 之和。
     */
    public static long bodyDeathProtectCooldownTicks() {
        // Config is read on every call, so a changed setting affects the next body cooldown that
        // starts. With 3600 and 12000 configured, the result is 15600 ticks.
        return projectionSummonCooldownTicks() + projectionBodyDeathExtraTicks();
    }

    /**
     * The only instance state. Every read and write goes to this stack's tag, so changes persist
     * with the stack, and two handlers over the same stack see each other's writes.
     */
    private final ItemStack stack;

    public PhylacteryHandler(ItemStack stack) {
        this.stack = stack;
    }

    /** 每次访问都取 stack 当前的标签（不存在时创建）。 */
    private net.minecraft.nbt.CompoundTag tag() {
        return this.stack.m_41784_();
    }

    // ========== 通用工具 ==========

    /**
     * 返回护符的内部 UUID；不存在时自动生成。
     */
    public UUID getOrCreateVesselId() {
        net.minecraft.nbt.CompoundTag t = tag();
        // The id is written on the first call and stays stable afterwards; clearAllProgress leaves
        // it in place.
        if (!t.m_128403_(TAG_VESSEL_ID)) {
            t.m_128362_(TAG_VESSEL_ID, UUID.randomUUID());
        }
        return t.m_128342_(TAG_VESSEL_ID);
    }

    @Nullable
    public UUID getVesselId() {
        // Unlike getOrCreateVesselId, this never writes, so a stack that was never given an id
        // yields null.
        return tag().m_128403_(TAG_VESSEL_ID) ? tag().m_128342_(TAG_VESSEL_ID) : null;
    }

    /**
     * 取「自上次调用起经过的 gameTime」并把时钟推进到 currentGameTime；无记录或时间回退时返回 1。
     */
    public long consumeProgressElapsed(long currentGameTime) {
        return consumeProgressElapsed(tag(), currentGameTime);
    }

    static long consumeProgressElapsed(net.minecraft.nbt.CompoundTag t, long currentGameTime) {
        // Presence is checked separately because a missing long reads as 0, which would otherwise
        // report the whole game time as elapsed.
        boolean hasPrevious = t.m_128441_(TAG_LAST_PROGRESS_TIME);
        long previous = t.m_128454_(TAG_LAST_PROGRESS_TIME);
        // The new time is stored before the result is computed, so the next call measures from now
        // even when this call falls back to 1.
        t.m_128356_(TAG_LAST_PROGRESS_TIME, currentGameTime);
        // Example: previous 1000 and current 1040 give 40. With no previous value, or with current
        // 900 behind 1000, the result is 1, so the returned step is always at least one tick.
        return hasPrevious && currentGameTime >= previous ? currentGameTime - previous : 1L;
    }

    public void resetProgressClock(long currentGameTime) {
        // Sets the baseline without returning an elapsed value, so the next consumeProgressElapsed
        // counts from here.
        tag().m_128356_(TAG_LAST_PROGRESS_TIME, currentGameTime);
    }

    // ========== 状态机 ==========

    public PactState getPactState() {
        return PactState.load(tag());
    }

    public void setPactState(PactState state) {
        state.save(tag());
    }

    // ========== 确认窗口（两阶段契约） ==========

    public boolean isConfirmWindowActive(long currentGameTime) {
        // The end is exclusive. A window opened at 500 expires at 600 and is active through tick
        // 599; with no stored expiry it is inactive for any non-negative time.
        return currentGameTime < getConfirmExpire();
    }

    public long getConfirmExpire() {
        return tag().m_128454_(TAG_CONFIRM_EXPIRE);
    }

    /**
     * 开启确认窗口，并记录目标 UUID（为 null 时清除已记录的目标）。
     */
    public void openConfirmWindow(long currentGameTime, @Nullable UUID targetUuid) {
        // Reopening overwrites the expiry, so the window restarts from the new time instead of
        // stacking.
        tag().m_128356_(TAG_CONFIRM_EXPIRE, currentGameTime + CONFIRM_WINDOW_TICKS);
        if (targetUuid != null) {
            tag().m_128362_(TAG_CONFIRM_TARGET_UUID, targetUuid);
        } else {
            // A target left over from an earlier window is removed, so a null target here can
            // never match later.
            tag().m_128473_(TAG_CONFIRM_TARGET_UUID);
        }
    }

    public void closeConfirmWindow() {
        tag().m_128473_(TAG_CONFIRM_EXPIRE);
        tag().m_128473_(TAG_CONFIRM_TARGET_UUID);
    }

    @Nullable
    public UUID getConfirmTargetUUID() {
        net.minecraft.nbt.CompoundTag t = tag();
        if (t.m_128403_(TAG_CONFIRM_TARGET_UUID)) {
            return t.m_128342_(TAG_CONFIRM_TARGET_UUID);
        }
        return null;
    }

    /** 校验确认窗口记录的目标 UUID 是否与给定 UUID 匹配。空值永远视为不匹配。 */
    public boolean matchesConfirmTarget(@Nullable UUID targetUuid) {
        UUID recorded = getConfirmTargetUUID();
        // Only UUIDs are compared; expiry is not looked at here, and timing is checked only by
        // isConfirmWindowActive.
        return recorded != null && targetUuid != null && recorded.equals(targetUuid);
    }

    // ========== 契约 ==========

    public boolean hasBondedServant() {
        return BondedServantRecord.hasRecord(tag());
    }

    @Nullable
    public BondedServantRecord getBondedServant() {
        return BondedServantRecord.load(tag());
    }

    public void setBondedServant(@Nullable BondedServantRecord record) {
        // A null record deletes the stored one rather than saving an empty record.
        if (record != null) {
            record.save(tag());
        } else {
            BondedServantRecord.remove(tag());
        }
    }

    // ========== 本体 ==========

    public boolean isStoredInsideVessel() {
        return tag().m_128471_(TAG_STORED_INSIDE_VESSEL);
    }

    public void setStoredInsideVessel(boolean value) {
        tag().m_128379_(TAG_STORED_INSIDE_VESSEL, value);
    }

    public boolean isBodyOutInWorld() {
        return tag().m_128471_(TAG_BODY_OUT_IN_WORLD);
    }

    public void setBodyOutInWorld(boolean value) {
        tag().m_128379_(TAG_BODY_OUT_IN_WORLD, value);
    }

    @Nullable
    public UUID getBodyOutEntityUUID() {
        net.minecraft.nbt.CompoundTag t = tag();
        if (t.m_128403_(TAG_BODY_OUT_ENTITY_UUID)) {
            return t.m_128342_(TAG_BODY_OUT_ENTITY_UUID);
        }
        return null;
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
        // For a lantern this reads 0 even if a value is stored, so isBodyOnCooldown is never true
        // for a lantern.
        return PhylacteryCarrierPolicy.isLantern(stack) ? 0L : tag().m_128454_(TAG_BODY_COOLDOWN_UNTIL);
    }

    /**
     * 从 currentGameTime 起启动本体保护 cooldown（{@link #bodyDeathProtectCooldownTicks}）。
     * 灯笼载体不计 cooldown。
     */
    public void startBodyCooldown(long currentGameTime) {
        startBodyCooldownAt(currentGameTime);
    }

    /**
     * The occurredAt time lets the cooldown be dated from when the event happened. Occurring at
     * 1000 with a 15600 duration gives an end of 16600.
     */
    public void startBodyCooldownAt(long occurredAtGameTime) {
        if (PhylacteryCarrierPolicy.isLantern(stack)) {
            return;
        }
        long duration = bodyDeathProtectCooldownTicks();
        tag().m_128356_(TAG_BODY_COOLDOWN_UNTIL, occurredAtGameTime + duration);
        // The total is stored so getCooldownPercent divides by the duration in force when the
        // cooldown started, even if config changes later.
        tag().m_128356_(TAG_BODY_COOLDOWN_TOTAL, duration);
    }

    public void clearBodyCooldown() {
        // Only the end point is removed; the stored total stays, but fractionLeft returns 0 once
        // the end reads as 0.
        tag().m_128473_(TAG_BODY_COOLDOWN_UNTIL);
    }

    // ========== 重伤态 ==========

    /** 本体是否处于「重伤进瓶」状态。 */
    public boolean isWoundedInVessel() {
        return tag().m_128471_(TAG_WOUNDED_IN_VESSEL);
    }

    public void setWoundedInVessel(boolean value) {
        tag().m_128379_(TAG_WOUNDED_IN_VESSEL, value);
    }

    // ========== 投影 ==========

    public boolean isProjectionInWorld() {
        return tag().m_128471_(TAG_PROJECTION_IN_WORLD);
    }

    public void setProjectionInWorld(boolean value) {
        tag().m_128379_(TAG_PROJECTION_IN_WORLD, value);
    }

    @Nullable
    public UUID getProjectionUUID() {
        net.minecraft.nbt.CompoundTag t = tag();
        return t.m_128403_(TAG_PROJECTION_UUID) ? t.m_128342_(TAG_PROJECTION_UUID) : null;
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
        return PhylacteryCarrierPolicy.isLantern(stack) ? 0L : tag().m_128454_(TAG_PROJECTION_COOLDOWN_UNTIL);
    }

    /**
     * 启动投影 cooldown：记录结束时间与总时长（总时长供进度计算用）。
     * 灯笼载体不计 cooldown。
     */
    public void startProjectionCooldown(long currentGameTime, long totalTicks) {
        if (PhylacteryCarrierPolicy.isLantern(stack)) {
            return;
        }
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_UNTIL, currentGameTime + totalTicks);
        // The total is kept for the progress fraction; reduceProjectionCooldownOnRecall shortens
        // the end point without touching it.
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_TOTAL, totalTicks);
    }

    public void startProjectionCooldownAt(long occurredAtGameTime, long totalTicks) {
        if (PhylacteryCarrierPolicy.isLantern(stack)) {
            return;
        }
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_UNTIL, occurredAtGameTime + totalTicks);
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_TOTAL, totalTicks);
    }

    /**
     * 按当时血量缩短剩余投影 cooldown。
     *
     * <p>{@code remaining *= (1 - healthPercent * projectionRecallMaxReduction())}，至少保留 1 tick。
     *
     * <p>不修改记录的 total，进度按原 total 计算。
     */
    public void reduceProjectionCooldownOnRecall(long currentGameTime, float healthPercent) {
        if (PhylacteryCarrierPolicy.isLantern(stack)) {
            return;
        }
        // Zero or negative means the cooldown has already run out, so there is nothing to shorten.
        long remaining = getProjectionCooldownUntil() - currentGameTime;
        if (remaining <= 0L) {
            return;
        }
        // Clamping keeps a health value above 1 from pushing the reduction past the configured
        // maximum, and a negative one from lengthening the cooldown.
        float clampedHealth = Math.max(0.0F, Math.min(1.0F, healthPercent));
        double reduction = clampedHealth * projectionRecallMaxReduction();
        // Example: remaining 2000, health 0.5 and maximum 0.95 give reduction 0.475, so 2000 ×
        // 0.525 = 1050 ticks. Remaining 5 at full health gives 0.25, which rounds to 0 and is
        // raised to 1.
        long reducedRemaining = Math.max(1L, Math.round(remaining * (1.0 - reduction)));
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_UNTIL, currentGameTime + reducedRemaining);
    }

    // ========== 投影召回守护 cooldown ==========

    public boolean isProjectionGuardOnCooldown(long currentGameTime) {
        return currentGameTime < getProjectionGuardCooldownUntil();
    }

    public long getProjectionGuardCooldownUntil() {
        // Unlike the body and projection timers, this one has no lantern check and no stored
        // total.
        return tag().m_128454_(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL);
    }

    public void startProjectionGuardCooldown(long currentGameTime) {
        // Only the end point is saved; getCooldownPercent uses the current configured guard
        // duration as its denominator.
        tag().m_128356_(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL, currentGameTime + projectionGuardCooldownTicks());
    }

    /**
     * 三条 cooldown（投影 + 召回守护 + 本体保护）是否任一生效。
     */
    public boolean isAnyCooldownActive(long currentGameTime) {
        // Short-circuits in this order. For a lantern carrier, only the guard cooldown can make
        // this true.
        return isProjectionOnCooldown(currentGameTime)
                || isProjectionGuardOnCooldown(currentGameTime)
                || isBodyOnCooldown(currentGameTime);
    }

    /**
     * 取护符当前三条 cooldown（投影 + 召回守护 + 本体保护）剩余比例的最大值。
     * <p>范围 0~1。无 cooldown 或灯笼载体时返回 0。
     */
    public float getCooldownPercent(long gameTime) {
        if (PhylacteryCarrierPolicy.isLantern(stack)) {
            return 0.0F;
        }
        float best = 0f;

        // 投影 cooldown
        best = Math.max(best, fractionLeft(TAG_PROJECTION_COOLDOWN_UNTIL, TAG_PROJECTION_COOLDOWN_TOTAL, gameTime));

        // 召回守护 cooldown
        best = Math.max(best, fractionLeft(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL, projectionGuardCooldownTicks(), gameTime));

        // 本体保护 cooldown
        best = Math.max(best, fractionLeft(TAG_BODY_COOLDOWN_UNTIL, TAG_BODY_COOLDOWN_TOTAL, gameTime));

        return best;
    }

    private float fractionLeft(String untilTag, String totalTag, long gameTime) {
        long until = tag().m_128454_(untilTag);
        // Zero means the cooldown was never started or has been cleared.
        if (until <= 0) return 0f;
        long remain = until - gameTime;
        if (remain <= 0) return 0f;
        long total = tag().m_128454_(totalTag);
        if (total <= 0) return 0f;
        // Example: end 3000, game time 2000 and total 4000 give 0.25. The result is capped at 1 if
        // the remaining time exceeds the stored total.
        return Math.min(1f, (float) remain / total);
    }

    /**
     * 以给定的固定总时长计算剩余比例（用于召回守护 cooldown）。
     */
    private float fractionLeft(String untilTag, long total, long gameTime) {
        long until = tag().m_128454_(untilTag);
        if (until <= 0) return 0f;
        long remain = until - gameTime;
        if (remain <= 0) return 0f;
        // The total passed in is the current configured duration, so the cap at 1 matters when the
        // setting was lowered after the cooldown started.
        return Math.min(1f, (float) remain / total);
    }

    // ========== 刚绑定标记 ==========

    /**
     * 标记刚绑定：从 currentGameTime 起 20 tick 内都算 JustBound。
     */
    public void markJustBound(long currentGameTime) {
        // Example: marked at tick 100 gives an end of 120, so isJustBound is true for ticks 100
        // through 119.
        tag().m_128356_(TAG_JUST_BOUND_UNTIL, currentGameTime + JUST_BOUND_WINDOW_TICKS);
    }

    public boolean isJustBound(long currentGameTime) {
        return currentGameTime < tag().m_128454_(TAG_JUST_BOUND_UNTIL);
    }

    // ========== 亲密（委托 {@link ContactTracker}） ==========

    public void incrementProjectionSummons() { ContactTracker.incrementProjectionSummons(tag()); }

    /**
     * Each bond accessor hands this stack's tag to ContactTracker, so the counters live in the
     * same tag as the rest of the state.
     */
    public void addBondDuration(long ticks) { ContactTracker.addBondDuration(tag(), ticks); }

    public void addTotalDamage(float amount) { ContactTracker.addTotalDamage(tag(), amount); }

    public void incrementProjectionDeaths() { ContactTracker.incrementProjectionDeaths(tag()); }

    public boolean isDeepBondReached() { return ContactTracker.isDeepBondReached(tag()); }

    public void setDeepBondReached(boolean value) { ContactTracker.setDeepBondReached(tag(), value); }

    public boolean isDeepBondEligible(float servantMaxHealth) {
        // Eligibility depends on the servant maximum health the caller passes in, together with
        // the counters stored in the tag.
        return ContactTracker.isEligible(tag(), servantMaxHealth);
    }

    // ========== 清理 ==========

    /** 清空所有动态状态（确认窗口 + 契约 + 本体 + 投影 + 亲密）；VesselId 保留。 */
    public void clearAllProgress() {
        // The tag is fetched once and reused for every removal below.
        net.minecraft.nbt.CompoundTag t = tag();
        t.m_128473_(TAG_CONFIRM_EXPIRE);
        t.m_128473_(TAG_CONFIRM_TARGET_UUID);
        BondedServantRecord.remove(t);
        t.m_128473_(TAG_STORED_INSIDE_VESSEL);
        t.m_128473_(TAG_BODY_OUT_IN_WORLD);
        t.m_128473_(TAG_BODY_OUT_ENTITY_UUID);
        t.m_128473_(TAG_BODY_COOLDOWN_UNTIL);
        t.m_128473_(TAG_BODY_COOLDOWN_TOTAL);
        t.m_128473_(TAG_PROJECTION_IN_WORLD);
        t.m_128473_(TAG_PROJECTION_UUID);
        t.m_128473_(TAG_PROJECTION_COOLDOWN_UNTIL);
        t.m_128473_(TAG_PROJECTION_COOLDOWN_TOTAL);
        t.m_128473_(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL);
        t.m_128473_(TAG_JUST_BOUND_UNTIL);
        t.m_128473_(TAG_WOUNDED_IN_VESSEL);
        // With the progress clock removed, the next consumeProgressElapsed finds no previous time
        // and returns 1.
        t.m_128473_(TAG_LAST_PROGRESS_TIME);
        // ContactTracker removes its own bond counters, which include the deep-bond flag.
        ContactTracker.clearAll(t);
    }

    // ========== NBT 键名 ==========

    private static final String TAG_CONFIRM_EXPIRE = "ConfirmExpire";
    private static final String TAG_CONFIRM_TARGET_UUID = "ConfirmTargetUUID";
    private static final String TAG_STORED_INSIDE_VESSEL = "StoredInsideVessel";
    private static final String TAG_BODY_OUT_IN_WORLD = "BodyOutInWorld";
    private static final String TAG_BODY_OUT_ENTITY_UUID = "BodyOutEntityUUID";
    private static final String TAG_BODY_COOLDOWN_UNTIL = "BodyCooldownUntil";
    private static final String TAG_BODY_COOLDOWN_TOTAL = "BodyCooldownTotal";
    private static final String TAG_PROJECTION_IN_WORLD = "ProjectionInWorld";
    private static final String TAG_PROJECTION_UUID = "ProjectionEntityUUID";
    private static final String TAG_PROJECTION_COOLDOWN_UNTIL = "ProjectionCooldownUntil";
    private static final String TAG_PROJECTION_COOLDOWN_TOTAL = "ProjectionCooldownTotal";
    private static final String TAG_PROJECTION_GUARD_COOLDOWN_UNTIL = "ProjectionGuardCooldownUntil";
    private static final String TAG_JUST_BOUND_UNTIL = "JustBoundUntil";
    private static final String TAG_WOUNDED_IN_VESSEL = "WoundedInVessel";
    /**
     * This key is absent from clearAllProgress, so the vessel id survives a reset.
     */
    private static final String TAG_VESSEL_ID = "VesselId";
    private static final String TAG_LAST_PROGRESS_TIME = "LastProgressGameTime";
}
