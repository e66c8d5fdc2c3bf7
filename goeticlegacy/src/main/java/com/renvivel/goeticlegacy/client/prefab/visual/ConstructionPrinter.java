/*
 * Turns visual batches for full-effect jobs into a short-lived queue of "packets", each a path
 * from a point above the build down onto one placed block. offer samples up to four entries per
 * batch into pending work, keyed by block position. tick, called once per director tick, expires
 * old packets and stale work and promotes at most one pending item into a packet at a
 * tier-dependent rate. The renderer reads packets and asks each one for positions along its path
 * through position and carrier.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBatch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Bounded worker packets for full-effect visual jobs. */
final class ConstructionPrinter {

    /**
     * Insertion-ordered, so tick always promotes the oldest queued block; a repeated position
     * overwrites the value but keeps its original queue slot.
     */
    private final LinkedHashMap<BlockPos, Pending> pending = new LinkedHashMap<>();
    final List<Packet> packets = new ArrayList<>();
    private int ordinal;

    void offer(PrefabVisualDirector.State state, List<PacketPrefabVisualBatch.Entry> entries) {
        if (!state.fullEffects()) {
            return;
        }
        PrefabVisualDirector.StageSnapshot stage = state.stageSnapshot(0f);
        if (stage == null) {
            return;
        }

        Vec3 origin = stage.anchor();
        double radius = radius(state);
        // An empty batch gives zero samples, so the loop and its division never run.
        int sampleCount = Math.min(4, entries.size());
        for (int i = 0; i < sampleCount; i++) {
            // Spreads the samples evenly across the batch: with 10 entries the picks are indices
            // 0, 2, 5 and 7.
            PacketPrefabVisualBatch.Entry entry = entries.get(i * entries.size() / sampleCount);
            BlockState blockState = Block.m_49803_(entry.blockStateId());
            // Air is skipped, and new work stops once 48 blocks are queued.
            if (blockState.m_60795_() || pending.size() >= 48) {
                continue;
            }
            Vec3 target = Vec3.m_82512_(entry.pos()).m_82520_(0, 0.51, 0);
            double angle = Math.atan2(target.f_82481_ - origin.f_82481_, target.f_82479_ - origin.f_82479_);
            // Rounds the heading to one of 8 compass sectors; for example -π/2 gives -2, which
            // floorMod turns into sector 6.
            int sector = Math.floorMod((int) Math.round(angle / (Math.PI * 2) * 8), 8);
            angle = sector * Math.PI / 4;
            // The source sits on a ring at two thirds of the radius, in the snapped sector's
            // direction, just under the top height.
            Vec3 source = new Vec3(origin.f_82479_ + Math.cos(angle) * radius * 0.67,
                    upperY(state) - 0.1, origin.f_82481_ + Math.sin(angle) * radius * 0.67);
            pending.put(entry.pos().m_7949_(), new Pending(state.age, origin, source, target, radius, sector));
        }
    }

    void clear() {
        pending.clear();
        packets.clear();
    }

    void tick(PrefabVisualDirector.State state) {
        // A packet lives until delay + duration + 8 ticks, e.g. 28 + 20 + 8 = 56 for a delayed
        // one.
        packets.removeIf(p -> ++p.age > p.delay + p.duration + 8);
        pending.values().removeIf(p -> state.age - p.born > 40);
        if (state.terminal != null) {
            pending.clear();
            return;
        }

        int tier = state.effectiveTier().ordinal();
        // Tier 0 spawns every 8 ticks with a cap of 24 live packets, tier 1 every 4 with a cap of
        // 48, and higher tiers every 2.
        int spawnPeriod = tier == 0 ? 8 : tier == 1 ? 4 : 2;
        int cap = 24 + tier * 24;
        if (state.age % spawnPeriod != 0 || packets.size() >= cap || pending.isEmpty()) {
            return;
        }
        var it = pending.values().iterator();
        Pending work = it.next();
        it.remove();
        // Every 6th packet on the LIGHT tier, otherwise every 4th, starts 28 ticks late.
        boolean carrier = ordinal++ % (state.effectiveTier() == PrefabVisualTier.LIGHT ? 6 : 4) == 0;
        packets.add(new Packet(work.anchor, work.source, work.target, work.radius, work.sector,
                carrier ? 28 : 0));
    }

    static double radius(PrefabVisualDirector.State state) {
        // Footprint radius plus 2, clamped to [4, 10.8]; for example, 3 gives 5 and 12 gives 10.8.
        return Math.min(10.8, Math.max(4f, state.footprintRadius + 2f));
    }

    static double upperY(PrefabVisualDirector.State state) {
        return state.max.m_123342_() + 6.8;
    }

    static double smooth(double value) {
        double p = Mth.m_14008_(value, 0.0, 1.0);
        // Smoothstep on the clamped input: 0.5 maps to 0.5, and 0.25 maps to about 0.156.
        return p * p * (3 - 2 * p);
    }

    private record Pending(int born, Vec3 anchor, Vec3 source, Vec3 target, double radius, int sector) {
    }

    static final class Packet {
        final Vec3 anchor;
        final Vec3 source;
        final Vec3 target;
        final double radius;
        final int sector;
        final int delay;
        final int duration = 20;
        int age;

        Packet(Vec3 anchor, Vec3 source, Vec3 target, double radius, int sector, int delay) {
            this.anchor = anchor;
            this.source = source;
            this.target = target;
            this.radius = radius;
            this.sector = sector;
            this.delay = delay;
        }

        Vec3 position(double rawProgress, int chip) {
            double p = smooth(rawProgress);
            double angle = sector * Math.PI / 4;
            // Chip 1 stays on the straight line; chips 0 and 2 bow out ±0.24 sideways at
            // mid-flight and rejoin it at both ends.
            double side = (chip - 1) * 0.24 * Math.sin(Math.PI * p);
            return source.m_165921_(target, p).m_82520_(-Math.sin(angle) * side, 0, Math.cos(angle) * side);
        }

        Vec3 carrier(double rawProgress) {
            double angle = sector * Math.PI / 4;
            // Snaps to the nearest diagonal lane (π/4 plus a multiple of π/2); delta is the
            // wrapped signed turn from that lane back to the sector.
            double lane = Math.round((angle - Math.PI / 4) / (Math.PI / 2)) * (Math.PI / 2) + Math.PI / 4;
            double delta = Math.atan2(Math.sin(angle - lane), Math.cos(angle - lane));
            double a = lane + delta * smooth((rawProgress - 0.45) / 0.55);
            // The radius grows from 0.94 to 1.24 times at mid-path, then shrinks to 0.67 by the
            // end, so at progress 1 the carrier reaches the packet's source point.
            double r = radius * (0.94 + 0.30 * Math.sin(Math.PI * rawProgress) - 0.27 * smooth((rawProgress - 0.78) / 0.22));
            return new Vec3(anchor.f_82479_ + Math.cos(a) * r, Mth.m_14139_(rawProgress, anchor.f_82480_ + 0.15, source.f_82480_),
                    anchor.f_82481_ + Math.sin(a) * r);
        }
    }
}
