/*
 * Turns each hit on a victim under an owning player into a reduction fraction by grouping hits
 * into waves. Hits are keyed by owner, dimension and damage fingerprint. recordHit finalizes that
 * key's expired waves into snapshots, then joins the nearest accepting wave or opens a new one
 * seeded from the latest nearby snapshot. A wave's reduction is fixed when it opens, so the first
 * wave of a series gets none and later waves inherit what the previous wave measured. cleanup must
 * run periodically for keys that see no more hits, and clear resets all static state.
 */
package com.renvivel.goeticlegacy.common.combat.aoe;

import com.renvivel.goeticlegacy.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServantAoeResistanceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServantAoeResistanceManager.class);
    /**
     * A key can hold several open waves at once when its hits land too far apart to merge.
     */
    private static final Map<AoeContextKey, List<AoeContext>> ACTIVE_WAVES = new HashMap<>();
    /**
     * Read by matchSnapshot to seed the next wave. Entries leave only through cleanup or clear.
     */
    private static final Map<AoeContextKey, List<AoeSnapshot>> SNAPSHOTS = new HashMap<>();
    private static long nextWaveId = 1;
    /**
     * Long.MIN_VALUE means cleanup has never run. Testing it first lets the first call proceed and
     * avoids computing tick - Long.MIN_VALUE.
     */
    private static long lastCleanupTick = Long.MIN_VALUE;

    private ServantAoeResistanceManager() {}

    /**
     * When owner.m_20194_() is null this returns 0 and records nothing. Otherwise it passes ids,
     * the victim position, the fingerprint, the tick from m_129921_() and the configured tuning to
     * the overload below.
     */
    public static double recordHit(Player owner, LivingEntity victim, DamageSource source, double resistanceAttribute) {
        if (owner.m_20194_() == null) {
            return 0.0D;
        }
        return recordHit(owner.m_20148_(), victim.m_9236_().m_46472_(), DamageFingerprint.from(source),
                victim.m_20148_(), victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                owner.m_20194_().m_129921_(), resistanceAttribute, AoeTuning.configured(),
                Config.SERVANT_CONFIG.debugServantAoeResistance.get());
    }

    /**
     * Returns the wave's applied reduction times the attribute clamped to [0, 1]. Example with
     * defaults: the key's previous wave hit 5 unique victims at HIGH confidence, so the new wave
     * got 0.6 × (1 − e^(−1)) ≈ 0.379. An attribute of 0.5 then yields about 0.19, and an attribute
     * of 1.7 is clamped to 1, giving 0.379.
     */
    static double recordHit(UUID ownerId, ResourceKey<Level> dimension, DamageFingerprint fingerprint,
                            UUID victimId, double x, double y, double z, long tick, double resistanceAttribute,
                            AoeTuning tuning, boolean debug) {
        AoeContextKey key = new AoeContextKey(ownerId, dimension, fingerprint);
        List<AoeContext> waves = ACTIVE_WAVES.computeIfAbsent(key, ignored -> new ArrayList<>(2));
        // Finalizing first makes a wave that has just ended available as a snapshot when this hit
        // opens the next wave.
        finalizeExpired(key, waves, tick, tuning, debug);
        AoeContext wave = bestWave(waves, tick, x, y, z, tuning);
        MatchResult match = null;
        if (wave == null) {
            // No wave accepts the hit, so a new one opens at the hit position with the snapshot's
            // reduction. add() below then counts its first victim.
            match = matchSnapshot(key, x, y, z, tick, tuning, debug);
            wave = new AoeContext(nextWaveId++, tick, x, y, z, match.reduction,
                    match.previousVictims, match.matchedTrusted, match.reason, fingerprint.confidence());
            waves.add(wave);
        }
        wave.add(victimId, tick, x, y, z);
        double attribute = Math.max(0.0D, Math.min(1.0D, resistanceAttribute));
        double actual = wave.appliedReduction * attribute;
        if (debug) {
            LOGGER.info("[ServantAOE] owner={} victim={} damageType={} source={} confidence={} "
                            + "waveId={} uniqueVictims={} waveAge={} matchedPrevious={} "
                            + "previousVictims={} inferredReduction={} attribute={} actualReduction={} reason={}",
                    ownerId, victimId, fingerprint.damageType(), fingerprint.causingEntityId(),
                    fingerprint.confidence(), wave.id, wave.victimCount(), tick - wave.firstHitTick,
                    wave.matchedPrevious, wave.previousVictims, wave.appliedReduction, attribute,
                    actual, wave.predictionReason);
        }
        return actual;
    }

    /**
     * Strict < keeps the earlier wave on a distance tie. A null result means no wave's time window
     * and radii accept the hit.
     */
    private static AoeContext bestWave(List<AoeContext> waves, long tick, double x, double y, double z,
                                       AoeTuning tuning) {
        AoeContext best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AoeContext candidate : waves) {
            if (!candidate.accepts(tick, x, y, z, tuning)) continue;
            double distance = candidate.centroidDistanceSquared(x, y, z);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Only unexpired snapshots within predictionRadius of the hit qualify, and the latest endTick
     * wins. An untrusted winner passes on its victim count but a reduction of 0.
     */
    private static MatchResult matchSnapshot(AoeContextKey key, double x, double y, double z, long tick,
                                             AoeTuning tuning, boolean debug) {
        List<AoeSnapshot> snapshots = SNAPSHOTS.get(key);
        if (snapshots == null || snapshots.isEmpty()) {
            // FINGERPRINT_MISMATCH is looked for only in debug mode, because it scans every
            // snapshot key.
            return new MatchResult(0.0D, 0, false,
                    debug && hasDifferentFingerprintSnapshot(key, tick, tuning)
                            ? "FINGERPRINT_MISMATCH" : "NO_SNAPSHOT");
        }

        double radiusSquared = tuning.predictionRadius() * tuning.predictionRadius();
        AoeSnapshot best = null;
        boolean expired = false;
        boolean spatialMismatch = false;
        for (AoeSnapshot snapshot : snapshots) {
            if (snapshot.expired(tick, tuning)) {
                expired = true;
                continue;
            }
            if (snapshot.distanceSquared(x, y, z) > radiusSquared) {
                spatialMismatch = true;
                continue;
            }
            if (best == null || snapshot.endTick() > best.endTick()) {
                best = snapshot;
            }
        }
        if (best == null) {
            // When both kinds of rejection occurred, SPATIAL_MISMATCH is reported rather than
            // SNAPSHOT_EXPIRED.
            return new MatchResult(0.0D, 0, false,
                    spatialMismatch ? "SPATIAL_MISMATCH" : expired ? "SNAPSHOT_EXPIRED" : "NO_SNAPSHOT");
        }
        if (!best.trusted()) {
            return new MatchResult(0.0D, best.uniqueVictimCount(), false, "LOW_UNIQUE_VICTIMS");
        }
        return new MatchResult(best.inferredReduction(), best.uniqueVictimCount(), true, "MATCHED");
    }

    /**
     * Looks for an unexpired snapshot with the same owner and dimension but a different
     * fingerprint.
     */
    private static boolean hasDifferentFingerprintSnapshot(AoeContextKey key, long tick, AoeTuning tuning) {
        for (Map.Entry<AoeContextKey, List<AoeSnapshot>> entry : SNAPSHOTS.entrySet()) {
            AoeContextKey other = entry.getKey();
            if (!other.ownerId().equals(key.ownerId()) || !Objects.equals(other.dimension(), key.dimension())
                    || other.fingerprint().equals(key.fingerprint())) {
                continue;
            }
            for (AoeSnapshot snapshot : entry.getValue()) {
                if (!snapshot.expired(tick, tuning)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removal goes through the iterator so the list can shrink during the loop.
     */
    private static void finalizeExpired(AoeContextKey key, List<AoeContext> waves, long tick,
                                        AoeTuning tuning, boolean debug) {
        Iterator<AoeContext> iterator = waves.iterator();
        while (iterator.hasNext()) {
            AoeContext wave = iterator.next();
            if (wave.expired(tick, tuning)) {
                finalizeWave(key, wave, tuning, debug);
                iterator.remove();
            }
        }
    }

    /**
     * A wave is trusted at trustedCount unique victims, or lowTrustedCount at LOW confidence. A
     * trusted wave infers maxReduction × (1 − e^(−growthRate × (victims − 1))), and LOW confidence
     * is also capped at lowMaxReduction. With defaults at LOW, 10 victims give ≈ 0.537, capped to
     * 0.4, while 3 victims fall short of 4 and give 0. Untrusted waves are still stored, so
     * matching reports LOW_UNIQUE_VICTIMS for them.
     */
    private static void finalizeWave(AoeContextKey key, AoeContext wave, AoeTuning tuning, boolean debug) {
        int threshold = wave.confidence == DamageFingerprint.Confidence.LOW
                ? tuning.lowTrustedCount() : tuning.trustedCount();
        boolean trusted = wave.victimCount() >= threshold;
        double inferred = trusted
                ? tuning.maxReduction() * (1.0D - Math.exp(-tuning.growthRate() * (wave.victimCount() - 1)))
                : 0.0D;
        if (wave.confidence == DamageFingerprint.Confidence.LOW) {
            inferred = Math.min(inferred, tuning.lowMaxReduction());
        }
        AoeSnapshot snapshot = new AoeSnapshot(wave.id, wave.victimCount(), wave.centroidX(),
                wave.centroidY(), wave.centroidZ(), wave.lastHitTick, inferred, wave.confidence, trusted);
        SNAPSHOTS.computeIfAbsent(key, ignored -> new ArrayList<>(2)).add(snapshot);
        if (debug) {
            LOGGER.info("[ServantAOE] finalize owner={} damageType={} confidence={} waveId={} "
                            + "hits={} uniqueVictims={} duration={} trusted={} inferredReduction={}",
                    key.ownerId(), key.fingerprint().damageType(), wave.confidence, wave.id, wave.hitCount,
                    wave.victimCount(), wave.lastHitTick - wave.firstHitTick, trusted, inferred);
        }
    }

    /**
     * Runs at most once per cleanupInterval ticks, and a tick earlier than the last run is also
     * skipped. It finalizes expired waves of every key, then drops expired snapshots, and removes
     * any key whose list ends up empty.
     */
    public static void cleanup(long tick) {
        AoeTuning tuning = AoeTuning.configured();
        if (lastCleanupTick != Long.MIN_VALUE && tick - lastCleanupTick < tuning.cleanupInterval()) {
            return;
        }
        lastCleanupTick = tick;
        boolean debug = Config.SERVANT_CONFIG.debugServantAoeResistance.get();
        Iterator<Map.Entry<AoeContextKey, List<AoeContext>>> waveEntries = ACTIVE_WAVES.entrySet().iterator();
        while (waveEntries.hasNext()) {
            Map.Entry<AoeContextKey, List<AoeContext>> entry = waveEntries.next();
            finalizeExpired(entry.getKey(), entry.getValue(), tick, tuning, debug);
            if (entry.getValue().isEmpty()) waveEntries.remove();
        }
        Iterator<Map.Entry<AoeContextKey, List<AoeSnapshot>>> snapshotEntries = SNAPSHOTS.entrySet().iterator();
        while (snapshotEntries.hasNext()) {
            Map.Entry<AoeContextKey, List<AoeSnapshot>> entry = snapshotEntries.next();
            entry.getValue().removeIf(snapshot -> snapshot.expired(tick, tuning));
            if (entry.getValue().isEmpty()) snapshotEntries.remove();
        }
    }

    /**
     * Also resets the wave id counter and the cleanup sentinel.
     */
    public static void clear() {
        ACTIVE_WAVES.clear();
        SNAPSHOTS.clear();
        nextWaveId = 1;
        lastCleanupTick = Long.MIN_VALUE;
    }

    static int activeWaveCount() {
        return ACTIVE_WAVES.values().stream().mapToInt(List::size).sum();
    }

    static int snapshotCount() {
        return SNAPSHOTS.values().stream().mapToInt(List::size).sum();
    }

    /**
     * previousVictims and matchedTrusted go into the new wave only for logging, and reason is a
     * debug label.
     */
    private record MatchResult(double reduction, int previousVictims, boolean matchedTrusted, String reason) {}
}
