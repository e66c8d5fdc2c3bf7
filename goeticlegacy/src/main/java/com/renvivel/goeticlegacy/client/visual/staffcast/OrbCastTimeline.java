/*
 * Holds one owner's latest orb-cast packet and turns it into an age and fade values read against a
 * clock the caller passes in. accept takes packets in any arrival order but keeps only a newer
 * session or a newer revision. age, remaining and motionRemaining all measure elapsed time from
 * the last accepted packet.
 */
package com.renvivel.goeticlegacy.client.visual.staffcast;

import com.renvivel.goeticlegacy.network.axis.PacketOrbCast;

public final class OrbCastTimeline {
    private PacketOrbCast state;
    private double received;
    private float baseAge;

    public PacketOrbCast state() {
        return state;
    }

    public boolean accept(PacketOrbCast next, double now) {
        // Older sessions and already seen revisions are ignored.
        if (!next.valid() || state != null
                && (next.session() < state.session() || next.session() == state.session()
                && next.revision() <= state.revision())) {
            return false;
        }
        boolean same = state != null && state.session() == next.session();
        float previous = same ? age(now) : next.age();
        // Within a session, the local age is kept only if it is ahead of the packet by at most 4.
        // Packet age 10 with local 12 keeps 12, local 16 clamps to 14, and local 8 jumps up to 10.
        baseAge = same ? Math.max(next.age(), Math.min(next.age() + 4, previous)) : next.age();
        state = next;
        received = now;
        return true;
    }

    public float age(double now) {
        if (state == null) {
            return 0;
        }
        boolean terminal = state.phase() >= 2;
        // Below phase 2, age runs on with the clock for at most 8 past receipt. It never exceeds
        // the duration.
        return Math.min(state.duration(), baseAge
                + (terminal ? 0 : (float) Math.max(0, Math.min(8, now - received))));
    }

    public float remaining(double now) {
        if (state == null) {
            return 0;
        }
        double elapsed = Math.max(0, now - received);
        if (state.phase() == 3) {
            return Math.max(0, 1 - (float) elapsed / 6);
        }
        if (state.phase() == 2) {
            return Math.max(0, 1 - (float) elapsed / 5);
        }
        // Phase 3 fades over 6 and phase 2 over 5 from receipt. Other phases start fading only
        // after 8 without a packet, then take 5.
        return Math.max(0, 1 - (float) Math.max(0, elapsed - 8) / 5);
    }

    public float motionRemaining(double now) {
        if (state == null) {
            return 0;
        }
        double elapsed = Math.max(0, now - received);
        if (state.phase() >= 2) {
            return Math.max(0, 1 - (float) elapsed / 10);
        }
        return Math.max(0, 1 - (float) Math.max(0, elapsed - 8) / 10);
    }

    public boolean expired(double now) {
        return now - received > 80;
    }

    public boolean draining(double now) {
        // Needs a state, so it is only valid after a successful accept.
        return state.phase() == 2 || now - received > 8;
    }
}
