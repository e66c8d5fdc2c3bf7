/*
 * Picks where a Sage arena should go for a position in the court level. locate takes up to twelve
 * sheet islands from MegastructureField around the position, ordered by horizontal squared
 * distance with x then z breaking ties, and for each one either reuses the site saved in
 * SageArenaData or computes a natural site; a blocked saved site moves the search on. Natural
 * sites come from fixed rings and angles around the island and are kept in a bounded shared cache
 * keyed by seed, island and height range. Island ids are name-based UUIDs from the island's
 * coordinates and scale, so they stay the same between runs.
 */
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
 * Deterministically chooses an arena site on one of the nearest sheet islands.
 * The search is bounded to the twelve nearest islands within SEARCH_RADIUS blocks.
 */
public final class SageArenaLocator {
    /**
     * Radius, in blocks, of the area that suitable and SageArenaService.actualSite sample around a
     * center.
     */
    public static final int CLEAR_RADIUS = 96;
    public static final int SEARCH_RADIUS = 12_000;
    private SageArenaLocator() {}

    public record Candidate(UUID island, BlockPos center) {}

    /**
     * Returns null when none of the islands gives a site; a natural candidate is not stored, so
     * the caller decides whether to record it.
     */
    public static Candidate locate(ServerLevel court, BlockPos from) {
        long seed = court.m_7328_();
        List<MegastructureField.Instance> islands = MegastructureField.forArea(
                        seed, from.m_123341_(), from.m_123343_(), SEARCH_RADIUS).stream()
                .filter(i -> i.type() == MegastructureField.Type.SHEET)
                .sorted(Comparator.comparingDouble((MegastructureField.Instance i) ->
                                square(i.x() - from.m_123341_()) + square(i.z() - from.m_123343_()))
                        .thenComparingDouble(MegastructureField.Instance::x)
                        .thenComparingDouble(MegastructureField.Instance::z))
                .limit(12)
                .toList();
        for (MegastructureField.Instance island : islands) {
            UUID id = islandId(island);
            SageArenaData.Site existing = SageArenaData.get(court).site(id);
            if (existing != null) {
                // A blocked saved site skips the whole island, including its natural site.
                if (existing.blocked()) continue;
                // The saved center is reused as is, without checking the terrain again.
                return new Candidate(id, existing.center());
            }
            Candidate candidate = naturalSite(seed, island, court.m_141937_(), court.m_151558_());
            if (candidate != null) return candidate;
        }
        return null;
    }

    private record NaturalKey(long seed, MegastructureField.Instance island, int minY, int maxY) {}

    /**
     * Insertion-ordered and shared across threads through its own lock; Optional.empty records
     * islands with no site, so those are not searched again.
     */
    private static final Map<NaturalKey, Optional<Candidate>> NATURAL_SITES = new LinkedHashMap<>();

    public static Candidate naturalSite(long seed, MegastructureField.Instance island, int minY, int maxY) {
        NaturalKey key = new NaturalKey(seed, island, minY, maxY);
        synchronized (NATURAL_SITES) {
            Optional<Candidate> cached = NATURAL_SITES.get(key);
            if (cached != null) return cached.orElse(null);
        }
        // Computed outside the lock so other lookups are not held up; two threads may both compute
        // a missing key, and the later result replaces the earlier one.
        Candidate result = selectNaturalSite(seed, island, minY, maxY);
        synchronized (NATURAL_SITES) {
            // At 256 entries the oldest inserted key is dropped before the new one is added.
            if (NATURAL_SITES.size() >= 256) NATURAL_SITES.remove(NATURAL_SITES.keySet().iterator().next());
            NATURAL_SITES.put(key, Optional.ofNullable(result));
        }
        return result;
    }

    /** Drops all cached natural site results. */
    public static void clearNaturalSites() {
        synchronized (NATURAL_SITES) { NATURAL_SITES.clear(); }
    }

    private static Candidate selectNaturalSite(long seed, MegastructureField.Instance island, int minY, int maxY) {
        if (island.type() != MegastructureField.Type.SHEET) return null;
        // Rings are fractions of the island scale, tried in this order; with 16 angles each that
        // is up to 48 positions, 22.5 degrees apart.
        for (double ring : new double[]{0.48, 0.60, 0.36}) {
            for (int a = 0; a < 16; a++) {
                double angle = a * Math.PI / 8.0;
                int x = (int) Math.floor(island.x() + Math.cos(angle) * island.scale() * ring);
                int z = (int) Math.floor(island.z() + Math.sin(angle) * island.scale() * ring);
                // Keep natural sites away from the centers of the 2048-block platform lattice.
                if (!awayFromPlatforms(x, z)) continue;
                double top = MegastructureField.explorationTop(seed, island, x + 0.5, z + 0.5);
                // Rejects tops below zero and tops that leave less than 80 blocks to the height
                // limit, matching the headroom actualSite requires.
                if (!Double.isFinite(top) || top < 0 || top + 80 >= maxY) continue;
                // The center sits one block above the top, where a creature would stand.
                BlockPos center = new BlockPos(x, (int) Math.floor(top) + 1, z);
                if (suitable(seed, island, center))
                    return new Candidate(islandId(island), center);
            }
        }
        return null;
    }

    static UUID islandId(MegastructureField.Instance i) {
        // Double.toHexString gives an exact text for each coordinate, so the same island always
        // hashes to the same UUID.
        String key = "sheet:" + Double.toHexString(i.x()) + ":" + Double.toHexString(i.y())
                + ":" + Double.toHexString(i.z()) + ":" + Double.toHexString(i.scale());
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean awayFromPlatforms(int x, int z) {
        final int spacing = 2048;
        // Distance on each axis to the nearest multiple of 2048; for x = 100, floorMod(1124, 2048)
        // - 1024 = 100, and for x = 1500, floorMod(2524, 2048) - 1024 = -548, so 548.
        double dx = Math.abs(Math.floorMod(x + spacing / 2, spacing) - spacing / 2);
        double dz = Math.abs(Math.floorMod(z + spacing / 2, spacing) - spacing / 2);
        // Inside a circle of radius 512 around a lattice point fails: (100, 0) gives 100² < 512²
        // and returns false, while (1500, 0) gives 548² ≥ 512² and returns true.
        return dx * dx + dz * dz >= 512.0 * 512.0;
    }

    private static boolean suitable(long seed, MegastructureField.Instance island, BlockPos center) {
        // A 24-block grid from -96 to 96 gives 9 offsets per axis, cut down to the points inside
        // the circle.
        for (int dx = -CLEAR_RADIUS; dx <= CLEAR_RADIUS; dx += 24)
            for (int dz = -CLEAR_RADIUS; dz <= CLEAR_RADIUS; dz += 24) {
                if (dx * dx + dz * dz > CLEAR_RADIUS * CLEAR_RADIUS) continue;
                double x = center.m_123341_() + dx + 0.5, z = center.m_123343_() + dz + 0.5;
                double top = MegastructureField.explorationTop(seed, island, x, z);
                // Every sample's top must be within 4 blocks of the ground under the center, which
                // is one below center y.
                if (!Double.isFinite(top) || Math.abs(top + 1 - center.m_123342_()) > 4) return false;
                MegastructureField field = MegastructureField.forChunk(seed,
                        Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16));
                // Nine heights from 2 to 66 above the top; any non-negative field value there
                // fails the site.
                for (int h = 2; h <= 66; h += 8)
                    if (field.sample(x, top + h, z) >= 0) return false;
            }
        return true;
    }

    private static double square(double x) { return x * x; }

}
