/*
 * Builds a world-space capture route in four joined segments: a rising coil around the source, a
 * sagging bridge, a coil around the transformed body, and a short cubic into the body's mouth.
 * Body turns a draw matrix and local bounds into world points, unit axes and per-axis scales,
 * which the body coil and finish use. The constructor samples each segment at 100 steps into fixed
 * 401-entry tables and keeps running arc lengths, so point can answer by fraction of distance
 * travelled rather than by curve parameter. bodyStart and bodyEnd mark where the body coil lies on
 * that scale, and joinCosines reports how smoothly the segments meet.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class LanternSoulCapturePath {
    /**
     * Rejects non-finite origin or size, any non-positive size component, and a scale outside (0,
     * 64].
     */
    public record Source(Vec3 peeledOrigin, Vec3 nativeSize, double scale) {
        public Source {
            if (!finite(peeledOrigin) || !finite(nativeSize)
                || nativeSize.f_82479_ <= 0.0
                || nativeSize.f_82480_ <= 0.0
                || nativeSize.f_82481_ <= 0.0
                || !Double.isFinite(scale) || scale <= 0.0
                || scale > 64.0) throw new IllegalArgumentException("Invalid capture source geometry");
        }
    }

    /**
     * Timestamped body center; delayedBody interpolates between these rows to find where the body
     * was a moment ago.
     */
    public record HistoricalBody(double seconds, Vec3 center) {}

    /**
     * Fixes the body's world frame once at construction; every derived vector comes from the
     * copied matrix plus worldOrigin.
     */
    public static final class Body {
        private final Matrix4f localToWorld;
        private final Vec3 worldOrigin;
        final LanternSoulBodyBounds.Bounds bounds;
        final Vec3 center;
        final Vec3 mouth;
        final Vec3 right;
        final Vec3 up;
        final Vec3 forward;
        /**
         * World length of the transformed local x and z unit axes, used to turn a fixed world
         * margin into local units.
         */
        final double scaleX;
        final double scaleZ;

        public Body(Matrix4f realLocalToWorld, LanternSoulBodyBounds.Bounds bounds) {
            this(realLocalToWorld, bounds, Vec3.f_82478_);
        }

        public Body(Matrix4f realLocalToWorld, LanternSoulBodyBounds.Bounds bounds,
                Vec3 worldOrigin) {
            if (!finite(worldOrigin)) {
                throw new IllegalArgumentException("Invalid world origin");
            }
            this.worldOrigin = worldOrigin;
            // The bottom row must be (0, 0, 0, 1) within 1e-6, so projective matrices are refused
            // and transformPosition behaves as a plain affine map.
            if (!realLocalToWorld.isFinite()
                || Math.abs(realLocalToWorld.m03()) > 1.0e-6
                || Math.abs(realLocalToWorld.m13()) > 1.0e-6
                || Math.abs(realLocalToWorld.m23()) > 1.0e-6
                || Math.abs(realLocalToWorld.m33() - 1.0F) > 1.0e-6) {
                throw new IllegalArgumentException(
                    "Body must be an actual affine draw transform");
            }
            // Copies the matrix so later changes to the caller's instance cannot move this body.
            this.localToWorld = new Matrix4f(realLocalToWorld);
            this.bounds = bounds;
            center = point(bounds.center());
            mouth = point(bounds.mouth());
            // Direction transforms ignore translation, so these lengths are pure axis scales; a
            // matrix scaling x by 2 gives scaleX 2.
            Vec3 x = direction(new Vec3(1.0, 0.0, 0.0));
            Vec3 y = direction(new Vec3(0.0, 1.0, 0.0));
            Vec3 z = direction(new Vec3(0.0, 0.0, 1.0));
            scaleX = x.m_82553_();
            scaleZ = z.m_82553_();
            // A collapsed axis would leave right, up or forward without a direction and make the
            // 0.055 / scale margins blow up.
            if (Math.min(scaleX, Math.min(y.m_82553_(), scaleZ)) < 1.0e-6) {
                throw new IllegalArgumentException("Degenerate body frame");
            }
            right = x.m_82541_();
            up = y.m_82541_();
            forward = z.m_82541_();
        }

        /**
         * Transforms in float precision with translation, then offsets by worldOrigin.
         */
        Vec3 point(Vec3 p) {
            return vector(localToWorld.transformPosition(
                new Vector3f((float) p.f_82479_, (float) p.f_82480_,
                    (float) p.f_82481_))).m_82549_(worldOrigin);
        }

        /**
         * Uses no translation and no worldOrigin, so the result is a pure direction.
         */
        Vec3 direction(Vec3 p) {
            return vector(localToWorld.transformDirection(
                new Vector3f((float) p.f_82479_, (float) p.f_82480_,
                    (float) p.f_82481_)));
        }

        private static Vec3 vector(Vector3f p) { return new Vec3(p.x, p.y, p.z); }
    }

    /**
     * Parameter u runs from 0 to 1; every implementation here returns a unit-length tangent.
     */
    private interface Curve {
        Vec3 point(double u);

        Vec3 tangent(double u);
    }

    private final Curve[] curves;
    /**
     * 401 entries: 100 samples for each of the four curves plus the shared starting point.
     */
    private final Vec3[] samples = new Vec3[401];
    private final double[] lengths = new double[401];
    private final double total;
    /**
     * Fractions of total arc length where the body coil starts and ends.
     */
    public final double bodyStart;
    public final double bodyEnd;

    /**
     * Builds a path from a coil around the source, across a bridge, around the
     * body and into its mouth. The bridge trails recent body positions.
     */
    public LanternSoulCapturePath(Source source, Body body,
            List<HistoricalBody> actualHistory, double seconds) {
        // Horizontal direction from source to body; when the body sits almost straight above or
        // below (squared length under 1e-10), body.right is used instead.
        Vec3 dir = body.center.m_82546_(source.peeledOrigin());
        dir = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
        if (dir.m_82556_() < 1.0e-10) dir = body.right;
        Vec3 toward = dir.m_82541_();
        // toward rotated a quarter turn in the horizontal plane.
        Vec3 side = new Vec3(-toward.f_82481_, 0.0, toward.f_82479_).m_82541_();
        // Floor of 0.43 before scaling; a native width of 2 at scale 1 gives max(0.43, 0.94) =
        // 0.94.
        double radius = Math.max(0.43, source.nativeSize().f_82479_ * 0.47)
            * source.scale();
        Curve sourceCoil = new Curve() {
            @Override
            public Vec3 point(double u) {
                // Sweeps 2.08π (1.04 turns) and ends at -π/2 for u = 1, an ellipse squashed to
                // 0.82 along side, rising from 0.16 to 0.73 of the scaled native height.
                double angle = -Math.PI / 2.0 - Math.PI * 2.08 * (1.0 - u);
                return source.peeledOrigin()
                    .m_82549_(toward.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(side.m_82490_(Math.sin(angle) * radius * 0.82))
                    .m_82520_(0.0, source.nativeSize().f_82480_ * source.scale()
                        * (0.16 + 0.57 * u), 0.0);
            }

            @Override
            public Vec3 tangent(double u) {
                // Derivative of point: the angle grows at 2.08π per unit u and the height at 0.57
                // of the scaled native height.
                double angle = -Math.PI / 2.0
                    - Math.PI * 2.08 * (1.0 - u);
                double rate = Math.PI * 2.08;
                return toward.m_82490_(-Math.sin(angle) * radius * rate)
                    .m_82549_(side.m_82490_(
                        Math.cos(angle) * radius * 0.82 * rate))
                    .m_82520_(0.0, source.nativeSize().f_82480_ * source.scale()
                        * 0.57, 0.0).m_82541_();
            }
        };
        // Angle of the source in the body's right/forward plane, so the body coil begins on the
        // side that faces the source.
        Vec3 incoming = source.peeledOrigin().m_82546_(body.center);
        double startAngle = Math.atan2(incoming.m_82526_(body.forward),
            incoming.m_82526_(body.right));
        // Local half-extent plus 0.055 world units; half x 0.3 with scaleX 0.5 gives 0.3 + 0.11 =
        // 0.41 local, 0.205 in world space.
        double rx = body.bounds.half().f_82479_ + 0.055 / body.scaleX;
        double rz = body.bounds.half().f_82481_ + 0.055 / body.scaleZ;
        Curve bodyCoil = new Curve() {
            @Override
            public Vec3 point(double u) {
                // 2.1π is 1.05 turns, climbing from -0.6 to +0.45 half-heights around the local
                // center.
                double angle = startAngle + u * Math.PI * 2.1;
                return body.point(body.bounds.center().m_82520_(
                    Math.cos(angle) * rx,
                    body.bounds.half().f_82480_ * (-0.6 + 1.05 * u),
                    Math.sin(angle) * rz));
            }

            @Override
            public Vec3 tangent(double u) {
                double angle = startAngle + u * Math.PI * 2.1;
                double rate = Math.PI * 2.1;
                // The local derivative is mapped to world space before normalizing, so non-uniform
                // scale is respected.
                return body.direction(new Vec3(
                    -Math.sin(angle) * rx * rate,
                    body.bounds.half().f_82480_ * 1.05,
                    Math.cos(angle) * rz * rate)).m_82541_();
            }
        };
        Vec3 sourceEnd = sourceCoil.point(1.0);
        Vec3 bodyBegin = bodyCoil.point(0.0);
        double distance = sourceEnd.m_82554_(bodyBegin);
        // Handles follow each coil's own tangent so the bridge leaves and arrives smoothly; at
        // distance 4 they are 1.08 out of the source and 0.52 back from the body.
        Curve cubic = cubic(sourceEnd,
            sourceEnd.m_82549_(sourceCoil.tangent(1.0)
                .m_82490_(Math.min(1.25, distance * 0.27))),
            bodyBegin.m_82549_(bodyCoil.tangent(0.0)
                .m_82490_(-Math.min(0.58, distance * 0.13))),
            bodyBegin);
        // The bridge trails behind the body's recent motion.
        Vec3 lag = delayedBody(actualHistory, seconds, body.center)
            .m_82546_(body.center);
        // Sag and sway grow with distance up to their caps; sway oscillates with seconds.
        double sag = Math.min(0.42, distance * 0.075);
        double sway = Math.sin(seconds * 0.65 + 0.6)
            * Math.min(0.12, distance * 0.025);
        Curve bridge = new Curve() {
            @Override
            public Vec3 point(double u) {
                // sin²(πu) is zero with zero slope at both ends, so lag, sway and sag bend only
                // the middle and leave endpoints and end tangents equal to the cubic's.
                double envelope = Math.pow(Math.sin(Math.PI * u), 2.0);
                return cubic.point(u)
                    .m_82549_(lag.m_82490_(0.8 * envelope))
                    .m_82549_(side.m_82490_(sway * envelope))
                    .m_82520_(0.0, -sag * envelope, 0.0);
            }

            @Override
            public Vec3 tangent(double u) {
                // At the ends the offsets vanish, so the cubic's exact tangent applies; inside, a
                // central difference with step 1e-4 is used.
                if (u <= 0.0 || u >= 1.0) return cubic.tangent(u);
                return point(Math.min(1.0, u + 1.0e-4))
                    .m_82546_(point(Math.max(0.0, u - 1.0e-4)))
                    .m_82541_();
            }
        };
        Vec3 bodyTail = bodyCoil.point(1.0);
        Vec3 end = body.mouth;
        // Leaves the coil along its tangent and arrives at the mouth from 0.055 below along
        // body.up.
        Curve finish = cubic(bodyTail,
            bodyTail.m_82549_(bodyCoil.tangent(1.0).m_82490_(0.065)),
            end.m_82549_(body.up.m_82490_(-0.055)), end);
        // Order matters: the sampling index mapping and joinCosines both assume source, bridge,
        // body, finish.
        curves = new Curve[] {sourceCoil, bridge, bodyCoil, finish};
        samples[0] = sourceCoil.point(0.0);
        for (int index = 1; index <= 400; index++) {
            // Index 100 maps to curve 0 at u = 1.0 and index 101 to curve 1 at u = 0.01, so each
            // curve's u = 0 point, equal to the previous end, is skipped; samples 200 and 300 are
            // the body coil's ends.
            int curve = (index - 1) / 100;
            double u = (index - curve * 100) / 100.0;
            samples[index] = curves[curve].point(u);
            lengths[index] = lengths[index - 1]
                + samples[index].m_82554_(samples[index - 1]);
        }
        total = lengths[400];
        // point divides by segment ranges and bodyStart divides by total, so an empty or
        // non-finite route is refused here.
        if (!Double.isFinite(total) || total <= 1.0e-8) {
            throw new IllegalArgumentException("Empty capture route");
        }
        bodyStart = lengths[200] / total;
        bodyEnd = lengths[300] / total;
    }

    /**
     * Clamps u, binary-searches for adjacent samples with lengths[left] < distance <=
     * lengths[right], then interpolates linearly; u = 0 ends with left 0 and right 1 at fraction
     * 0, and zero-length spans return samples[left].
     */
    public Vec3 point(double u) {
        double distance = Math.max(0.0, Math.min(1.0, u)) * total;
        int left = 0;
        int right = 400;
        while (right - left > 1) {
            int middle = (left + right) >>> 1;
            if (lengths[middle] < distance) left = middle;
            else right = middle;
        }
        double range = lengths[right] - lengths[left];
        return samples[left].m_165921_(samples[right],
            range > 1.0e-10 ? (distance - lengths[left]) / range : 0.0);
    }

    /**
     * Dot products of unit tangents at the three joins in route order; 1 means the segments meet
     * without a kink.
     */
    public double[] joinCosines() {
        return new double[] {
            curves[0].tangent(1.0).m_82526_(curves[1].tangent(0.0)),
            curves[1].tangent(1.0).m_82526_(curves[2].tangent(0.0)),
            curves[2].tangent(1.0).m_82526_(curves[3].tangent(0.0))
        };
    }

    /**
     * Cubic Bézier in Bernstein form; the tangent is its derivative, normalized.
     */
    private static Curve cubic(Vec3 start, Vec3 control1, Vec3 control2,
            Vec3 end) {
        return new Curve() {
            @Override
            public Vec3 point(double u) {
                double v = 1.0 - u;
                return start.m_82490_(v * v * v)
                    .m_82549_(control1.m_82490_(3.0 * v * v * u))
                    .m_82549_(control2.m_82490_(3.0 * v * u * u))
                    .m_82549_(end.m_82490_(u * u * u));
            }

            @Override
            public Vec3 tangent(double u) {
                double v = 1.0 - u;
                return control1.m_82546_(start).m_82490_(3.0 * v * v)
                    .m_82549_(control2.m_82546_(control1).m_82490_(6.0 * v * u))
                    .m_82549_(end.m_82546_(control2).m_82490_(3.0 * u * u))
                    .m_82541_();
            }
        };
    }

    /**
     * Exponentially weighted mean of interpolated positions at 9 lags from 0 to 0.6 s with time
     * constant 0.23, so lag 0 weighs 1 and lag 0.6 about 0.074.
     */
    private static Vec3 delayedBody(List<HistoricalBody> history, double seconds,
            Vec3 current) {
        Vec3 result = Vec3.f_82478_;
        double weight = 0.0;
        for (int i = 0; i < 9; i++) {
            double lag = i * 0.075;
            double w = Math.exp(-lag / 0.23);
            double sampleAt = seconds - lag;
            HistoricalBody before = null;
            HistoricalBody after = null;
            for (HistoricalBody row : history) {
                if (row.seconds() <= sampleAt
                    && (before == null
                    || row.seconds() > before.seconds())) before = row;
                if (row.seconds() > sampleAt
                    && (after == null
                    || row.seconds() < after.seconds())) after = row;
            }
            // With no row at or before sampleAt, the current center is used; with none after, the
            // latest row is held; since before ≤ sampleAt < after, the divisor is positive.
            Vec3 sample = before == null ? current
                : after == null
                    ? before.center()
                    : before.center().m_165921_(after.center(),
                        (sampleAt - before.seconds())
                            / (after.seconds() - before.seconds()));
            result = result.m_82549_(sample.m_82490_(w));
            weight += w;
        }
        // An empty history makes every sample the current center, so the result equals current.
        return result.m_82490_(1.0 / weight);
    }

    private static boolean finite(Vec3 p) {
        return Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_)
            && Double.isFinite(p.f_82481_);
    }
}
