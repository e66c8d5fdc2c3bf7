/*
 * Carries a SpellSchoolData value through a chain of nested calls on one thread, passing it to the
 * next stage only when the same target and source objects, compared by identity, reach that stage.
 * Each stage has a thread-local slot. Entering a stage fills that slot from the previous stage's
 * permit and returns the old value, which the matching exit or Scope.close puts back, so scopes
 * must close in reverse order of entry. "take" stages use up the predecessor's permit, while
 * "matching" stages read it without using it up. The flow is call → hurt (forwardHurt feeds back
 * into call) → phaseCall → phase → post or postHurt → event binding.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

public final class SpellSchoolHitScope {
    /**
     * A sentinel meaning the slot was empty and stayed empty, so exit must leave it alone. It can
     * never be confused with a null previous value.
     */
    private static final Object UNCHANGED = new Object();
    /**
     * One shared do-nothing scope for entries that changed nothing.
     */
    private static final Scope NOOP = () -> {
    };

    private SpellSchoolHitScope() {
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private static final class Slot<T> {
        final ThreadLocal<T> value = new ThreadLocal<>();

        Scope wrap(Object previous) {
            if (previous == UNCHANGED) {
                return NOOP;
            }
            return () -> this.exit(previous);
        }

        @SuppressWarnings("unchecked")
        void exit(Object previous) {
            if (previous == UNCHANGED) {
                return;
            }
            if (previous == null) {
                this.value.remove();
            } else {
                this.value.set((T) previous);
            }
        }
    }

    /**
     * A single-use hand-off: once taken by its exact target and source pair, later takes return
     * null.
     */
    private static final class Permit {
        final Object target;
        final Object source;
        final SpellSchoolData data;
        boolean consumed;

        Permit(Object target, Object source, SpellSchoolData data) {
            this.target = target;
            this.source = source;
            this.data = data;
        }

        SpellSchoolData take(Object target, Object source) {
            // The checks use reference identity, so an equal but distinct target or source object
            // does not match.
            if (this.consumed || this.target != target || this.source != source) {
                return null;
            }
            this.consumed = true;
            return this.data;
        }
    }

    private record Binding(Object event, SpellSchoolData data) {
    }

    private static final Slot<Permit> CALL = new Slot<>();
    private static final Slot<Permit> HURT = new Slot<>();
    private static final Slot<Permit> PHASE_CALL = new Slot<>();
    private static final Slot<Permit> PHASE = new Slot<>();
    private static final Slot<Permit> POST = new Slot<>();
    private static final Slot<Permit> HURT_POST = new Slot<>();
    private static final Slot<Binding> EVENT = new Slot<>();

    /**
     * With null data, any outer permit is cleared for the length of the inner scope, so an
     * unrelated nested hit cannot take it. The old permit is returned so exit can restore it.
     */
    private static Object enterPermit(Slot<Permit> slot, Object target, Object source, SpellSchoolData data) {
        Permit previous = slot.value.get();
        if (data == null) {
            if (previous == null) {
                return UNCHANGED;
            }
            slot.value.remove();
            return previous;
        }
        slot.value.set(new Permit(target, source, data));
        return previous;
    }

    /**
     * Follows the same rules as enterPermit, but for the event binding slot.
     */
    private static Object enterBinding(Object event, SpellSchoolData data) {
        Binding previous = EVENT.value.get();
        if (data == null) {
            if (previous == null) {
                return UNCHANGED;
            }
            EVENT.value.remove();
            return previous;
        }
        EVENT.value.set(new Binding(event, data));
        return previous;
    }

    /**
     * Entry point of the chain: opens a CALL permit for this target and source. Null data clears
     * CALL until the scope closes.
     */
    public static Scope call(Object target, Object source, SpellSchoolData data) {
        return CALL.wrap(enterPermit(CALL, target, source, data));
    }

    private static SpellSchoolData take(Slot<Permit> slot, Object target, Object source) {
        Permit permit = slot.value.get();
        return permit == null ? null : permit.take(target, source);
    }

    private static SpellSchoolData matching(Slot<Permit> slot, Object target, Object source) {
        Permit permit = slot.value.get();
        return permit == null || permit.target != target || permit.source != source ? null : permit.data;
    }

    /**
     * Uses up the CALL permit. A second hurt for the same pair under one call therefore gets no
     * data.
     */
    public static Object enterHurt(Object target, Object source) {
        return enterPermit(HURT, target, source, take(CALL, target, source));
    }

    /**
     * The raw enter and exit pairs let callers that cannot use try-with-resources restore slots by
     * hand. Each exit must get the value its enter returned.
     */
    public static void exitHurt(Object previous) {
        HURT.exit(previous);
    }

    public static Scope hurt(Object target, Object source) {
        return HURT.wrap(enterHurt(target, source));
    }

    /**
     * Moves the HURT permit back into CALL, so a hurt that hands off to another hurt passes the
     * data on exactly once.
     */
    public static Object enterForwardHurt(Object target, Object source) {
        return enterPermit(CALL, target, source, take(HURT, target, source));
    }

    public static void exitForwardHurt(Object previous) {
        CALL.exit(previous);
    }

    public static Scope forwardHurt(Object target, Object source) {
        return CALL.wrap(enterForwardHurt(target, source));
    }

    /**
     * Reads HURT without using it up, so every phase call inside one hurt gets the data.
     */
    public static Object enterPhaseCall(Object target, Object source) {
        return enterPermit(PHASE_CALL, target, source, matching(HURT, target, source));
    }

    public static void exitPhaseCall(Object previous) {
        PHASE_CALL.exit(previous);
    }

    public static Scope phaseCall(Object target, Object source) {
        return PHASE_CALL.wrap(enterPhaseCall(target, source));
    }

    public static Object enterPhase(Object target, Object source) {
        return enterPermit(PHASE, target, source, take(PHASE_CALL, target, source));
    }

    public static void exitPhase(Object previous) {
        PHASE.exit(previous);
    }

    public static Scope phase(Object target, Object source) {
        return PHASE.wrap(enterPhase(target, source));
    }

    /**
     * Both post and postHurt read PHASE without using it up, so each can receive the same data.
     */
    public static Object enterPost(Object target, Object source) {
        return enterPermit(POST, target, source, matching(PHASE, target, source));
    }

    public static void exitPost(Object previous) {
        POST.exit(previous);
    }

    public static Scope post(Object target, Object source) {
        return POST.wrap(enterPost(target, source));
    }

    public static Object enterPostHurt(Object target, Object source) {
        return enterPermit(HURT_POST, target, source, matching(PHASE, target, source));
    }

    public static void exitPostHurt(Object previous) {
        HURT_POST.exit(previous);
    }

    public static Scope postHurt(Object target, Object source) {
        return HURT_POST.wrap(enterPostHurt(target, source));
    }

    /**
     * Takes the HURT_POST permit for the hurt event path. `enterEvent` below does the same with
     * POST.
     */
    public static Object enterHurtEvent(Object event, Object target, Object source) {
        return enterBinding(event, take(HURT_POST, target, source));
    }

    public static Object enterEvent(Object event, Object target, Object source) {
        return enterBinding(event, take(POST, target, source));
    }

    public static void exitEvent(Object previous) {
        EVENT.exit(previous);
    }

    public static Scope hurtEvent(Object event, Object target, Object source) {
        return EVENT.wrap(enterHurtEvent(event, target, source));
    }

    public static Scope event(Object event, Object target, Object source) {
        return EVENT.wrap(enterEvent(event, target, source));
    }

    /**
     * Returns data only for the exact event object that was bound. Any other event gets null.
     */
    public static SpellSchoolData data(Object event) {
        Binding binding = EVENT.value.get();
        return binding != null && binding.event == event ? binding.data : null;
    }
}
