/*
 * Keeps the state of one phylactery item inside its stack's tag: a vessel id, a short confirmation
 * window with an optional target, a bonded servant record, the presence and entity ids of a body
 * and a projection, and three recovery timers (body, projection, projection guard). Each timer
 * stores a deadline and the duration it started with. Reads cap the remaining ticks by that stored
 * duration, by MAX_RECOVERY_TICKS and by a config-derived fallback, so an oversized deadline never
 * yields more than 12000 ticks. Stacks for which PhylacteryCarrierPolicy.isLantern holds skip the
 * body and projection timers and keep only an uncapped guard deadline. The handler holds nothing
 * but the stack, so several handlers on one stack see the same data.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.renvivel.goeticlegacy.Config;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PhylacteryHandler {
    /**
     * Length of the confirmation window opened by openConfirmWindow.
     */
    public static final long CONFIRM_WINDOW_TICKS = 100L;
    public static final long PROJECTION_SUMMON_COOLDOWN_TICKS = 3600L;
    public static final long PROJECTION_DEATH_EXTRA_TICKS = 1200L;
    public static final float PROJECTION_RECALL_MAX_REDUCTION = 0.95F;
    public static final long PROJECTION_BODY_DEATH_EXTRA_TICKS = 12000L;
    public static final long BODY_DEATH_PROTECT_COOLDOWN_TICKS = PROJECTION_SUMMON_COOLDOWN_TICKS + PROJECTION_BODY_DEATH_EXTRA_TICKS;
    public static final long PROJECTION_GUARD_COOLDOWN_TICKS = 2400L;
    /**
     * Hard ceiling on every duration written by startRecovery and on every remaining value
     * returned by boundedRemaining.
     */
    public static final long MAX_RECOVERY_TICKS = 12000L;
    /**
     * Largest stored guard duration that savedDuration accepts. It is also the largest guard
     * deadline distance trusted when no valid duration is stored.
     */
    private static final long MAX_GUARD_RECOVERY_TICKS = 72000L;
    /**
     * Same bound as the guard one, but for the body and projection timers.
     */
    private static final long MAX_PROJECTION_RECOVERY_TICKS = 144000L;
    public static final long JUST_BOUND_WINDOW_TICKS = 20L;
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
    private static final String TAG_PROJECTION_GUARD_COOLDOWN_TOTAL = "ProjectionGuardCooldownTotal";
    private static final String TAG_JUST_BOUND_UNTIL = "JustBoundUntil";
    private static final String TAG_WOUNDED_IN_VESSEL = "WoundedInVessel";
    private static final String TAG_VESSEL_ID = "VesselId";
    private static final String TAG_LAST_PROGRESS_TIME = "LastProgressGameTime";
    /**
     * Every read and write goes through this stack, so the state lives only in this stack's tag.
     */
    private final ItemStack stack;

    public static long projectionSummonCooldownTicks() {
        return Config.read(Config.LANTERN_SOULS.projectionSummonCooldownTicks);
    }

    public static long projectionDeathExtraTicks() {
        return Config.read(Config.LANTERN_SOULS.projectionDeathExtraTicks);
    }

    public static long projectionBodyDeathExtraTicks() {
        return Config.read(Config.LANTERN_SOULS.projectionBodyDeathExtraTicks);
    }

    public static long projectionGuardCooldownTicks() {
        return Config.read(Config.LANTERN_SOULS.projectionGuardCooldownTicks);
    }

    public static float projectionRecallMaxReduction() {
        return Config.read(Config.LANTERN_SOULS.projectionRecallMaxReduction).floatValue();
    }

    /**
     * Fallback and starting duration for the body timer. startRecovery still caps it at
     * MAX_RECOVERY_TICKS when the timer starts.
     */
    public static long bodyDeathProtectCooldownTicks() {
        return projectionSummonCooldownTicks() + projectionBodyDeathExtraTicks();
    }

    /**
     * A ServerLevel has its time read through its server rather than from the level passed in. Any
     * other Level answers for itself.
     */
    public static long recoveryTime(Level level) {
        return level instanceof ServerLevel server
                ? server.m_7654_().m_129783_().m_46467_()
                : level.m_46467_();
    }

    public PhylacteryHandler(ItemStack stack) {
        this.stack = stack;
    }

    private CompoundTag tag() {
        return stack.m_41784_();
    }

    /**
     * The UUID is generated once, on the first call. Later calls return the stored value.
     */
    public UUID getOrCreateVesselId() {
        CompoundTag t = tag();
        if (!t.m_128403_(TAG_VESSEL_ID)) {
            t.m_128362_(TAG_VESSEL_ID, UUID.randomUUID());
        }
        return t.m_128342_(TAG_VESSEL_ID);
    }

    @Nullable
    public UUID getVesselId() {
        return tag().m_128403_(TAG_VESSEL_ID) ? tag().m_128342_(TAG_VESSEL_ID) : null;
    }

    public long consumeProgressElapsed(long currentGameTime) {
        return consumeProgressElapsed(tag(), currentGameTime);
    }

    /**
     * Stores currentGameTime as the new reference point, then returns the ticks since the previous
     * one. For example, previous 200 and current 260 return 60. It returns 1 when hasPrevious is
     * false or the clock went backwards, so callers always advance by at least one tick.
     */
    static long consumeProgressElapsed(CompoundTag t, long currentGameTime) {
        boolean hasPrevious = t.m_128441_(TAG_LAST_PROGRESS_TIME);
        long previous = t.m_128454_(TAG_LAST_PROGRESS_TIME);
        t.m_128356_(TAG_LAST_PROGRESS_TIME, currentGameTime);
        return hasPrevious && currentGameTime >= previous ? currentGameTime - previous : 1L;
    }

    /**
     * Moves the reference point without returning anything. The next consumeProgressElapsed then
     * measures from currentGameTime.
     */
    public void resetProgressClock(long currentGameTime) {
        tag().m_128356_(TAG_LAST_PROGRESS_TIME, currentGameTime);
    }

    public PactState getPactState() {
        return PactState.load(tag());
    }

    public void setPactState(PactState state) {
        state.save(tag());
    }

    /**
     * The comparison is strict, so a window opened at tick 1000 is active through tick 1099 and
     * closed at 1100.
     */
    public boolean isConfirmWindowActive(long currentGameTime) {
        return currentGameTime < this.getConfirmExpire();
    }

    public long getConfirmExpire() {
        return tag().m_128454_(TAG_CONFIRM_EXPIRE);
    }

    /**
     * Reopening overwrites the old expiry. A null target removes any earlier target, so
     * matchesConfirmTarget stays false for this window.
     */
    public void openConfirmWindow(long currentGameTime, @Nullable UUID targetUuid) {
        tag().m_128356_(TAG_CONFIRM_EXPIRE, currentGameTime + CONFIRM_WINDOW_TICKS);
        if (targetUuid != null) {
            tag().m_128362_(TAG_CONFIRM_TARGET_UUID, targetUuid);
        } else {
            tag().m_128473_(TAG_CONFIRM_TARGET_UUID);
        }
    }

    public void closeConfirmWindow() {
        tag().m_128473_(TAG_CONFIRM_EXPIRE);
        tag().m_128473_(TAG_CONFIRM_TARGET_UUID);
    }

    @Nullable
    public UUID getConfirmTargetUUID() {
        CompoundTag t = tag();
        if (t.m_128403_(TAG_CONFIRM_TARGET_UUID)) {
            return t.m_128342_(TAG_CONFIRM_TARGET_UUID);
        }
        return null;
    }

    /**
     * Returns false whenever either side is null. A window opened without a target therefore
     * matches nothing.
     */
    public boolean matchesConfirmTarget(@Nullable UUID targetUuid) {
        UUID recorded = this.getConfirmTargetUUID();
        if (recorded != null && targetUuid != null) {
            return recorded.equals(targetUuid);
        }
        return false;
    }

    public boolean hasBondedServant() {
        return BondedServantRecord.hasRecord(tag());
    }

    @Nullable
    public BondedServantRecord getBondedServant() {
        return BondedServantRecord.load(tag());
    }

    /**
     * Passing null removes the record instead of saving it.
     */
    public void setBondedServant(@Nullable BondedServantRecord record) {
        if (record != null) {
            record.save(tag());
        } else {
            BondedServantRecord.remove(tag());
        }
    }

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
        CompoundTag t = tag();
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
        return bodyRecoveryRemaining(currentGameTime) > 0L;
    }

    /**
     * Returns the raw deadline without the bounds applied by bodyRecoveryRemaining. It can lie
     * later than the remaining time reported there, and it is always 0 for lantern stacks.
     */
    public long getBodyCooldownUntil() {
        return PhylacteryCarrierPolicy.isLantern(this.stack) ? 0L : tag().m_128454_(TAG_BODY_COOLDOWN_UNTIL);
    }

    /**
     * Remaining body recovery goes through boundedRemaining. The fallback is
     * bodyDeathProtectCooldownTicks, used when no valid duration is stored.
     */
    public long bodyRecoveryRemaining(long gameTime) {
        if (PhylacteryCarrierPolicy.isLantern(this.stack)) {
            return 0L;
        }
        return boundedRemaining(TAG_BODY_COOLDOWN_UNTIL, TAG_BODY_COOLDOWN_TOTAL, MAX_PROJECTION_RECOVERY_TICKS,
                bodyDeathProtectCooldownTicks(), gameTime);
    }

    public void startBodyCooldown(long currentGameTime) {
        startBodyCooldownAt(currentGameTime);
    }

    /**
     * The duration comes from config at call time. Lantern stacks ignore the call entirely.
     */
    public void startBodyCooldownAt(long occurredAtGameTime) {
        if (PhylacteryCarrierPolicy.isLantern(this.stack)) {
            return;
        }
        startRecovery(TAG_BODY_COOLDOWN_UNTIL, TAG_BODY_COOLDOWN_TOTAL, occurredAtGameTime, bodyDeathProtectCooldownTicks());
    }

    /**
     * Removes only the deadline. The stored duration stays until the next start overwrites it.
     */
    public void clearBodyCooldown() {
        tag().m_128473_(TAG_BODY_COOLDOWN_UNTIL);
    }

    public boolean isWoundedInVessel() {
        return tag().m_128471_(TAG_WOUNDED_IN_VESSEL);
    }

    public void setWoundedInVessel(boolean value) {
        tag().m_128379_(TAG_WOUNDED_IN_VESSEL, value);
    }

    public boolean isProjectionInWorld() {
        return tag().m_128471_(TAG_PROJECTION_IN_WORLD);
    }

    public void setProjectionInWorld(boolean value) {
        tag().m_128379_(TAG_PROJECTION_IN_WORLD, value);
    }

    @Nullable
    public UUID getProjectionUUID() {
        CompoundTag t = tag();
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
        return this.projectionRemaining(currentGameTime) > 0L;
    }

    /**
     * Bounded like the body timer. The fallback is configuredProjectionDuration.
     */
    private long projectionRemaining(long gameTime) {
        if (PhylacteryCarrierPolicy.isLantern(this.stack)) {
            return 0L;
        }
        return boundedRemaining(TAG_PROJECTION_COOLDOWN_UNTIL, TAG_PROJECTION_COOLDOWN_TOTAL,
                MAX_PROJECTION_RECOVERY_TICKS, configuredProjectionDuration(), gameTime);
    }

    private static long configuredProjectionDuration() {
        return projectionSummonCooldownTicks() + projectionDeathExtraTicks();
    }

    /**
     * Reports the longer of the projection and guard timers, so a caller waits for both.
     */
    public long projectionRecoveryRemaining(long gameTime) {
        return Math.max(this.projectionRemaining(gameTime), this.guardRemaining(gameTime));
    }

    /**
     * Writes the bounded deadlines back, so the stored deadlines agree with what the
     * remaining-time methods report. Lantern stacks are left untouched.
     */
    public void reconcileRecoveryClock(long gameTime) {
        if (PhylacteryCarrierPolicy.isLantern(this.stack)) {
            return;
        }
        this.reconcileDeadline(TAG_BODY_COOLDOWN_UNTIL, TAG_BODY_COOLDOWN_TOTAL, MAX_PROJECTION_RECOVERY_TICKS,
                bodyDeathProtectCooldownTicks(), gameTime);
        this.reconcileDeadline(TAG_PROJECTION_COOLDOWN_UNTIL, TAG_PROJECTION_COOLDOWN_TOTAL,
                MAX_PROJECTION_RECOVERY_TICKS, configuredProjectionDuration(), gameTime);
        this.reconcileDeadline(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL, TAG_PROJECTION_GUARD_COOLDOWN_TOTAL,
                MAX_GUARD_RECOVERY_TICKS, projectionGuardCooldownTicks(), gameTime);
    }

    /**
     * Only ever shortens a deadline. For example, a deadline at now+50000 with no valid duration
     * gives a bounded value of 12000. 12000 is below 50000, so the deadline becomes now+12000.
     */
    private void reconcileDeadline(String deadlineKey, String totalKey, long maximum, long fallback, long gameTime) {
        long remaining = this.rawRemaining(deadlineKey, gameTime);
        long bounded = this.boundedRemaining(deadlineKey, totalKey, maximum, fallback, gameTime);
        if (bounded < remaining) {
            tag().m_128356_(deadlineKey, gameTime + bounded);
        }
    }

    /**
     * With a valid stored duration, the result is min(remaining, saved, 12000); for example,
     * remaining 49000 and saved 2400 give 2400. Without one, a remaining value above maximum is
     * replaced by fallback, and either is capped at 12000. For example, with maximum 72000 a
     * remaining of 90000 becomes fallback, and 49000 becomes 12000.
     */
    private long boundedRemaining(String deadlineKey, String totalKey, long maximum, long fallback, long gameTime) {
        long remaining = rawRemaining(deadlineKey, gameTime);
        long saved = savedDuration(totalKey, maximum);
        if (saved >= 0) {
            return Math.min(remaining, Math.min(saved, MAX_RECOVERY_TICKS));
        }
        return Math.min(remaining <= maximum ? remaining : fallback, MAX_RECOVERY_TICKS);
    }

    /**
     * Returns 0 when m_41783_ gives null or the deadline has passed. A negative game time counts
     * as 0.
     */
    private long rawRemaining(String key, long gameTime) {
        CompoundTag saved = stack.m_41783_();
        if (saved == null) return 0L;
        long until = saved.m_128454_(key);
        long now = Math.max(0L, gameTime);
        return until > now ? until - now : 0L;
    }

    /**
     * Returns -1 when the key is missing, is not a long, is negative or is above maximum; callers
     * then use their fallback. A stored 0 is valid and makes the timer read as finished.
     */
    private long savedDuration(String key, long maximum) {
        CompoundTag data = stack.m_41783_();
        // 4 is the NBT long tag type
        if (data != null && data.m_128425_(key, 4)) {
            long saved = data.m_128454_(key);
            return saved >= 0L && saved <= maximum ? saved : -1L;
        }
        return -1L;
    }

    public void startProjectionCooldown(long currentGameTime, long totalTicks) {
        startProjectionCooldownAt(currentGameTime, totalTicks);
    }

    /**
     * The caller chooses totalTicks, which startRecovery clamps to between 0 and 12000.
     */
    public void startProjectionCooldownAt(long occurredAtGameTime, long totalTicks) {
        if (PhylacteryCarrierPolicy.isLantern(this.stack)) {
            return;
        }
        startRecovery(TAG_PROJECTION_COOLDOWN_UNTIL, TAG_PROJECTION_COOLDOWN_TOTAL, occurredAtGameTime, totalTicks);
    }

    /**
     * The clamps keep now + duration from overflowing and treat a negative now as 0. For example,
     * now 1000 with ticks 15600 stores duration 12000 and deadline 13000.
     */
    private void startRecovery(String deadlineKey, String totalKey, long now, long ticks) {
        long duration = Math.max(0L, Math.min(ticks, MAX_RECOVERY_TICKS));
        tag().m_128356_(deadlineKey, Math.max(0L, Math.min(now, Long.MAX_VALUE - duration)) + duration);
        tag().m_128356_(totalKey, duration);
    }

    /**
     * Shrinks the remaining time in proportion to health, to at least 1 tick. For example, 10000
     * remaining, health 0.5 and a 0.95 maximum give a reduction of 0.475, leaving 5250. The stored
     * duration is not changed, so getCooldownPercent drops to match.
     */
    public void reduceProjectionCooldownOnRecall(long currentGameTime, float healthPercent) {
        if (PhylacteryCarrierPolicy.isLantern(this.stack)) return;
        long remaining = this.projectionRemaining(currentGameTime);
        if (remaining <= 0L) return;
        float clampedHealth = Math.max(0.0F, Math.min(1.0F, healthPercent));
        double reduction = clampedHealth * projectionRecallMaxReduction();
        long reducedRemaining = Math.max(1L, Math.round((double)remaining * (1.0 - reduction)));
        tag().m_128356_(TAG_PROJECTION_COOLDOWN_UNTIL, currentGameTime + reducedRemaining);
    }

    public boolean isProjectionGuardOnCooldown(long currentGameTime) {
        return this.guardRemaining(currentGameTime) > 0L;
    }

    /**
     * Lantern stacks use the raw guard deadline with no cap. All other stacks are bounded with
     * MAX_GUARD_RECOVERY_TICKS.
     */
    private long guardRemaining(long gameTime) {
        if (PhylacteryCarrierPolicy.isLantern(this.stack)) {
            return rawRemaining(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL, gameTime);
        }
        return boundedRemaining(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL, TAG_PROJECTION_GUARD_COOLDOWN_TOTAL,
                MAX_GUARD_RECOVERY_TICKS, projectionGuardCooldownTicks(), gameTime);
    }

    /**
     * Non-lantern stacks go through startRecovery, which stores a capped duration. Lantern stacks
     * get only a deadline at currentGameTime + duration, with no stored duration.
     */
    public void startProjectionGuardCooldown(long currentGameTime) {
        long duration = projectionGuardCooldownTicks();
        if (!PhylacteryCarrierPolicy.isLantern(this.stack)) {
            startRecovery(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL, TAG_PROJECTION_GUARD_COOLDOWN_TOTAL, currentGameTime, duration);
            return;
        }
        tag().m_128356_(TAG_PROJECTION_GUARD_COOLDOWN_UNTIL, currentGameTime + duration);
    }

    /**
     * For lantern stacks the projection and body checks always return false, so only the guard can
     * make this true.
     */
    public boolean isAnyCooldownActive(long currentGameTime) {
        return this.isProjectionOnCooldown(currentGameTime)
                || this.isProjectionGuardOnCooldown(currentGameTime)
                || this.isBodyOnCooldown(currentGameTime);
    }

    /**
     * Reports the largest of the three remaining fractions, from 0 to 1. It returns 0 for lantern
     * stacks without looking at any timer.
     */
    public float getCooldownPercent(long gameTime) {
        if (PhylacteryCarrierPolicy.isLantern(this.stack)) {
            return 0.0F;
        } else {
            float best = 0.0F;
            best = Math.max(best, this.recoveryFraction(projectionRemaining(gameTime), TAG_PROJECTION_COOLDOWN_TOTAL,
                    MAX_PROJECTION_RECOVERY_TICKS, configuredProjectionDuration()));
            best = Math.max(best, this.recoveryFraction(guardRemaining(gameTime), TAG_PROJECTION_GUARD_COOLDOWN_TOTAL,
                    MAX_GUARD_RECOVERY_TICKS, projectionGuardCooldownTicks()));
            best = Math.max(best, this.recoveryFraction(bodyRecoveryRemaining(gameTime), TAG_BODY_COOLDOWN_TOTAL,
                    MAX_PROJECTION_RECOVERY_TICKS, bodyDeathProtectCooldownTicks()));
            return best;
        }
    }

    /**
     * The denominator is the stored duration when it is valid, otherwise max(remaining, fallback),
     * capped at 12000. For example, 6000 remaining of a stored 12000 gives 0.5. A total of 0 gives
     * 0 rather than a division by zero.
     */
    private float recoveryFraction(long remaining, String totalKey, long maximum, long fallback) {
        long saved = savedDuration(totalKey, maximum);
        long total = Math.min(MAX_RECOVERY_TICKS, saved >= 0L ? saved : Math.max(remaining, fallback));
        return total > 0L ? (float) remaining / total : 0.0F;
    }

    /**
     * Marks a 20-tick window from currentGameTime, checked with the strict comparison in
     * isJustBound.
     */
    public void markJustBound(long currentGameTime) {
        tag().m_128356_(TAG_JUST_BOUND_UNTIL, currentGameTime + JUST_BOUND_WINDOW_TICKS);
    }

    public boolean isJustBound(long currentGameTime) {
        return currentGameTime < tag().m_128454_(TAG_JUST_BOUND_UNTIL);
    }

    /**
     * Removes every key this class defines except the vessel id, plus the record removed by
     * BondedServantRecord.remove and the "Contact" key.
     */
    public void clearAllProgress() {
        CompoundTag t = tag();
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
        t.m_128473_(TAG_PROJECTION_GUARD_COOLDOWN_TOTAL);
        t.m_128473_(TAG_JUST_BOUND_UNTIL);
        t.m_128473_(TAG_WOUNDED_IN_VESSEL);
        t.m_128473_(TAG_LAST_PROGRESS_TIME);
        t.m_128473_("Contact");
    }
}
