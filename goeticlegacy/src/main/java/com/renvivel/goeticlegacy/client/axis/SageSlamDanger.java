/*
 * Keeps one danger-circle particle in step with a gravity plan's landing. It clears the circle
 * when there is no landing or the phase is IMPACT or later, when a non-falling drop is outside the
 * 40-tick window, or when the point is over 96 blocks from the camera. It also recreates the
 * circle whenever the landing, crystal flag or falling state changes, or the particle has died.
 */
package com.renvivel.goeticlegacy.client.axis;

import com.renvivel.goeticlegacy.client.visual.sage.SageLandingDanger;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;

/** Client-side danger telegraph for the Sage slam and crystal landing. */
final class SageSlamDanger {
    private AxisCombatData.GravityLanding landing;
    private boolean crystal;
    private Particle circle;
    private boolean falling;

    void update(AxisCombatData.GravityPlan plan, AxisCombatData.GravityPhase phase, long now) {
        AxisCombatData.GravityPresentation presentation = plan == null ? null : plan.presentation();
        AxisCombatData.GravityLanding next = presentation == null ? null : presentation.landing();
        if (next == null || phase.ordinal() >= AxisCombatData.GravityPhase.IMPACT.ordinal()) { clear(); return; }
        boolean nextFalling = phase == AxisCombatData.GravityPhase.FALLING;
        // Falling circles last 200 ticks and start at age 0. Others last 40 and start aged
        // duration - remaining, so remaining 10 gives age 30.
        int duration = nextFalling ? 200 : 40;
        long remaining = next.dropTick() - now;
        if (!nextFalling && (next.dropTick() <= 0 || remaining <= 0 || remaining > duration)) { clear(); return; }
        Minecraft mc = Minecraft.m_91087_();
        // 9216 is 96 squared, compared against a squared distance.
        if (mc.f_91063_.m_109153_().m_90583_().m_82557_(next.point()) > 9216.0) {
            clear();
            return;
        }

        // Changing any keyed value removes the old circle first, so a new one is built below.
        if (!next.equals(landing) || crystal != presentation.crystal() || falling != nextFalling) {
            clear();
            landing = next;
            crystal = presentation.crystal();
            falling = nextFalling;
        }
        if (circle == null || !circle.m_107276_()) circle = SageLandingDanger.createNativeCircle(
                next.point(), (float) Math.max(next.centerRadius(), next.waveRadius()), duration,
                nextFalling ? 0 : (int) (duration - remaining), nextFalling,
                crystal ? 0.81F : 1.0F, crystal ? 0.41F : 0.54F, crystal ? 1.0F : 0.02F);
    }

    void clear() {
        if (circle != null) circle.m_107274_();
        circle = null; landing = null;
    }
}
