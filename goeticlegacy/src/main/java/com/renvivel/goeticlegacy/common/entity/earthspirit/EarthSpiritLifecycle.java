/*
 * A state machine for an earth spirit's lifecycle. A spirit starts LIVE, and while live can begin
 * either a death or an absorption, but only one at a time. Completing or cancelling that
 * transition clears its pending flag and then goes through finish, which refuses while any
 * transition is pending. A permanent removal that arrives mid-transition is only recorded. It
 * becomes INVALID afterwards unless the transition ends in DEAD or CONSUMED.
 */
package com.renvivel.goeticlegacy.common.entity.earthspirit;

/**
 * Lifecycle state machine of an earth spirit, with pending death and
 * absorption transitions that must resolve before a terminal state is set.
 */
public final class EarthSpiritLifecycle {
    /**
     * The numeric ids are for saving, and fromId maps any unknown id to INVALID so corrupt data
     * never restores as LIVE.
     */
    public enum State {
        LIVE(0),
        CONSUMED(1),
        DEAD(2),
        EXPIRED(3),
        DISMISSED(4),
        INVALID(5);

        private final int id;

        State(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        public static State fromId(int id) {
            for (State state : values()) {
                if (state.id == id) {
                    return state;
                }
            }
            return INVALID;
        }
    }

    /**
     * WAIT leaves the spirit live with no transition pending, unless a permanent removal was
     * recorded.
     */
    public enum Absorption {
        ACCEPTED,
        WAIT,
        INVALID
    }

    private State state;
    private boolean absorptionPending;
    private boolean deathPending;
    /**
     * Set only while a transition is pending, and cleared by finish.
     */
    private boolean permanentRemovalPending;

    public EarthSpiritLifecycle() {
        this(State.LIVE);
    }

    /**
     * All pending flags start false, so a restored spirit resumes with no transition in progress.
     */
    public EarthSpiritLifecycle(State restoredState) {
        this.state = restoredState;
    }

    public State state() {
        return state;
    }

    public boolean isLive() {
        return state == State.LIVE;
    }

    public boolean absorptionPending() {
        return absorptionPending;
    }

    public boolean transitionPending() {
        return absorptionPending || deathPending;
    }

    public boolean deathPending() {
        return deathPending;
    }

    public boolean beginDeath() {
        if (!isLive() || transitionPending()) {
            return false;
        }
        deathPending = true;
        return true;
    }

    /**
     * removed=true ends in DEAD. Otherwise the spirit stays LIVE unless a removal was deferred
     * meanwhile.
     */
    public boolean completeDeath(boolean removed) {
        if (!deathPending) {
            return false;
        }
        deathPending = false;
        if (removed) {
            return finish(State.DEAD);
        }
        // A declined death only ends the lifecycle if a permanent removal was
        // recorded while it was pending.
        return permanentRemovalPending && finish(State.INVALID);
    }

    public boolean recordPermanentRemoval() {
        if (!isLive()) {
            return false;
        }
        if (transitionPending()) {
            // Defer the removal until the pending transition resolves.
            permanentRemovalPending = true;
            return false;
        }
        return finish(State.INVALID);
    }

    public boolean beginAbsorption() {
        if (!isLive() || transitionPending()) {
            return false;
        }
        absorptionPending = true;
        return true;
    }

    public boolean cancelAbsorption() {
        if (!absorptionPending) {
            return false;
        }
        absorptionPending = false;
        return permanentRemovalPending && finish(State.INVALID);
    }

    /**
     * ACCEPTED gives CONSUMED, INVALID or null gives INVALID, and WAIT returns false with the
     * spirit still live unless a removal was deferred.
     */
    public boolean completeAbsorption(Absorption result) {
        if (!absorptionPending) {
            return false;
        }
        absorptionPending = false;
        if (result == Absorption.ACCEPTED) {
            return finish(State.CONSUMED);
        }
        if (result == Absorption.INVALID || result == null || permanentRemovalPending) {
            return finish(State.INVALID);
        }
        return false;
    }

    /**
     * Rejects LIVE as a target and any call made after the spirit has already left LIVE, so the
     * first terminal state wins.
     */
    public boolean finish(State terminalState) {
        if (!isLive() || transitionPending() || terminalState == State.LIVE) {
            return false;
        }
        state = terminalState;
        permanentRemovalPending = false;
        return true;
    }

    /**
     * Failure counts of 0, 1 and 2 give 20, 40 and 80; 3 or more give 160, and a negative count
     * gives 20.
     */
    public static int retryDelay(int failureCount) {
        return 20 << Math.min(3, Math.max(0, failureCount));
    }

    /**
     * Each axis gap is zero when the boxes overlap on it. For x ranges [0, 1] and [3, 4] with
     * overlap on the other axes, the result is 4.
     */
    public static double aabbGapSquared(
            double firstMinX, double firstMinY, double firstMinZ,
            double firstMaxX, double firstMaxY, double firstMaxZ,
            double secondMinX, double secondMinY, double secondMinZ,
            double secondMaxX, double secondMaxY, double secondMaxZ) {
        double dx = Math.max(0.0D, Math.max(
                firstMinX - secondMaxX, secondMinX - firstMaxX));
        double dy = Math.max(0.0D, Math.max(
                firstMinY - secondMaxY, secondMinY - firstMaxY));
        double dz = Math.max(0.0D, Math.max(
                firstMinZ - secondMaxZ, secondMinZ - firstMaxZ));
        return dx * dx + dy * dy + dz * dz;
    }
}
