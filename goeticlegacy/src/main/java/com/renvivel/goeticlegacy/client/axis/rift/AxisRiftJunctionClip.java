/*
 * Cuts an aperture polygon out of a face polygon, working in the XZ plane. Each aperture edge
 * splits the face that remains. The part outside the edge becomes an output piece, and the part
 * inside is carried to the next edge. Whatever lies inside every edge is finally dropped.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Junction clipping. */
final class AxisRiftJunctionClip {
    private AxisRiftJunctionClip() {}

    /**
     * An empty or zero-area aperture returns the face as a single piece.
     */
    static List<List<Vec3>> subtract(final List<Vec3> face, final List<Vec3> aperture) {
        // Aperture winding from the shoelace sum; a degenerate aperture leaves the face whole.
        double signedArea = 0.0;
        for (int i = 0; i < aperture.size(); i++) {
            final Vec3 a = aperture.get(i);
            final Vec3 b = aperture.get((i + 1) % aperture.size());
            signedArea += a.f_82479_ * b.f_82481_ - b.f_82479_ * a.f_82481_;
        }
        if (Math.abs(signedArea) < 1.0e-10) {
            return List.of(face);
        }

        // Multiplying by the winding sign makes the inside positive for either orientation of the
        // aperture.
        final double inside = Math.signum(signedArea);
        final List<List<Vec3>> outside = new ArrayList<>();
        List<Vec3> clippedInside = face;
        // Stops once the carried inside part has fewer than three vertices, since nothing is left
        // to cut.
        for (int i = 0; i < aperture.size() && clippedInside.size() >= 3; i++) {
            final Vec3 a = aperture.get(i);
            final Vec3 b = aperture.get((i + 1) % aperture.size());
            // A zero-length edge defines no line, so it is skipped.
            if (a.m_82557_(b) < 1.0e-12) {
                continue;
            }
            // Keep the outside half.
            final List<Vec3> outsideFace = clip(clippedInside, a, b, inside, false);
            if (outsideFace.size() >= 3) {
                outside.add(outsideFace);
            }
            // Carry the inside half on to the next edge.
            clippedInside = clip(clippedInside, a, b, inside, true);
        }
        return outside;
    }

    /**
     * Points exactly on the edge line count as kept by both the inside and the outside pass.
     */
    private static List<Vec3> clip(final List<Vec3> input, final Vec3 a, final Vec3 b,
            final double aperture, final boolean keepInside) {
        final List<Vec3> output = new ArrayList<>();
        if (input.isEmpty()) return output;
        Vec3 previous = input.get(input.size() - 1);
        double previousDistance = distance(previous, a, b) * aperture;
        for (final Vec3 current : input) {
            final double currentDistance = distance(current, a, b) * aperture;
            final boolean prevKeep =
                    keepInside ? previousDistance >= 0.0 : previousDistance <= 0.0;
            final boolean currentKeep =
                    keepInside ? currentDistance >= 0.0 : currentDistance <= 0.0;
            if (prevKeep != currentKeep) {
                output.add(previous.m_165921_(current,
                        previousDistance / (previousDistance - currentDistance)));
            }
            if (currentKeep) output.add(current);
            previous = current;
            previousDistance = currentDistance;
        }
        return output;
    }

    /**
     * Returns the 2D cross product of (b − a) and (p − a). Its sign gives the side, but it is not
     * normalised. For example, a = (0,0,0), b = (1,0,0) and p = (0,0,2) give 2.
     */
    private static double distance(final Vec3 p, final Vec3 a, final Vec3 b) {
        return (b.f_82479_ - a.f_82479_) * (p.f_82481_ - a.f_82481_)
                - (b.f_82481_ - a.f_82481_) * (p.f_82479_ - a.f_82479_);
    }
}
