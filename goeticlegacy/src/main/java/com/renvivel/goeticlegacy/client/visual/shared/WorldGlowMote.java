/*
 * Writes a glowing billboard facing the camera into a caller's buffer. It draws two fans of eight
 * triangles each, 48 vertices in all: a wide faint halo and a smaller, brighter core. Each fan's
 * centre carries the given alpha and its rim has alpha 0. Positions are written relative to
 * `camera`, and each vertex is position then colour.
 */
package com.renvivel.goeticlegacy.client.visual.shared;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

public final class WorldGlowMote {
    private WorldGlowMote() {
    }

    public static void submit(BufferBuilder buffer, Vec3 center, Vec3 camera, double size, int color) {
        Vec3 facing = camera.m_82546_(center).m_82541_();
        // The right axis is world-up crossed with the facing direction. Looking straight up or
        // down makes that nearly zero, so the x axis is used instead.
        Vec3 right = new Vec3(0.0, 1.0, 0.0).m_82537_(facing).m_82541_();
        if (right.m_82556_() < 1.0e-5) right = new Vec3(1.0, 0.0, 0.0);
        Vec3 up = facing.m_82537_(right).m_82541_();
        // Two camera-facing fans: a faint outer halo and a brighter inner core
        for (int ring = 0; ring < 2; ring++) {
            double radius = size * (ring == 0 ? 1.0 : 0.38);
            int alpha = ring == 0 ? 110 : 210;
            for (int segment = 0; segment < 8; segment++) {
                double a = Math.PI * segment / 4.0;
                double b = Math.PI * (segment + 1) / 4.0;
                vertex(buffer, center.m_82546_(camera), color, alpha);
                vertex(buffer, center.m_82549_(right.m_82490_(radius * Math.cos(a))).m_82549_(up.m_82490_(radius * Math.sin(a)))
                        .m_82546_(camera), color, 0);
                vertex(buffer, center.m_82549_(right.m_82490_(radius * Math.cos(b))).m_82549_(up.m_82490_(radius * Math.sin(b)))
                        .m_82546_(camera), color, 0);
            }
        }
    }

    private static void vertex(BufferBuilder buffer, Vec3 p, int color, int alpha) {
        // `color` is packed 0xRRGGBB. For example, 0xFF8000 gives 255, 128, 0.
        buffer.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha).m_5752_();
    }
}
