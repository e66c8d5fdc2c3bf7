/*
 * Defines the blade's geometry as 49 samples (0..SEGMENTS) spread along a diagonal lateral axis.
 * Each sample has an inner and an outer depth ahead of the blade's center along its facing,
 * forming a crescent that bows forward in the middle and narrows to zero width at the tips. The
 * entity uses sweepBounds for its broad query box, contactSample for per-lane entity tests,
 * sampleOrigin for line-of-sight starts, and outerPoint with BlockCoverage to decide when the
 * leading edge is walled off.
 */
package com.renvivel.goeticlegacy.common.entity.wind;

import java.util.Arrays;
import java.util.function.IntPredicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GalesWakeWindBladeShape {
    public static final int SEGMENTS = 48;

    public static final double SPAN = 2.6D * 2.0D;

    public static final double ARC_DEPTH = 1.2D * 2.0D;

    public static final double BLADE_WIDTH = 0.78D;

    public static final double AUTHORED_BEND_LIMIT = 0.16D;

    public static final int BLOCK_SAMPLE_STEP = 2;

    private static final int BLOCK_CONTACT_WINDOW_TICKS = 3;

    private static final double SAMPLE_PADDING = 0.05616666666666667D;
    private static final double INV_SQRT_2 = 1.0D / Math.sqrt(2.0D);

    private GalesWakeWindBladeShape() {
    }

    /**
     * Maps samples 0..48 linearly onto -2.6..2.6 blocks across, e.g. sample 12 gives -1.3 and
     * sample 24 gives 0.
     */
    public static double lateral(int sample) {
        return ((sample / (double) SEGMENTS) - 0.5D) * SPAN;
    }

    /**
     * Forward distance of the leading edge: 0.75 at both tips, rising with the sine to 3.15 at
     * sample 24.
     */
    public static double outerDepth(int sample) {
        return 0.75D + ARC_DEPTH * Math.sin(Math.PI * sample / SEGMENTS);
    }

    /**
     * The trailing edge sits BLADE_WIDTH × sin^0.85 behind the outer edge, so the middle is 2.37
     * deep and the tips have zero width.
     */
    public static double innerDepth(int sample) {
        return outerDepth(sample)
                - BLADE_WIDTH * Math.pow(Math.sin(Math.PI * sample / SEGMENTS), 0.85D);
    }

    /**
     * Unit axis halfway between the horizontal right vector and the pitch-tilted up vector (both
     * unit length and perpendicular). Variant 0 negates the right part, giving the mirrored
     * diagonal.
     */
    private static Vec3 lateralAxis(int variant, double yaw, double pitch) {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        Vec3 right = new Vec3(Math.cos(y), 0.0D, Math.sin(y));
        Vec3 up = new Vec3(-Math.sin(y) * Math.sin(p), Math.cos(p), Math.cos(y) * Math.sin(p));
        return right.m_82490_(variant == 0 ? -INV_SQRT_2 : INV_SQRT_2)
                .m_82549_(up.m_82490_(INV_SQRT_2));
    }

    public static Vec3 sampleOrigin(Vec3 center, int sample, int variant, double yaw, double pitch) {
        return center.m_82549_(lateralAxis(variant, yaw, pitch).m_82490_(lateral(sample)));
    }

    public static Vec3 outerPoint(Vec3 center, int sample, int variant, double yaw, double pitch) {
        return sampleOrigin(center, sample, variant, yaw, pitch)
                .m_82549_(Vec3.m_82498_((float) pitch, (float) yaw).m_82490_(outerDepth(sample)));
    }

    public static final class BlockCoverage {
        /**
         * One slot per tested lane: samples 0, 2, …, 48 give 25 lanes, and MIN_VALUE marks a lane
         * never hit.
         */
        private final int[] lastContact = new int[(SEGMENTS / BLOCK_SAMPLE_STEP) + 1];
        private int tick;

        public BlockCoverage() {
            Arrays.fill(lastContact, Integer.MIN_VALUE);
        }

        /**
         * Advances its own tick counter, marks every lane whose sample hits a block, and reports
         * true only if all 25 lanes were recently hit. Lanes may therefore be blocked on different
         * ticks within the window.
         */
        public boolean update(IntPredicate hitsBlock) {
            tick++;
            boolean allBlocked = true;
            for (int lane = 0; lane < lastContact.length; lane++) {
                if (hitsBlock.test(lane * BLOCK_SAMPLE_STEP)) {
                    lastContact[lane] = tick;
                }
                allBlocked &= recentlyBlocked(lane);
            }
            return allBlocked;
        }

        /**
         * Maps a sample to its lane by integer division, e.g. sample 5 reads lane 2; the sample
         * must lie in 0..SEGMENTS.
         */
        public boolean blocked(int sample) {
            return recentlyBlocked(sample / BLOCK_SAMPLE_STEP);
        }

        /**
         * Recent means hit in this update or one of the two before it: a lane hit at tick 5 counts
         * at ticks 5, 6 and 7 but not at 8.
         */
        private boolean recentlyBlocked(int lane) {
            return lastContact[lane] != Integer.MIN_VALUE && tick - lastContact[lane] < BLOCK_CONTACT_WINDOW_TICKS;
        }
    }

    /**
     * Bounds every inner and outer edge point at both centers, four points per sample. Because the
     * move is a straight translation between from and to, the intermediate positions fall inside
     * this box.
     */
    public static AABB sweepBounds(Vec3 from, Vec3 to, int variant, double yaw, double pitch) {
        Vec3 forward = Vec3.m_82498_((float) pitch, (float) yaw);
        Vec3 lateral = lateralAxis(variant, yaw, pitch);
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;

        for (int i = 0; i <= SEGMENTS; i++) {
            Vec3 across = lateral.m_82490_(lateral(i));
            for (Vec3 center : new Vec3[] { from, to }) {
                for (double depth : new double[] { innerDepth(i), outerDepth(i) }) {
                    Vec3 point = center.m_82549_(across).m_82549_(forward.m_82490_(depth));
                    minX = Math.min(minX, point.f_82479_);
                    minY = Math.min(minY, point.f_82480_);
                    minZ = Math.min(minZ, point.f_82481_);
                    maxX = Math.max(maxX, point.f_82479_);
                    maxY = Math.max(maxY, point.f_82480_);
                    maxZ = Math.max(maxZ, point.f_82481_);
                }
            }
        }

        // Padding covers both the bend limit and the per-sample padding.
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).m_82400_(0.21616666666666667D);
    }

    /**
     * Runs the same per-sample test as the entity's visibleContact, but without the line-of-sight
     * check. It returns the forward distance of the box center from from, floored at 0, or
     * infinity if no sample touches.
     */
    public static double contact(Vec3 from, Vec3 to, int variant, double yaw, double pitch, AABB box) {
        for (int i = 0; i <= SEGMENTS; i++) {
            if (contactSample(from, to, variant, yaw, pitch, box, i)) {
                return Math.max(0.0, box.m_82399_().m_82546_(from)
                        .m_82526_(Vec3.m_82498_((float) pitch, (float) yaw)));
            }
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Treats one sample as a single segment from its inner edge at from, pulled back by
     * AUTHORED_BEND_LIMIT, to its outer edge at to, pushed forward by the same amount. For sample
     * 24 with a 1.6 move, this runs from 2.21 to 4.91 ahead of from. The segment is tested against
     * the box grown by SAMPLE_PADDING, and a start already inside the box counts as contact.
     */
    public static boolean contactSample(Vec3 from, Vec3 to, int variant, double yaw, double pitch,
            AABB box, int sample) {
        Vec3 forward = Vec3.m_82498_((float) pitch, (float) yaw);
        Vec3 lateral = lateralAxis(variant, yaw, pitch);
        AABB padded = box.m_82400_(SAMPLE_PADDING);
        Vec3 across = lateral.m_82490_(lateral(sample));
        Vec3 start = from.m_82549_(across).m_82549_(forward.m_82490_(innerDepth(sample) - AUTHORED_BEND_LIMIT));
        Vec3 end = to.m_82549_(across).m_82549_(forward.m_82490_(outerDepth(sample) + AUTHORED_BEND_LIMIT));
        return padded.m_82390_(start) || padded.m_82371_(start, end).isPresent();
    }
}
