/*
 * Builds client-side visuals for rift combat instances from network packets and keeps them in one
 * static map keyed by instance id. receive drops packets for other dimensions and stale events,
 * then records the plan, the phase and each wave; each wave is turned into crack nodes along three
 * branches and block nodes along hit lanes by probing the world surface. tick expires finished
 * visuals and replays up to four recorded waves, so nodes skipped because their blocks were not
 * loaded can be added later, then spawns debris particles. visible gives renderers cached
 * snapshots sorted nearest first. Everything is cleared when the client level changes, on logout
 * and on resource reload.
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
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AxisRiftVisualStore {
    /**
     * Per-visual cap on block nodes: once it is reached, new positions are dropped but existing
     * nodes can still be updated.
     */
    private static final int MAX_BLOCK_NODES = 512;
    /**
     * Three samples along the lobe direction, about half a block either side of the wave point, so
     * each lane hit marks a short chain of blocks.
     */
    private static final double[] BLOCK_CHAIN_OFFSETS = {-0.48D, 0.0D, 0.48D};
    private static final Map<UUID, MutableVisual> ACTIVE = new HashMap<>();
    /**
     * Level that the stored visuals belong to; any other level instance clears all state in
     * ensureLevel.
     */
    private static ClientLevel ownerLevel;
    /**
     * Global counter kept across ticks so recovery rotates through visuals instead of always
     * starting with the first.
     */
    private static int recoveryRoundRobin;

    private AxisRiftVisualStore() {
    }

    @SubscribeEvent
    public static void receive(PacketAxisCombat.Received event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Packets for another dimension are dropped before any state is touched.
        if (level == null || !level.dimension().location().equals(event.message.header().dimension())) return;
        ensureLevel(level);
        AxisCombatData.Header header = event.message.header();
        AxisCombatData.Body body = event.message.body();
        if (!(body instanceof AxisCombatData.RiftPlan || body instanceof AxisCombatData.RiftState
                || body instanceof AxisCombatData.RiftWave || body instanceof AxisCombatData.End)) return;
        // A visual is created for the first rift packet of any kind, even before its plan arrives;
        // waves that arrive without a plan are ignored below.
        MutableVisual visual = ACTIVE.computeIfAbsent(header.instanceId(), id -> new MutableVisual(id, header.seed()));
        // Non-snapshot events at or below the last index are treated as duplicates or out of
        // order, but snapshots always pass. Example: with lastEvent 5, event 5 is dropped, while a
        // snapshot with index 3 is applied and lastEvent stays 5.
        if (!header.snapshot() && header.eventIndex() <= visual.lastEvent) return;
        visual.lastEvent = Math.max(visual.lastEvent, header.eventIndex());
        if (body instanceof AxisCombatData.RiftPlan plan) {
            visual.plan = plan;
        } else if (body instanceof AxisCombatData.RiftState state) {
            visual.phase = state.phase();
        } else if (body instanceof AxisCombatData.RiftWave wave && visual.plan != null) {
            // History is capped at 24 waves, and contains compares waves with equals, so a resent
            // wave is not stored twice.
            if (visual.history.size() < 24 && !visual.history.contains(wave)) visual.history.add(wave);
            addCracks(level, visual, wave);
            addBlocks(level, visual, wave);
        } else if (body instanceof AxisCombatData.End end) {
            // Lost tracking removes the visual at once; any other end reason keeps it for 8 more
            // ticks, and tick removes it once the game time passes endTick.
            if (end.reason() == AxisCombatData.Reason.TRACKING_LOST) ACTIVE.remove(header.instanceId());
            else visual.endTick = level.getGameTime() + 8L;
        }
    }

    /**
     * Visuals without a plan are skipped, and a center exactly at maxDistance still counts as
     * visible. The returned list is immutable and sorted by squared distance from the camera.
     */
    public static List<Visual> visible(Vec3View camera, double maxDistance) {
        double maxSqr = maxDistance * maxDistance;
        List<Visual> result = new ArrayList<>();
        for (MutableVisual visual : ACTIVE.values()) {
            if (visual.plan != null && !(visual.plan.center().distanceToSqr(camera.x, camera.y, camera.z) > maxSqr))
                result.add(new Visual(visual.id, visual.seed, visual.plan, visual.phase, visual.endTick, visual.crackSnapshot(), visual.blockSnapshot()));
        }
        result.sort(Comparator.comparingDouble(v -> v.plan.center().distanceToSqr(camera.x, camera.y, camera.z)));
        return List.copyOf(result);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Called on every END tick, even when there is no level.
        AxisRiftSurfaceMaterial.clear();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        ensureLevel(level);
        long now = level.getGameTime();
        // An ending visual goes once the time passes endTick, and any planned visual goes 12 ticks
        // after its plan expires. Example: expireTick 100 means removal at tick 113.
        ACTIVE.values().removeIf(v -> (v.endTick > 0L && now > v.endTick) || (v.plan != null && now > v.plan.expireTick() + 12L));
        int recoveryBudget = 4;
        ArrayList<MutableVisual> recovering = new ArrayList<>(ACTIVE.values());
        // Sorting by id gives the round-robin index a stable order from tick to tick, which
        // HashMap iteration order does not.
        recovering.sort(Comparator.comparing(v -> v.id));
        for (int attempt = 0; attempt < recovering.size() && recoveryBudget > 0; attempt++) {
            // floorMod keeps the index in range even after the counter wraps to a negative value.
            MutableVisual visual = recovering.get(Math.floorMod(recoveryRoundRobin++, recovering.size()));
            if (recoveryBudget <= 0) break;
            // Only live, unexpired visuals with recorded waves are replayed. A skipped visual
            // still uses one attempt, so each visual is looked at at most once per tick.
            if (visual.plan == null || visual.endTick > 0L || now >= visual.plan.expireTick() || visual.history.isEmpty()) continue;
            // Each visual cycles through its own history. The add methods skip nodes that already
            // hold an equal or earlier tick, so a replayed wave only fills gaps.
            AxisCombatData.RiftWave historical = visual.history.get(Math.floorMod(visual.recoveryCursor++, visual.history.size()));
            addCracks(level, visual, historical);
            addBlocks(level, visual, historical);
            recoveryBudget--;
        }

        // At most 8 debris particles per tick across all visuals, two per chosen block.
        int debrisBudget = 8;
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        for (MutableVisual visual : ACTIVE.values()) {
            if (debrisBudget <= 0) break;
            if (visual.plan == null || visual.endTick > 0L || visual.blocks.isEmpty()
                    || now < visual.plan.openTick() || now >= visual.plan.expireTick()
                    || Math.floorMod(now - visual.plan.openTick(), 20L) != 5L) continue;
            if (player.position().distanceToSqr(visual.plan.center()) > 48D * 48D) continue;
            ArrayList<BlockNode> blocks = new ArrayList<>(visual.blocks.values());
            // Picks a block from the seed and the number of whole seconds since opening, so the
            // choice stays the same within a second and follows the map's insertion order.
            int index = (int) Math.floorMod(mix64(visual.seed ^ ((now - visual.plan.openTick()) / 20L)), (long) blocks.size());
            BlockNode block = blocks.get(index);
            // Skipped if the block is unloaded or has changed since it was recorded.
            if (!level.isLoaded(block.floor) || !level.getBlockState(block.floor).equals(block.state)) continue;
            for (int i = 0; i < 2 && debrisBudget > 0; i++, debrisBudget--) {
                // The two particles sit 0.3 apart on X and drift in opposite X directions.
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, block.state),
                        block.floor.getX() + 0.35D + i * 0.3D, block.y + 0.22D, block.floor.getZ() + 0.5D,
                        i == 0 ? -0.018D : 0.018D, 0.035D, 0.012D);
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
        ownerLevel = null;
        AxisRiftSurfaceMaterial.clear();
    }

    /**
     * Stored positions are only meaningful in the level they were probed in, so a different level
     * instance drops every visual.
     */
    private static void ensureLevel(ClientLevel level) {
        if (ownerLevel != level) {
            ACTIVE.clear();
            AxisRiftSurfaceMaterial.clear();
            ownerLevel = level;
        }
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // A resource reload clears the surface material cache as well.
            event.registerReloadListener((ResourceManagerReloadListener) resources -> AxisRiftSurfaceMaterial.clear());
        }
    }

    /**
     * Age is the number of ticks since this wave's start tick, and only ages 0 to 11 are drawn.
     */
    private static void addCracks(ClientLevel level, MutableVisual visual, AxisCombatData.RiftWave wave) {
        long start = wave.index() == 0 ? visual.plan.waveOneTick() : visual.plan.waveTwoTick();
        int age = (int) (wave.activationTick() - start);
        if (age < 0 || age >= 12) return;
        // 三路裂口随波前逐段出现
        for (int branch = 0; branch < 3; branch++) {
            // Branches 0, 1 and 2 follow lanes 10, 3 and 17. A branch is drawn only if some hit
            // lane is within 1 of its lane; for example, hit lane 4 draws branch 1 only.
            int laneCenter = branch == 1 ? 3 : (branch == 2 ? 17 : 10);
            if (wave.hitLanes().stream().noneMatch(lane -> Math.abs(lane - laneCenter) <= 1)) continue;
            for (int station = AxisRiftFaultShape.start(branch); station <= AxisRiftFaultShape.end(branch); station++) {
                Vec3 raw = AxisRiftFaultShape.point(visual.plan, visual.seed, branch, station);
                // Only stations that the wave front reaches at exactly this age are added, so each
                // activation tick fills one slice of the fault.
                if (AxisRiftWaveGeometry.arrivalAge(visual.plan, raw) != age) continue;
                // Packs branch and station into one key, which stays unique while stations are in
                // 0..63.
                long key = branch * 64L + station;
                CrackNode old = visual.cracks.get(key);
                // Wave 0 skips a node already born at or before this tick. Wave 1 skips a node
                // already deepened at or before it. Otherwise the node is replaced, keeping the
                // earliest born tick and recording wave 1's tick as its deepen tick.
                if (old != null
                        && (wave.index() == 0 ? old.bornTick <= wave.activationTick()
                                : old.deepenTick >= 0L && old.deepenTick <= wave.activationTick()))
                    continue;
                Surface surface = findSurface(level, raw, visual.plan.center().y);
                if (surface == null) continue;
                // The seed mixes only the station with the visual seed, so the same station on
                // different branches gets the same seed.
                long nodeSeed = mix64(station ^ visual.seed);
                int color = surface.state.getMapColor(level, surface.floor).col;
                visual.cracks.put(key, new CrackNode(raw.x, surface.y, raw.z, color,
                        old == null ? wave.activationTick() : Math.min(wave.activationTick(), old.bornTick),
                        wave.index(), nodeSeed, station, surface.state,
                        wave.index() == 1 ? wave.activationTick() : old == null ? -1L : old.deepenTick, branch));
                visual.cracksDirty = true;
            }
        }
        // In a LinkedHashMap, re-putting a key keeps its place, so eviction removes the
        // earliest-inserted stations until 96 remain.
        while (visual.cracks.size() > 96) {
            Long oldest = visual.cracks.keySet().iterator().next();
            visual.cracks.remove(oldest);
            visual.cracksDirty = true;
        }
    }

    /**
     * Lanes 0..20 form three lobes of seven. across = lane % 7 - 3 and lobe = lane / 7 - 1, and
     * the center column (across 0) is skipped. Example: lane 9 gives across -1 and lobe 0. Points
     * are sampled at fraction (age + 1) / 12.
     */
    private static void addBlocks(ClientLevel level, MutableVisual visual, AxisCombatData.RiftWave wave) {
        long start = wave.index() == 0 ? visual.plan.waveOneTick() : visual.plan.waveTwoTick();
        int age = (int) (wave.activationTick() - start);
        if (age < 0 || age >= 12) return;
        for (int lane : wave.hitLanes()) {
            if (lane < 0 || lane >= 21) continue;
            int across = (lane % 7) - 3;
            if (Math.abs(across) < 1) continue;
            int lobe = (lane / 7) - 1;
            Vec3 direction = AxisRiftWaveGeometry.direction(visual.plan, lobe);
            Vec3 raw = AxisRiftWaveGeometry.sample(visual.plan, lane, (age + 1) / 12.0D, age);
            for (double along : BLOCK_CHAIN_OFFSETS) addBlockCandidate(level, visual, wave, raw.add(direction.scale(along)));
        }
    }

    private static void addBlockCandidate(ClientLevel level, MutableVisual visual, AxisCombatData.RiftWave wave, Vec3 raw) {
        Surface surface = findSurface(level, raw, visual.plan.center().y);
        if (surface == null) return;
        // Keyed by block position, so chain samples that land on the same block fold into one
        // node.
        long key = surface.floor.asLong();
        BlockNode old = visual.blocks.get(key);
        if (old != null && (wave.index() == 0 ? old.bornTick <= wave.activationTick()
                : old.deepenTick >= 0L && old.deepenTick <= wave.activationTick())) return;
        if (old == null && visual.blocks.size() >= MAX_BLOCK_NODES) return;
        long seed = mix64(key ^ visual.seed);
        visual.blocks.put(key, new BlockNode(surface.floor, surface.y, surface.state,
                old == null ? wave.activationTick() : Math.min(old.bornTick, wave.activationTick()),
                wave.index() == 1 ? wave.activationTick() : old == null ? -1L : old.deepenTick, seed));
        visual.blocksDirty = true;
    }
    /**
     * Scans eight blocks, from one above the plan center's height down to six below, at the
     * point's X and Z. Empty or fluid blocks are passed over. The first solid block decides the
     * result: null if it has a block entity, something solid sits above it, or its shape does not
     * span the full block on X and Z. An unloaded block aborts the scan.
     */
    private static Surface findSurface(ClientLevel level, Vec3 point, double fallbackY) {
        BlockPos origin = BlockPos.containing(point.x, fallbackY, point.z);
        for (int dy = 1; dy >= -6; dy--) {
            BlockPos floor = origin.offset(0, dy, 0);
            if (!level.isLoaded(floor)) return null;
            BlockState state = level.getBlockState(floor);
            VoxelShape shape = state.getCollisionShape(level, floor);
            if (shape.isEmpty() || !state.getFluidState().isEmpty()) continue;
            if (state.hasBlockEntity()
                    || !level.getBlockState(floor.above()).getCollisionShape(level, floor.above()).isEmpty()) return null;
            if (shape.min(Direction.Axis.X) > 0.0D || shape.max(Direction.Axis.X) < 1.0D
                    || shape.min(Direction.Axis.Z) > 0.0D || shape.max(Direction.Axis.Z) < 1.0D) return null;
            // y is the top of the collision shape, so for a full block it is one above its Y.
            return new Surface(floor, state, floor.getY() + shape.max(Direction.Axis.Y));
        }
        return null;
    }

    /**
     * Xor-shift and multiply steps mix every input bit, so nearby inputs give unrelated,
     * deterministic outputs.
     */
    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    /**
     * deepenTick is -1 until wave 1 reaches the block.
     */
    public record BlockNode(BlockPos floor, double y, BlockState state, long bornTick, long deepenTick, long seed) {}

    /**
     * Immutable view handed to renderers; cracks are ordered by branch then station, and blocks by
     * insertion order.
     */
    public record Visual(UUID id, long seed, AxisCombatData.RiftPlan plan, AxisCombatData.RiftPhase phase, long endTick,
                         List<CrackNode> cracks, List<BlockNode> blocks) {}

    public record CrackNode(double x, double y, double z, int mapColor, long bornTick, int wave, long seed, int station, BlockState state, long deepenTick, int branch) {}

    public record Vec3View(double x, double y, double z) {}

    private static final class MutableVisual {

        final UUID id;
        final long seed;

        /**
         * Starts at 0, so a non-snapshot event is applied to a new visual only if its index is
         * above 0.
         */
        long lastEvent;

        /**
         * 0 means the visual is not ending.
         */
        long endTick;

        AxisCombatData.RiftPlan plan;

        AxisCombatData.RiftPhase phase = AxisCombatData.RiftPhase.WAVE_ONE;

        /**
         * Keyed by branch * 64 + station; insertion order drives eviction.
         */
        final LinkedHashMap<Long, CrackNode> cracks = new LinkedHashMap<>();

        /**
         * Keyed by BlockPos.asLong of the floor block.
         */
        final LinkedHashMap<Long, BlockNode> blocks = new LinkedHashMap<>();

        // 已收到的波次记录，用于逐帧补齐
        final List<AxisCombatData.RiftWave> history = new ArrayList<>();

        /**
         * Per-visual position in history for recovery replay.
         */
        int recoveryCursor;

        // 裂隙脏标记
        boolean cracksDirty = true;

        // 方块脏标记
        boolean blocksDirty = true;

        // 缓存裂隙快照
        List<CrackNode> cachedCracks = List.of();

        // 缓存方块快照
        List<BlockNode> cachedBlocks = List.of();

        // 获取裂隙快照
        List<CrackNode> crackSnapshot() {
            // The sorted list is rebuilt only after a change, so repeated visible calls reuse the
            // cached list.
            if (cracksDirty) {
                cachedCracks = cracks.values().stream()
                        .sorted(Comparator.comparingInt(CrackNode::branch).thenComparingInt(CrackNode::station)).toList();
                cracksDirty = false;
            }
            return cachedCracks;
        }

        // 获取方块快照
        List<BlockNode> blockSnapshot() {
            if (blocksDirty) {
                cachedBlocks = List.copyOf(blocks.values());
                blocksDirty = false;
            }
            return cachedBlocks;
        }

        MutableVisual(UUID id, long seed) {
            this.id = id;
            this.seed = seed;
        }
    }

    /**
     * floor is the solid block found, and y is the top of its collision shape.
     */
    private record Surface(BlockPos floor, BlockState state, double y) {

    }
}
