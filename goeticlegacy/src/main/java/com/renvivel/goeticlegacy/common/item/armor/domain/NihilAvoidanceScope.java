/*
 * Tracks, per thread, a stack of frames for entities being hurt, so that an avoidance decided
 * during a LivingHurtEvent can be confirmed and later undone. enterHurt or enterForceDamage push a
 * frame and return the previous one for the matching exit call to restore. Within a frame,
 * enterActuallyHurt opens a phase, and enterHurtDispatch opens a window that bindDispatchEvent
 * fills with the first matching event. stageAvoided then parks a decision against that event, and
 * settleHurtEvent confirms it only when the event was canceled and no damage remains. A confirmed
 * avoidance outlives the phase, letting consumeAvoided write the saved values back to the target
 * once.
 */
package com.renvivel.goeticlegacy.common.item.armor.domain;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class NihilAvoidanceScope {
    public enum Kind { NONE, ATTACK_FAILED, ARMOR_DODGED }

    /**
     * Pairs a kind with the attacker to mark; only attackFailed supplies an attacker, while the
     * shared NONE and ARMOR_DODGED constants carry null.
     */
    public record Decision(Kind kind, LivingEntity markedAttacker) {
        public static final Decision NONE = new Decision(Kind.NONE, null);
        public static final Decision ARMOR_DODGED = new Decision(Kind.ARMOR_DODGED, null);

        public static Decision attackFailed(LivingEntity markedAttacker) {
            return new Decision(Kind.ATTACK_FAILED, markedAttacker);
        }

        public boolean avoided() {
            return this.kind != Kind.NONE;
        }
    }

    /**
     * Per-target hurt state; the parent links form the stack that exit calls rewind to. Force
     * frames start already inside the phase and are refused by enterActuallyHurt,
     * wasConfirmedAvoided and consumeAvoided.
     */
    private static final class Frame {
        final Frame parent;
        final LivingEntity target;
        final boolean isForce;

        boolean inActuallyHurt;
        DamageSource activeSource;

        boolean dispatchOpen;
        LivingHurtEvent dispatchEvent;
        Decision pendingDecision;

        boolean confirmedAvoided;
        DamageSource avoidedSource;
        int savedHurtTime;
        int savedHurtDuration;

        Frame(Frame parent, LivingEntity target, boolean isForce) {
            this.parent = parent;
            this.target = target;
            this.isForce = isForce;
        }
    }

    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();
    /**
     * Sentinel returned when an enter call left CURRENT untouched; it differs from null, which is
     * a real previous value meaning no frame, so on null the exit call must clear CURRENT rather
     * than skip.
     */
    private static final Object UNCHANGED = new Object();

    private NihilAvoidanceScope() {
    }

    public static Object enterHurt(LivingEntity target) {
        Frame parent = CURRENT.get();
        // For a null target, a null level or a level with f_46443_ set, no frame is pushed; an
        // existing outer frame is removed for the duration so inner calls see none, and returning
        // it lets exitHurt put it back.
        if (target == null || target.m_9236_() == null || target.m_9236_().f_46443_) {
            if (parent == null) {
                return UNCHANGED;
            }
            CURRENT.remove();
            return parent;
        }
        // The parent may be null here; exitHurt then removes the frame instead of restoring one.
        CURRENT.set(new Frame(parent, target, false));
        return parent;
    }

    public static void exitHurt(Object previous) {
        if (previous == UNCHANGED) {
            return;
        }
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set((Frame) previous);
        }
    }

    public static Object enterForceDamage(LivingEntity target, DamageSource source) {
        Frame parent = CURRENT.get();
        if (target == null || source == null || target.m_9236_() == null || target.m_9236_().f_46443_) {
            if (parent == null) {
                return UNCHANGED;
            }
            CURRENT.remove();
            return parent;
        }
        Frame force = new Frame(parent, target, true);
        // A force frame enters the phase directly with its source, so dispatch, staging and
        // settling work on it without enterActuallyHurt.
        force.inActuallyHurt = true;
        force.activeSource = source;
        CURRENT.set(force);
        return parent;
    }

    public static void exitForceDamage(Object previous) {
        if (previous == UNCHANGED) {
            return;
        }
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set((Frame) previous);
        }
    }

    /**
     * Copy of every mutable frame field taken on phase entry, handed back as the exit token.
     */
    private record PhaseSnapshot(Frame frame, boolean inActuallyHurt, DamageSource activeSource,
                                 boolean dispatchOpen, LivingHurtEvent dispatchEvent, Decision pendingDecision,
                                 boolean confirmedAvoided, DamageSource avoidedSource,
                                 int savedHurtTime, int savedHurtDuration) {
    }

    public static Object enterActuallyHurt(LivingEntity target, DamageSource source) {
        Frame frame = CURRENT.get();
        // Only a non-force frame for this same target takes part; a hurt call on another entity
        // nested inside leaves this frame untouched.
        if (frame == null || frame.isForce || frame.target != target || source == null) {
            return UNCHANGED;
        }
        PhaseSnapshot snapshot = new PhaseSnapshot(
                frame,
                frame.inActuallyHurt,
                frame.activeSource,
                frame.dispatchOpen,
                frame.dispatchEvent,
                frame.pendingDecision,
                frame.confirmedAvoided,
                frame.avoidedSource,
                frame.savedHurtTime,
                frame.savedHurtDuration);
        // Clearing the decision fields gives each phase a fresh start, even when nested in another
        // phase on the same frame; the snapshot keeps the outer values.
        frame.inActuallyHurt = true;
        frame.activeSource = source;
        frame.dispatchOpen = false;
        frame.dispatchEvent = null;
        frame.pendingDecision = null;
        frame.confirmedAvoided = false;
        frame.avoidedSource = null;
        return snapshot;
    }

    public static void exitActuallyHurt(Object token, LivingEntity target, boolean completed) {
        if (token == UNCHANGED) {
            return;
        }
        PhaseSnapshot snapshot = (PhaseSnapshot) token;
        Frame frame = snapshot.frame;
        // Keeps the avoidance only when the phase completed, was confirmed, and the confirmed
        // source is the phase's own source for the frame's own target; any other exit rewinds
        // every field.
        boolean restoreFrameState = !completed || !frame.confirmedAvoided
                || frame.avoidedSource != frame.activeSource || target != frame.target;
        if (!restoreFrameState) {
            // Records the target's f_20916_ and f_20917_ as they stand at phase exit for
            // consumeAvoided to put back; confirmedAvoided and avoidedSource stay set while the
            // phase fields rewind, which makes inActuallyHurt false again for a top-level phase.
            frame.savedHurtTime = target.f_20916_;
            frame.savedHurtDuration = target.f_20917_;
            frame.inActuallyHurt = snapshot.inActuallyHurt;
            frame.activeSource = snapshot.activeSource;
            frame.dispatchOpen = snapshot.dispatchOpen;
            frame.dispatchEvent = snapshot.dispatchEvent;
            frame.pendingDecision = null;
            return;
        }
        frame.inActuallyHurt = snapshot.inActuallyHurt;
        frame.activeSource = snapshot.activeSource;
        frame.dispatchOpen = snapshot.dispatchOpen;
        frame.dispatchEvent = snapshot.dispatchEvent;
        frame.pendingDecision = snapshot.pendingDecision;
        frame.confirmedAvoided = snapshot.confirmedAvoided;
        frame.avoidedSource = snapshot.avoidedSource;
        frame.savedHurtTime = snapshot.savedHurtTime;
        frame.savedHurtDuration = snapshot.savedHurtDuration;
    }

    private record DispatchSnapshot(Frame frame, boolean dispatchOpen, LivingHurtEvent dispatchEvent,
                                    Decision pendingDecision) {
    }

    public static Object enterHurtDispatch(LivingEntity target, DamageSource source) {
        Frame frame = CURRENT.get();
        if (frame == null || frame.target != target || !frame.inActuallyHurt || frame.activeSource != source) {
            return UNCHANGED;
        }
        DispatchSnapshot snapshot = new DispatchSnapshot(
                frame,
                frame.dispatchOpen,
                frame.dispatchEvent,
                frame.pendingDecision);
        // Opening the window lets bindDispatchEvent capture the event raised inside this dispatch;
        // clearing pendingDecision lets a new decision be staged.
        frame.dispatchOpen = true;
        frame.dispatchEvent = null;
        frame.pendingDecision = null;
        return snapshot;
    }

    public static void exitHurtDispatch(Object token) {
        if (token == UNCHANGED) {
            return;
        }
        DispatchSnapshot snapshot = (DispatchSnapshot) token;
        Frame frame = snapshot.frame;
        // Restoring these also drops the event bound inside the window, so settleHurtEvent must
        // run before this exit to find the staged decision.
        frame.dispatchOpen = snapshot.dispatchOpen;
        frame.dispatchEvent = snapshot.dispatchEvent;
        frame.pendingDecision = snapshot.pendingDecision;
    }

    public static void bindDispatchEvent(LivingHurtEvent event) {
        if (event == null) {
            return;
        }
        Frame frame = CURRENT.get();
        if (frame != null && frame.dispatchOpen
                && frame.target == event.getEntity()
                && frame.activeSource == event.getSource()) {
            // Closing the window means only the first event whose entity and source match is
            // bound; later events in the same dispatch are ignored.
            frame.dispatchEvent = event;
            frame.dispatchOpen = false;
        }
    }

    public static boolean stageAvoided(LivingEntity target, DamageSource source, LivingHurtEvent event, Decision decision) {
        if (event == null || decision == null || !decision.avoided()) {
            return false;
        }
        Frame frame = CURRENT.get();
        if (frame == null || frame.target != target || !frame.inActuallyHurt || frame.activeSource != source) {
            return false;
        }
        // The decision must refer to the exact bound event object, and a decision already pending
        // wins over later ones.
        if (frame.dispatchEvent == null || frame.dispatchEvent != event || frame.pendingDecision != null) {
            return false;
        }
        frame.pendingDecision = decision;
        // avoidedSource is set now so settleHurtEvent can find this frame by source; confirmation
        // waits for settling.
        frame.confirmedAvoided = false;
        frame.avoidedSource = source;
        return true;
    }

    public static Decision settleHurtEvent(LivingEntity target, DamageSource source, float hurtAmount) {
        Frame frame = CURRENT.get();
        // Matches on avoidedSource, so a frame with no staged decision for this source yields
        // null.
        if (frame == null || frame.target != target || !frame.inActuallyHurt || frame.avoidedSource != source) {
            return null;
        }
        Decision pending = frame.pendingDecision;
        LivingHurtEvent boundEvent = frame.dispatchEvent;
        // The pending decision and bound event are cleared before any check, so a second settle
        // call for the same hurt returns null.
        frame.pendingDecision = null;
        frame.dispatchEvent = null;
        frame.dispatchOpen = false;
        if (pending == null || !pending.avoided() || boundEvent == null) {
            return null;
        }
        // Confirms only when the bound event was canceled and the final amount is zero or below;
        // for example, a canceled event with hurtAmount 0.0 returns the decision, while 0.5 or an
        // uncanceled event clears the avoidance and returns null.
        if (boundEvent.isCanceled() && hurtAmount <= 0.0F) {
            frame.confirmedAvoided = true;
            return pending;
        }
        frame.confirmedAvoided = false;
        frame.avoidedSource = null;
        return null;
    }

    public static boolean wasConfirmedAvoided(LivingEntity target, DamageSource source) {
        Frame frame = CURRENT.get();
        // True only during the phase, after settleHurtEvent confirmed this exact source.
        return frame != null
                && !frame.isForce
                && frame.target == target
                && frame.inActuallyHurt
                && frame.confirmedAvoided
                && frame.avoidedSource == source;
    }

    public static boolean consumeAvoided(LivingEntity target, DamageSource source) {
        Frame frame = CURRENT.get();
        // Requires the phase to have ended, so it succeeds only after exitActuallyHurt kept a
        // confirmed avoidance.
        if (frame == null || frame.isForce || frame.target != target || frame.inActuallyHurt
                || !frame.confirmedAvoided || frame.avoidedSource != source) {
            return false;
        }
        // Writes back the values saved at phase exit, then clears the avoidance so a second call
        // for the same source returns false.
        target.f_20916_ = frame.savedHurtTime;
        target.f_20917_ = frame.savedHurtDuration;
        frame.confirmedAvoided = false;
        frame.avoidedSource = null;
        return true;
    }
}
