/*
 * Tracks one wave of hits for a single key. The hit that opens it fixes an anchor point, the start
 * tick and the reduction that every hit in the wave receives. Each added hit refreshes the
 * last-hit tick. A mean of unique victims' first-hit positions forms the centroid that accepts()
 * and the manager's bestWave compare against. accepts() and expired() share the same time test, so
 * a wave takes hits exactly while it is not expired.
 */
package com.renvivel.goeticlegacy.common.combat.aoe;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class AoeContext {
    final long id;
    final long firstHitTick;
    long lastHitTick;
    final double anchorX;
    final double anchorY;
    final double anchorZ;
    /**
     * Sums cover unique victims only and are divided by the set size to give the centroid.
     */
    private double sumX;
    private double sumY;
    private double sumZ;
    final Set<UUID> uniqueVictims = new HashSet<>();
    /**
     * Counts every hit, including repeats on the same victim.
     */
    int hitCount;
    final double appliedReduction;
    final int previousVictims;
    final boolean matchedPrevious;
    final String predictionReason;
    final DamageFingerprint.Confidence confidence;

    AoeContext(long id, long tick, double x, double y, double z, double appliedReduction,
               int previousVictims, boolean matchedPrevious, String predictionReason,
               DamageFingerprint.Confidence confidence) {
        this.id = id;
        this.firstHitTick = tick;
        this.lastHitTick = tick;
        this.anchorX = x;
        this.anchorY = y;
        this.anchorZ = z;
        this.appliedReduction = appliedReduction;
        this.previousVictims = previousVictims;
        this.matchedPrevious = matchedPrevious;
        this.predictionReason = predictionReason;
        this.confidence = confidence;
    }

    /**
     * The hit must lie within the cluster radius of the centroid and within the anchor distance of
     * the first hit, so a moving centroid cannot drag the wave far from its start. Defaults give
     * 12 and 16 for HIGH or MEDIUM, and 8 and 12 for LOW. A wave first hit at tick 100 with its
     * last hit at 104 still accepts at 109, rejects at 110 (gap 6 > 5), and accepts nothing after
     * 120.
     */
    boolean accepts(long tick, double x, double y, double z, AoeTuning tuning) {
        if (tick - lastHitTick > tuning.mergeGap() || tick - firstHitTick > tuning.maxDuration()) {
            return false;
        }
        double radius = confidence == DamageFingerprint.Confidence.LOW
                ? tuning.lowClusterRadius() : tuning.clusterRadius();
        double anchorRadius = confidence == DamageFingerprint.Confidence.LOW
                ? tuning.lowAnchorDistance() : tuning.anchorDistance();
        return distanceSquared(x, y, z, centroidX(), centroidY(), centroidZ()) <= radius * radius
                && distanceSquared(x, y, z, anchorX, anchorY, anchorZ) <= anchorRadius * anchorRadius;
    }

    /**
     * Only a victim's first hit moves the centroid. A victim hit many times keeps victimCount at 1
     * while hitCount grows.
     */
    void add(UUID victim, long tick, double x, double y, double z) {
        this.lastHitTick = tick;
        this.hitCount++;
        if (uniqueVictims.add(victim)) {
            sumX += x;
            sumY += y;
            sumZ += z;
        }
    }

    boolean expired(long tick, AoeTuning tuning) {
        return tick - lastHitTick > tuning.mergeGap() || tick - firstHitTick > tuning.maxDuration();
    }

    int victimCount() {
        return uniqueVictims.size();
    }

    /**
     * Falls back to the anchor before any victim is added, which also avoids dividing by zero.
     */
    double centroidX() {
        return uniqueVictims.isEmpty() ? anchorX : sumX / uniqueVictims.size();
    }

    double centroidY() {
        return uniqueVictims.isEmpty() ? anchorY : sumY / uniqueVictims.size();
    }

    double centroidZ() {
        return uniqueVictims.isEmpty() ? anchorZ : sumZ / uniqueVictims.size();
    }

    double centroidDistanceSquared(double x, double y, double z) {
        return distanceSquared(x, y, z, centroidX(), centroidY(), centroidZ());
    }

    private static double distanceSquared(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }
}
