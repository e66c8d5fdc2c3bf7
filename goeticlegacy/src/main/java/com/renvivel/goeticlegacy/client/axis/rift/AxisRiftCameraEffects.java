/*
 * Keeps a list of recent rift waves that hit at least one lane and uses it to shake the camera.
 * recordWave and computeCamera share PULSES and pulseLevel: each clears the list when it sees a
 * different level, and logout clears both. On every camera-angle computation, the handler sums
 * each pulse's closeness to the player, caps the sum at 1, and adds small sine offsets to pitch,
 * roll and yaw.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisRiftWaveGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Records rift waves and shakes the camera when a wave passes close to the player. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AxisRiftCameraEffects {
    /**
     * WAVE_TICKS is the wave's length in ticks; FEEL_RADIUS is the horizontal distance at which
     * the shake fades to zero.
     */
    private static final double WAVE_TICKS = 12.0, FEEL_RADIUS = 3.75;
    private static final List<Pulse> PULSES = new ArrayList<>();
    private static ClientLevel pulseLevel;

    private AxisRiftCameraEffects() {
    }

    private record Pulse(AxisCombatData.RiftPlan plan, AxisCombatData.RiftWave wave) {
    }

    public static void recordWave(ClientLevel level, AxisCombatData.RiftPlan plan,
                                  AxisCombatData.RiftWave wave) {
        // Resets the list on a level change so waves from the previous level are not replayed.
        if (pulseLevel != level) {
            PULSES.clear();
            pulseLevel = level;
        }
        // Drops pulses more than 2 ticks old; at 256 entries, the oldest is removed before adding.
        PULSES.removeIf(p -> p.wave().activationTick() < level.m_46467_() - 2L);
        if (PULSES.size() >= 256) PULSES.remove(0);
        // Waves with no hit lanes are not stored, since waveStrength would return 0 for them.
        if (!wave.hitLanes().isEmpty()) PULSES.add(new Pulse(plan, wave));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        PULSES.clear();
        pulseLevel = null;
    }

    @SubscribeEvent
    public static void computeCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        if (pulseLevel != minecraft.f_91073_) {
            PULSES.clear();
            pulseLevel = minecraft.f_91073_;
        }
        Vec3 player = minecraft.f_91074_.m_20182_();
        double time = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        // Keeps only pulses activated between 1.25 ticks ago and 1 tick ahead.
        PULSES.removeIf(p -> p.wave().activationTick() < time - 1.25
                || p.wave().activationTick() > time + 1.0);
        // Scales the whole shake by this value; at zero or below, no shake is applied.
        double accessibility = minecraft.f_91066_.m_231924_().m_231551_();
        if (accessibility <= 0.0) return;
        double source = 0.0;
        for (Pulse pulse : PULSES) {
            // Wave index 0 counts at 0.62, any later wave at 0.88. The sum is capped at 1 before
            // scaling.
            double weight = pulse.wave().index() == 0 ? 0.62 : 0.88;
            source += waveStrength(pulse.plan(), pulse.wave(), time, player) * weight;
        }
        source = Math.min(1.0, source) * accessibility;
        if (source <= 0.001) return;
        // Three different frequencies keep the axes out of step. At full source, pitch swings
        // ±0.72, roll ±0.48 and yaw ±0.18.
        float pitch = (float) (Math.sin(time * 5.1 + 0.8) * 0.72 * source);
        float roll = (float) (Math.sin(time * 4.3) * 0.48 * source);
        float yaw = (float) (Math.sin(time * 3.7 + 1.9) * 0.18 * source);
        event.setPitch(event.getPitch() + pitch);
        event.setRoll(event.getRoll() + roll);
        event.setYaw(event.getYaw() + yaw);
    }

    static double waveStrength(AxisCombatData.RiftPlan plan, AxisCombatData.RiftWave wave,
                               double time, Vec3 observer) {
        double frameAge = time - wave.activationTick();
        // A pulse is felt only during the first 1.25 ticks after activation, and only within 4
        // blocks vertically of the plan centre.
        if (frameAge < 0.0 || frameAge >= 1.25 || wave.hitLanes().isEmpty()
                || Math.abs(observer.f_82480_ - plan.center().f_82480_) > 4.0) return 0.0;
        long startTick = wave.index() == 0 ? plan.waveOneTick() : plan.waveTwoTick();
        int tickAge = (int) (wave.activationTick() - startTick);
        if (tickAge < 0 || tickAge >= WAVE_TICKS) return 0.0;
        // tickAge must be 0..11; tickAge 5 gives progress 6/12 = 0.5.
        double progress = (tickAge + 1.0) / WAVE_TICKS, nearestSqr = Double.POSITIVE_INFINITY;
        for (int lane : wave.hitLanes()) {
            // Lanes outside 0..20 are ignored. With no valid lane, the distance stays infinite and
            // the result is 0.
            if (lane < 0 || lane >= 21) continue;
            Vec3 point = AxisRiftWaveGeometry.sample(plan, lane, progress, tickAge);
            double dx = observer.f_82479_ - point.f_82479_, dz = observer.f_82481_ - point.f_82481_;
            nearestSqr = Math.min(nearestSqr, dx * dx + dz * dz);
        }
        double distance = Math.sqrt(nearestSqr);
        if (distance >= FEEL_RADIUS) return 0.0;
        double proximity = 1.0 - distance / FEEL_RADIUS;
        // Quadratic falloff: a distance of 1.875 gives 0.5² = 0.25.
        return proximity * proximity;
    }
}
