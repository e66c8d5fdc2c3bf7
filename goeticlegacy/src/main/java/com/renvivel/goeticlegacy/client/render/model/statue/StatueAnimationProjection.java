/*
 * Turns a statue's state and the ticks spent in it into an animation clip name and a playback time
 * in seconds. Most states map through the fixed switch. The split helper maps attack ticks
 * piecewise-linearly onto two key times, and laserSeconds loops a firing segment before a
 * dismount. When enhanced is set, states other than dead and awakening are sped up first. Ranged
 * release gets its own wobble-then-release frame. The three melee-type states convert their faster
 * timing back to base ticks so the normal table still applies, and any other state plays 1.25
 * times faster, as does walking.
 */
package com.renvivel.goeticlegacy.client.render.model.statue;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatuePhaseTwo;

import net.minecraft.util.Mth;

/** Maps a statue state and its age in ticks to an animation clip and playback time. */
public final class StatueAnimationProjection {
    public record Frame(String clip, float seconds) {}

    /**
     * Equivalent to the full overload with enhanced false.
     */
    public static Frame sample(StatueEntityState state, float ticks, float idleSeconds, float walkSeconds, boolean walking) {
        return sample(state, ticks, idleSeconds, walkSeconds, walking, false);
    }

    public static Frame sample(StatueEntityState state, float ticks, float idleSeconds, float walkSeconds,
            boolean walking, boolean enhanced) {
        // Negative ages are treated as zero.
        ticks = Math.max(0F, ticks);
        if (enhanced && state != StatueEntityState.DEAD && state != StatueEntityState.AWAKENING) {
            if (state == StatueEntityState.RANGED_RELEASE) {
                int wave = 10;
                int span = 2 * wave;
                // After two 10-tick wobble waves, the release plays its half-second over the tick
                // span StatuePhaseTwo.ticks(6, true) returns.
                if (ticks >= span) {
                    int release = StatuePhaseTwo.ticks(6, true);
                    return new Frame("attack", 1F + 0.5F * Math.min(1F, (ticks - span) / release));
                }
                float cycle = ticks % wave;
                // Within each wave, forward rises from 0 to 1 over the first 2 ticks and falls
                // back over the remaining 8. At cycle 6 this gives 4 / 8 = 0.5, so the time is
                // about 1.0417.
                float forward = cycle <= 2F ? cycle / 2F : (wave - cycle) / (wave - 2);
                return new Frame("attack", 1F + 0.083330035F * forward);
            }
            if (state == StatueEntityState.MELEE_ATTACK || state == StatueEntityState.SHIELD_BASH
                    || state == StatueEntityState.CHARGE) {
                int anchor = state == StatueEntityState.MELEE_ATTACK ? 8 : state == StatueEntityState.SHIELD_BASH ? 14 : 10;
                // CHARGE ends at anchor + 30 = 40, matching its 40-tick split below.
                int end = state == StatueEntityState.MELEE_ATTACK ? 20 : state == StatueEntityState.SHIELD_BASH ? 28 : anchor + 30;
                int fastAnchor = StatuePhaseTwo.ticks(anchor, true);
                int fastEnd = state == StatueEntityState.CHARGE
                        ? fastAnchor + StatuePhaseTwo.ticks(30, true) : StatuePhaseTwo.ticks(end, true);
                // Piecewise remap: fast ticks up to fastAnchor stretch onto 0 to anchor, and the
                // rest onto anchor to end, so the split tables below see base-speed ticks.
                ticks = ticks <= fastAnchor ? ticks * anchor / fastAnchor
                        : anchor + (ticks - fastAnchor) * (end - anchor) / (fastEnd - fastAnchor);
            } else {
                ticks *= 1.25F;
            }
            walkSeconds *= 1.25F;
        }
        return switch (state) {
            case INACTIVE -> new Frame("awake", 0F);
            // Stops at 2 seconds, reached at tick 40.
            case AWAKENING -> new Frame("awake", Math.min(2F, ticks / 20F));
            case MELEE_ATTACK -> new Frame("attack", split(ticks, 8, 20, 0.58333F, 1F));
            case SHIELD_BASH -> new Frame("attack1", split(ticks, 14, 28, 0.58333F, 1F));
            case CHARGE -> new Frame("charge", split(ticks, 10, 40, 1F, 6F));
            // Shows the raise pose during the first 10 ticks or while standing, then the walking
            // loop.
            case BLOCKING -> ticks < 10 || !walking
                    ? new Frame("raise_shield", Math.min(0.5F, ticks / 20F))
                    : new Frame("walk_raising_shield", walkSeconds);
            case SHIELD_RELEASE -> new Frame("release_shield", Math.min(0.5F, ticks / 20F));
            case RANGED_CHARGE -> new Frame("attack", Math.min(1F, ticks / 20F));
            case RANGED_RELEASE -> new Frame("attack", 1F + 0.5F * Math.min(1F, ticks / 6F));
            case GOLEM_LIGHT_ATTACK -> new Frame("light_attack", split(ticks, 12, 20, 0.58333F, 1F));
            case GOLEM_HEAVY_ATTACK -> new Frame("heavy_attack", split(ticks, 17, 25, 0.83333F, 1.25F));
            // Reaches its 7-second end at tick 140 and then holds.
            case GOLEM_SPIN -> new Frame("spin", Math.min(1F, ticks / 140F) * 7F);
            case GOLEM_LASER -> new Frame("laser", laserSeconds(ticks));
            case DEAD -> new Frame("die", 2.25F * Math.min(1F, ticks / 20F));
            case IDLE -> new Frame(walking ? "walk" : "idle", walking ? walkSeconds : idleSeconds);
        };
    }

    private static float split(float ticks, int anchor, int end, float anchorSeconds, float endSeconds) {
        // For MELEE_ATTACK, tick 4 gives 0.58333 × 4 / 8 ≈ 0.292, tick 14 gives 0.58333 + 0.41667
        // × 0.5 ≈ 0.792, and from tick 20 on it holds at 1.
        return ticks <= anchor ? anchorSeconds * ticks / anchor
                : anchorSeconds + (endSeconds - anchorSeconds) * Math.min(1F, (ticks - anchor) / (end - anchor));
    }

    static float laserSeconds(float ticks) {
        float seconds = Math.max(0F, ticks) / 20F;
        float charge = 3.5F, fire = 7.5F, dismount = 8.5F;
        // The 3.5-second charge covers clip time 0 to 1.25.
        if (seconds <= charge) return 1.25F * seconds / charge;
        // While firing, time loops a 0.29-second segment starting at 1.25. At 5 s, 1.5 % 0.29 ≈
        // 0.05, giving about 1.30.
        if (seconds < fire) return 1.25F + ((seconds - charge) % 0.29F);
        // Past 7.5 s, time starts at 1.54 and scales with the fraction of the one-second dismount
        // window. The Math.max guard keeps that divisor positive.
        return 1.54F + 0.46F * Mth.m_14036_((seconds - fire) / Math.max(0.0001F, dismount - fire), 0F, 1F);
    }

    private StatueAnimationProjection() {}
}
