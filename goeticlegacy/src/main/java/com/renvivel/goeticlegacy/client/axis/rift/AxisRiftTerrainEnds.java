/*
 * Groups crack nodes into runs of consecutive connected nodes and measures the horizontal distance
 * along each run. Each node gets a fade factor that rises from 0 over the first 0.65 units of its
 * run. It also falls over the last 0.65 units when the run's end counts as closed.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import java.util.List;

/** Fade factors at the ends of connected crack runs. */
final class AxisRiftTerrainEnds {
    private AxisRiftTerrainEnds() {}

    /**
     * Order matters: right must be the very next station on the same branch, with heights within
     * 0.51.
     */
    static boolean connected(final AxisRiftVisualStore.CrackNode left,
            final AxisRiftVisualStore.CrackNode right) {
        return left.branch() == right.branch() && right.station() == left.station() + 1
                && Math.abs(left.y() - right.y()) <= 0.51;
    }

    static double[] factors(final List<AxisRiftVisualStore.CrackNode> nodes,
            final boolean complete) {
        final double[] result = new double[nodes.size()];
        // Each pass consumes one whole run, so every node is assigned exactly one factor.
        for (int first = 0; first < nodes.size();) {
            int last = first;
            while (last + 1 < nodes.size()
                    && connected(nodes.get(last), nodes.get(last + 1))) {
                last++;
            }
            final double[] distance = new double[last - first + 1];
            for (int i = first + 1; i <= last; i++) {
                final var a = nodes.get(i - 1);
                final var b = nodes.get(i);
                distance[i - first] = distance[i - first - 1]
                        + Math.hypot(b.x() - a.x(), b.z() - a.z());
            }
            // The end fades when the crack is complete, when the run reaches the branch's final
            // station, or when the next node is on the same branch but failed to connect.
            final boolean closeEnd = complete
                    || nodes.get(last).station() == AxisRiftFaultShape.end(nodes.get(last).branch())
                    || (last + 1 < nodes.size() && nodes.get(last + 1).branch()
                    == nodes.get(last).branch());
            final double length = distance[distance.length - 1];
            // For example, a run 1.3 long at along = 0.325 gives 0.5 × 1 = 0.5. A single-node run
            // gets 0.
            for (int i = first; i <= last; i++) {
                final double along = distance[i - first];
                result[i] = smooth(along / 0.65) * (closeEnd
                        ? smooth((length - along) / 0.65) : 1.0);
            }
            first = last + 1;
        }
        return result;
    }

    private static double smooth(final double value) {
        final double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }
}
