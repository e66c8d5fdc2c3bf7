/*
 * Turns a float game time into the court's sky geometry: a cycle phase in [0,1), a celestial
 * azimuth, a star rotation, unit-direction components for the sun and the moon, and a night blend.
 * The phase comes from the first of three sources that applies: the debug clock when it is on,
 * then PersonalCourtSkyEventDirector.cyclePosition when that is not NaN, then gameTime / 12,000.
 * The static debug fields are written only by setDebugPhase and disableDebugTime, and are read
 * through cyclePhase, orbitPrecession and starAngle. skyViewBob stands apart and derives a small
 * roll and pitch from player walk state.
 */
package com.renvivel.goeticlegacy.client.mindmirror;

import com.renvivel.goeticlegacy.client.personalcourt.PersonalCourtSkyEventDirector;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MindCourtSkyTime {

    /** 天体移动拆成“相位环绕 + 相位内进动”两层。 */
    public static final float VISUAL_CYCLE_TICKS = 12_000.0F;
    /**
     * A debug cycle is a tenth of the visual cycle.
     */
    public static final float DEBUG_CYCLE_TICKS = 1_200.0F;
    /**
     * Stars turn 0.05 of a revolution per cycle, so one full turn takes 20 cycles.
     */
    public static final float STAR_ROTATION_RATIO = 0.05F;
    /** 轨道进动一整圈所需的视觉周期数。 */
    private static final float ORBIT_PRECESSION_CYCLES = 14.0F;

    /**
     * The debug clock reports debugStartPhase at tick debugEpochGameTime and advances one cycle
     * per DEBUG_CYCLE_TICKS after that. Precession stays frozen at debugOrbitPrecession.
     */
    private static boolean debugTime;
    private static float debugEpochGameTime;
    private static float debugStartPhase;
    private static float debugOrbitPrecession;

    private MindCourtSkyTime() {
    }

    public static float celestialAngle(float gameTime) {
        // The result is not wrapped, so it can exceed 2π once precession is added.
        return cyclePhase(gameTime) * 6.2831855F + orbitPrecession(gameTime);
    }

    public static float starAngle(float gameTime) {
        double directed = PersonalCourtSkyEventDirector.cyclePosition(gameTime);
        // The cycle position is not wrapped before scaling, so the stars keep turning across
        // cycles. For example, position 30 gives 1.5 rotations; the floor removes 1, leaving half
        // a turn, or π radians. The director is queried even when the debug branch wins.
        double cyclePosition = debugTime
                ? debugStartPhase + ((double) gameTime - debugEpochGameTime) / DEBUG_CYCLE_TICKS
                : (!Double.isNaN(directed) ? directed : gameTime / VISUAL_CYCLE_TICKS);
        double rotations = cyclePosition * STAR_ROTATION_RATIO;
        rotations -= Math.floor(rotations);
        return (float) (rotations * 6.2831855F);
    }

    public static float sunY(float gameTime) {
        // The components are cos(alt)·cos(az), sin(alt) and cos(alt)·sin(az), so (sunX, sunY,
        // sunZ) always has length 1.
        return Mth.m_14031_(sunAltitude(gameTime));
    }

    public static float sunX(float gameTime) {
        float horizontal = Mth.m_14089_(sunAltitude(gameTime));
        return horizontal * Mth.m_14089_(celestialAngle(gameTime));
    }

    public static float sunZ(float gameTime) {
        float horizontal = Mth.m_14089_(sunAltitude(gameTime));
        return horizontal * Mth.m_14031_(celestialAngle(gameTime));
    }

    /** 月球脱离正 Y 轴，在轨道面内缓慢进动。 */
    public static float moonX(float gameTime) {
        float angle = moonAngle(gameTime);
        // Moon precession turns the opposite way at 0.63 times the sun's rate.
        float precession = -orbitPrecession(gameTime) * 0.63F;
        float baseX = Mth.m_14089_(angle);
        // Because 0.788011² + 0.615661² ≈ 1, the moon traces a unit circle on a plane tilted about
        // 38 degrees. The rotation about Y in moonX and moonZ keeps that length at 1.
        float baseZ = Mth.m_14031_(angle) * 0.788011F;
        return baseX * Mth.m_14089_(precession) - baseZ * Mth.m_14031_(precession);
    }

    public static float moonY(float gameTime) {
        return Mth.m_14031_(moonAngle(gameTime)) * 0.615661F;
    }

    public static float moonZ(float gameTime) {
        float angle = moonAngle(gameTime);
        float precession = -orbitPrecession(gameTime) * 0.63F;
        float baseX = Mth.m_14089_(angle);
        float baseZ = Mth.m_14031_(angle) * 0.788011F;
        return baseX * Mth.m_14031_(precession) + baseZ * Mth.m_14089_(precession);
    }

    public static float nightBlend(float gameTime) {
        // t is 0 when sunY is at least 0.035 and 1 when sunY is at or below -0.135, and the result
        // is smoothstepped. At the sun floor of -16 degrees (sunY ≈ -0.276) the blend is 1. At
        // phase 0.50, sunY ≈ 0.027, so t ≈ 0.047 and the blend is about 0.006.
        float t = Mth.m_14036_((0.035F - sunY(gameTime)) / 0.17F, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float cyclePhase(float gameTime) {
        if (debugTime) {
            // The debug clock ignores the director entirely.
            return wrapPhase(debugStartPhase + (gameTime - debugEpochGameTime) / DEBUG_CYCLE_TICKS);
        }
        double directed = PersonalCourtSkyEventDirector.cyclePosition(gameTime);
        // A NaN from the director is treated as no value.
        if (!Double.isNaN(directed)) {
            return wrapPhase((float) directed);
        }
        return wrapPhase(gameTime / VISUAL_CYCLE_TICKS);
    }

    private static float orbitPrecession(float gameTime) {
        if (debugTime) {
            return debugOrbitPrecession;
        }
        return naturalOrbitPrecession(gameTime);
    }

    private static float naturalOrbitPrecession(float gameTime) {
        // One full precession turn takes 14 × 12,000 = 168,000 ticks.
        return gameTime / (VISUAL_CYCLE_TICKS * ORBIT_PRECESSION_CYCLES) * 6.2831855F;
    }

    private static float sunAltitude(float gameTime) {
        // Phases 0.42 to 0.90 map onto 0..1. The arch sin(arc·π)^0.82 peaks at phase 0.66, so
        // altitude runs from -16 up to +15 degrees. Outside that window the sun stays at -16
        // degrees.
        float daylightArc = Mth.m_14036_((cyclePhase(gameTime) - 0.42F) / 0.48F, 0.0F, 1.0F);
        float arch = Mth.m_14031_(daylightArc * 3.1415927F);
        // Math.max keeps a slightly negative sine at the arc ends from reaching pow, where a
        // negative base with a fractional exponent would give NaN.
        arch = (float) Math.pow(Math.max(arch, 0.0F), 0.82);
        return (-16.0F + 31.0F * arch) * 0.017453292F;
    }

    private static float moonAngle(float gameTime) {
        float base = (cyclePhase(gameTime) + 0.04F) * 6.2831855F;
        // The moon leads by 0.04 of a cycle, and a sine term of up to 0.075 rad makes its angular
        // speed vary around the orbit.
        return base + Mth.m_14031_(base - 0.42F) * 0.075F;
    }

    public static boolean isDebugTime() {
        return debugTime;
    }

    public static void enableDebugTime(float gameTime) {
        // If debug is already on, cyclePhase returns the running debug phase, so re-enabling
        // continues from it.
        setDebugPhase(gameTime, cyclePhase(gameTime));
    }

    public static void disableDebugTime() {
        debugTime = false;
    }

    public static void setDebugPhase(float gameTime, float phase) {
        if (!debugTime) {
            // Precession is captured only on the switch into debug, so later phase presets leave
            // it alone.
            debugOrbitPrecession = naturalOrbitPrecession(gameTime);
        }
        debugStartPhase = wrapPhase(phase);
        debugEpochGameTime = gameTime;
        debugTime = true;
    }

    public static float currentPhase(float gameTime) {
        return cyclePhase(gameTime);
    }

    private static float wrapPhase(float phase) {
        // Java's % keeps the sign of the dividend: -0.25 stays -0.25 and then becomes 0.75, and
        // 1.0 wraps to 0.
        phase %= 1.0F;
        return phase < 0.0F ? phase + 1.0F : phase;
    }

    public static ViewBob skyViewBob(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // A null from the detector counts as inactive. Any failed check yields the zero bob.
        if (!Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())
                || !mc.f_91066_.m_231830_().m_231551_()
                || !(mc.m_91288_() instanceof Player player)) {
            return ViewBob.NONE;
        }
        float walkDelta = player.f_19787_ - player.f_19867_;
        float phase = -(player.f_19787_ + walkDelta * partialTick);
        float amplitude = Mth.m_14179_(partialTick, player.f_36099_, player.f_36100_);
        // Example: with amplitude 1 and phase 0.5, roll is 3 degrees ≈ 0.0524 rad. Pitch is
        // |cos(0.5π − 0.2)| ≈ 0.199, times 5 degrees ≈ 0.99 degrees ≈ 0.0173 rad.
        float roll = Mth.m_14031_(phase * 3.1415927F) * amplitude * 3.0F * 0.017453292F;
        float pitch = Math.abs(Mth.m_14089_(phase * 3.1415927F - 0.2F) * amplitude) * 5.0F * 0.017453292F;
        return new ViewBob(roll, pitch);
    }

    public record ViewBob(float roll, float pitch) {
        /**
         * A shared zero bob, returned whenever any of the checks fails.
         */
        private static final ViewBob NONE = new ViewBob(0.0F, 0.0F);
    }
}
