/*
 * Tracks one player's combo attack as a timed state machine driven by tick counts. press starts an
 * Attack when none is running. advance, reached through tick or tickWindows, samples the progress
 * slice crossed since the last call and offers it to a caller predicate when it overlaps the
 * stage's hit window. When an attack ends while input is still held, advance chains the next
 * stage. revision grows on each visible change so callers know when to resync, and held lapses
 * unless heartbeat renews lastHeld within HOLD_LEASE_TICKS.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import java.util.function.Predicate;

public final class GalesWakeAttackState {
    /**
     * from and to are progress fractions of attack, already clipped by sampleWindow to the stage's
     * hit window.
     */
    public record HitWindow(Attack attack, double from, double to) {
    }

    public record Attack(long serial, int stage, double start, double duration) {
        /**
         * Fraction of the attack elapsed, clamped to 0..1; for example start 100, duration 20 and
         * now 105 give 0.25.
         */
        public double progress(double now) {
            return Math.max(0.0D, Math.min(1.0D, (now - start) / duration));
        }

        public double end() {
            return start + duration;
        }
    }

    private Attack attack;
    private long serial;
    private int nextStage;
    /**
     * Starts far in the past so the first press is not treated as recovering and also counts as a
     * combo reset gap.
     */
    private double lastEnd = -1_000.0D;
    /**
     * Time up to which progress has been sampled already; each advance reports the slice from here
     * to now.
     */
    private double sampled;
    private long lastHeld;
    private boolean held;
    private boolean attempted;
    private boolean remote;
    /**
     * Starts at -1 so sequence 0 is the first accepted input.
     */
    private int inputSequence = -1;
    private long revision;

    public Attack attack() { return attack; }
    public long serial() { return serial; }
    public long revision() { return revision; }
    public boolean held() { return held; }
    public boolean attempted() { return attempted; }
    public int nextStage() { return nextStage; }
    public double lastEnd() { return lastEnd; }
    /**
     * True until both the last finished attack and any running attack have reached their end time.
     */
    public boolean recovering(double now) {
        return now < lastEnd ||
                attack != null && now < attack.end();
    }
    public int inputSequence() { return inputSequence; }

    /**
     * Only strictly increasing sequence numbers are taken; stale or repeated ones return false and
     * change nothing.
     */
    public boolean acceptInput(int sequence) {
        if (sequence <= inputSequence) {
            return false;
        }
        inputSequence = sequence;
        return true;
    }

    public void press(long now, double speed) {
        press(now, speed, false);
    }

    public void press(long now, double speed, boolean remote) {
        if (held) {
            return;
        }
        // While an attack runs, a press of the other kind (remote versus melee) is ignored, so the
        // two kinds never mix within one attack.
        if (attack != null && GalesWakeAttackProfile.remote(attack.stage()) != remote) {
            return;
        }
        // With no attack running, switching kinds restarts the combo at that kind's first stage: 3
        // for remote, 0 otherwise.
        if (attack == null && GalesWakeAttackProfile.remote(nextStage) != remote) {
            nextStage = remote ? 3 : 0;
        }
        this.remote = remote;
        held = true;
        lastHeld = now;
        if (attack == null) {
            start(now, speed);
        }
    }

    public void heartbeat(long now) {
        if (held) {
            lastHeld = now;
        }
    }

    public void release() {
        held = false;
    }

    /**
     * The cancelled attack's end moves into lastEnd, so a new start stays blocked until that swing
     * would have finished.
     */
    public void cancel() {
        if (attack != null || held) {
            revision++;
        }
        if (attack != null) {
            lastEnd = Math.max(lastEnd, attack.end());
        }
        attack = null;
        held = false;
        remote = false;
        attempted = false;
        nextStage = 0;
    }

    private void start(double now, double speed) {
        // Still recovering: nothing starts, but held stays set, so advance retries on later ticks.
        if (now < lastEnd) {
            return;
        }
        double duration = GalesWakeAttackProfile.duration(speed);
        // duration is infinite for a non-finite or non-positive speed, so no attack starts at all.
        if (!Double.isFinite(duration)) {
            return;
        }
        // A gap of COMBO_RESET_TICKS or more since the last attack ended restarts the combo.
        if (now - lastEnd >= GalesWakeAttackProfile.COMBO_RESET_TICKS) {
            nextStage = remote ? 3 : 0;
        }
        attack = new Attack(++serial, nextStage, now, duration);
        // Melee stages cycle 0, 1, 2, 0; remote stages alternate between 3 and 4.
        nextStage = remote ? nextStage == 3 ? 4 : 3 : (nextStage + 1) % 3;
        sampled = now;
        attempted = false;
        revision++;
    }

    public void tick(long now, double speed, Predicate<Attack> tryHit) {
        advance(now, speed, window -> tryHit.test(window.attack()), false);
    }

    public void tickWindows(long now, double speed, Predicate<HitWindow> tryHit) {
        advance(now, speed, tryHit, true);
    }

    private void sampleWindow(Attack current, double previous, double now,
                              Predicate<HitWindow> tryHit, boolean sweeps) {
        GalesWakeAttackProfile profile = GalesWakeAttackProfile.stage(current.stage());
        double from = current.progress(previous);
        double to = current.progress(now);
        // Without sweeps only the first successful window of an attack is offered; with sweeps
        // every crossed slice is offered again.
        if ((!attempted || sweeps) && profile.crosses(from, to)) {
            boolean hit = tryHit.test(new HitWindow(current,
                    Math.max(from, profile.hitStart()), Math.min(to, profile.hitEnd())));
            // The predicate may cancel the attack, so attempted is only set if the same attack is
            // still current.
            if (attack == current && hit) {
                attempted = true;
                revision++;
            }
        }
    }

    private void advance(long now, double speed, Predicate<HitWindow> tryHit, boolean sweeps) {
        // held lapses when neither press nor heartbeat has renewed it for HOLD_LEASE_TICKS.
        if (now - lastHeld >= GalesWakeAttackProfile.HOLD_LEASE_TICKS) {
            held = false;
        }
        if (attack == null) {
            if (held) {
                start(now, speed);
            }
            return;
        }
        Attack current = attack;
        sampleWindow(current, sampled, now, tryHit, sweeps);
        sampled = now;
        // Stops if the predicate cancelled the attack or it has not reached its end yet.
        if (attack != current || now < current.end()) {
            return;
        }
        lastEnd = current.end();
        attack = null;
        revision++;
        if (held) {
            // When less than one tick late, the next stage starts exactly at lastEnd so chained
            // stages leave no gap; for example end 120.5 and now 121 start the next attack at
            // 120.5.
            start(now - lastEnd < 1.0D ? lastEnd : now, speed);
            if (attack != null) {
                // Samples the new attack from its start to now, so a hit window already covered by
                // that carried-over fraction is not skipped.
                sampleWindow(attack, attack.start(), now, tryHit, sweeps);
            }
            sampled = now;
        }
    }
}
