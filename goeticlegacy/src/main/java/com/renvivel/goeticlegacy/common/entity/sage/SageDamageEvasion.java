/*
 * Tracks where the sage has recently taken damage and uses that to drive retreats. observe records
 * hits, and enough pressured ticks inside one small area mark it and raise a retreat request.
 * emergency raises one when nearby recent loss reaches a quarter of max health. Up to three
 * remembered areas, each with a 6-block horizontal clearance, feed danger, avoids and avoidsRoute.
 * Each non-private method except reset calls advance first, which prunes expired data and wipes
 * everything if time runs backwards. handleRetreat marks pending requests as served.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.world.phys.Vec3;

final class SageDamageEvasion {
    private static final int MAX_RECENT_AREAS = 3;
    private static final int MAX_ROUTE_SEGMENTS = 128;
    private static final double ESCAPE_ALIGNMENT_MARGIN = 0.5;

    private record DamageSample(long tick, Vec3 position, float loss) {
    }

    private static final class Area {
        final Vec3 anchor;
        long lastDamage;

        Area(Vec3 anchor, long lastDamage) {
            this.anchor = anchor;
            this.lastDamage = lastDamage;
        }
    }

    private final List<Area> recentAreas = new ArrayList<>(MAX_RECENT_AREAS);
    private final ArrayDeque<DamageSample> recentDamage = new ArrayDeque<>();
    private Vec3 sampledArea;
    private long windowStart;
    /**
     * Starting at Long.MIN_VALUE means the first advance can never see time going backwards.
     */
    private long lastTime = Long.MIN_VALUE;
    private long lastPressureTick = Long.MIN_VALUE;
    private long requestedAt = Long.MIN_VALUE;
    private long handledThrough = Long.MIN_VALUE;
    private int hits;

    void observe(long now, Vec3 position, float healthLost) {
        advance(now);
        if (!Float.isFinite(healthLost) || healthLost <= 0.0F || !finite(position)) {
            return;
        }
        // Samples from the same tick are merged keeping the larger loss rather than the sum. Three
        // hits of 4, 6 and 5 in one tick count as 6.
        DamageSample previous = recentDamage.peekLast();
        if (previous != null && previous.tick == now) {
            recentDamage.removeLast();
            recentDamage.addLast(new DamageSample(now, position, Math.max(previous.loss, healthLost)));
        } else {
            recentDamage.addLast(new DamageSample(now, position, healthLost));
        }
        for (Area area : recentAreas) {
            if (insideClearance(position, area.anchor)) {
                area.lastDamage = now;
            }
        }
        // Pressure is counted at most once per tick, however many hits land in it.
        if (lastPressureTick == now) {
            return;
        }
        lastPressureTick = now;
        // The hit window restarts when there is none, when it is older than DAMAGE_WINDOW_TICKS,
        // or when the sage has moved beyond DAMAGE_AREA_RADIUS horizontally from where the window
        // began.
        if (sampledArea == null || now - windowStart > SageCombatTuning.DAMAGE_WINDOW_TICKS
                || horizontalDistanceSqr(position, sampledArea)
                > square(SageCombatTuning.DAMAGE_AREA_RADIUS)) {
            sampledArea = position;
            windowStart = now;
            hits = 0;
        }
        // hits saturates at the threshold, so every further pressured tick keeps refreshing the
        // area and the request until handleRetreat zeros it.
        hits = Math.min(hits + 1, SageCombatTuning.DAMAGE_HITS_TO_EVADE);
        if (hits >= SageCombatTuning.DAMAGE_HITS_TO_EVADE) {
            remember(sampledArea, now);
            requestedAt = now;
        }
    }

    boolean emergency(long now, Vec3 position, float health, float maxHealth) {
        return emergency(now, position, health, maxHealth, Long.MIN_VALUE);
    }

    boolean emergency(long now, Vec3 position, float health, float maxHealth, long castStartedAt) {
        advance(now);
        if (!finite(position) || !Float.isFinite(health) || !Float.isFinite(maxHealth) || maxHealth <= 0.0F) {
            return false;
        }
        float loss = 0.0F;
        long lastDamage = Long.MIN_VALUE;
        for (DamageSample sample : recentDamage) {
            // Damage already handled, or taken at or before the current cast began, is ignored.
            // The Long.MIN_VALUE default filters nothing.
            if (sample.tick <= handledThrough || sample.tick <= castStartedAt) {
                continue;
            }
            if (horizontalDistanceSqr(position, sample.position)
                    > square(SageCombatTuning.DAMAGE_AREA_RADIUS)) {
                continue;
            }
            loss += sample.loss;
            lastDamage = sample.tick;
        }
        // Example: with max health 200, nearby samples of 30 and 25 sum to 55, which is at least
        // 50, so this is an emergency. The current position is then remembered at the latest
        // sample tick.
        boolean emergency = lastDamage != Long.MIN_VALUE
                && loss >= maxHealth * 0.25F;
        if (emergency) {
            remember(position, lastDamage);
            requestedAt = Math.max(requestedAt, lastDamage);
        }
        return emergency;
    }

    Vec3 retreatDanger(long now, Vec3 position) {
        advance(now);
        // Both fields start at Long.MIN_VALUE, so there is nothing to serve until a request is
        // raised.
        if (requestedAt <= handledThrough) {
            return null;
        }
        Vec3 request = danger(now, position);
        // If no remembered area lies within 6 blocks, the sage is already clear and the request is
        // closed. A non-finite position leaves it open.
        if (request == null && finite(position)) {
            handleRetreat(now);
        }
        return request;
    }

    void handleRetreat(long now) {
        advance(now);
        // Setting handledThrough to now also makes emergency ignore every sample up to this tick.
        handledThrough = now;
        requestedAt = Long.MIN_VALUE;
        sampledArea = null;
        hits = 0;
    }

    Vec3 danger(long now, Vec3 position) {
        advance(now);
        if (!finite(position)) {
            return null;
        }
        Area nearest = null;
        // Only areas strictly within 6 blocks horizontally count. On equal distance the earlier
        // area in the list wins.
        double nearestDistance = square(6.0);
        for (Area area : recentAreas) {
            double distance = horizontalDistanceSqr(position, area.anchor);
            if (distance < nearestDistance) {
                nearest = area;
                nearestDistance = distance;
            }
        }
        return nearest == null ? null : nearest.anchor;
    }

    boolean hasRecentPressure(long now) {
        advance(now);
        return !recentAreas.isEmpty();
    }

    boolean avoids(long now, Vec3 candidate) {
        advance(now);
        if (!finite(candidate)) {
            return false;
        }
        for (Area area : recentAreas) {
            if (insideClearance(candidate, area.anchor)) {
                return false;
            }
        }
        return true;
    }

    boolean avoidsRoute(long now, Vec3 origin, int pointCount, IntFunction<Vec3> pointAt) {
        advance(now);
        if (!finite(origin) || pointCount <= 0 || pointAt == null) {
            return false;
        }
        // Only the last point is checked up front. With no areas the route passes without its
        // other points being evaluated.
        Vec3 endpoint = pointAt.apply(pointCount - 1);
        if (!finite(endpoint)) {
            return false;
        }
        if (recentAreas.isEmpty()) {
            return true;
        }
        // Routes longer than 128 points are refused only when there are areas to test them
        // against.
        if (pointCount > MAX_ROUTE_SEGMENTS) {
            return false;
        }
        double clearanceSqr = square(6.0);
        for (Area area : recentAreas) {
            if (insideClearance(endpoint, area.anchor)) {
                return false;
            }
            // A route starting inside an area may not close in on its anchor until it has left the clearance.
            double originDistance = horizontalDistanceSqr(origin, area.anchor);
            // Example: an origin 4 blocks from an anchor allows segments no closer than 3.5
            // blocks, that is 12.25 squared. Once a point reaches 6 blocks out, the full clearance
            // applies to the rest of the route. The 1e-8 slack absorbs rounding when a segment
            // starts exactly on the limit.
            double minimumDistance = originDistance < clearanceSqr
                    ? square(Math.max(0.0, Math.sqrt(originDistance) - ESCAPE_ALIGNMENT_MARGIN))
                    : clearanceSqr;
            Vec3 previous = origin;
            for (int index = 0; index < pointCount; index++) {
                Vec3 next = pointAt.apply(index);
                if (!finite(next) || segmentDistanceSqr(previous, next, area.anchor) + 1.0e-8 < minimumDistance) {
                    return false;
                }
                if (horizontalDistanceSqr(next, area.anchor) >= clearanceSqr) {
                    minimumDistance = clearanceSqr;
                }
                previous = next;
            }
        }
        return true;
    }

    /**
     * Projects the anchor onto the segment in x/z and clamps the result to the endpoints. From
     * (0,0) to (10,0) with anchor (5,3), t is 0.5 and the distance is 9. With anchor (-2,1), t
     * clamps to 0 and the distance is 5. A near-zero segment falls back to its start point.
     */
    private static double segmentDistanceSqr(Vec3 from, Vec3 to, Vec3 anchor) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        double lengthSqr = dx * dx + dz * dz;
        if (lengthSqr < 1.0e-12) {
            return horizontalDistanceSqr(from, anchor);
        }
        double t = Math.max(0.0, Math.min(1.0,
                ((anchor.f_82479_ - from.f_82479_) * dx + (anchor.f_82481_ - from.f_82481_) * dz) / lengthSqr));
        double nearestX = from.f_82479_ + t * dx - anchor.f_82479_;
        double nearestZ = from.f_82481_ + t * dz - anchor.f_82481_;
        return nearestX * nearestX + nearestZ * nearestZ;
    }

    void reset() {
        recentAreas.clear();
        recentDamage.clear();
        sampledArea = null;
        hits = 0;
        windowStart = 0L;
        handledThrough = Long.MIN_VALUE;
        requestedAt = Long.MIN_VALUE;
        lastPressureTick = Long.MIN_VALUE;
        lastTime = Long.MIN_VALUE;
    }

    /**
     * Time running backwards wipes all state. Areas expire 200 ticks after their last damage, and
     * samples expire 40 ticks after they were taken.
     */
    private void advance(long now) {
        if (now < lastTime) {
            reset();
        }
        lastTime = now;
        recentAreas.removeIf(area -> now - area.lastDamage
                >= 200L);
        while (!recentDamage.isEmpty()
                && now - recentDamage.peekFirst().tick >= 40L) {
            recentDamage.removeFirst();
        }
    }

    /**
     * A new anchor within DAMAGE_AREA_RADIUS of a known area only refreshes that area and keeps
     * its original anchor. Otherwise, when three areas are held, the one with the oldest
     * lastDamage is evicted, and on ties the first in the list.
     */
    private void remember(Vec3 anchor, long now) {
        for (Area area : recentAreas) {
            if (horizontalDistanceSqr(anchor, area.anchor)
                    <= square(SageCombatTuning.DAMAGE_AREA_RADIUS)) {
                area.lastDamage = Math.max(area.lastDamage, now);
                return;
            }
        }
        if (recentAreas.size() == MAX_RECENT_AREAS) {
            Area oldest = recentAreas.get(0);
            for (Area area : recentAreas) {
                if (area.lastDamage < oldest.lastDamage) {
                    oldest = area;
                }
            }
            recentAreas.remove(oldest);
        }
        recentAreas.add(new Area(anchor, now));
    }

    private static boolean insideClearance(Vec3 position, Vec3 anchor) {
        return horizontalDistanceSqr(position, anchor) < square(6.0);
    }

    private static boolean finite(Vec3 position) {
        return position != null
                && Double.isFinite(position.f_82479_)
                && Double.isFinite(position.f_82480_)
                && Double.isFinite(position.f_82481_);
    }

    /**
     * Height is ignored, so damage taken above or below still counts as the same place.
     */
    static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    private static double square(double value) {
        return value * value;
    }
}
