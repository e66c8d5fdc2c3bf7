/*
 * Keeps a client-side record of active rift effects built from combat packets, turned into crack
 * and plate nodes anchored to real floor blocks. receive orders packets per instance, stores plan
 * and phase, and turns each wave into nodes through addCracks and addPlates, both of which place
 * points with findSurface. tick expires visuals, replays remembered waves to fill gaps and emits
 * occasional block particles, while visible hands out immutable nearest-first snapshots. All state
 * is static and is wiped on level change or logout.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisRiftWaveGeometry;
import com.renvivel.goeticlegacy.network.axis.PacketAxisCombat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AxisRiftVisualStore {
    private static final Map<UUID, MutableVisual> ACTIVE = new HashMap<>();
    /**
     * Compared by identity, so any new ClientLevel instance resets the store, even for the same
     * dimension.
     */
    private static ClientLevel ownerLevel;
    /**
     * Persists across ticks, so the four recovery slots rotate over all visuals instead of
     * favouring the first ids.
     */
    private static int recoveryRoundRobin;

    private AxisRiftVisualStore() {}

    @SubscribeEvent public static void receive(PacketAxisCombat.Received event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !level.m_46472_().m_135782_().equals(event.message.header().dimension())) return;
        ensureLevel(level);
        AxisCombatData.Header h = event.message.header(); AxisCombatData.Body b = event.message.body();
        // Only rift bodies create an entry, so other combat packets leave no empty visuals.
        if (!(b instanceof AxisCombatData.RiftPlan) && !(b instanceof AxisCombatData.RiftState) && !(b instanceof AxisCombatData.RiftWave) && !(b instanceof AxisCombatData.End)) return;
        MutableVisual m = ACTIVE.computeIfAbsent(h.instanceId(), id -> new MutableVisual(id, h.seed()));
        // Live events at or below the last applied index are stale or duplicates; snapshots bypass
        // this. lastEvent starts at 0, so a live event with index 0 is dropped.
        if (!h.snapshot() && h.eventIndex() <= m.lastEvent) return;
        m.lastEvent = Math.max(m.lastEvent, h.eventIndex());
        if (b instanceof AxisCombatData.RiftPlan p) m.plan = p;
        else if (b instanceof AxisCombatData.RiftState s) m.phase = s.phase();
        else if (b instanceof AxisCombatData.RiftWave wave) {
            // A wave before any plan is not remembered, though lastEvent already counts it.
            if (m.plan == null) return;
            // Up to 24 distinct waves are kept for replay in tick; later waves still place nodes.
            if (m.history.size() < 24 && !m.history.contains(wave)) m.history.add(wave);
            addCracks(level, m, wave); addPlates(level, m, wave);
        } else if (b instanceof AxisCombatData.End end) {
            // Lost tracking drops the visual at once; other reasons keep it until 8 game ticks
            // later, when tick removes it.
            if (end.reason() == AxisCombatData.Reason.TRACKING_LOST) ACTIVE.remove(h.instanceId()); else m.endTick = level.m_46467_() + 8L;
        }
    }

    /**
     * The inclusive squared-distance test keeps a visual exactly at maxDistance.
     */
    public static List<Visual> visible(Vec3View camera, double maxDistance) {
        double maxSq = maxDistance * maxDistance; List<Visual> out = new ArrayList<>();
        for (MutableVisual m : ACTIVE.values()) if (m.plan != null && !(m.plan.center().m_82531_(camera.x, camera.y, camera.z) > maxSq))
            out.add(new Visual(m.id, m.seed, m.plan, m.phase, m.endTick, List.copyOf(m.cracks.values()), List.copyOf(m.plates.values())));
        out.sort(Comparator.comparingDouble(v -> v.plan.center().m_82531_(camera.x, camera.y, camera.z)));
        return List.copyOf(out);
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return; ClientLevel level = Minecraft.m_91087_().f_91073_; if (level == null) return;
        ensureLevel(level); long now = level.m_46467_();
        // endTick 0 means not ended; a visual also goes 12 ticks after plan expiry even without an
        // End packet.
        ACTIVE.values().removeIf(m -> m.endTick > 0L && now > m.endTick || m.plan != null && now > m.plan.expireTick() + 12L);
        // Replay a few remembered waves per tick, round-robin across visuals, to refill nodes missed while chunks were absent.
        int recovery = 4;
        ArrayList<MutableVisual> recoverable = new ArrayList<>(ACTIVE.values());
        // A stable id order gives the shared cursor the same meaning from tick to tick.
        recoverable.sort(Comparator.comparing(m -> m.id));
        for (int checked = 0; checked < recoverable.size() && recovery > 0; checked++) {
            MutableVisual m = recoverable.get(Math.floorMod(recoveryRoundRobin++, recoverable.size()));
            if (recovery <= 0) break;
            // Skipped visuals use up a check but not the budget of 4.
            if (m.plan == null || m.endTick > 0L || now >= m.plan.expireTick() || m.history.isEmpty()) continue;
            // Each visual cycles its own history; replays only fill gaps because the add methods
            // skip nodes already set by an equal or earlier activation.
            AxisCombatData.RiftWave wave = m.history.get(Math.floorMod(m.recoveryCursor++, m.history.size()));
            addCracks(level, m, wave); addPlates(level, m, wave);
            recovery--;
        }
        int particles = 8; LocalPlayer viewer = Minecraft.m_91087_().f_91074_; if (viewer == null) return;
        for (MutableVisual m : ACTIVE.values()) {
            // Fires once per second at offset 5 after opening, e.g. now - openTick = 25 gives 5,
            // only within 48 blocks of the viewer and under a shared budget of 8.
            if (particles <= 0) break; if (m.plan == null || m.endTick > 0L || m.plates.isEmpty() || now < m.plan.openTick() || now >= m.plan.expireTick() || Math.floorMod(now - m.plan.openTick(), 20) != 5 || viewer.m_20182_().m_82557_(m.plan.center()) > 48.0 * 48.0) continue;
            ArrayList<PlateNode> plates = new ArrayList<>(m.plates.values());
            // Hashing the seed with whole seconds since opening picks the same plate for every
            // tick of that second.
            PlateNode p = plates.get((int) Math.floorMod(mix64(m.seed ^ ((now - m.plan.openTick()) / 20L)), (long) plates.size()));
            // Skips plates whose chunk unloaded or whose floor block changed.
            if (!level.m_46805_(p.floor) || !level.m_8055_(p.floor).equals(p.state)) continue;
            for (int j = 0; j < 2 && particles-- > 0; j++) level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, p.state), p.floor.m_123341_() + 0.35 + j * 0.3, p.y + 0.22, p.floor.m_123343_() + 0.5, j == 0 ? -0.018 : 0.018, 0.035, 0.012);
        }
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { ACTIVE.clear(); ownerLevel = null; }
    /**
     * Clears stored nodes so they never refer to blocks of another level.
     */
    private static void ensureLevel(ClientLevel level) { if (ownerLevel != level) { ACTIVE.clear(); ownerLevel = level; } }

    private static void addCracks(ClientLevel level, MutableVisual m, AxisCombatData.RiftWave wave) {
        // age is the offset from the wave's scheduled start; index 0 uses wave one's tick, any
        // other index wave two's, and only ages 0 to 11 place nodes.
        long base = wave.index() == 0 ? m.plan.waveOneTick() : m.plan.waveTwoTick(); int age = (int) (wave.activationTick() - base);
        if (age < 0 || age >= 12) return;
        for (int branch = 0; branch < 3; branch++) {
            // Branches 0, 1, 2 follow lane slots 10, 3, 17; a branch grows only if a hit lane is
            // within one slot, e.g. lane 4 enables branch 1.
            int branchSlot = branch == 1 ? 3 : branch == 2 ? 17 : 10;
            if (wave.hitLanes().stream().noneMatch(lane -> Math.abs(lane - branchSlot) <= 1)) continue;
            for (int station = AxisRiftFaultShape.start(branch); station <= AxisRiftFaultShape.end(branch); station++) {
            Vec3 p = AxisRiftFaultShape.point(m.plan, m.seed, branch, station);
            // Only the station the front reaches at this age is placed.
            if (AxisRiftWaveGeometry.arrivalAge(m.plan, p) != age) continue; long key = branch * 64L + station;
            // Wave 0 replaces a crack only if it was born later; other waves deepen only a crack
            // not yet deepened or deepened later, so replays converge on the earliest ticks.
            CrackNode old = m.cracks.get(key); if (old != null && !(wave.index() == 0 ? old.bornTick > wave.activationTick() : old.deepenTick < 0L || old.deepenTick > wave.activationTick())) continue;
            Surface s = findSurface(level, p, m.plan.center().f_82480_); if (s == null) continue;
            long seed = mix64(station ^ m.seed); int color = s.state.m_284242_(level, s.floor).f_283871_;
            m.cracks.put(key, new CrackNode(p.f_82479_, s.y, p.f_82481_, color, old == null ? wave.activationTick() : Math.min(wave.activationTick(), old.bornTick), wave.index(), seed, station, s.state, wave.index() == 1 ? wave.activationTick() : old == null ? -1L : old.deepenTick, branch));
        }
        }
        while (m.cracks.size() > 96) m.cracks.remove(m.cracks.keySet().iterator().next());
    }

    private static void addPlates(ClientLevel level, MutableVisual m, AxisCombatData.RiftWave wave) {
        long base = wave.index() == 0 ? m.plan.waveOneTick() : m.plan.waveTwoTick(); int age = (int) (wave.activationTick() - base);
        if (age < 0 || age >= 12) return;
        for (int lane : wave.hitLanes()) {
            if (lane < 0 || lane >= 21) continue;
            // Samples fraction (age + 1) / 12 of the lane, e.g. age 5 gives 0.5.
            Vec3 p = AxisRiftWaveGeometry.sample(m.plan, lane, (age + 1) / 12.0, age);
            Surface s = findSurface(level, p, m.plan.center().f_82480_); if (s == null) continue;
            // Keyed by floor block, so lanes landing on one block share a plate.
            long k = s.floor.m_121878_(); PlateNode old = m.plates.get(k);
            // Same earliest-tick rule as cracks; new plates stop at 128 but existing ones can
            // still deepen.
            if ((old != null && (wave.index() == 0 ? old.bornTick <= wave.activationTick() : old.deepenTick >= 0L && old.deepenTick <= wave.activationTick())) || (old == null && m.plates.size() >= 128)) continue;
            long seed = mix64(k ^ m.seed);
            // Old cells are kept so deepening does not change a plate's shape.
            m.plates.put(k, new PlateNode(s.floor, s.y, s.state, old == null ? wave.activationTick() : Math.min(old.bornTick, wave.activationTick()), wave.index() == 1 ? wave.activationTick() : old == null ? -1L : old.deepenTick, old == null ? AxisRiftPlateShape.cells(seed) : old.cells));
        }
    }

    // Scans down from one block above the fallback height for a full-footprint solid floor with open space above.
    private static Surface findSurface(ClientLevel level, Vec3 p, double y) {
        BlockPos origin = BlockPos.m_274561_(p.f_82479_, y, p.f_82481_);
        for (int dy = 1; dy >= -6; dy--) {
            BlockPos pos = origin.m_7918_(0, dy, 0); if (!level.m_46805_(pos)) return null;
            BlockState state = level.m_8055_(pos); VoxelShape shape = state.m_60812_(level, pos);
            // Blocks without collision or holding fluid are passed over.
            if (shape.m_83281_() || !state.m_60819_().m_76178_()) continue;
            // The first solid block ends the search: a block entity or a collidable block above it
            // rejects the spot.
            if (state.m_155947_() || !level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()) return null;
            // Partial-width footprints in x or z are rejected.
            if (shape.m_83288_(Direction.Axis.X) > 0.0 || shape.m_83297_(Direction.Axis.X) < 1.0 || shape.m_83288_(Direction.Axis.Z) > 0.0 || shape.m_83297_(Direction.Axis.Z) < 1.0) return null;
            // Uses the shape's top, so a bottom slab gives pos.y + 0.5.
            return new Surface(pos, state, pos.m_123342_() + shape.m_83297_(Direction.Axis.Y));
        }
        return null;
    }

    // 64-bit avalanche finalizer used to derive stable per-node seeds.
    private static long mix64(long x) { x ^= x >>> 33; x *= 0xff51afd7ed558ccdL; x ^= x >>> 33; x *= 0xc4ceb9fe1a85ec53L; return x ^ (x >>> 33); }
    public record Vec3View(double x, double y, double z) {}
    public record Visual(UUID id, long seed, AxisCombatData.RiftPlan plan, AxisCombatData.RiftPhase phase, long endTick, List<CrackNode> cracks, List<PlateNode> plates) {}
    /**
     * deepenTick -1 means not yet deepened.
     */
    public record PlateNode(BlockPos floor, double y, BlockState state, long bornTick, long deepenTick, List<List<Vec3>> cells) {}
    public record CrackNode(double x, double y, double z, int mapColor, long bornTick, int wave, long seed, int station, BlockState state, long deepenTick, int branch) {}
    private record Surface(BlockPos floor, BlockState state, double y) {}
    private static final class MutableVisual {
        /**
         * endTick 0 marks a visual not yet ended; phase is WAVE_ONE until a state packet arrives.
         */
        final UUID id; final long seed; long lastEvent, endTick; AxisCombatData.RiftPlan plan; AxisCombatData.RiftPhase phase = AxisCombatData.RiftPhase.WAVE_ONE;
        final LinkedHashMap<Long, CrackNode> cracks = new LinkedHashMap<>();
        final LinkedHashMap<Long, PlateNode> plates = new LinkedHashMap<>();
        final List<AxisCombatData.RiftWave> history = new ArrayList<>();
        int recoveryCursor;
        MutableVisual(UUID id, long seed) { this.id = id; this.seed = seed; }
    }
}
