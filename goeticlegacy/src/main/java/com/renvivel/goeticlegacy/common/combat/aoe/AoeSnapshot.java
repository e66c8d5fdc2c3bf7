package com.renvivel.goeticlegacy.common.combat.aoe;

/**
 * What is kept of a finished wave: where its victims stood, when its last hit landed and the
 * reduction inferred from its size. A later wave of the same key near the centroid inherits it
 * until the snapshot expires.
 */
record AoeSnapshot(
        long waveId,
        int uniqueVictimCount,
        double centroidX,
        double centroidY,
        double centroidZ,
        long endTick,
        double inferredReduction,
        DamageFingerprint.Confidence confidence,
        boolean trusted) {

    /**
     * LOW-confidence snapshots live for lowSnapshotTtl ticks, all others for snapshotTtl; the limit
     * is strict "greater than", like the wave time limits.
     */
    boolean expired(long tick, AoeTuning tuning) {
        int ttl = confidence == DamageFingerprint.Confidence.LOW ? tuning.lowSnapshotTtl() : tuning.snapshotTtl();
        return tick - endTick > ttl;
    }

    double distanceSquared(double x, double y, double z) {
        double dx = x - centroidX;
        double dy = y - centroidY;
        double dz = z - centroidZ;
        return dx * dx + dy * dy + dz * dz;
    }
}
