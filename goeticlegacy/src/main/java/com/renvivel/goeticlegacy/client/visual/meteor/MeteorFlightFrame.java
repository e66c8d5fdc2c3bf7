/*
 * Keeps an orthonormal forward/side/up frame for a meteor, built from its velocity. Each new side
 * axis is derived from the previous frame's side, so the frame turns smoothly instead of snapping.
 * transform places mesh-space points in the world with this frame. wake cuts a position history
 * into the trail polyline behind the body.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public record MeteorFlightFrame(Vec3 forward, Vec3 side, Vec3 up) {
    public static MeteorFlightFrame fromVelocity(Vec3 velocity, MeteorFlightFrame previous) {
        // A near-zero velocity reuses the previous frame unchanged; with no previous frame,
        // forward defaults to +x.
        if (velocity.m_82556_() < 1.0E-10D && previous != null) return previous;
        Vec3 forward = velocity.m_82556_() < 1.0E-10D
                ? (previous == null ? new Vec3(1, 0, 0) : previous.forward)
                : velocity.m_82541_();
        // The previous side, with its forward component removed, carries the roll over. With no
        // previous frame the zero vector falls through to the fallback below.
        Vec3 side = previous == null ? Vec3.f_82478_
                : previous.side.m_82546_(forward.m_82490_(previous.side.m_82526_(forward)));
        if (side.m_82556_() < 1.0E-8D) {
            // Uses world +y as the reference unless forward is nearly vertical (|y| ≥ 0.9), in
            // which case +z avoids a degenerate result.
            Vec3 reference = Math.abs(forward.f_82480_) < 0.9D ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
            side = reference.m_82546_(forward.m_82490_(reference.m_82526_(forward)));
        }
        side = side.m_82541_();
        // Flipping keeps the side axis in the same half-space as before, so the frame never turns
        // over in one step.
        if (previous != null && side.m_82526_(previous.side) < 0.0D) side = side.m_82490_(-1.0D);
        return new MeteorFlightFrame(forward, side, forward.m_82537_(side).m_82541_());
    }

    public Vec3 transform(Vec3 center, MeteorBodyMesh.Vertex vertex, double scale) {
        return center
                .m_82549_(forward.m_82490_(vertex.x() * scale))
                .m_82549_(side.m_82490_(vertex.y() * scale))
                .m_82549_(up.m_82490_(vertex.z() * scale));
    }

    /**
     * Skips the first attachedLength of path, then returns the point where the skip ends followed
     * by every later point. Segments of zero length are ignored, and a segment longer than 16 ends
     * the walk. For example, segment lengths 2 and 3 with attachedLength 3 start one third of the
     * way along the second segment. The result is empty for fewer than two points or a path no
     * longer than attachedLength.
     */
    public static List<Vec3> wake(List<Vec3> history, double attachedLength) {
        if (history.size() < 2) return List.of();
        double remaining = Math.max(0.0D, attachedLength);
        List<Vec3> result = new ArrayList<>();
        for (int i = 1; i < history.size(); i++) {
            Vec3 a = history.get(i - 1), b = history.get(i);
            double length = a.m_82554_(b);
            if (length > 16.0D) break;
            if (length < 1.0E-8D) continue;
            if (remaining >= length) {
                remaining -= length;
            } else {
                if (result.isEmpty()) result.add(a.m_165921_(b, remaining / length));
                result.add(b);
                remaining = 0.0D;
            }
        }
        return List.copyOf(result);
    }
}
