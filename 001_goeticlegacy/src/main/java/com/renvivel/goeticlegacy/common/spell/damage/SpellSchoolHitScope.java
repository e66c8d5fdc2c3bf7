/*
 * Carries spell-school data from an outer hurt call to the damage event it produces, passing it
 * through a fixed chain of nested per-thread scopes for one target and source. Each stage pushes a
 * Permit into its own slot and draws its data from the previous stage. The chain runs call, hurt,
 * phaseCall, phase, then either post and event or postHurt and hurtEvent; forwardHurt moves hurt
 * data back into the call slot. Target and source are compared by identity, so an equal but
 * distinct object gets null. Scopes must close in reverse order of opening, because each close
 * restores the value seen at its push.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

/** Exact, strict LIFO hit-scope; permits only pass on for the same target and source. */
public final class SpellSchoolHitScope {
    private SpellSchoolHitScope() {
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private static final class Slot<T> {
        final ThreadLocal<T> value = new ThreadLocal<>();

        /**
         * The previous value is captured at push time, so closing restores the outer scope; when
         * there was none, remove clears the thread's entry instead of leaving a null behind.
         */
        Scope push(T next) {
            T previous = value.get();
            value.set(next);
            return () -> {
                if (previous == null) {
                    value.remove();
                } else {
                    value.set(previous);
                }
            };
        }
    }

    /**
     * Holds data for one exact target and source object pair, and hands it out at most once
     * through take.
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
            // The consumed flag limits data to one taker; for example, two hurt scopes opened
            // under one call scope give data only to the first, and the second gets null.
            if (consumed || this.target != target || this.source != source) {
                return null;
            }
            consumed = true;
            return data;
        }
    }

    private record Binding(Object event, SpellSchoolData data) {
    }

    /**
     * Each stage has its own slot, so nesting in one stage never hides another stage's permit;
     * event and hurtEvent share the EVENT slot.
     */
    private static final Slot<Permit> CALL = new Slot<>();
    private static final Slot<Permit> HURT = new Slot<>();
    private static final Slot<Permit> PHASE_CALL = new Slot<>();
    private static final Slot<Permit> PHASE = new Slot<>();
    private static final Slot<Permit> POST = new Slot<>();
    private static final Slot<Permit> HURT_POST = new Slot<>();
    private static final Slot<Binding> EVENT = new Slot<>();

    public static Scope call(Object target, Object source, SpellSchoolData data) {
        return CALL.push(new Permit(target, source, data));
    }

    private static SpellSchoolData take(Slot<Permit> slot, Object target, Object source) {
        Permit permit = slot.value.get();
        return permit == null ? null : permit.take(target, source);
    }

    /**
     * Unlike take, this leaves the permit unconsumed, so several scopes opened under the same
     * outer permit can each read its data.
     */
    private static SpellSchoolData matching(Slot<Permit> slot, Object target, Object source) {
        Permit permit = slot.value.get();
        return permit != null && permit.target == target && permit.source == source ? permit.data : null;
    }

    public static Scope hurt(Object target, Object source) {
        return HURT.push(new Permit(target, source, take(CALL, target, source)));
    }

    public static Scope forwardHurt(Object target, Object source) {
        // Consuming the hurt permit and republishing it as a call permit lets a forwarded inner
        // hurt call pick up the data once.
        return CALL.push(new Permit(target, source, take(HURT, target, source)));
    }

    /** Reads the hurt permit without consuming it. */
    public static Scope phaseCall(Object target, Object source) {
        return PHASE_CALL.push(new Permit(target, source, matching(HURT, target, source)));
    }

    /** Consumes the phase-call permit. */
    public static Scope phase(Object target, Object source) {
        return PHASE.push(new Permit(target, source, take(PHASE_CALL, target, source)));
    }

    public static Scope post(Object target, Object source) {
        return POST.push(new Permit(target, source, matching(PHASE, target, source)));
    }

    /** Reads the phase permit without consuming it. */
    public static Scope postHurt(Object target, Object source) {
        return HURT_POST.push(new Permit(target, source, matching(PHASE, target, source)));
    }

    public static Scope hurtEvent(Object event, Object target, Object source) {
        // Consumes the postHurt permit, so only the first event bound under one postHurt scope
        // gets data.
        return EVENT.push(new Binding(event, take(HURT_POST, target, source)));
    }

    public static Scope event(Object event, Object target, Object source) {
        return EVENT.push(new Binding(event, take(POST, target, source)));
    }

    /**
     * Returns data only for the very event object bound by the innermost event scope; any other
     * event, or no open scope, gives null.
     */
    public static SpellSchoolData data(Object event) {
        Binding binding = EVENT.value.get();
        return binding != null && binding.event == event ? binding.data : null;
    }
}
