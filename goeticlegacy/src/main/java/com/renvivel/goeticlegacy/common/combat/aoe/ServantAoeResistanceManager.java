/*
 * Estimates how much of a servant's hit should be resisted by grouping an owner's hits into waves
 * and learning from waves that have ended. Hits are keyed by owner, dimension and damage
 * fingerprint. recordHit first finalizes expired waves, then joins the hit to the nearest wave
 * that accepts it or opens a new wave seeded from the latest matching snapshot. A finalized wave
 * becomes a snapshot whose reduction grows with its unique victim count. Both maps are static,
 * pruned by cleanup at server tick end and emptied when the server stops.
 */
package com.renvivel.goeticlegacy.common.combat.aoe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServantAoeResistanceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServantAoeResistanceManager.class);
    /**
     * Open waves per key; recordHit creates the lists on demand, and cleanup drops each list once
     * it holds no waves.
     */
    private static final Map<AoeContextKey, List<AoeContext>> ACTIVE_WAVES = new HashMap<>();
    /**
     * Finalized waves per key, consulted when a new wave needs a predicted reduction; cleanup
     * prunes expired entries.
     */
    private static final Map<AoeContextKey, List<AoeSnapshot>> SNAPSHOTS = new HashMap<>();
    /**
     * Increments once per new wave and is reset by clear, so ids are unique only between server
     * stops.
     */
    private static long nextWaveId = 1L;
    /**
     * Sentinel meaning no cleanup has run yet; it makes the next cleanup run at once and stops
     * tick minus this value from overflowing.
     */
    private static long lastCleanupTick = Long.MIN_VALUE;

    private ServantAoeResistanceManager() {
    }

    /**
     * Entry point for a live hit. It returns the fraction of damage to resist, or 0 when the owner
     * has no server, and uses configured tuning with debug logging off.
     */
    public static double recordHit(
            final Player owner,
            final LivingEntity victim,
            final DamageSource source,
            final double resistanceAttribute) {
        final MinecraftServer server = owner.m_20194_();
        if (server == null) {
            return 0.0D;
        }
        return recordHit(
                owner.m_20148_(),
                victim.m_9236_().m_46472_(),
                DamageFingerprint.from(source),
                victim.m_20148_(),
                victim.m_20185_(),
                victim.m_20186_(),
                victim.m_20189_(),
                server.m_129921_(),
                resistanceAttribute,
                AoeTuning.configured(),
                false);
    }

    /**
     * Core calculation on plain values, so it can run without live entities. It returns the chosen
     * wave's reduction scaled by resistanceAttribute clamped to [0, 1].
     */
    static double recordHit(
            final UUID ownerId,
            final ResourceKey<Level> dimension,
            final DamageFingerprint fingerprint,
            final UUID victimId,
            final double x,
            final double y,
            final double z,
            final long tick,
            final double resistanceAttribute,
            final AoeTuning tuning,
            final boolean debug) {
        final AoeContextKey key = new AoeContextKey(ownerId, dimension, fingerprint);
        final List<AoeContext> waves = ACTIVE_WAVES.computeIfAbsent(key, ignored -> new ArrayList<>(2));
        // Finalizing first turns expired waves into snapshots, so a hit arriving after a wave ends
        // can be matched to that wave's snapshot just below.
        finalizeExpired(key, waves, tick, tuning, debug);

        AoeContext wave = bestWave(waves, tick, x, y, z, tuning);
        MatchResult match = null;
        // No open wave accepts this hit, so a new wave starts with the reduction, previous victim
        // count, trust flag and reason from the snapshot match.
        if (wave == null) {
            match = matchSnapshot(key, x, y, z, tick, tuning, debug);
            wave = new AoeContext(nextWaveId++, tick, x, y, z, match.reduction(), match.previousVictims(), match.matchedTrusted(), match.reason(), fingerprint.confidence());
            waves.add(wave);
        }
        // The hit is recorded only after the wave is chosen, so a brand-new wave counts its first
        // victim here.
        wave.add(victimId, tick, x, y, z);
        // Example: an applied reduction of 0.236 with attribute 0.5 gives 0.118. An attribute of
        // 1.5 is clamped to 1 and gives 0.236, and a negative one gives 0.
        final double attribute = Math.max(0.0D, Math.min(1.0D, resistanceAttribute));
        final double actual = wave.appliedReduction * attribute;
        if (debug) {
            LOGGER.info(
                    "[ServantAOE] owner={} victim={} damageType={} source={} confidence={} waveId={} uniqueVictims={} waveAge={} matchedPrevious={} previousVictims={} inferredReduction={} attribute={} actualReduction={} reason={}",
                    ownerId,
                    victimId,
                    fingerprint.damageType(),
                    fingerprint.causingEntityId(),
                    fingerprint.confidence(),
                    wave.id,
                    wave.victimCount(),
                    tick - wave.firstHitTick,
                    wave.matchedPrevious,
                    wave.previousVictims,
                    wave.appliedReduction,
                    attribute,
                    actual,
                    wave.predictionReason);
        }
        return actual;
    }

    /**
     * Among waves whose accepts check passes for this hit, picks the one whose centroid is nearest
     * by squared distance, or null when none accept. On a tie the earlier wave in the list is
     * kept.
     */
    private static AoeContext bestWave(
            final List<AoeContext> waves,
            final long tick,
            final double x,
            final double y,
            final double z,
            final AoeTuning tuning) {
        AoeContext best = null;
        double bestDistance = Double.MAX_VALUE;
        for (final AoeContext candidate : waves) {
            if (!candidate.accepts(tick, x, y, z, tuning)) {
                continue;
            }
            final double distance = candidate.centroidDistanceSquared(x, y, z);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Finds the latest unexpired snapshot within predictionRadius for this key and turns it into
     * seed values. Only a trusted snapshot yields a nonzero reduction; the reason string records
     * why matching fell short.
     */
    private static MatchResult matchSnapshot(
            final AoeContextKey key,
            final double x,
            final double y,
            final double z,
            final long tick,
            final AoeTuning tuning,
            final boolean debug) {
        final List<AoeSnapshot> snapshots = SNAPSHOTS.get(key);
        if (snapshots == null || snapshots.isEmpty()) {
            // The other-fingerprint check walks every key, so it runs only when debug logging will
            // show its reason.
            return new MatchResult(0.0D, 0, false,
                    debug && hasDifferentFingerprintSnapshot(key, tick, tuning) ? "FINGERPRINT_MISMATCH" : "NO_SNAPSHOT");
        }
        AoeSnapshot best = null;
        boolean expired = false;
        boolean spatialMismatch = false;
        // A squared radius avoids a square root; the default 16 gives 256.
        final double radiusSquared = tuning.predictionRadius() * tuning.predictionRadius();
        for (final AoeSnapshot snapshot : snapshots) {
            if (snapshot.expired(tick, tuning)) {
                expired = true;
                continue;
            }
            if (snapshot.distanceSquared(x, y, z) > radiusSquared) {
                spatialMismatch = true;
                continue;
            }
            // The latest end tick wins, so the most recent wave of this attack sets the
            // prediction.
            if (best == null || snapshot.endTick() > best.endTick()) {
                best = snapshot;
            }
        }
        if (best == null) {
            // A spatial mismatch is reported ahead of expiry when both occurred.
            return new MatchResult(0.0D, 0, false,
                    spatialMismatch ? "SPATIAL_MISMATCH" : expired ? "SNAPSHOT_EXPIRED" : "NO_SNAPSHOT");
        }
        if (!best.trusted()) {
            // The victim count is kept for logging even though the reduction is zero.
            return new MatchResult(0.0D, best.uniqueVictimCount(), false, "LOW_UNIQUE_VICTIMS");
        }
        return new MatchResult(best.inferredReduction(), best.uniqueVictimCount(), true, "MATCHED");
    }

    /**
     * Returns true when the same owner in the same dimension has an unexpired snapshot stored
     * under a different fingerprint.
     */
    private static boolean hasDifferentFingerprintSnapshot(
            final AoeContextKey key,
            final long tick,
            final AoeTuning tuning) {
        for (final Map.Entry<AoeContextKey, List<AoeSnapshot>> entry : SNAPSHOTS.entrySet()) {
            final AoeContextKey other = entry.getKey();
            if (!other.ownerId().equals(key.ownerId())
                    || !Objects.equals(other.dimension(), key.dimension())
                    || other.fingerprint().equals(key.fingerprint())) {
                continue;
            }
            for (final AoeSnapshot snapshot : entry.getValue()) {
                if (!snapshot.expired(tick, tuning)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes through the iterator so the list can change while it is walked; each removed wave is
     * first stored as a snapshot.
     */
    private static void finalizeExpired(
            final AoeContextKey key,
            final List<AoeContext> waves,
            final long tick,
            final AoeTuning tuning,
            final boolean debug) {
        final Iterator<AoeContext> iterator = waves.iterator();
        while (iterator.hasNext()) {
            final AoeContext wave = iterator.next();
            if (!wave.expired(tick, tuning)) {
                continue;
            }
            finalizeWave(key, wave, tuning, debug);
            iterator.remove();
        }
    }

    /**
     * Converts a finished wave into a snapshot. LOW confidence needs more unique victims to be
     * trusted (4 instead of 3 by default), and its result is capped at lowMaxReduction.
     */
    private static void finalizeWave(
            final AoeContextKey key,
            final AoeContext wave,
            final AoeTuning tuning,
            final boolean debug) {
        final int threshold = wave.confidence == DamageFingerprint.Confidence.LOW ? tuning.lowTrustedCount()
                : tuning.trustedCount();
        final boolean trusted = wave.victimCount() >= threshold;
        // Saturating curve that is zero for a single victim. With 0.60 and 0.25, three victims
        // give 0.60 × (1 − e^−0.5) ≈ 0.236, and ten give ≈ 0.537, which drops to 0.40 under LOW
        // confidence.
        double inferred = trusted
                ? tuning.maxReduction() * (1.0D - Math.exp(-tuning.growthRate() * (wave.victimCount() - 1)))
                : 0.0D;
        if (wave.confidence == DamageFingerprint.Confidence.LOW) {
            inferred = Math.min(inferred, tuning.lowMaxReduction());
        }
        final AoeSnapshot snapshot = new AoeSnapshot(
                wave.id,
                wave.victimCount(),
                wave.centroidX(),
                wave.centroidY(),
                wave.centroidZ(),
                wave.lastHitTick,
                inferred,
                wave.confidence,
                trusted);
        // Untrusted snapshots are stored as well, so matchSnapshot can report LOW_UNIQUE_VICTIMS
        // rather than finding no snapshot.
        SNAPSHOTS.computeIfAbsent(key, ignored -> new ArrayList<>(2)).add(snapshot);
        if (debug) {
            LOGGER.info(
                    "[ServantAOE] finalize owner={} damageType={} confidence={} waveId={} hits={} uniqueVictims={} duration={} trusted={} inferredReduction={}",
                    key.ownerId(),
                    key.fingerprint().damageType(),
                    wave.confidence,
                    wave.id,
                    wave.hitCount,
                    wave.victimCount(),
                    wave.lastHitTick - wave.firstHitTick,
                    trusted,
                    inferred);
        }
    }

    /**
     * Runs at most once per cleanupInterval ticks. It finalizes expired waves for every key, then
     * drops expired snapshots, removing any map entry left empty.
     */
    public static void cleanup(final long tick) {
        final AoeTuning tuning = AoeTuning.configured();
        if (lastCleanupTick != Long.MIN_VALUE && tick - lastCleanupTick < tuning.cleanupInterval()) {
            return;
        }
        lastCleanupTick = tick;
        // Passes started from the tick handler never log.
        final boolean debug = false;
        final Iterator<Map.Entry<AoeContextKey, List<AoeContext>>> waveEntries = ACTIVE_WAVES.entrySet().iterator();
        while (waveEntries.hasNext()) {
            final Map.Entry<AoeContextKey, List<AoeContext>> entry = waveEntries.next();
            finalizeExpired(entry.getKey(), entry.getValue(), tick, tuning, debug);
            // Dropping empty lists stops keys from owners who stopped attacking from piling up.
            if (entry.getValue().isEmpty()) {
                waveEntries.remove();
            }
        }
        final Iterator<Map.Entry<AoeContextKey, List<AoeSnapshot>>> snapshotEntries = SNAPSHOTS.entrySet().iterator();
        while (snapshotEntries.hasNext()) {
            final Map.Entry<AoeContextKey, List<AoeSnapshot>> entry = snapshotEntries.next();
            entry.getValue().removeIf(snapshot -> snapshot.expired(tick, tuning));
            if (entry.getValue().isEmpty()) {
                snapshotEntries.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Same tick clock as recordHit, so expiry is measured on one scale.
        if (event.phase == TickEvent.Phase.END) {
            cleanup(event.getServer().m_129921_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clear();
    }

    /**
     * Resets all state, including the id counter and cleanup throttle, so the next cleanup runs
     * immediately and wave ids restart at 1.
     */
    public static void clear() {
        ACTIVE_WAVES.clear();
        SNAPSHOTS.clear();
        nextWaveId = 1L;
        lastCleanupTick = Long.MIN_VALUE;
    }

    /**
     * Total across all keys, found by summing list sizes.
     */
    static int activeWaveCount() {
        return ACTIVE_WAVES.values().stream().mapToInt(List::size).sum();
    }

    static int snapshotCount() {
        return SNAPSHOTS.values().stream().mapToInt(List::size).sum();
    }

    /**
     * Seed values for a new wave: the reduction to apply, the matched snapshot's victim count,
     * whether it was trusted, and a reason label for logs.
     */
    private record MatchResult(
            double reduction,
            int previousVictims,
            boolean matchedTrusted,
            String reason) {
    }
}
