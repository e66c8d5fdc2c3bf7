/*
 * Tracks one player's blade combo as a timed attack. Presses start an attack, and ticks sample its
 * progress against the stage's hit window, reporting each crossing to a predicate the caller
 * supplies. An attack that ends while the input is still held chains straight into the next stage.
 * Local stages cycle 0, 1, 2 and remote stages alternate 3 and 4, and a gap of 20 or more after
 * the last attack restarts the chain. Changes a listener should see bump revision, and
 * inputSequence rejects stale input numbers.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import java.util.function.Predicate;

public final class GalesWakeAttackState {
    public record HitWindow(Attack attack, double from, double to) {}

    public record Attack(long serial, int stage, double start, double duration) {
        public double progress(double now) {
            // Fraction of the attack elapsed, clamped to 0..1; start 10, duration 8 and now 14
            // give 0.5.
            return Math.max(0.0, Math.min(1.0, (now - start) / duration));
        }

        public double end() {
            return start + duration;
        }
    }

    private Attack attack;
    private long serial;
    private int nextStage;
    /**
     * Starts far in the past so the first press is not held back by recovery and always begins the
     * chain afresh.
     */
    private double lastEnd = -1000.0;
    /**
     * Time at which progress was last sampled; the next sample tests the span from here to now.
     */
    private double sampled;
    private long lastHeld;
    private boolean held;
    private boolean attempted;
    private boolean remote;
    private int inputSequence = -1;
    private long revision;

    public Attack attack() { return attack; }
    public long serial() { return serial; }
    public long revision() { return revision; }
    public boolean held() { return held; }
    public boolean remote() { return remote; }
    public boolean attempted() { return attempted; }
    public int nextStage() { return nextStage; }
    public double lastEnd() { return lastEnd; }

    public boolean recovering(double now) {
        return now < lastEnd || (attack != null && now < attack.end());
    }

    public int inputSequence() {
        return inputSequence;
    }

    public boolean acceptInput(int sequence) {
        // Sequences must strictly increase; a repeated or older number is rejected and nothing
        // changes.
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

        // A press of the other kind than the running attack is ignored outright, so held is not
        // set.
        if (attack != null && GalesWakeAttackProfile.remote(attack.stage()) != remote) {
            return;
        }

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

    public void cancel() {
        if (attack != null || held) {
            revision++;
        }
        if (attack != null) {
            // Keeps the cancelled attack's end as recovery, so start refuses a new attack until
            // that time.
            lastEnd = Math.max(lastEnd, attack.end());
        }
        attack = null;
        held = false;
        remote = false;
        attempted = false;
        nextStage = 0;
    }

    private void start(double now, double speed) {
        if (now < lastEnd) {
            return;
        }

        double duration = GalesWakeAttackProfile.duration(speed);
        if (!Double.isFinite(duration)) {
            return;
        }

        // With lastEnd 100, a press at 125 resets to stage 0 (or 3 when remote), while a press at
        // 110 continues the chain.
        if (now - lastEnd >= 20.0) {
            nextStage = remote ? 3 : 0;
        }

        attack = new Attack(++serial, nextStage, now, duration);
        // Local stages go 2 -> 0, and remote stages go 3 -> 4 -> 3.
        nextStage = remote ? nextStage == 3 ? 4 : 3 : (nextStage + 1) % 3;
        sampled = now;
        attempted = false;
        revision++;
    }

    public void tick(long now, double speed, Predicate<Attack> tryHit) {
        advance(now, speed, window -> tryHit.test(window.attack()), false);
    }

    /**
     * Tests the hit window crossed since the last sample, and keeps testing later windows of the
     * same attack even after a hit.
     */
    public void tickWindows(long now, double speed, Predicate<HitWindow> tryHit) {
        advance(now, speed, tryHit, true);
    }

    private void sampleWindow(Attack current, double previous, double now,
                              Predicate<HitWindow> tryHit, boolean sweeps) {
        var profile = GalesWakeAttackProfile.stage(current.stage());
        double from = current.progress(previous);
        double to = current.progress(now);
        if ((!attempted || sweeps) && profile.crosses(from, to)) {
            boolean hit = tryHit.test(new HitWindow(current,
                    Math.max(from, profile.hitStart()), Math.min(to, profile.hitEnd())));
            if (attack == current && hit) {
                // tryHit may have cancelled or replaced the attack.
                attempted = true;
                revision++;
            }
        }
    }

    private void advance(long now, double speed, Predicate<HitWindow> tryHit, boolean sweeps) {
        // Without a heartbeat or press for 30, the hold is dropped, so a lost release cannot keep
        // chaining attacks.
        if (now - lastHeld >= 30) {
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

        if (attack != current || now < current.end()) {
            return;
        }

        lastEnd = current.end();
        attack = null;
        revision++;
        if (held) {
            // Chains from lastEnd when less than 1.0 has passed, so timing does not drift; e.g.
            // lastEnd 100 and now 100.5 start the next attack at 100, then sampling from its start
            // to now catches a window that has already passed.
            start(now - lastEnd >= 1.0 ? now : lastEnd, speed);
            if (attack != null) {
                sampleWindow(attack, attack.start(), now, tryHit, sweeps);
            }
            sampled = now;
        }
    }
}
