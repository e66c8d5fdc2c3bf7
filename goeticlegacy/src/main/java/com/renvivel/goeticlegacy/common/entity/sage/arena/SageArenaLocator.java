package com.renvivel.goeticlegacy.common.entity.sage.arena;

import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Deterministic discovery of Sage Court arena sites on sheet megastructures.
 * Existing ledger entries take precedence over a fresh natural site search.
 */
public final class SageArenaLocator {
    /** Clearance radius used by the primary ring search. */
    public static final int CLEAR_RADIUS = 96;
    /** Clearance radius used by the fallback ring search. */
    private static final int FALLBACK_CLEAR_RADIUS = 48;
    public static final int SEARCH_RADIUS = 128 * 128;
    public static final int PLATFORM_CLEARANCE = 384;
    private static final int MAX_CANDIDATE_ISLANDS = 24;
    public record Candidate(UUID island, BlockPos center) {}

    private SageArenaLocator() {}

    /** Returns the first usable candidate among the nearest sheets, ordered by distance then coordinates. */
    public static Candidate locate(ServerLevel court, BlockPos from) {
        long seed = court.m_7328_();
        // Only a bounded, distance-ordered prefix of the sheets in range is inspected.
        List<MegastructureField.Instance> islands = MegastructureField
                .forArea(seed, from.m_123341_(), from.m_123343_(), SEARCH_RADIUS).stream()
                .filter(i -> i.type() == MegastructureField.Type.SHEET)
                .sorted(Comparator.comparingDouble((MegastructureField.Instance i) -> square(i.x() - from.m_123341_()) + square(i.z() - from.m_123343_()))
                        .thenComparingDouble(MegastructureField.Instance::x)
                        .thenComparingDouble(MegastructureField.Instance::z))
                .limit(MAX_CANDIDATE_ISLANDS)
                .toList();
        // Ties in squared distance are broken by x then z, so the same sheet is always tried
        // first.
        for (MegastructureField.Instance island : islands) {
            UUID id = islandId(island);
            // An existing ledger entry is authoritative for its sheet; blocked entries are skipped.
            SageArenaData.Site existing = SageArenaData.get(court).site(id);
            if (existing != null) {
                // A blocked ledger entry skips the sheet entirely, without a natural search.
                if (existing.blocked()) continue;
                return new Candidate(id, existing.center());
            }
            Candidate candidate = naturalSite(seed, island, court.m_141937_(), court.m_151558_());
            if (candidate != null) return candidate;
        }
        return null;
    }

	    /**
	     * Including the layout version keeps selections from different layouts apart under one
	     * seed.
	     */
	    private record NaturalKey(long seed, int layoutVersion, MegastructureField.Instance island, int minY, int maxY) {}

	    /**
	     * Runtime-only cache of natural site selections, keyed by seed, layout version,
	     * island and height bounds, and limited to 256 entries.
	     */
	    private static final Map<NaturalKey, Optional<Candidate>> NATURAL_SITES = new LinkedHashMap<>();

	    public static Candidate naturalSite(long seed, MegastructureField.Instance island, int minY, int maxY) {
	        NaturalKey key = new NaturalKey(seed, MegastructureField.layoutVersionFor(seed), island, minY, maxY);
	        synchronized (NATURAL_SITES) {
	            Optional<Candidate> cached = NATURAL_SITES.get(key);
	            // A cached empty Optional records a search that found nothing; null means no
	            // entry.
	            if (cached != null) return cached.orElse(null);
	        }
	        // The search runs outside the lock, so two threads may compute the same key. It is
	        // deterministic, so the last put stores the same value.
	        Candidate result = selectNaturalSite(seed, island, minY, maxY);
	        synchronized (NATURAL_SITES) {
	            // Evicts the oldest inserted entry, since get does not reorder a LinkedHashMap.
	            if (NATURAL_SITES.size() >= 256) NATURAL_SITES.remove(NATURAL_SITES.keySet().iterator().next());
	            NATURAL_SITES.put(key, Optional.ofNullable(result));
	        }
	        return result;
	    }

	    public static void clearNaturalSites() {
	        synchronized (NATURAL_SITES) { NATURAL_SITES.clear(); }
	    }

    /**
     * ALL_RINGS repeats these two arrays literally, so change them together.
     */
    public static final double[] PRIMARY_RINGS = {0.48, 0.60, 0.36};
    public static final double[] FALLBACK_RINGS = {0.55, 0.42, 0.68, 0.28};
    /** Every ring the natural site search can try: the primary rings followed by the fallback rings. */
    public static final double[] ALL_RINGS = {0.48, 0.60, 0.36, 0.55, 0.42, 0.68, 0.28};
    public static final int SUMMON_PLATFORM_CLEARANCE = 320;

    /**
     * Tries the primary rings with the full clearance radius first, then the fallback
     * rings with the smaller clearance radius.
     */
    private static Candidate selectNaturalSite(long seed, MegastructureField.Instance island, int minY, int maxY) {
        if (island.type() != MegastructureField.Type.SHEET) return null;
        // Primary search uses radius 96, step 24, height tolerance 4 and headroom 66. The fallback
        // uses 48, 16, 6 and 42.
        Candidate primary = findSiteOnRings(seed, island, minY, maxY, PRIMARY_RINGS,
                CLEAR_RADIUS, 24, 4.0D, 66);
        if (primary != null) return primary;
        return findSiteOnRings(seed, island, minY, maxY, FALLBACK_RINGS,
                FALLBACK_CLEAR_RADIUS, 16, 6.0D, 42);
    }

    private static Candidate findSiteOnRings(long seed, MegastructureField.Instance island,
            int minY, int maxY, double[] rings, int clearRadius, int step, double maxHeightDelta, int headroom) {
        for (double ring : rings) for (int a = 0; a < 16; a++) {
            // Sixteen directions 22.5 degrees apart. The ring is a fraction of the island scale,
            // so scale 200 at ring 0.48 puts the point 96 blocks from the island center.
            double angle = a * Math.PI / 8.0D;
            int x = (int) Math.floor(island.x() + Math.cos(angle) * island.scale() * ring);
            int z = (int) Math.floor(island.z() + Math.sin(angle) * island.scale() * ring);
            if (!awayFromPlatforms(x, z)) continue;
            double top = MegastructureField.explorationTop(seed, island, x + 0.5D, z + 0.5D);
            // The surface must be at least 4 above minY and more than 80 below maxY.
            if (!Double.isFinite(top) || top < minY + 4 || top + 80.0D >= maxY) continue;
            BlockPos center = new BlockPos(x, (int) Math.floor(top) + 1, z);
            if (suitable(seed, island, center, clearRadius, step, maxHeightDelta, headroom))
                return new Candidate(islandId(island), center);
        }
        return null;
    }

    public static UUID islandId(MegastructureField.Instance i) {
        // Hex doubles make the id depend on the exact values. A changed key format yields new
        // UUIDs and orphans saved ledger entries.
        String key = "sheet:" + Double.toHexString(i.x()) + ":" + Double.toHexString(i.y()) + ":"
                + Double.toHexString(i.z()) + ":" + Double.toHexString(i.scale());
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the column is at least the platform clearance away from the nearest platform lattice point. */
    public static boolean awayFromPlatforms(int x, int z) {
        return awayFromPlatforms(x, z, PLATFORM_CLEARANCE);
    }

    /** Same lattice test with a caller-chosen clearance. */
    public static boolean awayFromPlatforms(int x, int z, int clearance) {
        int spacing = 2_048;
        // Distance to the nearest multiple of 2048 on each axis, with floorMod keeping negatives
        // right. For example, x = 2100 gives floorMod(3124, 2048) - 1024 = 52.
        double dx = Math.abs(Math.floorMod(x + spacing / 2, spacing) - spacing / 2);
        double dz = Math.abs(Math.floorMod(z + spacing / 2, spacing) - spacing / 2);
        return dx * dx + dz * dz >= (double) clearance * clearance;
    }

    /** Samples the area within the clear radius for level terrain and free headroom, not just the center. */
    private static boolean suitable(long seed, MegastructureField.Instance island, BlockPos center,
            int clearRadius, int step, double maxHeightDelta, int headroom) {
        for (int dx = -clearRadius; dx <= clearRadius; dx += step) {
            for (int dz = -clearRadius; dz <= clearRadius; dz += step) {
                // Only grid points inside the circle are tested. Radius 96 with step 24 covers
                // offsets -96..96 in a 9 by 9 grid.
                if (dx * dx + dz * dz > clearRadius * clearRadius) continue;
                double x = center.m_123341_() + dx + 0.5D, z = center.m_123343_() + dz + 0.5D;
                double top = MegastructureField.explorationTop(seed, island, x, z);
                // Any sampled column whose surface + 1 differs from the center height by more than
                // the tolerance rejects the site.
                if (!Double.isFinite(top) || Math.abs(top + 1.0D - center.m_123342_()) > maxHeightDelta) return false;
                MegastructureField field = MegastructureField.forChunk(seed, Math.floorDiv((int) Math.floor(x), 16),
                        Math.floorDiv((int) Math.floor(z), 16));
                // Samples every 8 blocks from 2 up to headroom, for example 9 samples for 66. Any
                // value of 0 or more rejects the site.
                for (int h = 2; h <= headroom; h += 8) if (field.sample(x, top + h, z) >= 0.0D) return false;
            }
        }
        return true;
    }

    private static double square(double v) { return v * v; }
}
