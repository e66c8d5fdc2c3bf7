/*
 * Draws short glowing streaks that sweep along the outside of a beam, writing four vertices per
 * cell into the given buffer with positions relative to the camera. Each of count lanes repeats on
 * its own period, and a hash of lane and cycle number picks where along the beam the streak starts
 * and at what angle around it. Each visible streak is a 12 by 4 grid of cells. Its brightness
 * fades at its ends, at its side edges, near the beam ends and on the side facing away from the
 * camera. Beams shorter than 1.2 draw nothing.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class BeamSurfaceStreaks {
    static void draw(BufferBuilder buffer, Matrix4f pose, Vec3 camera, Vec3 origin,
            Vec3 direction, double length, float radius, float time, int count) {
        if (length < 1.2D) {
            return;
        }
        // World up is the reference axis unless the beam is nearly vertical (|y| at least 0.9),
        // where the cross product would be close to zero, so X is used instead; right and up then
        // lie across the beam.
        Vec3 right = direction.m_82537_(Math.abs(direction.f_82480_) < 0.9D
                ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D)).m_82541_();
        Vec3 up = direction.m_82537_(right).m_82541_();
        // Example: length 2 gives 0.44; the 0.85 cap applies from a length of about 3.86.
        double streakLength = Math.min(0.85D, length * 0.22D);
        for (int index = 0; index < count; index++) {
            // Each lane repeats on its own period; a streak is only visible for the first 0.3s of a cycle.
            double speed = 0.67D + index * 0.13D;
            // The period of a lane equals its speed value. For lane 0 at time 1.0, cycle is
            // 1.4925, start is 1 and age is 0.4925 * 0.67 = 0.33, so the lane is skipped.
            double cycle = time / speed + index * 0.371D;
            int start = (int) Math.floor(cycle);
            double age = (cycle - start) * speed;
            if (age > 0.30D) {
                continue;
            }
            // Fade rises from 0 to 1 at age 0.15 and falls back to 0 at age 0.30.
            double fade = Math.sin(age / 0.30D * Math.PI);
            // Sine hash gives a stable pseudo-random position and angle per cycle and lane.
            double seed = start * 12.9898D + index * 78.233D;
            double along = fract(Math.sin(seed) * 43758.5453D);
            // The start point lies between 0.35 and length - 0.35 and moves forward 9 units per
            // time unit, so up to 2.7 further by the end of the visible window.
            double center = 0.35D + along * Math.max(0.0D, length - 0.7D) + age * 9.0D;
            double angle = fract(Math.sin(seed + 19.7D) * 15731.743D) * Math.PI * 2.0D;
            for (int band = 0; band < 12; band++) {
                for (int strip = 0; strip < 4; strip++) {
                    for (int corner = 0; corner < 4; corner++) {
                        // Corners 1 and 2 take the far band edge and corners 2 and 3 the outer
                        // strip edge, so each cell is wound (band,strip), (band+1,strip),
                        // (band+1,strip+1), (band,strip+1).
                        double progress = (band + (corner == 1 || corner == 2 ? 1 : 0)) / 12.0D;
                        double side = (strip + (corner >= 2 ? 1 : 0)) / 2.0D - 1.0D;
                        double astral = center - streakLength + progress * streakLength;
                        // Falloff is 0 at both streak ends and 1 in the middle, so it tapers the
                        // streak's angular width and its brightness.
                        double falloff = Math.pow(Math.sin(Math.PI * progress), 0.7D);
                        // At the middle the streak covers 0.20 rad to each side of its angle, and
                        // it twists 0.08 rad over its length.
                        double offset = angle + side * 0.20D * falloff + 0.08D * (progress - 0.5D);
                        Vec3 around = right.m_82490_(Math.cos(offset))
                                .m_82549_(up.m_82490_(Math.sin(offset)));
                        Vec3 center3 = origin.m_82549_(direction
                                .m_82490_(Math.max(0.0D, Math.min(length, astral))));
                        double forward = around.m_82526_(camera.m_82546_(center3)
                                .m_82541_());
                        // Forward is the dot product of the outward direction with the direction
                        // to the camera. Sides facing away get 0, and full brightness needs a dot
                        // of at least 0.25.
                        double cameraFade = Math.max(0.0D, Math.min(1.0D, forward * 4.0D));
                        // Brightness drops to 0 within 0.25 of the origin and within 0.30 of the
                        // far end.
                        double endFade = Math.max(0.0D, Math.min(1.0D, astral / 0.25D))
                                * Math.max(0.0D, Math.min(1.0D, (length - astral) / 0.30D));
                        double sideFade = 1.0D - side * side;
                        // The trailing 45% of the streak is broken into gaps by a squared sine,
                        // never dimmer than 0.45.
                        double gaps = progress < 0.45D ? 0.45D + 0.55D
                                * Math.pow(Math.sin(progress * 27.0D + along * 6.0D), 2.0D) : 1.0D;
                        float shimmer = (float) (0.72D * fade * falloff * sideFade * cameraFade
                                * endFade * gaps);
                        // The surface sits at 1.65 times the radius, pulses by 3% along the beam
                        // over time, and bulges outward by up to 0.008 at mid-streak.
                        double width = radius * 1.65D * (0.97D + 0.03D
                                * Math.sin(astral * 2.0D - time * 5.0F)) + 0.009D + 0.008D * falloff;
                        Vec3 position = center3.m_82549_(around.m_82490_(width)).m_82546_(camera);
                        buffer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_,
                                (float) position.f_82481_).m_85950_(0.90F, 0.60F, 1.00F, shimmer)
                                .m_7421_(48.0F + (float) progress, (float) side).m_5752_();
                    }
                }
            }
        }
    }
    /**
     * The result is always in [0, 1), also for negative input: -0.3 gives 0.7.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }
    private BeamSurfaceStreaks() {
    }
}
