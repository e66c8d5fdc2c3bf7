/*
 * Writes two helical strands wound around the start of a beam into a caller-supplied quad buffer,
 * with every vertex made relative to the camera. Each strand is cut into 32 segments, and each
 * segment is drawn as a four-sided tube. Their phase scrolls with time and their thickness and
 * alpha taper to zero at both ends.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class BeamHelix {
    private BeamHelix() {
    }

    static void draw(BufferBuilder buffer, Matrix4f pose, Vec3 camera, Vec3 start, Vec3 direction,
            double length, float width, float time) {
        // The helix covers at most 1.8 blocks and stops 0.25 short of the beam's end. A beam
        // shorter than 0.55 leaves less than 0.30 and draws nothing.
        double beamLength = Math.min(1.8, length - 0.25);
        if (beamLength < 0.30D) {
            return;
        }
        // The reference axis is world up, crossed with the direction. When the beam is nearly
        // vertical (|y| >= 0.9) that cross product would degenerate, so the X axis is used
        // instead. right and up then form a unit frame around the direction.
        Vec3 right = direction.m_82537_(Math.abs(direction.f_82480_) < 0.9 ? new Vec3(0.0, 1.0, 0.0)
                : new Vec3(1.0, 0.0, 0.0)).m_82541_();
        Vec3 up = direction.m_82537_(right).m_82541_();
        int segments = 32;
        for (int strand = 0; strand < 2; strand++) {
            for (int i = 0; i < segments; i++) {
                double p = (i + 0.5D) / segments;
                // p*2.5π winds each strand through 1.25 turns over the helix length. The strand*π
                // term puts the second strand opposite the first, and time shifts both by 2.8
                // radians per unit.
                double angle = p * Math.PI * 2.5D - time * 2.8 + strand * Math.PI;
                Vec3 radial = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                Vec3 segmentCenter = start.m_82549_(direction.m_82490_(0.12D + p * beamLength));
                // Skip segments on the far side of the beam from the camera
                if (radial.m_82526_(camera.m_82546_(segmentCenter).m_82541_()) < -0.08) {
                    continue;
                }
                for (int side = 0; side < 4; side++) {
                    for (int c = 0; c < 4; c++) {
                        // Corners 1 and 2 sit at the segment's far end (q uses i+1). Corners 2 and
                        // 3 sit on the next quarter of the tube cross-section. Each quad therefore
                        // spans one segment lengthwise and one quarter turn around the tube.
                        boolean end = c == 1 || c == 2;
                        double q = (i + (end ? 1.0D : 0.0D)) / segments;
                        double theta = q * Math.PI * 2.5D - time * 2.8 + strand * Math.PI;
                        Vec3 normal = right.m_82490_(Math.cos(theta)).m_82549_(up.m_82490_(Math.sin(theta)));
                        // sin(qπ) is 0 at both ends and 1 midway. At q=0.5 the tube radius is
                        // 0.022 and the alpha is 0.65, and both shrink to 0 at q=0 and q=1.
                        double localWidth = Math.sin(q * Math.PI);
                        // The strand's distance from the beam axis is about 1.82 beam widths, with
                        // a ±0.08-width ripple that moves with time.
                        double tube = width * (1.82D + 0.08D * Math.sin(q * 9.0D - time * 3.0F));
                        double tubeAngle = (side + (c >= 2 ? 1 : 0)) * Math.PI / 2.0D;
                        double radius = 0.022D * localWidth;
                        Vec3 point = start.m_82549_(direction.m_82490_(0.12D + q * beamLength))
                                .m_82549_(normal.m_82490_(tube + Math.cos(tubeAngle) * radius))
                                .m_82549_(direction.m_82490_(Math.sin(tubeAngle) * radius))
                                .m_82546_(camera);
                        // The u coordinate carries 40 plus q and the v coordinate carries the
                        // strand number, 0 or 1.
                        buffer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                                .m_85950_(0.86F, 0.48F, 1.0F, (float) (0.65D * localWidth))
                                .m_7421_(40.0F + (float) q, strand)
                                .m_5752_();
                    }
                }
            }
        }
    }
}
