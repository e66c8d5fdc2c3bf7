/*
 * Keeps a weak registry of Nihil Rods per level and, on game ticks divisible by ten, marks each
 * living entity that an active rod in a ticking chunk affects. Rods register themselves on load
 * and on every tick. The first rod tick of a qualifying game tick runs the scan for the whole
 * level, and later ticks in the same game tick return early. The scan groups rods by chunk section
 * and queries entities once per group with a box covering all of the group's rods. It then applies
 * NihilMarkHelper once per entity per scan.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import com.renvivel.goeticlegacy.utils.NihilMarkHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks Nihil Rods per server level and, every tenth game tick, marks the
 * living entities inside the fields of active rods in block-ticking chunks.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NihilRodFields {
    /**
     * Weak keys let a level or rod be collected without being held by this map; unload and server
     * stop also clear entries.
     */
    private static final WeakHashMap<Level, State> LEVELS = new WeakHashMap<>();

    private static final class State {
        final WeakHashMap<NihilRodBlockEntity, Boolean> anchors = new WeakHashMap<>();
        /**
         * Game time of the last scan; Long.MIN_VALUE means no scan has run yet.
         */
        long scanned = Long.MIN_VALUE;
    }

    private NihilRodFields() {
    }

    private static boolean ticking(ServerLevel level, NihilRodBlockEntity rod) {
        BlockPos p = rod.m_58899_();
        // Shifting block coordinates by 4 gives chunk coordinates, so x = 37 becomes chunk 2 and x
        // = -1 becomes chunk -1.
        ChunkAccess ca = level.m_6522_(p.m_123341_() >> 4, p.m_123343_() >> 4, ChunkStatus.f_62326_, false);
        return ca instanceof LevelChunk full
                && level.m_6857_().m_61937_(p)
                && full.m_287138_().m_287205_(FullChunkStatus.BLOCK_TICKING)
                && level.m_183438_(ChunkPos.m_151388_(p));
    }

    public static void track(NihilRodBlockEntity rod) {
        Level level = rod.m_58904_();
        if (level != null && !level.f_46443_) {
            LEVELS.computeIfAbsent(level, ignored -> new State())
                  .anchors.put(rod, Boolean.TRUE);
        }
    }

    static List<List<NihilRodBlockEntity>> batches(ServerLevel level, State state) {
        var buckets = new TreeMap<Long, List<NihilRodBlockEntity>>();
        // Stale entries are pruned before grouping, so a rod that fails any of these checks is
        // dropped and never scanned again unless it registers once more.
        state.anchors.keySet().removeIf(r ->
                r.m_58901_() || r.m_58904_() != level || !level.m_46805_(r.m_58899_()) || level.m_7702_(r.m_58899_()) != r);
        for (var rod : state.anchors.keySet()) {
            if (ticking(level, rod) && rod.active()) {
                // Keys are section positions packed into a long, and TreeMap orders the groups by
                // that key, so groups are visited in a stable order.
                buckets.computeIfAbsent(SectionPos.m_123199_(rod.m_58899_()).m_123252_(),
                        ignored -> new ArrayList<>()).add(rod);
            }
        }
        // Sorting each group by packed block position fixes which rod is tried first in affects
        // checks.
        buckets.values().forEach(group -> group.sort(Comparator.comparingLong(r -> r.m_58899_().m_121878_())));
        return new ArrayList<>(buckets.values());
    }

    /** Runs the scan at most once per level and game tick, every tenth tick. */
    public static void tick(NihilRodBlockEntity rod) {
        track(rod);
        // The rod is re-registered on every call, which also re-creates the level's state if
        // unload or server stop cleared it.
        if (!(rod.m_58904_() instanceof ServerLevel level) || level.m_46467_() % 10 != 0L) return;
        State state = LEVELS.get(level);
        // Many rods tick in the same game tick, and this check makes only the first of them run
        // the scan.
        if (state.scanned == level.m_46467_()) return;
        state.scanned = level.m_46467_();
        HashSet<UUID> applied = new HashSet<>();
        for (var group : batches(level, state)) {
            AABB query = null;
            for (var anchor : group) {
                var c = Vec3.m_82512_(anchor.m_58899_());
                // Each box extends RADIUS horizontally and HALF_HEIGHT vertically from the block
                // center, so a single rod gives a 16 × 6 × 16 box. The corners beyond the cylinder
                // are filtered out later by affects.
                AABB box = new AABB(c.f_82479_ - NihilRodBlockEntity.RADIUS, c.f_82480_ - NihilRodBlockEntity.HALF_HEIGHT,
                        c.f_82481_ - NihilRodBlockEntity.RADIUS, c.f_82479_ + NihilRodBlockEntity.RADIUS,
                        c.f_82480_ + NihilRodBlockEntity.HALF_HEIGHT, c.f_82481_ + NihilRodBlockEntity.RADIUS);
                query = query == null ? box : query.m_82367_(box);
            }
            // One entity query covers the whole group, instead of one query per rod.
            for (LivingEntity target : level.m_45976_(LivingEntity.class, query)) {
                // An entity in several overlapping groups is marked only once per scan, and within
                // a group the first rod that affects it is enough.
                if (applied.contains(target.m_20148_())) continue;
                for (var anchor : group) if (anchor.affects(target)) {
                    applied.add(target.m_20148_());
                    NihilMarkHelper.apply(target);
                    break;
                }
            }
        }
    }

    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        // Unload events that fail this check leave the registry untouched.
        if (!event.getLevel().m_5776_()) LEVELS.remove(event.getLevel());
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        LEVELS.clear();
    }
}
