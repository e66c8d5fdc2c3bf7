/*
 * Static geometry for the wind blade: a crescent sampled at SEGMENTS + 1 points spread SPAN blocks
 * along a lateral axis, each point lying between an inner and an outer depth ahead of the centre
 * along the facing. The entity uses sweepBounds for a coarse entity query, contactSample for each
 * sample's hit test, sampleOrigin and outerPoint as ray endpoints, and BlockCoverage to decide
 * when the blade counts as stopped. Every function takes the same variant, yaw and pitch, so
 * together they describe one consistent shape.
 */
package com.renvivel.goeticlegacy.common.entity.wind;

import java.util.Arrays;
import java.util.function.IntPredicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GalesWakeWindBladeShape {
        public static final int FLAT_VARIANT = 2;
        public static final int SEGMENTS = 48;
        public static final double SPAN = 5.2;
        public static final double ARC_DEPTH = 2.4;
        public static final double BLADE_WIDTH = 0.78;
        public static final double AUTHORED_BEND_LIMIT = 0.16;
        public static final int BLOCK_SAMPLE_STEP = 2;
        private static final int BLOCK_CONTACT_WINDOW_TICKS = 3;
        private static final double SAMPLE_PADDING = 0.05616666666666667;
        private static final double INV_SQRT_2 = 1 / Math.sqrt(2);

        private GalesWakeWindBladeShape() {
        }

        /**
         * Sample 0 sits at -2.6, sample 24 at 0 and sample 48 at +2.6 along the lateral axis.
         */
        public static double lateral(int sample) {
                return (sample / (double) SEGMENTS - 0.5) * SPAN;
        }

        /**
         * 0.75 at both tips and 0.75 + 2.4 = 3.15 at the middle sample, so the crescent bulges
         * forward at its centre.
         */
        public static double outerDepth(int sample) {
                return 0.75 + ARC_DEPTH * Math.sin(Math.PI * sample / SEGMENTS);
        }

        /**
         * Thickness is BLADE_WIDTH scaled by sin to the power 0.85: zero at the tips, where inner
         * equals outer at 0.75, and 0.78 in the middle, giving an inner depth of 2.37.
         */
        public static double innerDepth(int sample) {
                return outerDepth(sample) - BLADE_WIDTH
                                * Math.pow(Math.sin(Math.PI * sample / SEGMENTS), 0.85);
        }

        // Flat blades spread horizontally; the others are tilted 45 degrees to either side
        private static Vec3 lateralAxis(int variant, double yaw, double pitch) {
                // Right is the horizontal unit vector perpendicular to the yaw, and up is a unit
                // vector orthogonal to it, so the tilted mix scaled by 1/sqrt(2) still has length
                // one; variant 0 negates right to tilt the other way.
                double y = Math.toRadians(yaw);
                double p = Math.toRadians(pitch);
                Vec3 right = new Vec3(Math.cos(y), 0, Math.sin(y));
                if (variant == FLAT_VARIANT)
                        return right;
                Vec3 up = new Vec3(-Math.sin(y) * Math.sin(p), Math.cos(p),
                                Math.cos(y) * Math.sin(p));
                return right.m_82490_(variant == 0 ? -INV_SQRT_2 : INV_SQRT_2).m_82549_(up.m_82490_(INV_SQRT_2));
        }

        public static Vec3 sampleOrigin(Vec3 center, int sample, int variant, double yaw, double pitch) {
                return center.m_82549_(lateralAxis(variant, yaw, pitch).m_82490_(lateral(sample)));
        }

        /**
         * Vec3's rotation helper takes pitch first and yaw second, matching the blade entity's own
         * direction calls.
         */
        public static Vec3 outerPoint(Vec3 center, int sample, int variant, double yaw, double pitch) {
                return sampleOrigin(center, sample, variant, yaw, pitch)
                                .m_82549_(Vec3.m_82498_((float) pitch, (float) yaw)
                                                .m_82490_(outerDepth(sample)));
        }

        // Tracks which sampled lanes touched a block within the last few ticks
        public static final class BlockCoverage {
                /**
                 * One slot per lane: 48 / 2 + 1 = 25, and lane i stands for sample 2i.
                 */
                private final int[] lastContact = new int[SEGMENTS / BLOCK_SAMPLE_STEP + 1];
                /**
                 * Counts update calls, not world ticks, and is the clock that lastContact values
                 * are measured against.
                 */
                private int tick;

                public BlockCoverage() {
                        Arrays.fill(lastContact, Integer.MIN_VALUE);
                }

                /**
                 * Tests every lane, stamps the ones touching a block, and returns true only when
                 * every lane has been stamped within the last three calls.
                 */
                public boolean update(IntPredicate hitsBlock) {
                        tick++;
                        boolean allBlocked = true;
                        for (int lane = 0; lane < lastContact.length; lane++) {
                                if (hitsBlock.test(lane * BLOCK_SAMPLE_STEP))
                                        lastContact[lane] = tick;
                                allBlocked &= recentlyBlocked(lane);
                        }
                        return allBlocked;
                }

                public boolean blocked(int sample) {
                        // Integer division maps odd samples down to the lane below: sample 3 reads
                        // lane 1, which covers sample 2.
                        return recentlyBlocked(sample / BLOCK_SAMPLE_STEP);
                }

                private boolean recentlyBlocked(int lane) {
                        // The MIN_VALUE check is needed because tick minus MIN_VALUE overflows to
                        // a negative number that would pass the window test.
                        return lastContact[lane] != Integer.MIN_VALUE
                                        && tick - lastContact[lane] < BLOCK_CONTACT_WINDOW_TICKS;
                }
        }

        public static AABB sweepBounds(Vec3 from, Vec3 to, int variant, double yaw,
                        double pitch) {
                // Takes the min and max over every inner and outer point at both ends of the step,
                // 49 x 2 x 2 = 196 points, so the box contains the whole swept crescent.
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
                return new AABB(minX, minY, minZ, maxX, maxY, maxZ)
                                .m_82400_(0.21616666666666667);
        }

        /**
         * Same forward-distance rule as the entity's visibleContact, but the first touching sample
         * wins without any block line-of-sight test.
         */
        public static double contact(Vec3 from, Vec3 to, int variant, double yaw, double pitch,
                        AABB box) {
                for (int i = 0; i <= SEGMENTS; i++) {
                        if (contactSample(from, to, variant, yaw, pitch, box, i))
                                return Math.max(0,
                                                box.m_82399_().m_82546_(from).m_82526_(
                                                                Vec3.m_82498_((float) pitch, (float) yaw)));
                }
                return Double.POSITIVE_INFINITY;
        }

        /**
         * Each sample is tested as one segment from its inner depth minus AUTHORED_BEND_LIMIT at
         * from to its outer depth plus that limit at to, so one ray covers both the blade's
         * thickness and its travel; a start inside the padded box or a crossing of it both count.
         */
        public static boolean contactSample(Vec3 from, Vec3 to, int variant, double yaw, double pitch,
                        AABB box, int sample) {
                Vec3 forward = Vec3.m_82498_((float) pitch, (float) yaw);
                Vec3 lateral = lateralAxis(variant, yaw, pitch);
                var padded = box.m_82400_(SAMPLE_PADDING);
                Vec3 across = lateral.m_82490_(lateral(sample));
                Vec3 start = from.m_82549_(across)
                                .m_82549_(forward.m_82490_(innerDepth(sample) - AUTHORED_BEND_LIMIT));
                Vec3 end = to.m_82549_(across)
                                .m_82549_(forward.m_82490_(outerDepth(sample) + AUTHORED_BEND_LIMIT));
                return padded.m_82390_(start) || padded.m_82371_(start, end).isPresent();
        }
}
