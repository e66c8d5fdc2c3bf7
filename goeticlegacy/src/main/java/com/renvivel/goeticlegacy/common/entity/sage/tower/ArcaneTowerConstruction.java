/*
 * Admits, builds, watches and tears down arcane tower encounters, one at a time per tower id, on
 * top of a persisted tower store and an external authority that grants placement rights. A request
 * goes through preflight and commit, where prepare checks the template file, transforms its cells
 * to the world and audits the site; the committed tower is then advanced by tick in small block
 * batches until complete. Nodes are bound with attachNodeIds and the tower is switched on with
 * activate, after which audits, owner checks and chunk unloads may suspend it or stop it. Stopping
 * removes the placed blocks over later ticks, and a short-lived end snapshot answers queries about
 * towers that no longer exist. recover must run, and bindAuthority should run, before the other
 * methods are used; close drops all state.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.construction.LightweightConstruction;
import com.renvivel.goeticlegacy.common.construction.LightweightStructure;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabNode;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.EncounterPrefabJournal;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBatch;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public final class ArcaneTowerConstruction {

    /**
     * Its first level's game time is the clock for end-snapshot retention, while tower timing uses
     * each tower's own level.
     */
    private final MinecraftServer server;
    /**
     * Persisted tower store; null before recover and after close, when most public methods cannot
     * run.
     */
    private ArcaneTowerData data;
    /**
     * Grants commit, occupancy and owner checks; when it is null, admission, placement, audits and
     * owner checks all fail.
     */
    private EncounterPrefabService.Authority authority;
    /**
     * Registered template permits keyed by template id; registering again replaces the permit and
     * drops its cached plan.
     */
    private final Map<ResourceLocation, EncounterPrefabService.TemplatePermit> permits = new HashMap<>();
    /**
     * Parsed template plans keyed by permit id, in insertion order so the oldest entry can be
     * evicted once 16 are held.
     */
    private final Map<ResourceLocation, Plan> plans = new LinkedHashMap<>();
    /**
     * Snapshots of towers that have finished or been stopped without admission, kept so repeated
     * stop, preflight and commit calls stay consistent.
     */
    private final Map<UUID, EncounterPrefabService.Snapshot> ended = new HashMap<>();
    /**
     * Game time at which each entry in ended expires; tick purges both maps together.
     */
    private final Map<UUID, Long> endedUntil = new HashMap<>();
    /**
     * Starting offset into the tower list for tick, advanced by one per call so no tower is always
     * served first.
     */
    private int roundRobin;

    /**
     * A parsed template: its declared size, its non-skipped cells in template-local coordinates
     * sorted by height, and the layout derived from them.
     */
    private record Plan(Vec3i size, LightweightStructure.Cell[] local, ArcaneTowerPlacement.Layout layout) {}

    public ArcaneTowerConstruction(MinecraftServer server) {
        this.server = server;
    }

    /**
     * A request is handled here either when the template id and hash are recognized as boss
     * content or when the request is a player tower.
     */
    public static boolean supports(EncounterPrefabRequest request) {
        return SageArcaneTowerTemplate.isBossContent(request.templateId(), request.templateHash())
                || PlayerArcaneTowers.isPlayerTower(request);
    }

    /**
     * After a restart, only player towers that had finished building and been established survive,
     * marked SUSPENDED so the next tick's owner check and site audit decide whether they resume;
     * every other tower is put into the stopping state so its blocks are removed.
     */
    public void recover() {
        data = ArcaneTowerData.get(server);
        for (ArcaneTowerData.Tower tower : data.towers.values()) {
            if (PlayerArcaneTowers.isPlayerTower(tower.request) && tower.complete && tower.established) {
                if (!tower.stopping()) tower.state = EncounterPrefabJournal.State.SUSPENDED;
            } else stop(tower, "Interrupted admission or previous NPC encounter");
        }
        data.m_77762_();
    }

    public void bindAuthority(EncounterPrefabService.Authority value) {
        authority = Objects.requireNonNull(value);
    }

    public void registerTemplate(EncounterPrefabService.TemplatePermit value) {
        permits.put(value.id(), value);
        plans.remove(value.id());
    }

    /**
     * Because && binds tighter than ||, a tower that is still in the end-snapshot map is reported
     * even when data is null.
     */
    public boolean contains(UUID id) {
        return data != null && data.towers.containsKey(id) || ended.containsKey(id);
    }

    public ArcaneTowerPlacement.Layout layout(EncounterPrefabService.TemplatePermit permit,
                                              ServerLevel level) throws IOException {
        return plan(permit, level).layout();
    }

    /**
     * Builds or reuses the plan for a permit. It re-reads the template file and compares its
     * SHA-256 hex digest with the permit's hash, so an edited file is rejected instead of being
     * built. The source is limited to 1,048,576 bytes, a volume of 4096 cells, 4096 block entries,
     * 512 palette entries and 512 kept cells, and it may hold no entities.
     */
    private Plan plan(EncounterPrefabService.TemplatePermit permit, ServerLevel level) throws IOException {
        Plan cached = plans.get(permit.id());
        if (cached != null) return cached;
        TemplateDescriptor descriptor = PrefabTemplateManager.getInstance().snapshot()
                .get(permit.source().templateId());
        if (descriptor == null || !descriptor.isAvailable() || !"nbt".equals(descriptor.format())
                || !descriptor.contentHash().equals(permit.source().contentHash()))
            throw new IOException("Tower content changed or unavailable");
        // The size is checked before the read, so an oversized file is never loaded into memory.
        if (Files.size(descriptor.structurePath()) > 1_048_576L) throw new IOException("Tower source exceeds limit");
        byte[] bytes = Files.readAllBytes(descriptor.structurePath());
        try {
            if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
                    .equals(permit.source().contentHash())) throw new IOException("Tower content hash mismatch");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
        CompoundTag source = NbtIo.m_128939_(new ByteArrayInputStream(bytes));
        BlockPos size = position(source, "size");
        // The product is widened to long, so large dimensions cannot overflow the 4096 volume
        // check; for example 16×16×16 passes exactly at 4096, while 17×16×16 = 4352 is rejected.
        if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0
                || (long) size.m_123341_() * size.m_123342_() * size.m_123343_() > 4096L
                || !source.m_128437_("entities", 10).isEmpty())
            throw new IOException("Unsupported tower source bounds/entities");
        ListTag palette = source.m_128437_("palette", 10);
        ListTag blocks = source.m_128437_("blocks", 10);
        if (blocks.size() > 4096 || palette.size() > 512) throw new IOException("Tower source exceeds limit");
        ArrayList<LightweightStructure.Cell> cells = new ArrayList<>();
        HashSet<BlockPos> unique = new HashSet<>();
        // Block states are resolved through the level's own block lookup, so palette entries
        // naming blocks that lookup does not know can fail here.
        HolderLookup<Block> lookup = level.m_246945_(Registries.f_256747_);
        for (Tag raw : blocks) {
            CompoundTag block = (CompoundTag) raw;
            BlockPos pos = position(block, "pos");
            int index = block.m_128451_("state");
            if (index < 0 || index >= palette.size()) throw new IOException("Invalid tower palette index");
            BlockState state = NbtUtils.m_247651_(lookup, palette.m_128728_(index));
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            // Because && binds tighter than ||, a cell is skipped when state.m_60795_() holds or
            // its block is the first listed id anywhere, while the second listed id is skipped
            // only at the permit's local core or orb positions.
            if (state.m_60795_() || id.toString().equals("goety:soul_light") || id.toString().equals("goety:void_block")
                    && (pos.equals(permit.localCore()) || pos.equals(permit.localOrb()))) continue;
            // Every kept cell must lie inside the declared size, appear once, carry no
            // block-entity flag or nbt, hold no fluid, not be a falling block, not return a
            // negative value from m_60800_, and either pass m_60838_ or be a stair, slab, wall or
            // bars block; any single failure rejects the whole template.
            if (pos.m_123341_() < 0 || pos.m_123342_() < 0 || pos.m_123343_() < 0
                    || pos.m_123341_() >= size.m_123341_() || pos.m_123342_() >= size.m_123342_()
                    || pos.m_123343_() >= size.m_123343_() || !unique.add(pos)
                    || state.m_155947_() || block.m_128441_("nbt") || !state.m_60819_().m_76178_()
                    || state.m_60734_() instanceof FallingBlock || state.m_60800_(level, pos) < 0.0F
                    || !(state.m_60838_(level, pos) || state.m_60734_() instanceof StairBlock
                    || state.m_60734_() instanceof SlabBlock || state.m_60734_() instanceof WallBlock
                    || state.m_60734_() instanceof IronBarsBlock))
                throw new IOException("Unsupported tower material/position");
            cells.add(new LightweightStructure.Cell(pos, state));
        }
        if (cells.isEmpty() || cells.size() > 512 || permit.localOrb() == null)
            throw new IOException("Invalid tower plan");
        // Cells are sorted bottom-up by y so lower blocks are placed first.
        cells.sort(Comparator.comparingInt(cell -> cell.position().m_123342_()));
        ArcaneTowerPlacement.Layout layout = new ArcaneTowerPlacement.Layout(size,
                cells.stream().map(LightweightStructure.Cell::position).toList(), permit.localCore(),
                permit.localOrb(), permit.localWeakPoints());
        // The declared box runs from the origin to the size, and each node box must stay inside it
        // and overlap no kept cell, so nodes always have free space within the template.
        AABB declared = new AABB(BlockPos.f_121853_, size);
        for (AABB box : layout.nodeBoxes(BlockPos.f_121853_)) {
            if (box.f_82288_ < declared.f_82288_ || box.f_82291_ > declared.f_82291_
                    || box.f_82289_ < declared.f_82289_ || box.f_82292_ > declared.f_82292_
                    || box.f_82290_ < declared.f_82290_ || box.f_82293_ > declared.f_82293_
                    || cells.stream().anyMatch(cell -> box.m_82381_(new AABB(cell.position()))))
                throw new IOException("Tower node box outside/obstructed");
        }
        Plan plan = new Plan(size, cells.toArray(LightweightStructure.Cell[]::new), layout);
        // Evicts the least recently inserted plan once 16 are cached; iteration order of the
        // LinkedHashMap makes the first key the oldest.
        if (plans.size() >= 16) plans.remove(plans.keySet().iterator().next());
        plans.put(permit.id(), plan);
        return plan;
    }

    /**
     * Reads a vector stored either as an int array of length three or as a list of three ints; an
     * int array of any other length falls through to the list form and is rejected there.
     */
    private static BlockPos position(CompoundTag tag, String key) throws IOException {
        if (tag.m_128425_(key, 11)) {
            int[] pos = tag.m_128465_(key);
            if (pos.length == 3) return new BlockPos(pos[0], pos[1], pos[2]);
        }
        ListTag list = tag.m_128437_(key, 3);
        if (list.size() != 3) throw new IOException("Invalid tower vector");
        return new BlockPos(
                list.m_128763_(0), list.m_128763_(1), list.m_128763_(2));
    }

    /**
     * Does all admission checks and returns a ready but unsaved tower; it changes no stored state,
     * so preflight can call it just to test. The request hash must match the permit, the level
     * must be loaded, and the expiry must be in the future and no further than the permit's
     * maximum lifetime; for example, with the current time at 1000 and a maximum lifetime of 6000,
     * an expiry of 7001 is rejected.
     */
    private ArcaneTowerData.Tower prepare(EncounterPrefabRequest request) throws IOException {
        EncounterPrefabService.TemplatePermit permit = permits.get(request.templateId());
        ServerLevel level = level(request);
        if (authority == null || permit == null || !permit.source().contentHash().equals(request.templateHash())
                || level == null || request.expiresAtGameTime() <= level.m_46467_()
                || request.expiresAtGameTime() - level.m_46467_() > permit.maxLifetimeTicks()
                || owner(request) != EncounterPrefabService.OwnerState.VALID) throw new IOException("Tower admission rejected");
        Plan plan = plan(permit, level);
        // The transform is centred on the request origin with the request's rotation and mirror,
        // and the transformed cells are sorted by y again because rotation and mirroring can
        // reorder them.
        StructureTransform transform = StructureTransform.centered(request.origin(),
                request.rotation(), Rotation.NONE, request.mirror(), plan.size());
        LightweightStructure.Cell[] cells = Arrays.stream(plan.local())
                .map(cell -> new LightweightStructure.Cell(transform.transformBlock(cell.position()),
                        transform.transformState(cell.state())))
                .sorted(Comparator.comparingInt(cell -> cell.position().m_123342_()))
                .toArray(LightweightStructure.Cell[]::new);
        BlockPos core = transform.transformBlock(permit.localCore());
        BlockPos orb = transform.transformBlock(Objects.requireNonNull(permit.localOrb()));
        List<EncounterPrefabNode.Binding> weak = permit.localWeakPoints().stream()
                .map(transform::transformBlock).map(pos -> new EncounterPrefabNode.Binding(pos, null)).toList();
        // The tower bounds cover both the transformed structure and every node box, so audits and
        // chunk suspension also consider node space that sticks out of the structure.
        AABB bounds = AABB.m_82321_(StructureBounds.transformed(transform));
        for (AABB box : nodeBoxes(core, orb, weak)) bounds = bounds.m_82367_(box);
        ArcaneTowerData.Tower tower = new ArcaneTowerData.Tower(request, cells, core, orb, weak, bounds,
                permit.executionProfile(request.towerId()).blockMultiplier(),
                level.m_46467_() + 40L);
        if (!auditSite(tower)) throw new IOException("Tower site/permission rejected");
        for (LightweightStructure.Cell cell : cells) {
            // Every cell target must be loaded, replaceable vegetation or similar, and free of a
            // block entity; occupied ground rejects the tower rather than being overwritten.
            if (!replaceable(level, cell.position())) throw new IOException("Tower write occupied");
        }
        for (AABB box : nodeBoxes(core, orb, weak)) {
            // Turns a double box into a whole-block range with ceil(max) - 1 as the upper corner,
            // so a box from 2.0 to 5.0 in x checks blocks 2, 3 and 4, and a box ending at 5.5 also
            // checks block 5.
            for (BlockPos pos : BlockPos.m_121940_(
                    BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(Math.ceil(box.f_82291_) - 1, Math.ceil(box.f_82292_) - 1,
                            Math.ceil(box.f_82293_) - 1))) {
                if (!replaceable(level, pos)) throw new IOException("Tower node space occupied");
            }
        }
        return tower;
    }

    /**
     * Node boxes in a fixed order: core, orb, then each weak-point anchor.
     */
    private static List<AABB> nodeBoxes(BlockPos core, BlockPos orb,
                                        List<EncounterPrefabNode.Binding> weak) {
        ArrayList<AABB> result = new ArrayList<>();
        result.add(ArcaneTowerPlacement.nodeBox(core, SageArcaneTowerNodeEntity.Role.CORE));
        result.add(ArcaneTowerPlacement.nodeBox(orb, SageArcaneTowerNodeEntity.Role.ORB));
        weak.forEach(point -> result.add(ArcaneTowerPlacement.nodeBox(point.anchor(),
                SageArcaneTowerNodeEntity.Role.WEAK_POINT)));
        return result;
    }

    /**
     * Repeating the identical request reports the stored result instead of preparing again:
     * cancelled when it is stopping or stopped, otherwise acceptable. A different request under
     * the same tower id is a collision.
     */
    public EncounterPrefabService.Result preflight(EncounterPrefabRequest request) {
        if (contains(request.towerId())) {
            EncounterPrefabService.Snapshot old = snapshot(request.towerId());
            if (!old.request().equals(request)) return new EncounterPrefabService.Result(
                    EncounterPrefabService.Status.REJECTED, request.towerId(), null,
                    "Tower identity collision");
            if (old.state() == EncounterPrefabJournal.State.STOPPING
                    || old.state() == EncounterPrefabJournal.State.STOPPED)
                return new EncounterPrefabService.Result(EncounterPrefabService.Status.CANCELLED,
                        request.towerId(), null, old.reason());
            return new EncounterPrefabService.Result(EncounterPrefabService.Status.ACCEPTABLE,
                    request.towerId(), request.towerId(), "Already admitted");
        }
        try {
            // The prepared tower is discarded; only the question of whether it could be admitted
            // is answered.
            prepare(request);
            return new EncounterPrefabService.Result(EncounterPrefabService.Status.ACCEPTABLE,
                    request.towerId(), null, "");
        } catch (IOException | RuntimeException failure) {
            return new EncounterPrefabService.Result(EncounterPrefabService.Status.REJECTED,
                    request.towerId(), null, failure.getMessage());
        }
    }

    /**
     * Idempotent for the same request: an already known tower returns accepted or cancelled
     * without preparing again. Otherwise the tower is prepared again, because the world may have
     * changed since preflight, and the authority's mayCommit must agree before it is stored.
     */
    public EncounterPrefabService.Result commit(EncounterPrefabRequest request) throws IOException {
        if (contains(request.towerId())) {
            EncounterPrefabService.Snapshot old = snapshot(request.towerId());
            if (!old.request().equals(request)) throw new IOException("Tower identity collision");
            return new EncounterPrefabService.Result(old.state() == EncounterPrefabJournal.State.STOPPING
                    || old.state() == EncounterPrefabJournal.State.STOPPED
                    ? EncounterPrefabService.Status.CANCELLED
                    : EncounterPrefabService.Status.ACCEPTED, request.towerId(),
                    request.towerId(), old.reason());
        }
        ArcaneTowerData.Tower tower = prepare(request);
        if (!authority.mayCommit(Objects.requireNonNull(level(request)), request))
            throw new IOException("Tower release not consumed");
        // Spreads first audits over 1 to 20 ticks by tower id hash; floorMod keeps negative hashes
        // in range, so a hash of -7 gives 13 and an audit 14 ticks after commit.
        tower.nextAudit = Objects.requireNonNull(level(request)).m_46467_() + 1
                + Math.floorMod(request.towerId().hashCode(), 20);
        data.towers.put(request.towerId(), tower);
        data.m_77762_();
        // The preview batch sends every cell at sequence 0 before any block is placed.
        ArcaneTowerVisuals.begin(level(request), tower, false);
        ArcaneTowerVisuals.batch(level(request), tower, PacketPrefabVisualBatch.Kind.PREVIEW, 0,
                tower.construction.cells());
        return new EncounterPrefabService.Result(EncounterPrefabService.Status.ACCEPTED,
                request.towerId(), request.towerId(), "");
    }

    /**
     * Stopping an unknown tower id still records a STOPPED snapshot, so a stop that arrives before
     * or instead of commit makes later preflight and commit calls for that request return
     * cancelled for the retention period.
     */
    public EncounterPrefabService.Snapshot stop(EncounterPrefabRequest request, String reason)
            throws IOException {
        ArcaneTowerData.Tower tower = data.towers.get(request.towerId());
        if (tower != null) {
            if (!tower.request.equals(request)) throw new IOException("Tower identity collision");
            stop(tower, reason);
            return snapshot(request.towerId());
        }
        EncounterPrefabService.Snapshot previous = ended.get(request.towerId());
        if (previous != null && !previous.request().equals(request))
            throw new IOException("Tower identity collision");
        EncounterPrefabService.Snapshot result = new EncounterPrefabService.Snapshot(request,
                EncounterPrefabJournal.State.STOPPED, request.towerId(), request.templateHash(),
                request.origin(), null, null, null, false, false, 0L, reason, List.of());
        rememberEnd(result);
        return result;
    }

    /**
     * Does nothing for a tower that is already stopping, so the first reason is kept. It ends the
     * build visuals as cancelled and starts removal visuals; the blocks themselves are removed
     * later by tick.
     */
    private void stop(ArcaneTowerData.Tower tower, String reason) {
        if (tower.stopping()) return;
        tower.state = EncounterPrefabJournal.State.STOPPING;
        tower.reason = reason;
        tower.siteValid = false;
        data.m_77762_();
        ServerLevel level = level(tower.request);
        if (level != null) {
            ArcaneTowerVisuals.end(level, tower, false, PacketPrefabVisualEnd.Result.CANCELLED);
            ArcaneTowerVisuals.begin(level, tower, true);
        }
    }

    @Nullable
    public EncounterPrefabService.Snapshot snapshot(UUID id) {
        ArcaneTowerData.Tower tower = data.towers.get(id);
        if (tower == null) return ended.get(id);
        // Deployment readiness needs a running, completely built tower whose site passed its last
        // audit and whose owner is still valid; availability adds the ACTIVE state and live,
        // matching nodes.
        boolean ready = !tower.stopping() && tower.complete && tower.siteValid
                && owner(tower.request) == EncounterPrefabService.OwnerState.VALID;
        return new EncounterPrefabService.Snapshot(tower.request, tower.state, id,
                tower.request.templateHash(), tower.core, tower.orb, tower.coreId, tower.orbId,
                ready, ready && tower.state == EncounterPrefabJournal.State.ACTIVE
                && nodesValid(tower), 0L, tower.reason, tower.weak);
    }

    @Nullable
    public EncounterPrefabService.NodeSnapshot nodeSnapshot(UUID id) {
        ArcaneTowerData.Tower tower = data.towers.get(id);
        if (tower == null) return null;
        return new EncounterPrefabService.NodeSnapshot(tower.request, tower.state,
                tower.core, tower.orb, tower.coreId, tower.orbId, tower.weak);
    }

    public List<EncounterPrefabService.Snapshot> snapshots() {
        return data.towers.keySet().stream().map(this::snapshot).toList();
    }

    public List<EncounterPrefabRequest> reservedSites() {
        return data.towers.values().stream().map(tower -> tower.request).toList();
    }

    @Nullable
    public AABB bounds(EncounterPrefabRequest request) {
        ArcaneTowerData.Tower tower = data.towers.get(request.towerId());
        return tower != null && tower.request.equals(request) ? tower.bounds : null;
    }

    /**
     * The first successful call binds the ids, with weak ids matched to anchors by list position;
     * later calls succeed only when they repeat exactly the same ids in the same order. All ids
     * must be non-null and distinct, and the weak count must equal the tower's weak point count.
     */
    public boolean attachNodeIds(UUID id, UUID core, UUID orb, List<UUID> weak) {
        ArcaneTowerData.Tower tower = data.towers.get(id);
        if (tower == null || !snapshot(id).deploymentReady() || weak.size() != tower.weak.size())
            return false;
        HashSet<UUID> ids = new HashSet<>();
        ids.add(core);
        ids.add(orb);
        ids.addAll(weak);
        if (ids.contains(null) || ids.size() != 2 + weak.size()) return false;
        if (tower.coreId == null && tower.orbId == null) {
            tower.coreId = core;
            tower.orbId = orb;
            tower.weak = IntStream.range(0, weak.size()).mapToObj(index ->
                    new EncounterPrefabNode.Binding(tower.weak.get(index).anchor(),
                            weak.get(index))).toList();
            data.m_77762_();
            return true;
        }
        return core.equals(tower.coreId) && orb.equals(tower.orbId)
                && weak.equals(tower.weak.stream().map(EncounterPrefabNode.Binding::entityId).toList());
    }

    /**
     * Activation is refused until the tower is deployment ready and its nodes check out; it marks
     * the tower established, which is what lets it survive recover and resume as ACTIVE after a
     * suspension.
     */
    public boolean activate(UUID id) {
        ArcaneTowerData.Tower tower = data.towers.get(id);
        if (tower == null || !snapshot(id).deploymentReady() || !nodesValid(tower)) return false;
        tower.state = EncounterPrefabJournal.State.ACTIVE;
        tower.established = true;
        data.m_77762_();
        return true;
    }

    /**
     * Bit i of destroyed skips slot i, where slot 0 is the core, slot 1 the orb and slots 2 to 5
     * the weak points in order. Each remaining slot must resolve to a live node entity that
     * matches this request, core id and position; when all six bits are set (63) the nodes count
     * as invalid.
     */
    private boolean nodesValid(ArcaneTowerData.Tower tower) {
        ServerLevel level = level(tower.request);
        if (level == null || tower.coreId == null || tower.orbId == null || tower.destroyed == 63)
            return false;
        for (int i = 0; i < 6; i++) {
            if ((tower.destroyed & 1 << i) != 0) continue;
            UUID id = i == 0 ? tower.coreId : i == 1 ? tower.orbId : tower.weak.get(i - 2).entityId();
            Entity entity = id == null ? null : level.m_8791_(id);
            if (!(entity instanceof EncounterPrefabNode node) || !entity.m_6084_()) return false;
            if (i < 2) {
                if (!node.matchesEncounter(tower.request, tower.coreId, i == 0,
                        i == 0 ? tower.core : tower.orb)) return false;
            } else if (!node.matchesWeakPoint(tower.request, tower.coreId, tower.weak.get(i - 2).anchor()))
                return false;
        }
        return true;
    }

    public int destroyedNodes(UUID id) {
        ArcaneTowerData.Tower tower = data.towers.get(id);
        return tower == null ? 0 : tower.destroyed;
    }

    /**
     * Runs at most once per 20 ticks for an established, running tower. Each cell's region sets a
     * bit; a region whose cells are all reported by m_60795_ is added to destroyed. For example,
     * if region 2's cells are all cleared, regions has bit 4 and present lacks it, so 4 is OR-ed
     * in. Bits are only ever added, and any unloaded cell aborts the pass with the old value.
     */
    public int reconcileStructure(UUID id) {
        ArcaneTowerData.Tower tower = data.towers.get(id);
        if (tower == null || tower.stopping() || !tower.established)
            return destroyedNodes(id);
        ServerLevel level = level(tower.request);
        if (level == null || level.m_46467_() < tower.nextStructure) return tower.destroyed;
        tower.nextStructure = level.m_46467_() + 20L;
        int regions = 0;
        int present = 0;
        for (LightweightStructure.Cell cell : tower.construction.cells()) {
            if (!level.m_46805_(cell.position())) return tower.destroyed;
            int bit = 1 << SageTowerStructure.region(tower.request, cell.position());
            regions |= bit;
            if (!level.m_8055_(cell.position()).m_60795_()) present |= bit;
        }
        int destroyed = tower.destroyed | regions & ~present;
        if (destroyed != tower.destroyed) {
            tower.destroyed = destroyed;
            data.m_77762_();
        }
        return destroyed;
    }

    public boolean owns(ServerLevel level, EncounterPrefabRequest request, UUID operation,
                        BlockPos pos) {
        ArcaneTowerData.Tower tower = data.towers.get(request.towerId());
        // Ownership is claimed only for an active, complete tower with a valid site, an operation
        // id equal to the tower id, the right dimension and time before expiry, and only for a
        // construction cell whose block still matches.
        if (tower == null || !tower.request.equals(request) || !request.towerId().equals(operation)
                || !request.dimension().equals(level.m_46472_().m_135782_())
                || tower.state != EncounterPrefabJournal.State.ACTIVE || !tower.complete
                || !tower.siteValid || level.m_46467_() >= request.expiresAtGameTime()) return false;
        Integer index = tower.construction.indexOf(pos);
        return index != null && matches(level, tower, index);
    }

    public List<EncounterPrefabService.OwnedSurface> surface(ServerLevel level,
                                                             EncounterPrefabRequest request,
                                                             UUID operation, int limit) {
        ArcaneTowerData.Tower tower = data.towers.get(request.towerId());
        // Returns an empty list when the tower has more cells than the limit rather than a
        // truncated surface; otherwise only cells that still match the world are listed.
        if (tower == null || tower.construction.cells().size() > limit
                || !tower.request.equals(request) || !request.towerId().equals(operation)
                || !request.dimension().equals(level.m_46472_().m_135782_())
                || !snapshot(request.towerId()).available()) return List.of();
        ArrayList<EncounterPrefabService.OwnedSurface> result = new ArrayList<>();
        for (int i = 0; i < tower.construction.cells().size(); i++) {
            if (matches(level, tower, i)) result.add(new EncounterPrefabService.OwnedSurface(
                    tower.construction.cells().get(i).position(),
                    tower.construction.cells().get(i).state()));
        }
        return List.copyOf(result);
    }

    private static boolean matches(ServerLevel level, ArcaneTowerData.Tower tower, int index) {
        return LightweightConstruction.matches(level, tower.construction, index);
    }

    /**
     * Processes towers under one shared budget, at most 256 units per call, and a time budget
     * shared by audits, building and removal. The tower list is copied first because finished
     * removals take towers out of the store during the loop. Returns the units spent.
     */
    public int tick(int budget) {
        long now = server.m_129783_().m_46467_();
        // Purges retained end snapshots once their expiry time is reached.
        endedUntil.entrySet().removeIf(entry -> {
            if (now < entry.getValue()) return false;
            ended.remove(entry.getKey());
            return true;
        });
        ArrayList<ArcaneTowerData.Tower> towers = new ArrayList<>(data.towers.values());
        int spent = 0;
        LightweightConstruction.Budget work = new LightweightConstruction.Budget(budget,
                2_000_000L);
        for (int n = 0; n < towers.size(); n++) {
            ArcaneTowerData.Tower tower = towers.get((roundRobin + n) % towers.size());
            boolean wasStopping = tower.stopping();
            ServerLevel level = level(tower.request);
            if (!tower.stopping()) {
                EncounterPrefabService.OwnerState owner = owner(tower.request);
                if (owner == EncounterPrefabService.OwnerState.INVALID)
                    stop(tower, "Owner invalid or tower expired");
                else if (owner == EncounterPrefabService.OwnerState.UNLOADED || level == null)
                    suspend(tower);
                else {
                    // Audits are both scheduled, every 20 ticks after the first, and skipped when
                    // the time budget is spent, so a due audit may wait for a later tick.
                    if (level.m_46467_() >= tower.nextAudit && work.withinTime()) {
                        tower.siteValid = auditSite(tower);
                        tower.nextAudit = level.m_46467_() + 20L;
                    }
                    if (!tower.siteValid) suspend(tower);
                    else if (tower.state == EncounterPrefabJournal.State.SUSPENDED) {
                        // A suspended tower that passes resumes as ACTIVE once established,
                        // otherwise as BUILDING so placement continues.
                        tower.state = tower.established ? EncounterPrefabJournal.State.ACTIVE
                                : EncounterPrefabJournal.State.BUILDING;
                        data.m_77762_();
                    }
                }
            }
            int remaining = Math.min(256, budget) - spent;
            if (remaining <= 0 || !work.withinTime()) continue;
            if (tower.stopping()) {
                // Removal waits one call after a stop, because wasStopping was captured before
                // this pass's checks, and then runs no sooner than the retraction profile's
                // process interval.
                if (!wasStopping || level != null && level.m_46467_() < tower.nextRemove) continue;
                JobExecutionProfile profile = authority == null ? JobExecutionProfile.normal()
                        : authority.retractionProfile();
                // A negative retraction multiplier means no per-tick cap besides the remaining
                // budget; otherwise the configured blocks per tick are scaled and rounded up, with
                // at least one, so 40 with a multiplier of 0.5 gives 20.
                int batch = profile.blockMultiplier() < 0.0F ? remaining : Math.max(1,
                        (int) Math.ceil(Config.read(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick)
                                * profile.blockMultiplier()));
                if (level != null) tower.nextRemove = level.m_46467_() + profile.processInterval();
                spent += remove(tower, work, Math.min(remaining, batch));
            } else if (tower.state == EncounterPrefabJournal.State.BUILDING && !tower.complete
                    && level != null && level.m_46467_() >= tower.buildAfter) {
                // Building places at least three blocks per turn, or the rounded-up multiplier
                // when larger, so a multiplier of 1.5 gives 3 and 8 gives 8.
                int batch = Math.max(3, (int) Math.ceil(tower.multiplier));
                spent += build(level, tower, work, Math.min(remaining, batch));
            }
        }
        if (!towers.isEmpty()) roundRobin = (roundRobin + 1) % towers.size();
        return spent;
    }

    /**
     * Always clears siteValid, and changes and saves the state only when the tower was not already
     * suspended.
     */
    private void suspend(ArcaneTowerData.Tower tower) {
        tower.siteValid = false;
        if (tower.state != EncounterPrefabJournal.State.SUSPENDED) {
            tower.state = EncounterPrefabJournal.State.SUSPENDED;
            data.m_77762_();
        }
    }

    /**
     * mayPlace refuses once the tower is stopping, while mayRemove does not, so removal can
     * proceed on a stopped tower while placement halts.
     */
    private LightweightConstruction.Policy policy(ArcaneTowerData.Tower tower) {
        return new LightweightConstruction.Policy() {
            @Override public boolean continueBuilding() {
                return !tower.stopping();
            }

            @Override public boolean mayPlace(ServerLevel level, BlockPos pos) {
                return authority != null && !tower.stopping()
                        && authority.mayOccupy(level, tower.request, pos);
            }

            @Override public boolean mayRemove(ServerLevel level, BlockPos pos) {
                return authority != null && authority.mayOccupy(level, tower.request, pos);
            }

            @Override public boolean mayReplace(ServerLevel level, BlockPos pos) {
                return ArcaneTowerVegetation.mayReplace(level.m_8055_(pos));
            }

            // After settling the placed position, double plants directly above and below are
            // settled too when they lie inside the tower bounds, are loaded and replaceable, and
            // may be occupied, so a half-cleared two-block plant is handled as well.
            @Override public boolean settle(ServerLevel level, BlockPos pos) {
                if (!PrefabWorldMutator.settleNeighbors(level, tower.request.towerId(),
                        pos, false)) return false;
                for (BlockPos neighbor : List.of(pos.m_7494_(), pos.m_7495_())) {
                    if (tower.bounds.m_82390_(Vec3.m_82512_(neighbor))
                            && level.m_46805_(neighbor)
                            && level.m_8055_(neighbor).m_60734_() instanceof DoublePlantBlock
                            && replaceable(level, neighbor)
                            && authority.mayOccupy(level, tower.request, neighbor))
                        PrefabWorldMutator.settleNeighbors(level, tower.request.towerId(),
                                neighbor, false);
                }
                return true;
            }
        };
    }

    private int build(ServerLevel level, ArcaneTowerData.Tower tower,
                      LightweightConstruction.Budget work, int placementLimit) {
        // The finally block saves progress even when the build call throws, so already placed
        // cells stay recorded.
        LightweightConstruction.Result result;
        try {
            result = LightweightConstruction.build(level, tower.construction, work,
                    placementLimit, policy(tower));
        } finally {
            data.m_77762_();
        }
        ArcaneTowerVisuals.batch(level, tower, PacketPrefabVisualBatch.Kind.MATERIALIZED,
                result.sequence(), result.changed());
        // A tower stopped during this batch keeps its stopping state; PAUSED, FAILED and COMPLETE
        // results are ignored for it.
        if (tower.stopping()) return result.spent();
        switch (result.status()) {
            case PAUSED -> suspend(tower);
            case FAILED -> stop(tower, result.reason());
            case COMPLETE -> {
                tower.complete = true;
                ArcaneTowerVisuals.end(level, tower, false, PacketPrefabVisualEnd.Result.COMPLETED);
            }
            default -> {
            }
        }
        return result.spent();
    }

    private int remove(ArcaneTowerData.Tower tower, LightweightConstruction.Budget work,
                       int removalLimit) {
        // The level may be null here; the removal call receives it as is, and visuals are only
        // sent when it exists.
        ServerLevel level = level(tower.request);
        LightweightConstruction.Result result;
        try {
            result = LightweightConstruction.remove(level, tower.construction, work,
                    removalLimit, policy(tower));
        } finally {
            data.m_77762_();
        }
        if (level != null) ArcaneTowerVisuals.batch(level, tower,
                PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED, result.sequence(), result.changed());
        // On completion the end snapshot is taken before the tower leaves the store, since
        // snapshot reads the store and would otherwise find nothing.
        if (result.status() == LightweightConstruction.Status.COMPLETE) {
            tower.state = EncounterPrefabJournal.State.STOPPED;
            if (level != null) ArcaneTowerVisuals.end(level, tower, true,
                    PacketPrefabVisualEnd.Result.COMPLETED);
            rememberEnd(snapshot(tower.request.towerId()));
            data.towers.remove(tower.request.towerId());
            data.m_77762_();
        }
        return result.spent();
    }

    private void rememberEnd(EncounterPrefabService.Snapshot snapshot) {
        ended.put(snapshot.request().towerId(), snapshot);
        endedUntil.put(snapshot.request().towerId(), server.m_129783_().m_46467_() + 200L);
    }

    /**
     * Passes only when the whole bounds lie within the level's height limits and world border and
     * every block in them is loaded, allows spawning and may be occupied by this request; passing
     * also sets siteValid.
     */
    private boolean auditSite(ArcaneTowerData.Tower tower) {
        ServerLevel level = level(tower.request);
        if (level == null || authority == null) return false;
        AABB box = tower.bounds;
        WorldBorder border = level.m_6857_();
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ > level.m_151558_()
                || box.f_82288_ < border.m_61955_() || box.f_82291_ > border.m_61957_()
                || box.f_82290_ < border.m_61956_() || box.f_82293_ > border.m_61958_()) return false;
        for (BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(Math.ceil(box.f_82291_) - 1, Math.ceil(box.f_82292_) - 1,
                        Math.ceil(box.f_82293_) - 1))) {
            if (!level.m_46805_(pos) || !ArcaneTowerPlacement.spawnAllowed(level, pos)
                    || !authority.mayOccupy(level, tower.request, pos.m_7949_())) return false;
        }
        tower.siteValid = true;
        return true;
    }

    /**
     * Checks run in order: no authority or level means UNLOADED, reaching expiry means INVALID,
     * then the authority's verdict. An owner entity that is not found is UNLOADED; one that is not
     * living or not alive is INVALID. Players need the authority's player permission, and other
     * owners need both the checked game rule and Forge's mob-griefing event to allow it.
     */
    private EncounterPrefabService.OwnerState owner(EncounterPrefabRequest request) {
        ServerLevel level = level(request);
        if (authority == null || level == null) return EncounterPrefabService.OwnerState.UNLOADED;
        if (level.m_46467_() >= request.expiresAtGameTime()) return EncounterPrefabService.OwnerState.INVALID;
        EncounterPrefabService.OwnerState valid = authority.validate(level, request);
        if (valid != EncounterPrefabService.OwnerState.VALID) return valid;
        Entity entity = level.m_8791_(request.ownerId());
        if (entity == null) return EncounterPrefabService.OwnerState.UNLOADED;
        if (!(entity instanceof LivingEntity living) || !living.m_6084_())
            return EncounterPrefabService.OwnerState.INVALID;
        if (entity instanceof Player)
            return authority.allowsPlayerOwner(level, request)
                    ? EncounterPrefabService.OwnerState.VALID
                    : EncounterPrefabService.OwnerState.INVALID;
        return level.m_46469_().m_46207_(GameRules.f_46132_)
                && ForgeEventFactory.getMobGriefingEvent(level, entity)
                ? EncounterPrefabService.OwnerState.VALID
                : EncounterPrefabService.OwnerState.INVALID;
    }

    /**
     * Requires a loaded position whose state the vegetation rule allows replacing and that holds
     * no block entity.
     */
    private static boolean replaceable(ServerLevel level, BlockPos pos) {
        return level.m_46805_(pos) && ArcaneTowerVegetation.mayReplace(level.m_8055_(pos))
                && level.m_7702_(pos) == null;
    }

    @Nullable
    private ServerLevel level(EncounterPrefabRequest request) {
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, request.dimension()));
    }

    /**
     * Suspends every running tower in this dimension whose bounds touch the chunk's full-height
     * column, and resets nextAudit to 0 so the site is audited again as soon as the tower is
     * processed.
     */
    public void suspendChunk(ServerLevel level, ChunkPos chunk) {
        for (ArcaneTowerData.Tower tower : data.towers.values()) {
            if (!tower.stopping() && tower.request.dimension().equals(level.m_46472_().m_135782_())
                    && tower.bounds.m_82381_(new AABB(chunk.m_45604_(), level.m_141937_(),
                    chunk.m_45605_(), chunk.m_45608_() + 1, level.m_151558_(),
                    chunk.m_45609_() + 1))) {
                suspend(tower);
                tower.nextAudit = 0L;
            }
        }
    }

    /**
     * Drops all cached and retained state and the authority; recover must run again before the
     * tower store is used.
     */
    public void close() {
        plans.clear();
        permits.clear();
        ended.clear();
        endedUntil.clear();
        authority = null;
        data = null;
    }
}
