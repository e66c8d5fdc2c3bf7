/*
 * Turns incoming placement batches into short-lived targets, then each tick turns the oldest
 * targets into curved shard flights that start on the ground just outside the construction
 * footprint. offer fills the insertion-ordered targets map, tick ages flights and targets and
 * launches new ones, and collect reads every domain's flights to build camera-facing shard draws
 * for a frame. Randomness comes from unit applied to seeds derived from the state seed and a
 * running ordinal, so a given seed and ordinal always yield the same flight.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerShardMotion;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerShards;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBatch;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/**
 * Collects placed block targets from visual batches and launches shard flights from the
 * construction's edge toward them.
 */
final class ConstructionIngress {
    private static final int MAX_TARGETS = 64;
    private static final int MAX_FLIGHTS = 96;

    /**
     * Block position to the state age when it was offered; insertion order decides launch order.
     */
    private final LinkedHashMap<BlockPos, Integer> targets = new LinkedHashMap<>();
    private final List<Flight> flights = new ArrayList<>();
    /**
     * Counts launches so each flight gets a distinct seed.
     */
    private int ordinal;

    void offer(PrefabVisualDirector.State state, List<PacketPrefabVisualBatch.Entry> entries) {
        if (!state.fullEffects()) return;
        // Takes up to 16 evenly spaced entries: with 40 entries the indices run 0, 2, 5, 7, 10 and
        // so on.
        int samples = Math.min(16, entries.size());
        for (int i = 0; i < samples; i++) {
            PacketPrefabVisualBatch.Entry entry = entries.get(i * entries.size() / samples);
            if (Block.m_49803_(entry.blockStateId()).m_60795_()) continue;
            // Once 64 targets are held, the first new position stops the rest of this batch; a
            // known position is only re-stamped and keeps its place.
            if (targets.size() >= MAX_TARGETS && !targets.containsKey(entry.pos())) return;
            targets.put(entry.pos().m_7949_(), state.age);
        }
    }

    void tick(PrefabVisualDirector.State state) {
        // Age is bumped before the test, so a flight lasts duration ticks and is removed on the
        // next.
        flights.removeIf(f -> ++f.age > f.duration);
        // Targets not launched within 40 ages are dropped.
        targets.values().removeIf(born -> state.age - born > 40);
        // After a terminal result no new flights start, but existing ones finish.
        if (state.terminal != null) {
            targets.clear();
            return;
        }

        // Launch at most two flights per tick.
        for (int i = 0; i < 2 && flights.size() < MAX_FLIGHTS && !targets.isEmpty(); i++) {
            Map.Entry<BlockPos, Integer> entry = targets.entrySet().iterator().next();
            BlockPos target = entry.getKey();
            targets.remove(target);
            long seed = state.seed + ordinal++ * -7046029254386353131L;
            Vec3 source = source(state, seed);
            // A target is consumed even when no source spot is found.
            if (source != null) flights.add(new Flight(source, surfaceTarget(source, target), seed));
        }
    }

    void clear() {
        targets.clear();
        flights.clear();
    }

    int liveCount() {
        return flights.size();
    }

    /**
     * Picks a point just past the footprint edge along a seeded direction: for a 9×5 footprint
     * (half sizes 4.5 and 2.5) and angle 0, reach is 4.5 + 1.4 plus up to 1.8.
     */
    static Vec3 source(PrefabVisualDirector.State state, long seed) {
        double angle = unit(seed) * Math.PI * 2.0;
        double dx = Math.cos(angle);
        double dz = Math.sin(angle);
        double sx = (state.max.m_123341_() - state.min.m_123341_() + 1) * 0.5;
        double sz = (state.max.m_123343_() - state.min.m_123343_() + 1) * 0.5;
        double reach = Math.min(sx / Math.max(0.001, Math.abs(dx)),
                sz / Math.max(0.001, Math.abs(dz))) + 1.4 + unit(seed + 7) * 1.8;
        double x = state.center.f_82479_ + dx * reach;
        double z = state.center.f_82481_ + dz * reach;
        // Looks from one above the footprint floor down to six below for the first block with a
        // non-empty collision shape; an unloaded position gives null.
        for (int y = state.min.m_123342_() + 1; y >= state.min.m_123342_() - 6; y--) {
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (!state.level.m_46805_(pos)) return null;
            VoxelShape shape = state.level.m_8055_(pos).m_60812_(state.level, pos);
            if (shape.m_83281_()) continue;

            double top = y + shape.m_83297_(Direction.Axis.Y);
            BlockPos above = BlockPos.m_274561_(x, top + 0.08, z);
            VoxelShape headroom = state.level.m_8055_(above).m_60812_(state.level, above);
            AABB point = new AABB(x - 0.01, top + 0.06, z - 0.01, x + 0.01, top + 0.10, z + 0.01);
            // Gives null when a collision box overlaps the small probe just above that top.
            if (headroom.m_83299_().stream().anyMatch(box -> box.m_82338_(above).m_82381_(point))) return null;
            return new Vec3(x, top + 0.08, z);
        }
        return null;
    }

    /**
     * Moves 0.52 from the block centre along whichever horizontal axis has the larger gap to the
     * source; ties pick z. Source delta (-3, 1) gives x offset -0.52.
     */
    static Vec3 surfaceTarget(Vec3 source, BlockPos block) {
        // End just outside the block face that points toward the source.
        Vec3 end = Vec3.m_82512_(block);
        Vec3 delta = source.m_82546_(end);
        return Math.abs(delta.f_82479_) > Math.abs(delta.f_82481_)
                ? end.m_82520_(Math.copySign(0.52, delta.f_82479_), 0.0, 0.0)
                : end.m_82520_(0.0, 0.0, Math.copySign(0.52, delta.f_82481_));
    }

    /**
     * Mixes the seed and keeps the top 53 bits, giving a value in [0, 1).
     */
    static double unit(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53;
    }

    static final class Flight {
        final Vec3 start;
        final Vec3 end;
        final Vec3 control;
        final long seed;
        final int duration;
        int age;

        Flight(Vec3 start, Vec3 end, long seed) {
            this.start = start;
            this.end = end;
            this.seed = seed;
            Vec3 delta = end.m_82546_(start);
            // The control point is shifted sideways by 20% of the horizontal travel, at 45% of the
            // height change.
            control = new Vec3(start.f_82479_ + delta.f_82481_ * 0.20, Mth.m_14139_(0.45, start.f_82480_, end.f_82480_), start.f_82481_ - delta.f_82479_ * 0.20);
            // 36 ticks plus up to 26 seeded, plus 0.6 per block past 12: a 32-block trip with unit
            // 0.5 gives 36 + 13 + 12 = 61, clamped to 36–80.
            duration = (int) Mth.m_14008_(36.0 + unit(seed + 4) * 26.0 + Math.max(0.0, delta.m_82553_() - 12.0) * 0.6, 36.0, 80.0);
        }

        /**
         * Cubic Bézier whose second control keeps the first's x/z at 88% of the height, plus a
         * sideways wobble of up to 0.24 scaled by sin(πp) so it vanishes at both ends.
         */
        Vec3 position(double p) {
            p = Mth.m_14008_(p, 0.0, 1.0);
            double u = 1.0 - p;
            double phase = unit(seed + 6) * Math.PI * 2.0;
            double env = Math.sin(Math.PI * p);
            Vec3 c2 = new Vec3(control.f_82479_, Mth.m_14139_(0.88, start.f_82480_, end.f_82480_), control.f_82481_);
            return start.m_82490_(u * u * u).m_82549_(control.m_82490_(3.0 * u * u * p))
                    .m_82549_(c2.m_82490_(3.0 * u * p * p)).m_82549_(end.m_82490_(p * p * p))
                    .m_82520_(Math.sin(p * 9.0 + phase) * env * 0.24, 0.0, Math.cos(p * 7.0 + phase) * env * 0.24);
        }

        double size(double p) {
            // Base size 0.20–0.40, fading in over the first 10% of progress and shrinking once the
            // point is within one block of the end.
            return (0.20 + unit(seed + 5) * 0.20) * smooth(p / 0.10) * smooth(position(p).m_82554_(end));
        }

        private static double smooth(double p) {
            p = Mth.m_14008_(p, 0.0, 1.0);
            return p * p * (3.0 - 2.0 * p);
        }
    }

    static List<SageTowerShards.Draw> collect(WorldVisualFrame world, float partial) {
        ArrayList<SageTowerShards.Draw> draws = new ArrayList<>();
        Vec3 camera = new Vec3(world.cameraX(), world.cameraY(), world.cameraZ());
        for (PrefabVisualDirector.State state : PrefabVisualDirector.domains()) {
            ArrayList<SageTowerShardMotion.Piece> pieces = new ArrayList<>();
            for (Flight f : state.ingress.flights) {
                // Progress includes the partial tick so motion is smooth between ticks.
                double p = (f.age + partial) / f.duration;
                double size = f.size(p);
                if (size <= 0.001) continue;
                Vec3 at = f.position(p);
                // Pieces beyond 128 blocks or outside the frustum are dropped.
                if (at.m_82557_(camera) > 128.0 * 128.0) continue;
                if (!world.frustum().m_113029_(new AABB(at, at).m_82400_(0.5))) continue;
                Vec3 normal = camera.m_82546_(at).m_82541_();
                // After a non-COMPLETED terminal result, shards shrink to nothing over 24 ticks;
                // otherwise full size.
                double failure = state.terminal != null && state.terminal != PacketPrefabVisualEnd.Result.COMPLETED
                        ? Math.max(0.0, 1.0 - (state.terminalTicks + partial) / 24.0) : 1.0;
                // Pieces are placed relative to the domain centre and oriented to face the camera
                // by yaw and pitch taken from the view direction.
                pieces.add(new SageTowerShardMotion.Piece(at.m_82546_(state.center), size * failure,
                        Math.atan2(normal.f_82479_, normal.f_82481_), -Math.asin(normal.f_82480_),
                        (state.age + partial) * 0.19 + unit(f.seed + 6) * Math.PI * 2.0, (float) unit(f.seed + 6)));
            }
            if (pieces.isEmpty()) continue;
            Vec3 relative = state.center.m_82546_(camera);
            // The matrix is translated by centre minus camera, matching the centre-relative piece
            // positions.
            draws.add(new SageTowerShards.Draw(new Matrix4f(world.projection()).mul(world.view())
                    .translate((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_),
                    camera.m_82546_(state.center), SageTowerShards.vertices(pieces)));
        }
        return draws;
    }
}
