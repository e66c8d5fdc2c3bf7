/*
 * Schedules a fixed list of timed spell casts, each measured as an offset from an action start
 * tick, and releases them strictly in list order. A caller polls nextDue with the game time, then
 * claims the returned slot with tryAcquireOrb for ORB slots or tryReleaseField for FIELD slots,
 * and finally calls advance to move past it. While a slot is claimed and not yet advanced, nextDue
 * and both claim methods refuse. ORB slots share one orb cooldown, orbReadyTick, which later ORB
 * slots must wait out; FIELD slots neither wait for it nor change it. cancel blocks the whole
 * sequence until one of the reset methods restarts it from slot 0.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class SagePhaseTwoCastSequence {
    /**
     * Default spacing between orb casts; the constructor accepts only values from 2 to 4 ticks.
     */
    public static final int DEFAULT_ORB_GAP_TICKS = 3;

    public enum TargetStrategy {
        FIXED
    }

    public enum ReleaseMode {
        ORB,
        FIELD
    }

    /**
     * releaseTick is an offset from the sequence's action start, not an absolute game tick, and
     * orbHoldTicks can keep the orb busy for longer than the step gap.
     */
    public record Slot(SageSpellId spell, int releaseTick, ReleaseMode mode, int orbHoldTicks) {
        public Slot(SageSpellId spell, int releaseTick) {
            // The null check only keeps SageCombatTuning.releaseMode from being called with null;
            // the canonical constructor then rejects the null spell with IllegalArgumentException.
            this(spell, releaseTick, spell != null ? SageCombatTuning.releaseMode(spell) : ReleaseMode.FIELD, 0);
        }

        public Slot(SageSpellId spell, int releaseTick, ReleaseMode mode) {
            this(spell, releaseTick, mode, 0);
        }

        /**
         * Enforces these rules: a spell that is neither null nor NONE, a release tick of 0 or
         * more, a non-null mode, and a hold of 0 or more; a FIELD slot must have a hold of exactly
         * 0.
         */
        public Slot(SageSpellId spell, int releaseTick, ReleaseMode mode, int orbHoldTicks) {
            if (spell == null || spell == SageSpellId.NONE) {
                throw new IllegalArgumentException("A cast slot requires a concrete SageSpellId");
            }
            if (releaseTick < 0) {
                throw new IllegalArgumentException("A cast slot release tick cannot be negative");
            }
            mode = Objects.requireNonNull(mode, "mode");
            if (orbHoldTicks < 0) {
                throw new IllegalArgumentException("Orb hold ticks cannot be negative");
            }
            if (mode == ReleaseMode.FIELD && orbHoldTicks != 0) {
                throw new IllegalArgumentException("Field cues cannot hold the staff orb");
            }
            this.spell = spell;
            this.releaseTick = releaseTick;
            this.mode = mode;
            this.orbHoldTicks = orbHoldTicks;
        }

        public boolean requiresOrb() {
            return mode == ReleaseMode.ORB;
        }
    }

    /**
     * absoluteTick is the action start plus the slot's releaseTick, which is the game tick the
     * slot became due.
     */
    public record DueSlot(int index, Slot slot, long absoluteTick) {
        public DueSlot {
            Objects.requireNonNull(slot, "slot");
        }
    }

    private final List<Slot> slots;
    private final int stepGapTicks;
    private final TargetStrategy targetStrategy;
    private long actionStartTick;
    private int nextSlotIndex;
    /**
     * Holds -1 while no slot is claimed; otherwise it is the index claimed by tryAcquireOrb or
     * tryReleaseField that is waiting for advance.
     */
    private int acquiredSlotIndex;
    /**
     * Earliest game tick at which the next ORB slot may take the orb; Long.MIN_VALUE means no orb
     * cast has happened since the last reset.
     */
    private long orbReadyTick;
    private boolean cancelled;

    public SagePhaseTwoCastSequence(long actionStartTick, List<Slot> slots) {
        this(actionStartTick, slots, DEFAULT_ORB_GAP_TICKS, TargetStrategy.FIXED);
    }

    public SagePhaseTwoCastSequence(
        long actionStartTick,
        List<Slot> slots,
        int stepGapTicks) {
        this(actionStartTick, slots, stepGapTicks, TargetStrategy.FIXED);
    }

    public SagePhaseTwoCastSequence(
        long actionStartTick,
        List<Slot> slots,
        int stepGapTicks,
        TargetStrategy targetStrategy) {
        this.slots = validateSlots(slots);
        // For example, a gap of 3 is accepted, while 1 or 5 throws before any state is set.
        if (stepGapTicks < 2 || stepGapTicks > 4) {
            throw new IllegalArgumentException("Orb gap must be between 2 and 4 ticks");
        }
        this.stepGapTicks = stepGapTicks;
        this.targetStrategy = Objects.requireNonNull(targetStrategy, "targetStrategy");
        if (targetStrategy != TargetStrategy.FIXED) {
            throw new IllegalArgumentException("Only fixed-target sequences are supported");
        }
        this.actionStartTick = actionStartTick;
        resetState();
    }

    /**
     * Reads state without changing it, so repeated calls return the same slot until it is claimed
     * and advanced. For example, with an action start of 100 and a releaseTick of 5, calls at 104
     * return empty and calls from 105 on return a DueSlot with absoluteTick 105.
     */
    public Optional<DueSlot> nextDue(long gameTime) {
        if (cancelled || isComplete() || acquiredSlotIndex >= 0) {
            return Optional.empty();
        }
        var slot = slots.get(nextSlotIndex);
        var due = dueTick(slot);
        // Only ORB slots also wait for the orb cooldown; a FIELD slot is due as soon as its own
        // tick is reached.
        if (gameTime < due || slot.requiresOrb() && gameTime < orbReadyTick) {
            return Optional.empty();
        }
        return Optional.of(new DueSlot(nextSlotIndex, slot, due));
    }

    /**
     * Succeeds only for the current slot index when nothing is already claimed, the slot is ORB,
     * and both its due tick and the orb cooldown have passed.
     */
    public boolean tryAcquireOrb(long now, int slotIndex) {
        if (slotIndex < 0
            || slotIndex >= slots.size()
            || cancelled
            || isComplete()
            || acquiredSlotIndex >= 0
            || slotIndex != nextSlotIndex
            || now < orbReadyTick) {
            return false;
        }

        var slot = slots.get(slotIndex);
        if (!slot.requiresOrb()) {
            return false;
        }

        var due = dueTick(slot);
        if (now < due) {
            return false;
        }

        acquiredSlotIndex = slotIndex;
        try {
            // The cooldown is the larger of the step gap and the slot's hold. For example, at now
            // 105 with a gap of 3, a hold of 0 gives orbReadyTick 108 and a hold of 10 gives 115.
            orbReadyTick = Math.addExact(now, Math.max(stepGapTicks, slot.orbHoldTicks()));
        } catch (ArithmeticException ignored) {
            acquiredSlotIndex = -1;
            return false;
        }
        return true;
    }

    /**
     * Mirrors tryAcquireOrb for FIELD slots, but it ignores orbReadyTick and leaves it unchanged.
     */
    public boolean tryReleaseField(long now, int slotIndex) {
        if (slotIndex < 0
            || slotIndex >= slots.size()
            || cancelled
            || isComplete()
            || acquiredSlotIndex >= 0
            || slotIndex != nextSlotIndex) {
            return false;
        }
        var slot = slots.get(slotIndex);
        if (slot.requiresOrb() || now < dueTick(slot)) {
            return false;
        }
        acquiredSlotIndex = slotIndex;
        return true;
    }

    /**
     * Moves to the slot after the claimed one. Claims always match nextSlotIndex, so slots are
     * never skipped; without a claim nothing changes and the method returns false.
     */
    public boolean advance() {
        if (acquiredSlotIndex < 0) {
            return false;
        }
        nextSlotIndex = acquiredSlotIndex + 1;
        acquiredSlotIndex = -1;
        return true;
    }

    /**
     * Drops any claim without advancing; nextDue and both claim methods then refuse until a reset
     * clears the flag.
     */
    public void cancel() {
        cancelled = true;
        acquiredSlotIndex = -1;
    }

    public void reset() {
        resetState();
    }

    /**
     * Restarts from slot 0 against a new start tick and clears the orb cooldown, the claim and the
     * cancel flag.
     */
    public void reset(long actionStartTick) {
        this.actionStartTick = actionStartTick;
        resetState();
    }

    /**
     * An empty slot list counts as complete from the start.
     */
    public boolean isComplete() {
        return nextSlotIndex >= slots.size();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean orbAcquired() {
        return acquiredSlotIndex >= 0;
    }

    public long actionStartTick() {
        return actionStartTick;
    }

    public int orbGapTicks() {
        return stepGapTicks;
    }

    public TargetStrategy targetStrategy() {
        return targetStrategy;
    }

    public List<Slot> slots() {
        return slots;
    }

    private void resetState() {
        nextSlotIndex = 0;
        acquiredSlotIndex = -1;
        orbReadyTick = Long.MIN_VALUE;
        cancelled = false;
    }

    /**
     * Overflow surfaces as IllegalStateException from nextDue and from both claim methods.
     */
    private long dueTick(Slot slot) {
        try {
            return Math.addExact(actionStartTick, slot.releaseTick());
        } catch (ArithmeticException cause) {
            throw new IllegalStateException("Cast slot exceeds the action clock range", cause);
        }
    }

    /**
     * Copies the list so later changes to the caller's list cannot reorder the schedule; an empty
     * list is accepted.
     */
    private static List<Slot> validateSlots(List<Slot> source) {
        var copy = List.copyOf(Objects.requireNonNull(source, "slots"));
        var previousTick = -1;
        for (var slot : copy) {
            Objects.requireNonNull(slot, "slots cannot contain null");
            // previousTick starts at -1, so a first slot at tick 0 passes; for example, ticks 0,
            // 4, 9 are accepted and 0, 4, 4 are rejected.
            if (slot.releaseTick() <= previousTick) {
                throw new IllegalArgumentException("Cast slot release ticks must be strictly increasing");
            }
            previousTick = slot.releaseTick();
        }
        return copy;
    }
}
