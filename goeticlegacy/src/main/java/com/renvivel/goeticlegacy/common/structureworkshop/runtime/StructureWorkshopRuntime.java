/*
 * Runs the server side of the structure workshop. It keeps projects, capture jobs, room pools,
 * assemblies, room compositions, previews and publication state in file-backed stores under the
 * world folder, and keeps block data in a blob store. Player actions check ownership and the
 * tool's inputs, then save a new record. tick() then takes every non-terminal job and every active
 * preview one slice at a time: capturing chunk columns, compiling, placing or cleaning validation
 * copies, and building or removing samples. Chunk tickets are held per operation id, and no slice
 * writes to a chunk until ensureChunk reports it loaded. Publication runs as preflight, then
 * publish, then a loaded-data check, each tied to a settings hash and an approval fingerprint.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedEntity;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitVerifier;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabEntitySpawner;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.common.structureworkshop.CompiledStructureDefinition;
import com.renvivel.goeticlegacy.common.structureworkshop.CompositionPreviewLayout;
import com.renvivel.goeticlegacy.common.structureworkshop.ConnectorPlacement;
import com.renvivel.goeticlegacy.common.structureworkshop.RecursiveAssemblyPlanner;
import com.renvivel.goeticlegacy.common.structureworkshop.StructureAnchorLayout;
import com.renvivel.goeticlegacy.common.structureworkshop.StructureDataPackPublisher;
import com.renvivel.goeticlegacy.common.structureworkshop.StructureWorkshopCompiler;
import com.renvivel.goeticlegacy.common.structureworkshop.WorkshopPublicationBundle;
import com.renvivel.goeticlegacy.common.structureworkshop.compile.CanonicalStructureSnapshot;
import com.renvivel.goeticlegacy.common.structureworkshop.connector.ConnectorResolutionPass;
import com.renvivel.goeticlegacy.common.structureworkshop.connector.StructureWorkshopConnectorBlockEntity;
import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTableProfile;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTier;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.MarkerResolutionPass;
import com.renvivel.goeticlegacy.common.structureworkshop.worldgen.FixedBundleStructure;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogSync;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All mutable state lives in the stores and in the leases map. The synchronized methods and tick()
 * share this instance's monitor, so a player action never runs in the middle of a tick slice.
 */
public final class StructureWorkshopRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(StructureWorkshopRuntime.class);
    /**
     * Positions scanned per capture slice, also bounded by a 2 ms time budget.
     */
    private static final int CAPTURE_POSITIONS_PER_TICK = 4096;
    /**
     * Blocks placed or removed per validation or preview slice.
     */
    private static final int VALIDATION_BLOCKS_PER_TICK = 256;
    /**
     * The upper bound on non-air blocks merged into one compile.
     */
    private static final int MAX_CAPTURED_BLOCKS = 8_000_000;
    /**
     * The ticket is keyed by operation UUID so each job or preview holds its own chunk
     * independently.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_(
            "goeticlegacy:structure_workshop", Comparator.comparing(UUID::toString));
    /**
     * Holds the single runtime published by start and cleared by stop. active() returns null
     * before the first start and after stop.
     */
    private static volatile StructureWorkshopRuntime ACTIVE;

    /**
     * Used to resolve levels by id, look up online players, read the structure registry and loot
     * tables, and read the tick counter that stamps approvals.
     */
    private final MinecraftServer server;
    /**
     * The absolute, normalized world folder. Every store, the blob store, the datapacks folder and
     * the per-revision report files resolve against it.
     */
    private final Path root;
    /**
     * Most records are keyed by a UUID. Module definitions, room compositions and publication
     * states reuse their project's id, and a composition preview reuses the id of the project or
     * assembly it samples.
     */
    private final WorkshopProjectStore projects;
    private final WorkshopJobStore jobs;
    private final WorkshopCaptureTaskStore tasks;
    private final WorkshopPublicationStore publications;
    private final WorkshopRoomCompositionStore roomCompositions;
    private final WorkshopCompositionPreviewStore compositionPreviews;
    private final WorkshopModuleDefinitionStore modules;
    private final WorkshopRoomPoolStore roomPools;
    private final WorkshopAssemblyProjectStore assemblies;
    /**
     * Holds capture parts, piece templates, manifests and compiled definitions. Other records
     * point at these entries through StructureRef.Blob handles returned by put.
     */
    private final StructureBlobStore blobs;
    /**
     * Holds one entry per operation id: a job, a preview, or a per-chunk preview entity lease.
     * Each entry mirrors a ticket that ensureChunk added to that level's chunk source, and release
     * removes both together.
     */
    private final Map<UUID, Lease> leases = new HashMap<>();

    /**
     * Only builds the stores. No record is read here, so start performs the eager reads.
     */
    private StructureWorkshopRuntime(MinecraftServer server) {
        this.server = server;
        // The world directory is resolved once. Every later path is built from this normalized
        // absolute root.
        this.root = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        this.projects = new WorkshopProjectStore(root);
        this.jobs = new WorkshopJobStore(root);
        this.tasks = new WorkshopCaptureTaskStore(root);
        this.publications = new WorkshopPublicationStore(root);
        this.roomCompositions = new WorkshopRoomCompositionStore(root);
        this.compositionPreviews = new WorkshopCompositionPreviewStore(root);
        this.modules = new WorkshopModuleDefinitionStore(root);
        this.roomPools = new WorkshopRoomPoolStore(root);
        this.assemblies = new WorkshopAssemblyProjectStore(root);
        this.blobs = StructureBlobStore.inWorld(root);
    }

    /**
     * Each store's all() is called once before publishing ACTIVE, so unreadable records fail start
     * with an IOException rather than failing later during a tick.
     */
    public static StructureWorkshopRuntime start(MinecraftServer server) throws IOException {
        // Only five of the stores are read before publishing. Capture tasks, publications, room
        // compositions and module definitions are read on demand when an action or tick needs
        // them.
        StructureWorkshopRuntime runtime = new StructureWorkshopRuntime(server);
        runtime.projects.all();
        runtime.jobs.all();
        runtime.compositionPreviews.all();
        runtime.roomPools.all();
        runtime.assemblies.all();
        // ACTIVE is volatile so other threads see the fully constructed runtime.
        ACTIVE = runtime;
        // The log line reads the same stores again to report how many records were recovered.
        LOGGER.info("Structure workshop runtime recovered: projects={}, jobs={}, compositionPreviews={}, roomPools={}, assemblies={}",
                runtime.projects.all().size(), runtime.jobs.all().size(), runtime.compositionPreviews.all().size(),
                runtime.roomPools.all().size(), runtime.assemblies.all().size());
        return runtime;
    }

    /**
     * Chunk tickets are released on stop. Persisted jobs keep their phase and resume from their
     * cursors after the next start.
     */
    public static void stop() {
        // The volatile field is read once, so the null check and clearLeases act on the same
        // instance.
        StructureWorkshopRuntime r = ACTIVE;
        if (r != null) {
            r.clearLeases();
        }
        // ACTIVE is cleared even when no runtime was running. Stored records on disk are left as
        // they are.
        ACTIVE = null;
    }

    @Nullable
    public static StructureWorkshopRuntime active() {
        // Callers must handle null, which is returned before start and after stop.
        return ACTIVE;
    }

    public List<StructureWorkshopProject> projects() throws IOException {
        return projects.all();
    }

    public List<WorkshopJobRecord> jobs() throws IOException {
        return jobs.all();
    }

    /**
     * Each lookup reads through to its store and returns null when no record exists for that id.
     */
    @Nullable
    public StructureWorkshopProject project(UUID id) throws IOException {
        return projects.load(id);
    }

    @Nullable
    public WorkshopPublicationState publication(UUID id) throws IOException {
        return publications.load(id);
    }

    @Nullable
    public WorkshopRoomComposition roomComposition(UUID id) throws IOException {
        return roomCompositions.load(id);
    }

    @Nullable
    public WorkshopCompositionPreview compositionPreview(UUID id) throws IOException {
        return compositionPreviews.load(id);
    }

    @Nullable
    public WorkshopModuleDefinition module(UUID id) throws IOException {
        return modules.load(id);
    }

    @Nullable
    public WorkshopRoomPool roomPool(UUID id) throws IOException {
        return roomPools.load(id);
    }

    @Nullable
    public WorkshopAssemblyProject assembly(UUID id) throws IOException {
        return assemblies.load(id);
    }

    /**
     * Returns true only when both records exist and the last successful receipt still matches the
     * revision, the settings hash and the approval fingerprint. Any exception while computing the
     * fingerprint yields false through currentPublication.
     */
    public boolean publicationCurrent(UUID id) throws IOException {
        StructureWorkshopProject project = projects.load(id);
        WorkshopPublicationState state = publications.load(id);
        return project != null && state != null && currentPublication(state, project);
    }

    /**
     * This administrator path has no ownership or tool check. It returns false for an unknown or
     * already terminal job, so repeated calls change nothing.
     */
    public synchronized boolean adminCancel(UUID id) throws IOException {
        WorkshopJobRecord j = jobs.load(id);
        if (j == null || j.phase().terminal()) {
            return false;
        }
        // The progress counters are kept, so the cancelled record still shows how far the job had
        // reached.
        jobs.save(j.progress(WorkshopJobPhase.CANCELLED, j.taskIndex(), j.pieceIndex(), j.cursor(), j.conflicts()));
        release(id);
        StructureWorkshopProject p = projects.load(j.projectId());
        // The project is touched only while this job is still its active job. A job that a newer
        // compile has replaced leaves the project as it is.
        if (p != null && id.equals(p.activeJob())) {
            // Cancelling clears the active job. Approval survives only when one exists; otherwise
            // the project is re-saved with its current validation.
            projects.save(p.approval() == null ? p.validation(p.validation()) : p.inactivePreservingApproval());
        }
        LOGGER.warn("Workshop job cancelled by administrator: project={}, job={}, phase={}", j.projectId(),
                id, j.phase());
        return true;
    }

    public synchronized void togglePause(ServerPlayer player, ItemStack tool) throws IOException {
        StructureWorkshopProject p = requireCurrent(player, tool);
        // A missing active job id and a missing or terminal job record both report the same error
        // to the player.
        if (p.activeJob() == null) {
            throw new IllegalStateException("no active job");
        }
        WorkshopJobRecord j = jobs.load(p.activeJob());
        if (j == null || j.phase().terminal()) {
            throw new IllegalStateException("no active job");
        }
        // Each running phase maps to its paused phase and back. COMPILING and every other phase
        // reach the default branch and throw, so a compile cannot be paused.
        WorkshopJobPhase next = switch (j.phase()) {
            case CAPTURING -> WorkshopJobPhase.PAUSED_CAPTURE;
            case PAUSED_CAPTURE -> WorkshopJobPhase.CAPTURING;
            case DEPLOYING_VALIDATION -> WorkshopJobPhase.PAUSED_VALIDATION;
            case PAUSED_VALIDATION -> WorkshopJobPhase.DEPLOYING_VALIDATION;
            case CLEANING_VALIDATION -> WorkshopJobPhase.PAUSED_CLEANUP;
            case PAUSED_CLEANUP -> WorkshopJobPhase.CLEANING_VALIDATION;
            default -> throw new IllegalStateException("job cannot be paused in " + j.phase());
        };
        // The lease is released on every toggle; resuming simply re-tickets the chunk on the next
        // tick.
        release(j.id());
        // tick() drives only CAPTURING, DEPLOYING_VALIDATION, CLEANING_VALIDATION and COMPILING. A
        // PAUSED_* phase therefore leaves the job idle while it stays non-terminal.
        jobs.save(j.progress(next, j.taskIndex(), j.pieceIndex(), j.cursor(), j.conflicts()));
        // The same progress record is rebuilt for the tool, so the holder sees the new phase at
        // once rather than at the next 16-tick sync.
        syncTool(tool, p, j.progress(next, j.taskIndex(), j.pieceIndex(), j.cursor(), j.conflicts()));
        LOGGER.info("Workshop job pause toggled: project={}, job={}, phase={}", p.id(), j.id(), next);
    }

    public synchronized UUID beginCompile(ServerPlayer player, ItemStack tool) throws IOException {
        // Only creative-mode players may start a capture. The check runs before any tool state is
        // read.
        if (!player.m_150110_().f_35937_) {
            throw new IllegalStateException("creative mode required");
        }
        AABB box = WorkshopToolState.bounds(tool);
        BlockPos anchor = WorkshopToolState.anchor(tool);
        // The anchor must lie inside the selection, because compile stores it relative to the
        // selection minimum and uses it as the structure anchor.
        if (box == null || anchor == null || !WorkshopToolState.contains(tool, anchor)) {
            throw new IllegalStateException("selection and anchor required");
        }
        // The AABB max is exclusive, so 1 is subtracted to get the inclusive block max. A box from
        // x=0 to 16 gives blocks 0 through 15.
        BlockPos min = new BlockPos((int) box.f_82288_, (int) box.f_82289_, (int) box.f_82290_);
        BlockPos max = new BlockPos((int) box.f_82291_ - 1, (int) box.f_82292_ - 1, (int) box.f_82293_ - 1);
        // The tool's project id decides between a recompile and a new project. A stale id that no
        // longer loads falls through to a new project with a new id.
        UUID projectId = WorkshopToolState.projectId(tool);
        StructureWorkshopProject old = projectId == null ? null : projects.load(projectId);
        // A recompile of an existing project bumps the revision and keeps the id. Any missing
        // project starts at revision 1 with a fresh id.
        long revision = old == null ? 1 : old.revision() + 1;
        projectId = old == null ? UUID.randomUUID() : old.id();
        // Each compile gets a new job id. Capture tasks are saved under it in the loop below
        // before the job record is written, so the job never points at tasks that are not yet on
        // disk.
        UUID jobId = UUID.randomUUID();
        // The tool holds one cell size, and it is used on all three axes of the import grid.
        int cell = WorkshopToolState.cellSize(tool);
        // The project records the player's current dimension. Every later capture slice reads
        // blocks from that dimension, whatever level the player is in by then.
        StructureWorkshopProject project = new StructureWorkshopProject(projectId, player.m_20148_(),
                WorkshopToolState.projectName(tool), player.m_9236_().m_46472_().m_135782_(),
                min, max, anchor, new Vec3i(cell, cell, cell), revision, jobId, 0, null, null, null, null, null);
        // One capture task per chunk column intersecting the selection.
        int index = 0;
        // Chunk coordinates come from an arithmetic shift, so negative coordinates round toward
        // negative infinity. For example, x=-1 gives chunk -1.
        for (int cx = min.m_123341_() >> 4; cx <= (max.m_123341_() >> 4); cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= (max.m_123343_() >> 4); cz++) {
                // Each task box is the selection clipped to one 16-block chunk column over the
                // full height. For x from 10 to 40, the columns are 0 (10..15), 1 (16..31) and 2
                // (32..40).
                BoundingBox b = new BoundingBox(
                        Math.max(min.m_123341_(), cx << 4), min.m_123342_(), Math.max(min.m_123343_(), cz << 4),
                        Math.min(max.m_123341_(), (cx << 4) + 15), max.m_123342_(),
                        Math.min(max.m_123343_(), (cz << 4) + 15));
                // Task indices run from 0 upward, x-major, then z. After the loop, index equals
                // the number of tasks, and that count is stored on the job.
                tasks.save(WorkshopCaptureTask.initial(jobId, index++, new ChunkPos(cx, cz), b));
            }
        }
        // The job starts in CAPTURING at task 0. Its validation target is null, which syncTool
        // uses to tell capture progress from validation progress.
        WorkshopJobRecord job = new WorkshopJobRecord(jobId, projectId, revision, project.dimension(),
                WorkshopJobPhase.CAPTURING, index, 0, 0, 0, null, Rotation.NONE, 0, "");
        // The new project record carries the new revision with compiledRevision 0 and no approval,
        // which makes any earlier approval stale.
        projects.save(project);
        jobs.save(job);
        // The tool is bound to the project id, so a later action reloads this project through
        // requireProjectInputs.
        WorkshopToolState.setProjectId(tool, projectId);
        syncTool(tool, project, job);
        syncCatalog(player, tool);
        LOGGER.info("Workshop compile started: project={}, revision={}, job={}, dimension={}, bounds={}..{}, tasks={}",
                projectId, revision, jobId, project.dimension(), min, max, index);
        // The job id is returned to the caller. The work itself happens in later ticks through
        // capture and compile.
        return jobId;
    }

    public synchronized void beginValidation(ServerPlayer player, ItemStack tool, Rotation rotation) throws IOException {
        StructureWorkshopProject p = requireCurrent(player, tool);
        // Validation needs a successful compile of exactly the current revision.
        if (p.compiledRevision() != p.revision() || p.manifest() == null || p.report() == null || !p.report().successful()) {
            throw new IllegalStateException("current revision is not compiled");
        }
        // Only one validation copy may exist at a time; it must be cleaned before another is
        // placed.
        if (p.validation() != null) {
            throw new IllegalStateException("clean the existing validation copy first");
        }
        UUID id = UUID.randomUUID();
        // The copy is placed from the player's block position. transform later puts the project
        // anchor on exactly this block.
        BlockPos target = player.m_20183_();
        // The job's task count holds the number of pieces for progress display.
        int count = new StructureBundleImporter(blobs).load(p.manifest()).pieces().size();
        WorkshopJobRecord job = new WorkshopJobRecord(id, p.id(), p.revision(), player.m_9236_().m_46472_().m_135782_(),
                WorkshopJobPhase.DEPLOYING_VALIDATION, count, 0, 0, 0, target, rotation, 0, "");
        // The project records the validation job as active. Its validation field stays null until
        // finishValidation stores the placed instance.
        StructureWorkshopProject active = p.active(id);
        jobs.save(job);
        projects.save(active);
        syncTool(tool, active, job);
        LOGGER.info("Workshop validation started: project={}, revision={}, operation={}, target={}, rotation={}",
                p.id(), p.revision(), id, target, rotation);
    }

    public synchronized void beginCleanup(ServerPlayer player, ItemStack tool) throws IOException {
        StructureWorkshopProject p = requireCurrent(player, tool);
        if (p.validation() == null) {
            throw new IllegalStateException("no validation copy");
        }
        // A clean copy cannot be cleaned again. The job record is required because it holds the
        // target and rotation that transform needs to find the placed blocks.
        if (p.validation().cleaned()) {
            throw new IllegalStateException("validation copy is already clean");
        }
        WorkshopJobRecord j = jobs.load(p.validation().operationId());
        if (j == null) {
            throw new IllegalStateException("validation journal missing");
        }
        // The validation job id is reused, restarting at piece 0 and cursor 0 with conflicts
        // reset. Cleanup therefore replays the manifest at the same target and rotation, and takes
        // leases under the same id.
        WorkshopJobRecord cleaning = j.progress(WorkshopJobPhase.CLEANING_VALIDATION, 0, 0, 0, 0);
        // Cleanup keeps an existing approval through a separate project state.
        StructureWorkshopProject active = p.approval() == null ? p.active(j.id()) : p.cleanupActive(j.id());
        jobs.save(cleaning);
        projects.save(active);
        syncTool(tool, active, cleaning);
        LOGGER.info("Workshop validation cleanup started: project={}, operation={}", p.id(), j.id());
    }

    public synchronized void approve(ServerPlayer player, ItemStack tool) throws IOException {
        // Approval itself is validated inside the project's approve method; this only persists the
        // result.
        StructureWorkshopProject p = requireCurrent(player, tool).approve(player.m_20148_(), server.m_129921_());
        // approve on the project also receives the current server tick count along with the
        // approving player's id.
        projects.save(p);
        syncTool(tool, p, null);
        syncCatalog(player, tool);
        LOGGER.info("Workshop revision approved: project={}, revision={}, manifest={}, validation={}",
                p.id(), p.revision(), p.manifest().blobId(), p.validation().operationId());
    }

    public synchronized void syncCatalog(ServerPlayer player, ItemStack tool) throws IOException {
        // Nothing is sent here. The flag makes the player's next catalog request rebuild its pages
        // through sendCatalogPage.
        PacketWorkshopCatalogSync.invalidate(player);
    }

    public synchronized void sendCatalogPage(
            ServerPlayer player, PacketWorkshopCatalogRequest.Kind kind, int requestedPage,
            int pageSize, @Nullable UUID detailId) throws IOException {
        // The full per-owner summary is rebuilt on every page request and then filtered by kind.
        // Page contents always reflect the stores at request time.
        CompoundTag all = catalogSummary(player.m_20148_());
        ListTag source = all.m_128437_("Entries", Tag.TAG_COMPOUND);
        ListTag filtered = new ListTag();
        String expected = kind.name();
        for (int i = 0; i < source.size(); i++) {
            // The match works because catalogSummary writes the kinds MODULE, POOL and ASSEMBLY,
            // which must equal the request enum's constant names.
            if (expected.equals(source.m_128728_(i).m_128461_("Kind"))) {
                // Each matching entry is copied, so the filtered list is independent of the
                // summary tag.
                filtered.add(source.m_128728_(i).m_6426_());
            }
        }
        int total = filtered.size();
        // The ceiling division gives at least one page. For example, total 0 with size 10 gives 1
        // page; total 25 gives 3.
        int pages = Math.max(1, (total + pageSize - 1) / pageSize);
        // The requested page is clamped into the range 0 to pages-1. A zero or negative page size
        // would divide by zero here.
        int page = Math.min(Math.max(0, requestedPage), pages - 1);
        // For example, with 25 entries and a page size of 10, page 2 gives start 20 and end 25.
        // The last page may hold fewer entries than pageSize.
        int start = page * pageSize;
        int end = Math.min(total, start + pageSize);
        CompoundTag payload = new CompoundTag();
        ListTag entries = new ListTag();
        for (int i = start; i < end; i++) {
            // Heavy payloads are removed from list entries and sent only for the detail entry.
            CompoundTag summary = filtered.m_128728_(i).m_6426_();
            summary.m_128473_("Module");
            summary.m_128473_("Pool");
            summary.m_128473_("Assembly");
            summary.m_128473_("Preview");
            entries.add(summary);
        }
        payload.m_128365_("Entries", entries);
        if (detailId != null) {
            // The detail must be in the filtered kind list and belong to this player, since the
            // summary is per owner.
            for (int i = 0; i < filtered.size(); i++) {
                // Entries without an Id are skipped. The detail is searched in the whole filtered
                // list, not just the current page, so the detail entry may come from another page.
                if (filtered.m_128728_(i).m_128403_("Id")
                        && detailId.equals(filtered.m_128728_(i).m_128342_("Id"))) {
                    payload.m_128365_("Detail", enrichCatalogDetail(kind, filtered.m_128728_(i).m_6426_(),
                            player.m_20148_()));
                    break;
                }
            }
        }
        // The packet always echoes detailId. When no matching entry was found, the payload simply
        // has no Detail tag.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketWorkshopCatalogSync(false, kind, page, pages, total, payload, detailId));
    }

    /**
     * Adds editor data and a Problems list of pipe-separated codes to a copied catalog entry. Only
     * the POOL and ASSEMBLY kinds get extra data; any other kind returns with an empty Problems
     * list.
     */
    private CompoundTag enrichCatalogDetail(
            PacketWorkshopCatalogRequest.Kind kind, CompoundTag detail, UUID owner) throws IOException {
        ListTag problems = new ListTag();
        if (kind == PacketWorkshopCatalogRequest.Kind.POOL) {
            ListTag choices = new ListTag();
            Map<UUID, WorkshopModuleDefinition> known = new HashMap<>();
            // Choices are rebuilt from every project on each call. known collects only owned,
            // approved modules whose connector definition matches the current revision, and the
            // pool checks below use it.
            for (StructureWorkshopProject project : projects.all()) {
                // Only the owner's approved modules with connectors for the current revision are
                // offered.
                if (project.owner().equals(owner) && approved(project)) {
                    WorkshopModuleDefinition module = modules.load(project.id());
                    if (module == null || module.projectRevision() != project.revision()) {
                        continue;
                    }
                    known.put(project.id(), module);
                    // Exit-only connectors cannot serve as a pool entry, so they are not choices.
                    for (WorkshopConnector connector : module.connectors()) {
                        if (connector.role() == WorkshopConnector.Role.EXIT) {
                            continue;
                        }
                        CompoundTag choice = new CompoundTag();
                        choice.m_128362_("ModuleId", project.id());
                        choice.m_128359_("ModuleName", project.name());
                        choice.m_128365_("Connector", connector.save());
                        // Remaining outputs count every other connector that is not entry-only, so
                        // an entry-capable connector with outputs is not terminal.
                        long outputs = module.connectors().stream()
                                .filter(other -> !other.id().equals(connector.id())
                                        && other.role() != WorkshopConnector.Role.ENTRY).count();
                        // For example, take connectors A (neither ENTRY nor EXIT), B (EXIT) and C
                        // (ENTRY). Choice A counts only B and gets 1. Choice C counts A and B and
                        // gets 2. B is never a choice.
                        choice.m_128405_("RemainingOutputs", (int) outputs);
                        choices.add(choice);
                    }
                }
            }
            detail.m_128365_("Choices", choices);
            // The pool is parsed back from the entry's embedded Pool tag, which catalogSummary
            // writes for every POOL entry.
            WorkshopRoomPool pool = WorkshopRoomPool.load(detail.m_128469_("Pool"));
            for (WorkshopRoomPool.Entry entry : pool.entries()) {
                WorkshopModuleDefinition module = known.get(entry.moduleProject());
                // An entry whose module is missing from known is reported as MISSING_MODULE. That
                // covers a deleted module, an unapproved one, and one without connectors for its
                // current revision.
                if (module == null) {
                    problems.add(StringTag.m_129297_("MISSING_MODULE|" + entry.moduleProject()
                            + "|" + entry.entryConnector()));
                    continue;
                }
                // The closure test uses the same known map, so it sees only modules that passed
                // the filter above.
                boolean closure = RecursiveAssemblyPlanner.isValidClosure(entry, known);
                // A terminal entry must close the branch, and a non-terminal one must leave an
                // output open; a mismatch is reported both ways.
                if (entry.terminal() != closure) {
                    problems.add(StringTag.m_129297_((entry.terminal()
                            ? "CLOSURE_HAS_OUTPUTS" : "EXTENSION_HAS_NO_OUTPUT")
                            + "|" + entry.moduleProject() + "|" + entry.entryConnector()));
                }
            }
        } else if (kind == PacketWorkshopCatalogRequest.Kind.ASSEMBLY) {
            // Module values carry the full saved module definition, and pool values carry only id,
            // name and revision. This is the data the assembly editor offers for binding.
            ListTag moduleValues = new ListTag();
            ListTag poolValues = new ListTag();
            Map<UUID, WorkshopModuleDefinition> known = new HashMap<>();
            for (StructureWorkshopProject project : projects.all()) {
                if (project.owner().equals(owner) && approved(project)) {
                    WorkshopModuleDefinition module = modules.load(project.id());
                    if (module == null || module.projectRevision() != project.revision()) {
                        continue;
                    }
                    known.put(project.id(), module);
                    CompoundTag value = new CompoundTag();
                    value.m_128362_("Id", project.id());
                    value.m_128359_("Name", project.name());
                    value.m_128365_("Module", module.save());
                    moduleValues.add(value);
                }
            }
            for (WorkshopRoomPool pool : roomPools.all()) {
                if (pool.owner().equals(owner)) {
                    CompoundTag value = new CompoundTag();
                    value.m_128362_("Id", pool.id());
                    value.m_128359_("Name", pool.name());
                    value.m_128356_("Revision", pool.revision());
                    poolValues.add(value);
                }
            }
            detail.m_128365_("Modules", moduleValues);
            detail.m_128365_("Pools", poolValues);
            // The assembly is parsed from the entry's embedded Assembly tag. A root that is not an
            // approved module with current connectors is reported as MISSING_ROOT.
            WorkshopAssemblyProject assembly = WorkshopAssemblyProject.load(detail.m_128469_("Assembly"));
            if (!known.containsKey(assembly.rootModule())) {
                problems.add(StringTag.m_129297_("MISSING_ROOT|" + assembly.rootModule()));
            }
            for (WorkshopAssemblyProject.Binding binding : assembly.bindings()) {
                WorkshopModuleDefinition module = known.get(binding.moduleProject());
                if (module == null) {
                    problems.add(StringTag.m_129297_("MISSING_MODULE|" + binding.moduleProject()
                            + "|" + binding.connectorId()));
                    continue;
                }
                // The connector is looked up by id within the bound module. A missing connector
                // and an entry-only connector are reported separately, and the pool check below
                // still runs in either case.
                WorkshopConnector connector = module.connectors().stream()
                        .filter(value -> value.id().equals(binding.connectorId())).findFirst().orElse(null);
                if (connector == null) {
                    problems.add(StringTag.m_129297_("MISSING_CONNECTOR|" + binding.moduleProject()
                            + "|" + binding.connectorId()));
                } else if (connector.role() == WorkshopConnector.Role.ENTRY) {
                    problems.add(StringTag.m_129297_("ENTRY_BOUND_AS_OUTPUT|" + binding.moduleProject()
                            + "|" + binding.connectorId()));
                }
                // Closed bindings have no pool, so they are exempt from the pool check.
                if (!binding.closed() && roomPools.load(binding.poolId()) == null) {
                    problems.add(StringTag.m_129297_("MISSING_POOL|" + binding.poolId()));
                }
            }
            WorkshopModuleDefinition root = known.get(assembly.rootModule());
            if (root != null) {
                // Entry-only root connectors are skipped, since the assembly enters the root
                // through them and never opens them as outputs.
                for (WorkshopConnector connector : root.connectors()) {
                    if (connector.role() == WorkshopConnector.Role.ENTRY) {
                        continue;
                    }
                    // A non-entry root connector counts as configured when it is bound, closed, or
                    // has a default pool; otherwise the assembly is reported as open.
                    boolean configured = assembly.bindings().stream().anyMatch(other ->
                            other.moduleProject().equals(root.projectId())
                                    && other.connectorId().equals(connector.id()))
                            || connector.defaultPool().isPresent();
                    if (!configured) {
                        problems.add(StringTag.m_129297_("OPEN_ROOT_CONNECTOR|" + root.projectId()
                                + "|" + connector.id()));
                    }
                }
            }
        }
        // The Problems list is attached for every kind, empty when nothing was found.
        detail.m_128365_("Problems", problems);
        return detail;
    }

    public synchronized void selectProject(ServerPlayer player, ItemStack tool, UUID projectId) throws IOException {
        StructureWorkshopProject project = projects.load(projectId);
        // Ownership is strict here, with no permission-level override, unlike
        // requireProjectInputs.
        if (project == null || !project.owner().equals(player.m_20148_())) {
            throw new IllegalArgumentException("workshop project not found");
        }
        // The tool is overwritten with the stored selection, anchor, name and cell size, so later
        // requireProjectInputs calls match again.
        WorkshopToolState.loadProject(tool, project.id(), project.name(), project.min(), project.max(),
                project.anchor(), project.cellSize().m_123341_());
        // The active job is loaded so that the tool shows live progress when a job is still
        // running.
        syncTool(tool, project, project.activeJob() == null ? null : jobs.load(project.activeJob()));
        LOGGER.info("Workshop current project selected: owner={}, project={}, revision={}",
                player.m_20148_(), project.id(), project.revision());
    }

    public synchronized void renameModuleProject(
            ServerPlayer player, ItemStack tool, UUID projectId, String requestedName) throws IOException {
        StructureWorkshopProject project = projects.load(projectId);
        if (project == null || !project.owner().equals(player.m_20148_())) {
            throw new IllegalArgumentException("workshop project not found");
        }
        String name = objectName(requestedName);
        // Only the name changes. Revision, compiled outputs, validation and approval are carried
        // over, so approval survives a rename.
        project = new StructureWorkshopProject(project.id(), project.owner(), name, project.dimension(),
                project.min(), project.max(), project.anchor(), project.cellSize(), project.revision(),
                project.activeJob(), project.compiledRevision(), project.manifest(), project.definition(),
                project.report(), project.validation(), project.approval());
        projects.save(project);
        // Only the tool passed in is renamed. Any other tool bound to this project keeps the old
        // name and fails the name check in requireProjectInputs until the project is selected
        // again.
        if (projectId.equals(WorkshopToolState.projectId(tool))) {
            WorkshopToolState.setProjectName(tool, name);
        }
        syncCatalog(player, tool);
    }

    public synchronized void deleteModuleProject(
            ServerPlayer player, ItemStack tool, UUID projectId) throws IOException {
        StructureWorkshopProject project = projects.load(projectId);
        if (project == null || !project.owner().equals(player.m_20148_())) {
            throw new IllegalArgumentException("workshop project not found");
        }
        // Deletion is refused while anything still depends on the module: an active job, an
        // uncleaned validation, a placed sample, a pool entry, an assembly or a room composition.
        if (project.activeJob() != null) {
            throw new IllegalStateException("finish or cancel the active module task before deleting it");
        }
        if (project.validation() != null && !project.validation().cleaned()) {
            throw new IllegalStateException("clean the module validation copy before deleting it");
        }
        // A module's own composition sample is stored under the project id. It blocks deletion
        // while it is still building, cleaning or placed.
        WorkshopCompositionPreview preview = compositionPreviews.load(projectId);
        if (preview != null && (preview.phase().active() || preview.phase().placed())) {
            throw new IllegalStateException("clean the module sample before deleting it");
        }
        for (WorkshopRoomPool pool : roomPools.all()) {
            for (WorkshopRoomPool.Entry entry : pool.entries()) {
                if (entry.moduleProject().equals(projectId)) {
                    throw new IllegalStateException("module is still used by room pool: " + pool.name());
                }
            }
        }
        for (WorkshopAssemblyProject assembly : assemblies.all()) {
            if (assembly.rootModule().equals(projectId)
                    || assembly.bindings().stream().anyMatch(value -> value.moduleProject().equals(projectId))) {
                throw new IllegalStateException("module is still used by assembly: " + assembly.name());
            }
        }
        // Room compositions are keyed by their core project, so every other project's composition
        // is scanned for this module as a fallback or an alternative.
        for (StructureWorkshopProject other : projects.all()) {
            if (other.id().equals(projectId)) {
                continue;
            }
            WorkshopRoomComposition composition = roomCompositions.load(other.id());
            if (composition != null && composition.slots().stream().anyMatch(slot ->
                    slot.fallbackProject().equals(projectId) || slot.alternatives().stream()
                            .anyMatch(candidate -> candidate.projectId().equals(projectId)))) {
                throw new IllegalStateException("module is still used by room composition: " + other.name());
            }
        }
        // The dependent records are deleted before the project itself.
        modules.delete(projectId);
        roomCompositions.delete(projectId);
        compositionPreviews.delete(projectId);
        publications.delete(projectId);
        projects.delete(projectId);
        // When the deleted project is the one on the tool, the tool is reset to a new module.
        if (projectId.equals(WorkshopToolState.projectId(tool))) {
            WorkshopToolState.newModule(tool);
        }
        syncCatalog(player, tool);
    }

    public synchronized void saveConnector(
            ServerPlayer player, ItemStack tool, String requestedId, String type,
            WorkshopConnector.Role role) throws IOException {
        StructureWorkshopProject project = requireProjectInputs(player, tool, false);
        // The connector position and face come from the tool's current selection, not from the
        // request.
        BlockPos world = WorkshopToolState.connectorTarget(tool);
        Direction facing = WorkshopToolState.connectorFacing(tool);
        if (world == null || facing == null) {
            throw new IllegalStateException("select a connector face in the world first");
        }
        // The marker is read from the project's dimension, not the player's level. The selected
        // block must hold a connector block entity there.
        if (!(level(project.dimension()).m_7702_(world)
                instanceof StructureWorkshopConnectorBlockEntity marker)) {
            throw new IllegalStateException("connector marker is missing from the master structure");
        }
        // Connector positions are stored relative to project.min.
        BlockPos local = world.m_121996_(project.min());
        // Ids are normalized to lower case and stripped, and a blank id gets the next free
        // connector_N.
        String id = requestedId == null ? "" : requestedId.strip().toLowerCase(Locale.ROOT);
        WorkshopModuleDefinition old = modules.load(project.id());
        List<WorkshopConnector> connectors = new ArrayList<>();
        // Connectors saved for an older revision are discarded instead of carried forward.
        if (old != null && old.projectRevision() == project.revision()) {
            connectors.addAll(old.connectors());
        }
        if (id.isBlank()) {
            // For example, with connector_1 and connector_3 present, a blank id becomes
            // connector_2.
            id = nextConnectorId(connectors);
        }
        String finalId = id;
        // Saving replaces any connector with the same id or at the same position, so one face
        // holds one connector.
        connectors.removeIf(value -> value.id().equals(finalId) || value.position().equals(local));
        // Manually saved connectors start without a default pool.
        connectors.add(new WorkshopConnector(id, local, facing, type, role, Optional.empty()));
        // The marker block entity is given the same id, type and role, so the placed marker
        // matches the saved connector.
        marker.configure(project.id(), id, type, role);
        WorkshopModuleDefinition definition = new WorkshopModuleDefinition(
                project.id(), project.revision(), projectSize(project), connectors);
        modules.save(definition);
        syncTool(tool, project, null);
        syncCatalog(player, tool);
        LOGGER.info("Workshop connector saved: project={}, revision={}, connector={}, position={}, facing={}, type={}, role={}",
                project.id(), project.revision(), id, local, facing, type, role);
        player.m_213846_(Component.m_237110_("message.goeticlegacy.structure_workshop.connector_saved", id));
    }

    public synchronized void deleteConnector(
            ServerPlayer player, ItemStack tool, String requestedId) throws IOException {
        StructureWorkshopProject project = requireProjectInputs(player, tool, false);
        WorkshopModuleDefinition old = modules.load(project.id());
        // Connectors from an older revision cannot be deleted here. They are dropped by the next
        // saveConnector or compile instead.
        if (old == null || old.projectRevision() != project.revision()) {
            throw new IllegalStateException("no connectors for the current module revision");
        }
        BlockPos target = WorkshopToolState.connectorTarget(tool);
        String id = requestedId == null ? "" : requestedId.strip().toLowerCase(Locale.ROOT);
        List<WorkshopConnector> connectors = new ArrayList<>(old.connectors());
        // An explicit id wins; otherwise the connector at the selected face is removed.
        boolean removed = connectors.removeIf(value -> !id.isBlank()
                ? value.id().equals(id)
                : target != null && value.position().equals(target.m_121996_(project.min())));
        if (!removed) {
            throw new IllegalArgumentException("connector not found");
        }
        // The old size is kept, since the revision and the selection are unchanged.
        modules.save(new WorkshopModuleDefinition(
                project.id(), project.revision(), old.size(), connectors));
        // The marker block is removed only when it is still the connector block, avoiding erasing
        // other blocks.
        if (target != null && level(project.dimension()).m_8055_(target)
                .m_60713_(ModBlocks.STRUCTURE_WORKSHOP_CONNECTOR.get())) {
            level(project.dimension()).m_7471_(target, false);
        }
        // The selection is cleared, so the next delete does not aim at a face whose connector is
        // gone.
        WorkshopToolState.clearConnectorTarget(tool);
        syncTool(tool, project, null);
        syncCatalog(player, tool);
        LOGGER.info("Workshop connector deleted: project={}, revision={}, connector={}",
                project.id(), project.revision(), id);
        player.m_213846_(Component.m_237110_(
                "message.goeticlegacy.structure_workshop.connector_deleted", id));
    }

    public synchronized UUID createRoomPool(
            ServerPlayer player, ItemStack tool, String name) throws IOException {
        UUID id = UUID.randomUUID();
        // The pool starts at revision 1 with no entries and is owned by the calling player.
        roomPools.save(new WorkshopRoomPool(id, player.m_20148_(), name, 1, List.of()));
        syncCatalog(player, tool);
        LOGGER.info("Workshop room pool created: owner={}, pool={}, name={}", player.m_20148_(), id, name);
        return id;
    }

    public synchronized void renameRoomPool(
            ServerPlayer player, ItemStack tool, UUID poolId, String requestedName) throws IOException {
        WorkshopRoomPool pool = requireRoomPool(player, poolId);
        // A rename keeps the revision, so an editor's optimistic check still passes after a
        // rename.
        roomPools.save(new WorkshopRoomPool(pool.id(), pool.owner(), objectName(requestedName),
                pool.revision(), pool.entries()));
        syncCatalog(player, tool);
    }

    public synchronized void deleteRoomPool(
            ServerPlayer player, ItemStack tool, UUID poolId) throws IOException {
        WorkshopRoomPool pool = requireRoomPool(player, poolId);
        // Only open bindings block deletion. Closed bindings carry no pool reference.
        for (WorkshopAssemblyProject assembly : assemblies.all()) {
            if (assembly.bindings().stream().anyMatch(value ->
                    !value.closed() && poolId.equals(value.poolId()))) {
                throw new IllegalStateException("room pool is still used by assembly: " + assembly.name());
            }
        }
        roomPools.delete(pool.id());
        syncCatalog(player, tool);
    }

    public synchronized void requireRoomPoolRevision(
            ServerPlayer player, UUID poolId, long expected) throws IOException {
        // A negative expected revision skips the optimistic check.
        if (expected < 0) {
            return;
        }
        // For example, with expected 3 and the pool at revision 4, this throws. Ownership is
        // checked only when a revision is compared.
        WorkshopRoomPool pool = requireRoomPool(player, poolId);
        if (pool.revision() != expected) {
            throw new IllegalStateException("room pool changed; refreshed the editor");
        }
    }

    public synchronized void upsertRoomPoolEntry(
            ServerPlayer player, ItemStack tool, UUID poolId, UUID moduleId, String connectorId,
            int weight, boolean terminal, String uniqueKey) throws IOException {
        WorkshopRoomPool pool = requireRoomPool(player, poolId);
        // The module must be owned by the player, approved, and have connectors saved for its
        // current revision.
        StructureWorkshopProject project = requireOwnedApprovedProject(player, moduleId);
        WorkshopModuleDefinition module = requireCurrentModule(project);
        WorkshopConnector connector = module.connectors().stream()
                .filter(value -> value.id().equals(connectorId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("entry connector not found"));
        if (connector.role() == WorkshopConnector.Role.EXIT) {
            throw new IllegalArgumentException("an exit-only connector cannot be a pool entry");
        }
        List<WorkshopRoomPool.Entry> entries = new ArrayList<>(pool.entries());
        // An entry is identified by its module and entry-connector pair. Saving again replaces its
        // weight, terminal flag and unique key.
        entries.removeIf(value -> value.moduleProject().equals(moduleId)
                && value.entryConnector().equals(connectorId));
        // A null or blank unique key is stored as an empty Optional.
        entries.add(new WorkshopRoomPool.Entry(moduleId, connectorId, weight, terminal,
                uniqueKey == null || uniqueKey.isBlank()
                        ? Optional.empty() : Optional.of(uniqueKey)));
        // Each content change bumps the pool revision, which the editor uses to detect concurrent
        // edits; a rename does not bump it.
        roomPools.save(new WorkshopRoomPool(pool.id(), pool.owner(), pool.name(),
                pool.revision() + 1, entries));
        syncCatalog(player, tool);
        LOGGER.info("Workshop room pool entry saved: pool={}, module={}, connector={}, terminal={}, weight={}",
                poolId, moduleId, connectorId, terminal, weight);
    }

    public synchronized void removeRoomPoolEntry(
            ServerPlayer player, ItemStack tool, UUID poolId, UUID moduleId, String connectorId)
            throws IOException {
        WorkshopRoomPool pool = requireRoomPool(player, poolId);
        List<WorkshopRoomPool.Entry> entries = new ArrayList<>(pool.entries());
        // The call throws when no entry matched, so the revision is not bumped for an edit that
        // changes nothing.
        if (!entries.removeIf(value -> value.moduleProject().equals(moduleId)
                && value.entryConnector().equals(connectorId))) {
            throw new IllegalArgumentException("room pool entry not found");
        }
        roomPools.save(new WorkshopRoomPool(pool.id(), pool.owner(), pool.name(),
                pool.revision() + 1, entries));
        syncCatalog(player, tool);
    }

    public synchronized UUID createAssembly(
            ServerPlayer player, ItemStack tool, String name, UUID rootModule) throws IOException {
        StructureWorkshopProject rootProject = requireOwnedApprovedProject(player, rootModule);
        requireCurrentModule(rootProject);
        UUID id = UUID.randomUUID();
        // A new assembly gets fixed default limits, starts at revision 1 and has no bindings.
        assemblies.save(new WorkshopAssemblyProject(id, player.m_20148_(), name, 1, rootModule,
                new WorkshopAssemblyProject.Limits(8, 64, 160, 48, 6), List.of()));
        syncCatalog(player, tool);
        LOGGER.info("Workshop assembly created: owner={}, assembly={}, root={}",
                player.m_20148_(), id, rootModule);
        return id;
    }

    public synchronized void renameAssembly(
            ServerPlayer player, ItemStack tool, UUID assemblyId, String requestedName) throws IOException {
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        // The name goes through objectName, so it is stripped and must be 1 to 64 characters long.
        // The revision is kept.
        assemblies.save(new WorkshopAssemblyProject(assembly.id(), assembly.owner(), objectName(requestedName),
                assembly.revision(), assembly.rootModule(), assembly.limits(), assembly.bindings()));
        syncCatalog(player, tool);
    }

    public synchronized void deleteAssembly(
            ServerPlayer player, ItemStack tool, UUID assemblyId) throws IOException {
        requireAssembly(player, assemblyId);
        // The assembly's sample is stored under the assembly id. It is deleted along with the
        // assembly once it is neither active nor placed.
        WorkshopCompositionPreview preview = compositionPreviews.load(assemblyId);
        if (preview != null && (preview.phase().active() || preview.phase().placed())) {
            throw new IllegalStateException("clean the assembly sample before deleting it");
        }
        compositionPreviews.delete(assemblyId);
        assemblies.delete(assemblyId);
        syncCatalog(player, tool);
    }

    public synchronized void requireAssemblyRevision(
            ServerPlayer player, UUID assemblyId, long expected) throws IOException {
        if (expected < 0) {
            return;
        }
        // This is the same optimistic check as for pools. A negative expected value skips it, and
        // a mismatch asks the editor to refresh.
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        if (assembly.revision() != expected) {
            throw new IllegalStateException("assembly changed; refreshed the editor");
        }
    }

    public synchronized void setAssemblyLimits(
            ServerPlayer player, ItemStack tool, UUID assemblyId,
            WorkshopAssemblyProject.Limits limits) throws IOException {
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        // Limit, root and binding changes bump the revision, while a rename keeps it.
        assemblies.save(new WorkshopAssemblyProject(assembly.id(), assembly.owner(), assembly.name(),
                assembly.revision() + 1, assembly.rootModule(), limits, assembly.bindings()));
        syncCatalog(player, tool);
    }

    public synchronized void setAssemblyRoot(
            ServerPlayer player, ItemStack tool, UUID assemblyId, UUID rootModule) throws IOException {
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        StructureWorkshopProject root = requireOwnedApprovedProject(player, rootModule);
        requireCurrentModule(root);
        // Existing bindings are kept when the root changes, so bindings on the old root's
        // connectors stay in the list.
        assemblies.save(new WorkshopAssemblyProject(assembly.id(), assembly.owner(), assembly.name(),
                assembly.revision() + 1, rootModule, assembly.limits(), assembly.bindings()));
        syncCatalog(player, tool);
    }

    public synchronized void upsertAssemblyBinding(
            ServerPlayer player, ItemStack tool, UUID assemblyId, UUID moduleId, String connectorId,
            UUID poolId) throws IOException {
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        // The pool must belong to the calling player. The role check below means only connectors
        // that can act as outputs may open a pool.
        WorkshopRoomPool pool = requireRoomPool(player, poolId);
        StructureWorkshopProject project = requireOwnedApprovedProject(player, moduleId);
        WorkshopModuleDefinition module = requireCurrentModule(project);
        WorkshopConnector connector = module.connectors().stream()
                .filter(value -> value.id().equals(connectorId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("output connector not found"));
        if (connector.role() == WorkshopConnector.Role.ENTRY) {
            throw new IllegalArgumentException("an entry-only connector cannot open a room pool");
        }
        List<WorkshopAssemblyProject.Binding> bindings = new ArrayList<>(assembly.bindings());
        // One binding per module and connector pair; a new binding replaces the old one.
        bindings.removeIf(value -> value.moduleProject().equals(moduleId)
                && value.connectorId().equals(connectorId));
        // An open binding stores the pool id. assemblyDependencies follows it in preference to the
        // connector's default pool.
        bindings.add(new WorkshopAssemblyProject.Binding(moduleId, connectorId, pool.id()));
        assemblies.save(new WorkshopAssemblyProject(assembly.id(), assembly.owner(), assembly.name(),
                assembly.revision() + 1, assembly.rootModule(), assembly.limits(), bindings));
        syncCatalog(player, tool);
    }

    public synchronized void closeAssemblyConnector(
            ServerPlayer player, ItemStack tool, UUID assemblyId, UUID moduleId,
            String connectorId) throws IOException {
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        StructureWorkshopProject project = requireOwnedApprovedProject(player, moduleId);
        WorkshopModuleDefinition module = requireCurrentModule(project);
        WorkshopConnector connector = module.connectors().stream()
                .filter(value -> value.id().equals(connectorId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("output connector not found"));
        if (connector.role() == WorkshopConnector.Role.ENTRY) {
            throw new IllegalArgumentException("an entry-only connector cannot be closed as an output");
        }
        List<WorkshopAssemblyProject.Binding> bindings = new ArrayList<>(assembly.bindings());
        bindings.removeIf(value -> value.moduleProject().equals(moduleId)
                && value.connectorId().equals(connectorId));
        // Closing a connector replaces any pool binding on it.
        bindings.add(WorkshopAssemblyProject.Binding.closed(moduleId, connectorId));
        assemblies.save(new WorkshopAssemblyProject(assembly.id(), assembly.owner(), assembly.name(),
                assembly.revision() + 1, assembly.rootModule(), assembly.limits(), bindings));
        syncCatalog(player, tool);
    }

    public synchronized void removeAssemblyBinding(
            ServerPlayer player, ItemStack tool, UUID assemblyId, UUID moduleId,
            String connectorId) throws IOException {
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        List<WorkshopAssemblyProject.Binding> bindings = new ArrayList<>(assembly.bindings());
        // Removing a binding lets the connector fall back to its default pool, if it has one. This
        // applies both in assemblyDependencies and in the OPEN_ROOT_CONNECTOR check.
        if (!bindings.removeIf(value -> value.moduleProject().equals(moduleId)
                && value.connectorId().equals(connectorId))) {
            throw new IllegalArgumentException("assembly binding not found");
        }
        assemblies.save(new WorkshopAssemblyProject(assembly.id(), assembly.owner(), assembly.name(),
                assembly.revision() + 1, assembly.rootModule(), assembly.limits(), bindings));
        syncCatalog(player, tool);
    }

    public synchronized void beginAssemblyPreview(
            ServerPlayer player, ItemStack tool, UUID assemblyId, Rotation rotation) throws IOException {
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        WorkshopCompositionPreview old = compositionPreviews.load(assemblyId);
        if (old != null && (old.phase().placed() || old.phase().active())) {
            throw new IllegalStateException("clean the existing assembly sample before rerolling");
        }
        // The dependency walk throws IOException when any reachable module or pool is missing,
        // unowned or unapproved. A broken assembly therefore fails before a seed is drawn.
        AssemblyDependencies dependencies = assemblyDependencies(assembly);
        // A new random seed is drawn per sample; rerolling requires cleaning the previous sample.
        long seed = player.m_217043_().m_188505_();
        UUID operation = UUID.randomUUID();
        BlockPos target = player.m_20183_();
        RecursiveAssemblyPlanner.Result layout = RecursiveAssemblyPlanner.plan(
                assembly, dependencies.modules(), dependencies.pools(), target, rotation, seed);
        // Only a fully closed layout may be placed; the first failure is reported.
        if (!layout.complete()) {
            throw new IllegalStateException("assembly has unclosed connectors: "
                    + layout.failures().get(0).reason() + " " + layout.failures().get(0).detail());
        }
        List<WorkshopCompositionPreview.Piece> pieces = new ArrayList<>();
        List<WorkshopCompositionPreview.Selection> selections = new ArrayList<>();
        int placementIndex = 0;
        for (RecursiveAssemblyPlanner.Placement placement : layout.placements()) {
            // Planned modules come from the dependency walk, so each project id here was already
            // loaded once during this call.
            StructureWorkshopProject project = Objects.requireNonNull(projects.load(placement.moduleProject()));
            CompiledStructureDefinition definition = loadDefinition(project);
            // Templates are loaded once per placement, so a module placed several times is read
            // and stored again for each placement.
            Map<Integer, CompoundTag> templates = loadTemplates(project, definition);
            // Each placement's world anchor is its origin plus the definition anchor rotated
            // inside the module's size.
            BlockPos worldAnchor = placement.origin().m_121955_(ConnectorPlacement.rotatedPosition(
                    definition.anchor(), definition.size(), placement.rotation()));
            for (CompiledStructureDefinition.Piece piece : definition.pieces()) {
                CompoundTag template = templates.get(piece.index());
                BlockPos position = StructureAnchorLayout.templatePosition(
                        definition.size(), definition.anchor(), piece, worldAnchor, placement.rotation());
                // Each template is re-put into the blob store; pieces are numbered consecutively
                // across all placements.
                pieces.add(new WorkshopCompositionPreview.Piece(pieces.size(), blobs.put(template),
                        piece.size(), position, placement.rotation()));
            }
            // Slot id encodes depth:placementIndex:entryConnector; the depth is parsed back for summaries.
            selections.add(new WorkshopCompositionPreview.Selection(
                    placement.depth() + ":" + placementIndex + ":"
                            + (placement.entryConnector() == null ? "root" : placement.entryConnector()),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "module/" + placement.moduleProject()),
                    placement.terminal(), placementIndex++, placement.parentPlacementIndex(),
                    placement.parentConnector().orElse(""),
                    placement.entryConnector() == null ? "" : placement.entryConnector()));
        }
        // The sample starts in BUILDING with zero progress and records the dependency fingerprint.
        // approveAssemblyPreview later compares this fingerprint against a fresh one.
        WorkshopCompositionPreview preview = new WorkshopCompositionPreview(assembly.id(), operation,
                assembly.revision(), player.m_9236_().m_46472_().m_135782_(), target, rotation, seed,
                dependencies.fingerprint(), WorkshopCompositionPreview.Phase.BUILDING, 0, 0, 0,
                pieces, selections, "");
        compositionPreviews.save(preview);
        syncCatalog(player, tool);
        player.m_213846_(Component.m_237110_(
                "message.goeticlegacy.structure_workshop.assembly_preview_started",
                seed, layout.placements().size(), pieces.size()));
        LOGGER.info("Workshop recursive assembly preview started: assembly={}, revision={}, operation={}, seed={}, modules={}, pieces={}",
                assembly.id(), assembly.revision(), operation, seed, layout.placements().size(), pieces.size());
    }

    public synchronized void cleanAssemblyPreview(ServerPlayer player, ItemStack tool, UUID assemblyId)
            throws IOException {
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        WorkshopCompositionPreview preview = compositionPreviews.load(assembly.id());
        if (preview == null) {
            throw new IllegalStateException("no assembly sample");
        }
        // A sample still building or cleaning must finish first. A sample that is already clean or
        // discarded has nothing to remove.
        if (preview.phase().active()) {
            throw new IllegalStateException("assembly sample is still processing");
        }
        if (!preview.phase().placed()) {
            throw new IllegalStateException("assembly sample is already clean");
        }
        // An accepted sample cleans into CLEANED, anything else into DISCARDED, as set when the
        // tick finishes.
        WorkshopCompositionPreview.Phase phase =
                preview.phase() == WorkshopCompositionPreview.Phase.ACCEPTED
                        ? WorkshopCompositionPreview.Phase.CLEANING_ACCEPTED
                        : WorkshopCompositionPreview.Phase.CLEANING_UNACCEPTED;
        compositionPreviews.save(preview.progress(phase, 0, 0, 0));
        syncCatalog(player, tool);
    }

    public synchronized void approveAssemblyPreview(
            ServerPlayer player, ItemStack tool, UUID assemblyId) throws IOException {
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        WorkshopCompositionPreview preview = compositionPreviews.load(assembly.id());
        // Only a finished build with zero conflicts can be accepted.
        if (preview == null || preview.phase() != WorkshopCompositionPreview.Phase.READY
                || preview.conflicts() != 0) {
            throw new IllegalStateException("generate a completed conflict-free assembly sample first");
        }
        // The fingerprint is recomputed so that any change in modules or pools since the sample
        // invalidates it.
        if (!preview.approvalFingerprint().equals(assemblyDependencies(assembly).fingerprint())) {
            throw new IllegalStateException("assembly inputs changed; generate a new sample");
        }
        // Accepting keeps the progress counters and changes only the phase.
        compositionPreviews.save(preview.progress(WorkshopCompositionPreview.Phase.ACCEPTED,
                preview.pieceIndex(), preview.cursor(), preview.conflicts()));
        syncCatalog(player, tool);
        player.m_213846_(Component.m_237115_(
                "message.goeticlegacy.structure_workshop.assembly_preview_approved"));
    }

    public synchronized void teleportAssemblyPreview(ServerPlayer player, UUID assemblyId)
            throws IOException {
        WorkshopAssemblyProject assembly = requireAssembly(player, assemblyId);
        WorkshopCompositionPreview preview = compositionPreviews.load(assembly.id());
        if (preview == null) {
            throw new IllegalStateException("no assembly sample");
        }
        // The sample may lie in a different dimension from the player, so the level is resolved
        // from the preview record.
        ServerLevel level = level(preview.dimension());
        // The player lands at the centre of the target block, one block above it, and keeps their
        // current rotation.
        player.m_8999_(level, preview.target().m_123341_() + 0.5, preview.target().m_123342_() + 1,
                preview.target().m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
    }

    public synchronized void updatePublicationSettings(
            ServerPlayer player, ItemStack tool, WorkshopPublicationSettings settings) throws IOException {
        StructureWorkshopProject p = requireProjectInputs(player, tool, false);
        // Settings require a compiled definition for the current revision, because the default
        // settings are derived from that definition.
        if (p.definition() == null || p.compiledRevision() != p.revision()) {
            throw new IllegalStateException("compile the current revision before configuring publication");
        }
        // A new settings fingerprint makes earlier attempts and receipts non-current, because
        // publish, syncTool and currentPublication all compare settings hashes.
        WorkshopPublicationState state = publicationState(p).withSettings(settings);
        publications.save(state);
        syncTool(tool, p, p.activeJob() == null ? null : jobs.load(p.activeJob()));
        LOGGER.info("Workshop publication settings updated: project={}, revision={}, structure={}, settingsHash={}",
                p.id(), p.revision(), settings.structureId(), settings.fingerprint());
    }

    public synchronized void saveRoomSlot(
            ServerPlayer player, ItemStack coreTool, @Nullable UUID fallbackProject,
            String requestedId, int rotation, int emptyWeight) throws IOException {
        // The core must be an approved project. Its tool inputs must match, but the player may
        // stand in any dimension.
        StructureWorkshopProject core = requireApproved(player, coreTool);
        StructureWorkshopProject fallback = requireRoomProject(player, core, fallbackProject);
        BlockPos worldAnchor = WorkshopToolState.roomSlotAnchor(coreTool);
        if (worldAnchor == null) {
            throw new IllegalStateException("select a room socket in the world first");
        }
        // For example, for a core 10 blocks wide, the local x of the socket may range from -512 to
        // 522.
        BlockPos local = worldAnchor.m_121996_(core.min());
        int sx = core.max().m_123341_() - core.min().m_123341_() + 1;
        int sy = core.max().m_123342_() - core.min().m_123342_() + 1;
        int sz = core.max().m_123343_() - core.min().m_123343_() + 1;
        // The socket must lie within 512 blocks of the core's box on each axis.
        if (local.m_123341_() < -512 || local.m_123342_() < -512 || local.m_123343_() < -512
                || local.m_123341_() > sx + 512 || local.m_123342_() > sy + 512
                || local.m_123343_() > sz + 512) {
            throw new IllegalArgumentException("room socket is too far from the fixed core");
        }
        WorkshopRoomComposition composition = roomCompositionOrEmpty(core.id());
        List<WorkshopRoomComposition.Slot> slots = new ArrayList<>(composition.slots());
        // With create set to true, a socket at a new position with no explicit id gets the next
        // free room_N id.
        String id = resolveRoomSlotId(composition, local, requestedId, true);
        WorkshopRoomComposition.Slot existing = slots.stream()
                .filter(slot -> slot.id().equals(id)).findFirst().orElse(null);
        if (existing != null) {
            slots.remove(existing);
        }
        // The rotation is taken modulo 4 over the Rotation constants, so -1 selects the last one
        // and 5 the second. A re-saved slot keeps its alternatives but moves to the end of the
        // list, which changes the order of the publication fingerprint.
        slots.add(new WorkshopRoomComposition.Slot(id, local,
                Rotation.values()[Math.floorMod(rotation, 4)], emptyWeight, fallback.id(),
                existing == null ? List.of() : existing.alternatives()));
        saveRoomComposition(core, coreTool, new WorkshopRoomComposition(core.id(), slots), "slot_saved", id);
        player.m_213846_(Component.m_237110_("message.goeticlegacy.structure_workshop.room_slot_saved",
                id, fallback.name()));
    }

    public synchronized void addRoomCandidate(
            ServerPlayer player, ItemStack coreTool, @Nullable UUID roomProject,
            String requestedSlotId, int weight, String uniqueKey) throws IOException {
        StructureWorkshopProject core = requireApproved(player, coreTool);
        StructureWorkshopProject room = requireRoomProject(player, core, roomProject);
        WorkshopRoomComposition composition = roomCompositionOrEmpty(core.id());
        // The slot is found by explicit id or by the tool's selected socket. No slot is created
        // here, so an unknown socket throws.
        String slotId = resolveCurrentRoomSlotId(core, coreTool, composition, requestedSlotId);
        // Slots are rebuilt in their original order, with the edited slot re-added in place during
        // the walk.
        List<WorkshopRoomComposition.Slot> slots = new ArrayList<>();
        boolean found = false;
        for (WorkshopRoomComposition.Slot slot : composition.slots()) {
            if (!slot.id().equals(slotId)) {
                slots.add(slot);
                continue;
            }
            found = true;
            List<WorkshopRoomComposition.Candidate> alternatives = new ArrayList<>(slot.alternatives());
            // A room appears at most once per slot; re-adding replaces its weight and key.
            alternatives.removeIf(value -> value.projectId().equals(room.id()));
            alternatives.add(new WorkshopRoomComposition.Candidate(room.id(), weight,
                    uniqueKey == null || uniqueKey.isBlank() ? Optional.empty() : Optional.of(uniqueKey)));
            slots.add(new WorkshopRoomComposition.Slot(slot.id(), slot.anchor(), slot.rotation(),
                    slot.emptyWeight(), slot.fallbackProject(), alternatives));
        }
        if (!found) {
            throw new IllegalArgumentException("room slot not found: " + slotId);
        }
        saveRoomComposition(core, coreTool, new WorkshopRoomComposition(core.id(), slots),
                "candidate_added", slotId);
        player.m_213846_(Component.m_237110_("message.goeticlegacy.structure_workshop.room_candidate_added",
                room.name(), slotId));
    }

    public synchronized void removeRoomCandidate(
            ServerPlayer player, ItemStack coreTool, @Nullable UUID roomProject, String requestedSlotId)
            throws IOException {
        StructureWorkshopProject core = requireApproved(player, coreTool);
        StructureWorkshopProject room = requireRoomProject(player, core, roomProject);
        WorkshopRoomComposition composition = roomCompositionOrEmpty(core.id());
        String slotId = resolveCurrentRoomSlotId(core, coreTool, composition, requestedSlotId);
        List<WorkshopRoomComposition.Slot> slots = new ArrayList<>();
        boolean found = false;
        for (WorkshopRoomComposition.Slot slot : composition.slots()) {
            if (!slot.id().equals(slotId)) {
                slots.add(slot);
                continue;
            }
            List<WorkshopRoomComposition.Candidate> alternatives = new ArrayList<>(slot.alternatives());
            // found is true only when the room was actually assigned to the slot.
            found = alternatives.removeIf(value -> value.projectId().equals(room.id()));
            slots.add(new WorkshopRoomComposition.Slot(slot.id(), slot.anchor(), slot.rotation(),
                    slot.emptyWeight(), slot.fallbackProject(), alternatives));
        }
        if (!found) {
            throw new IllegalArgumentException("candidate is not assigned to slot " + slotId);
        }
        saveRoomComposition(core, coreTool, new WorkshopRoomComposition(core.id(), slots),
                "candidate_removed", slotId);
        player.m_213846_(Component.m_237110_("message.goeticlegacy.structure_workshop.room_candidate_removed",
                room.name(), slotId));
    }

    public synchronized void deleteRoomSlot(
            ServerPlayer player, ItemStack coreTool, String requestedSlotId) throws IOException {
        StructureWorkshopProject core = requireApproved(player, coreTool);
        WorkshopRoomComposition composition = roomCompositionOrEmpty(core.id());
        String slotId = resolveCurrentRoomSlotId(core, coreTool, composition, requestedSlotId);
        List<WorkshopRoomComposition.Slot> slots = new ArrayList<>(composition.slots());
        if (!slots.removeIf(slot -> slot.id().equals(slotId))) {
            throw new IllegalArgumentException("room slot not found: " + slotId);
        }
        // The socket selection is cleared because its slot no longer exists.
        WorkshopToolState.clearRoomSlotAnchor(coreTool);
        saveRoomComposition(core, coreTool, new WorkshopRoomComposition(core.id(), slots),
                "slot_deleted", slotId);
        player.m_213846_(Component.m_237110_("message.goeticlegacy.structure_workshop.room_slot_deleted", slotId));
    }

    public synchronized void describeRoomComposition(ServerPlayer player, ItemStack coreTool)
            throws IOException {
        StructureWorkshopProject core = requireApproved(player, coreTool);
        WorkshopRoomComposition composition = roomCompositionOrEmpty(core.id());
        // These are plain chat lines built straight from the stored slots, with no lookup of
        // project names.
        player.m_213846_(Component.m_237110_("message.goeticlegacy.structure_workshop.room_summary",
                composition.slots().size()));
        for (WorkshopRoomComposition.Slot slot : composition.slots()) {
            player.m_213846_(Component.m_237113_(slot.id() + " anchor=" + slot.anchor().m_123344_()
                    + " rotation=" + slot.rotation() + " empty=" + slot.emptyWeight()
                    + " alternatives=" + slot.alternatives().size() + " fallback=" + slot.fallbackProject()));
        }
    }

    public synchronized void beginCompositionPreview(
            ServerPlayer player, ItemStack tool, Rotation rotation) throws IOException {
        StructureWorkshopProject project = requireApproved(player, tool);
        WorkshopRoomComposition composition = roomCompositions.load(project.id());
        // A composition sample needs at least one room socket. A project without slots is
        // published as a plain bundle instead.
        if (composition == null || composition.slots().isEmpty()) {
            throw new IllegalStateException("add at least one room socket first");
        }
        WorkshopCompositionPreview old = compositionPreviews.load(project.id());
        // Placed or in-progress samples must be cleaned before a new seed is drawn.
        if (old != null && (old.phase().placed() || old.phase().active())) {
            throw new IllegalStateException("clean the existing composition sample before rerolling");
        }
        // Building the bundle checks that every room is approved, has the same owner and has no
        // slots of its own. A broken composition therefore fails before a seed is drawn. It may
        // also create default publication settings.
        WorkshopPublicationBundle bundle = publicationBundle(project, publicationState(project).settings());
        long seed = player.m_217043_().m_188505_();
        UUID operation = UUID.randomUUID();
        // The sample is planned at the player's block position in the player's current dimension.
        WorkshopCompositionPreview preview = planCompositionPreview(project, bundle,
                player.m_9236_().m_46472_().m_135782_(), player.m_20183_(), rotation, seed, operation);
        compositionPreviews.save(preview);
        syncTool(tool, project, null);
        player.m_213846_(Component.m_237110_("message.goeticlegacy.structure_workshop.composition_started",
                seed, preview.pieces().size()));
        LOGGER.info("Workshop composition preview started: project={}, revision={}, operation={}, seed={}, rotation={}, pieces={}, selections={}",
                project.id(), project.revision(), operation, seed, rotation, preview.pieces().size(),
                preview.selections().size());
    }

    public synchronized void cleanCompositionPreview(ServerPlayer player, ItemStack tool)
            throws IOException {
        StructureWorkshopProject project = requireApproved(player, tool);
        WorkshopCompositionPreview preview = compositionPreviews.load(project.id());
        if (preview == null) {
            throw new IllegalStateException("no composition sample");
        }
        if (preview.phase().active()) {
            throw new IllegalStateException("composition sample is still processing");
        }
        if (!preview.phase().placed()) {
            throw new IllegalStateException("composition sample is already clean");
        }
        WorkshopCompositionPreview.Phase cleaning =
                preview.phase() == WorkshopCompositionPreview.Phase.ACCEPTED
                        ? WorkshopCompositionPreview.Phase.CLEANING_ACCEPTED
                        : WorkshopCompositionPreview.Phase.CLEANING_UNACCEPTED;
        // Cleanup restarts at piece 0, cursor 0 and zero conflicts. tickCompositionPreview then
        // replays every piece with air as the target state.
        compositionPreviews.save(preview.progress(cleaning, 0, 0, 0));
        syncTool(tool, project, null);
        LOGGER.info("Workshop composition preview cleanup started: project={}, operation={}",
                project.id(), preview.operationId());
    }

    public synchronized void approveCompositionPreview(ServerPlayer player, ItemStack tool)
            throws IOException {
        StructureWorkshopProject project = requireApproved(player, tool);
        WorkshopCompositionPreview preview = compositionPreviews.load(project.id());
        if (preview == null || preview.phase() != WorkshopCompositionPreview.Phase.READY) {
            throw new IllegalStateException("generate a completed composition sample first");
        }
        // A sample with any conflicting block cannot be approved, even when the build finished.
        if (preview.conflicts() != 0) {
            throw new IllegalStateException("composition sample has conflicts");
        }
        // The preview records the approval fingerprint when it is planned; any later slot,
        // candidate or room change makes it unapprovable.
        if (!preview.approvalFingerprint().equals(publicationApprovalFingerprint(project))) {
            throw new IllegalStateException("composition changed; generate a new sample");
        }
        // Acceptance is what requireCurrentCompositionPreview later checks before preflight and
        // publish.
        compositionPreviews.save(preview.progress(WorkshopCompositionPreview.Phase.ACCEPTED,
                preview.pieceIndex(), preview.cursor(), preview.conflicts()));
        syncTool(tool, project, null);
        player.m_213846_(Component.m_237115_(
                "message.goeticlegacy.structure_workshop.composition_approved"));
        LOGGER.info("Workshop composition preview approved: project={}, operation={}, seed={}",
                project.id(), preview.operationId(), preview.seed());
    }

    public synchronized void teleportCompositionPreview(ServerPlayer player, ItemStack tool)
            throws IOException {
        StructureWorkshopProject project = requireApproved(player, tool);
        WorkshopCompositionPreview preview = compositionPreviews.load(project.id());
        if (preview == null) {
            throw new IllegalStateException("no composition sample");
        }
        player.m_8999_(level(preview.dimension()), preview.target().m_123341_() + 0.5,
                preview.target().m_123342_() + 1, preview.target().m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
    }

    public synchronized void preflightPublication(
            ServerPlayer player, ItemStack tool, String expectedSettingsHash) throws IOException {
        StructureWorkshopProject p = requireApproved(player, tool);
        WorkshopPublicationState state = publicationState(p);
        // The settings hash from the client must match first. requireCurrentCompositionPreview
        // then demands an accepted, current, conflict-free sample whenever the project has room
        // slots.
        requireSettingsHash(state, expectedSettingsHash);
        requireCurrentCompositionPreview(p);
        // This runs outside the try, so a missing or unapproved room throws without a failure
        // attempt being recorded.
        String approvalHash = publicationApprovalFingerprint(p);
        String settingsHash = state.settings().fingerprint();
        // The same timestamp is used for the success or failure record.
        long now = System.currentTimeMillis();
        try {
            WorkshopPublicationBundle bundle = publicationBundle(p, state.settings());
            // The preflight writes nothing to the datapacks folder here. It reports the folder
            // name, the piece count and whether a pack with that name already exists.
            StructureDataPackPublisher.Preflight check = StructureDataPackPublisher.preflightTemplates(
                    root.resolve("datapacks"), bundle.definition(), bundle.templates(),
                    state.settings().biomeTag().toString(), state.settings().spacing(),
                    state.settings().separation());
            // Replacing an existing pack still needs the replace flag when publishing; the
            // preflight only reports it.
            String message = check.targetExists()
                    ? "Ready to replace " + check.folderName() + "; explicit confirmation required"
                    : "Ready to publish " + check.folderName();
            WorkshopPublicationState.Attempt attempt = new WorkshopPublicationState.Attempt(
                    WorkshopPublicationState.Action.PRECHECK, true, p.revision(),
                    settingsHash, approvalHash, now, message);
            // attempted records this as the last attempt. publish requires that no other attempt
            // comes after it.
            publications.save(state.attempted(attempt));
            syncTool(tool, p, null);
            player.m_213846_(Component.m_237110_(
                    "message.goeticlegacy.structure_workshop.publish_preflight",
                    check.folderName(), check.pieceCount(), check.targetExists()));
            LOGGER.info("Workshop publication preflight passed: project={}, revision={}, structure={}, pieces={}, replace={}, settingsHash={}",
                    p.id(), p.revision(), state.settings().structureId(), check.pieceCount(),
                    check.targetExists(), settingsHash);
        } catch (Exception failure) {
            savePublicationFailure(p, state, WorkshopPublicationState.Action.PRECHECK,
                    approvalHash, now, failure);
            syncTool(tool, p, null);
            // The failure is recorded on the publication state and then rethrown to the caller.
            throw failure;
        }
    }

    public synchronized void publish(
            ServerPlayer player, ItemStack tool, boolean replace, String expectedSettingsHash)
            throws IOException {
        StructureWorkshopProject p = requireApproved(player, tool);
        WorkshopPublicationState state = publicationState(p);
        requireSettingsHash(state, expectedSettingsHash);
        requireCurrentCompositionPreview(p);
        String approvalHash = publicationApprovalFingerprint(p);
        String settingsHash = state.settings().fingerprint();
        long now = System.currentTimeMillis();
        // Only the latest attempt counts, so a later verification or failed action in between
        // forces a new preflight.
        WorkshopPublicationState.Attempt preflight = state.lastAttempt();
        // Publish requires the latest attempt to be a successful PRECHECK for the same revision,
        // settings and approval. Any failed or intervening attempt forces a new preflight.
        if (preflight == null || preflight.action() != WorkshopPublicationState.Action.PRECHECK
                || !preflight.successful() || preflight.revision() != p.revision()
                || !preflight.settingsHash().equals(settingsHash)
                || !preflight.approvalHash().equals(approvalHash)) {
            throw new IllegalStateException("run publication preflight for the current settings first");
        }
        WorkshopPublicationState.Action action = replace
                ? WorkshopPublicationState.Action.REPLACE : WorkshopPublicationState.Action.PUBLISH;
        try {
            WorkshopPublicationBundle bundle = publicationBundle(p, state.settings());
            StructureDataPackPublisher.PublishResult result = StructureDataPackPublisher.publishTemplates(
                    root.resolve("datapacks"), bundle.definition(), bundle.templates(),
                    state.settings().biomeTag().toString(), state.settings().spacing(),
                    state.settings().separation(), state.settings().salt(), replace);
            String packName = result.dataPack().getFileName().toString();
            // The content hash is taken from the bundle definition. verifyLoadedPublication
            // compares it with the definition loaded from the pack after a reopen.
            String contentHash = WorkshopPublicationBundle.fingerprint(bundle.definition());
            // The loaded structure registry does not change until the world reopens, which is why
            // verification is a separate step.
            String message = "Published " + packName + "; reopen the world before natural-generation testing";
            WorkshopPublicationState.Attempt attempt = new WorkshopPublicationState.Attempt(
                    action, true, p.revision(), settingsHash, approvalHash, now, message);
            // The receipt records the revision, settings hash, approval hash, pack name, piece
            // count, replace flag, content hash, publisher and time. currentPublication and the
            // loaded-data check read it back as lastSuccess.
            WorkshopPublicationState.Receipt receipt = new WorkshopPublicationState.Receipt(
                    p.revision(), settingsHash, approvalHash, packName, result.pieceCount(),
                    result.replaced(), contentHash, player.m_20148_(), now);
            publications.save(state.published(attempt, receipt));
            syncTool(tool, p, null);
            player.m_213846_(Component.m_237110_(
                    "message.goeticlegacy.structure_workshop.publish_success",
                    packName, result.pieceCount()));
            LOGGER.info("Workshop data pack published: project={}, revision={}, structure={}, pack={}, pieces={}, replaced={}, settingsHash={}, approvalHash={}, contentHash={}",
                    p.id(), p.revision(), state.settings().structureId(), packName, result.pieceCount(),
                    result.replaced(), settingsHash, approvalHash, contentHash);
        } catch (Exception failure) {
            savePublicationFailure(p, state, action, approvalHash, now, failure);
            syncTool(tool, p, null);
            throw failure;
        }
    }

    public synchronized void verifyLoadedPublication(
            ServerPlayer player, ItemStack tool, String expectedSettingsHash) throws IOException {
        StructureWorkshopProject p = requireApproved(player, tool);
        WorkshopPublicationState state = publicationState(p);
        requireSettingsHash(state, expectedSettingsHash);
        WorkshopPublicationState.Receipt receipt = state.lastSuccess();
        String approvalHash = publicationApprovalFingerprint(p);
        // Verification needs a receipt that matches the current revision, settings and approval.
        if (receipt == null || receipt.revision() != p.revision()
                || !receipt.settingsHash().equals(state.settings().fingerprint())
                || !receipt.approvalHash().equals(approvalHash)) {
            throw new IllegalStateException("publish the current revision before checking loaded data");
        }
        long now = System.currentTimeMillis();
        try {
            // The structure is looked up by the configured id in the server's structure registry.
            Structure registered = server.m_206579_().m_175515_(Registries.f_256944_)
                    .m_7745_(state.settings().structureId());
            // The registry reflects only data loaded at world start, so a freshly published pack
            // fails here until the world is reopened.
            if (!(registered instanceof FixedBundleStructure fixed)) {
                throw new IllegalStateException("published structure is not loaded; reopen the world and try again");
            }
            CompiledStructureDefinition definition = fixed.definition();
            String loadedHash = WorkshopPublicationBundle.fingerprint(definition);
            // Definitions without random room slots may match the receipt through their resolved
            // content hash, as an alternative to the bundle fingerprint.
            boolean legacyFixedHash = definition.randomRoomSlots().isEmpty()
                    && definition.resolvedContentHash().equals(receipt.publishedContentHash());
            // && binds tighter than ||, so the hash test fails only when neither the bundle
            // fingerprint nor the fixed content hash matches. Every other field must match the
            // saved settings exactly.
            if (!definition.id().equals(state.settings().structureId())
                    || !loadedHash.equals(receipt.publishedContentHash()) && !legacyFixedHash
                    || StructureDataPackPublisher.templateCount(definition) != receipt.pieceCount()
                    || definition.placement() != state.settings().placement()
                    || definition.fixedY() != state.settings().fixedY()
                    || !definition.rotations().equals(state.settings().rotations())) {
                throw new IllegalStateException("loaded structure does not match the publication receipt");
            }
            int missingLoot = 0;
            if (definition.resolvedMarkerCount() > 0 && definition.lootProfile().isPresent()) {
                // Each loot tier whose table resolves to the empty table counts as a missing
                // dependency. This is reported, not treated as a failure.
                for (LootTier tier : LootTier.values()) {
                    // Each tier is checked separately, so missingLoot can range from 0 up to the
                    // number of LootTier constants.
                    if (server.m_278653_().m_278676_(definition.lootProfile().orElseThrow()
                            .table(tier)) == LootTable.f_79105_) {
                        missingLoot++;
                    }
                }
            }
            String message = "Loaded output verified; missing loot dependencies=" + missingLoot;
            WorkshopPublicationState.Attempt attempt = new WorkshopPublicationState.Attempt(
                    WorkshopPublicationState.Action.VERIFY_LOADED, true, p.revision(),
                    state.settings().fingerprint(), approvalHash, now, message);
            publications.save(state.attempted(attempt));
            syncTool(tool, p, null);
            player.m_213846_(Component.m_237110_(
                    "message.goeticlegacy.structure_workshop.publish_loaded",
                    state.settings().structureId(), receipt.pieceCount(), missingLoot));
            LOGGER.info("Workshop published data verified after reload: project={}, revision={}, structure={}, pieces={}, contentHash={}, missingLoot={}",
                    p.id(), p.revision(), state.settings().structureId(), receipt.pieceCount(),
                    receipt.publishedContentHash(), missingLoot);
        } catch (Exception failure) {
            savePublicationFailure(p, state, WorkshopPublicationState.Action.VERIFY_LOADED,
                    approvalHash, now, failure);
            syncTool(tool, p, null);
            throw failure;
        }
    }

    public synchronized void cancel(ServerPlayer player, ItemStack tool) throws IOException {
        StructureWorkshopProject p = requireCurrent(player, tool);
        // Cancel is a no-op without an active job.
        if (p.activeJob() == null) {
            return;
        }
        WorkshopJobRecord j = jobs.load(p.activeJob());
        if (j != null) {
            jobs.save(j.progress(WorkshopJobPhase.CANCELLED, j.taskIndex(), j.pieceIndex(), j.cursor(), j.conflicts()));
        }
        // A missing job record still has its lease released, using the project's job id.
        release(j == null ? p.activeJob() : j.id());
        // As in adminCancel, an existing approval survives cancel; otherwise the project is saved
        // with its validation unchanged and no active job.
        projects.save(p.approval() == null ? p.validation(p.validation()) : p.inactivePreservingApproval());
        // The project is reloaded so the tool reflects the record just saved.
        syncTool(tool, projects.load(p.id()), null);
    }

    /**
     * This method only reads records and is not synchronized. It teleports to the master anchor in
     * the project's dimension.
     */
    public void teleportMaster(ServerPlayer player, ItemStack tool) throws IOException {
        StructureWorkshopProject p = requireCurrent(player, tool);
        player.m_8999_(level(p.dimension()), p.anchor().m_123341_() + 0.5, p.anchor().m_123342_() + 1, p.anchor().m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
    }

    /**
     * This method is also not synchronized. It needs a placed validation copy that has not been
     * cleaned.
     */
    public void teleportValidation(ServerPlayer player, ItemStack tool) throws IOException {
        StructureWorkshopProject p = requireCurrent(player, tool);
        if (p.validation() == null || p.validation().cleaned()) {
            throw new IllegalStateException("no placed validation copy");
        }
        StructureWorkshopProject.ValidationInstance v = p.validation();
        player.m_8999_(level(v.dimension()), v.origin().m_123341_() + 0.5, v.origin().m_123342_() + 1, v.origin().m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
    }

    /**
     * Writes plain chat lines with the project's hashes, the report counts and diagnostics, the
     * validation details and the publication state. publicationState may save default settings the
     * first time it runs.
     */
    public void describe(ServerPlayer player, ItemStack tool) throws IOException {
        StructureWorkshopProject p = requireCurrent(player, tool);
        player.m_213846_(Component.m_237113_("Workshop " + p.id() + " r" + p.revision()
                + " compiled=" + p.compiledRevision() + " manifest=" + (p.manifest() == null ? "-" : p.manifest().blobId())
                + " definition=" + (p.definition() == null ? "-" : p.definition().blobId()) + " approved=" + (p.approval() != null)));
        if (p.report() != null) {
            WorkshopCompileReport r = p.report();
            player.m_213846_(Component.m_237113_("hash source=" + r.sourceHash() + " resolved=" + r.resolvedHash() + " reconstructed=" + r.reconstructedHash()));
            player.m_213846_(Component.m_237113_("pieces=" + r.pieces() + " blocks=" + r.blocks() + " blockEntities=" + r.blockEntities() + " entities=" + r.entities() + " loot=" + r.tier1() + "/" + r.tier2() + "/" + r.tier3() + " errors=" + r.errors()));
            for (String d : r.diagnostics()) {
                player.m_213846_(Component.m_237113_("- " + d));
            }
        }
        if (p.validation() != null) {
            player.m_213846_(Component.m_237113_("validation=" + p.validation().operationId() + " at " + p.validation().origin().m_123344_() + " rotation=" + p.validation().rotation() + " conflicts=" + p.validation().conflicts()));
        }
        if (p.definition() != null) {
            WorkshopPublicationState state = publicationState(p);
            WorkshopPublicationSettings s = state.settings();
            player.m_213846_(Component.m_237113_("publication structure=" + s.structureId() + " biome=#" + s.biomeTag()
                    + " placement=" + s.placement().m_7912_() + " fixedY=" + s.fixedY()
                    + " rotations=" + (s.allRotations() ? 4 : 1) + " spacing=" + s.spacing()
                    + " separation=" + s.separation() + " salt=" + s.salt()));
            if (state.lastAttempt() != null) {
                player.m_213846_(Component.m_237113_("publication last=" + state.lastAttempt().action()
                        + " success=" + state.lastAttempt().successful() + " message=" + state.lastAttempt().message()));
            }
            if (state.lastSuccess() != null) {
                player.m_213846_(Component.m_237113_("published pack=" + state.lastSuccess().packName()
                        + " revision=" + state.lastSuccess().revision() + " pieces=" + state.lastSuccess().pieceCount()
                        + " current=" + currentPublication(state, p)));
            }
        }
    }

    public synchronized void tick() {
        try {
            // Every job record is read on each tick. Terminal jobs are skipped.
            for (WorkshopJobRecord job : jobs.all()) {
                if (!job.phase().terminal()) {
                    // Each job catches its own failures inside tick(job). Only an exception raised
                    // while recording a failure reaches the outer catch, which then skips the rest
                    // of this tick.
                    tick(job);
                }
            }
            for (WorkshopCompositionPreview preview : compositionPreviews.all()) {
                if (preview.phase().active()) {
                    // Only previews in an active phase get a slice. Placed, ready and discarded
                    // samples stay as they are.
                    tickCompositionPreview(preview);
                }
            }
            // Tool sync is throttled to every 16 ticks; job work itself runs every tick.
            if ((server.m_129921_() & 15) == 0) {
                syncOnline();
            }
        } catch (Exception e) {
            LOGGER.error("Structure workshop runtime tick failed", e);
        }
    }

    private void tick(WorkshopJobRecord job) throws IOException {
        try {
            // The project is reloaded every tick; a missing project or a newer revision means a
            // later compile superseded this job, so it is cancelled and its chunk lease is
            // dropped.
            StructureWorkshopProject p = projects.load(job.projectId());
            if (p == null || p.revision() != job.revision()) {
                jobs.save(job.progress(WorkshopJobPhase.CANCELLED, job.taskIndex(), job.pieceIndex(), job.cursor(), job.conflicts()));
                release(job.id());
                return;
            }
            // Paused and terminal phases reach the default branch and do nothing.
            switch (job.phase()) {
                case CAPTURING -> capture(job, p);
                case DEPLOYING_VALIDATION -> validate(job, p, false);
                case CLEANING_VALIDATION -> validate(job, p, true);
                case COMPILING -> compile(job, p);
                default -> {}
            }
        } catch (Exception e) {
            // Any failure releases the chunk lease first, so a failed job never keeps a chunk
            // forced while the failure is being recorded.
            release(job.id());
            // An exception without a message is recorded by its simple class name, so the job's
            // last error is never null.
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            WorkshopJobRecord failed = job.fail(message);
            jobs.save(failed);
            LOGGER.error("Workshop job failed: project={}, job={}, phase={}, error={}",
                    job.projectId(), job.id(), job.phase(), message, e);
            StructureWorkshopProject p = projects.load(job.projectId());
            if (p != null) {
                // An approved project keeps its approval when a job fails; otherwise it is saved
                // back with its validation state unchanged, which clears the active job.
                StructureWorkshopProject inactive = p.approval() == null
                        ? p.validation(p.validation()) : p.inactivePreservingApproval();
                projects.save(inactive);
                syncOwner(inactive, failed);
                invalidateCatalog(inactive.owner());
                // The failure message goes to chat only when the owner is online. The job record
                // keeps the error either way.
                ServerPlayer owner = server.m_6846_().m_11259_(inactive.owner());
                if (owner != null) {
                    owner.m_213846_(PacketWorkshopAction.failureMessage(e)
                            .m_130940_(ChatFormatting.RED));
                }
            }
        }
    }

    private void capture(WorkshopJobRecord job, StructureWorkshopProject p) throws IOException {
        // Once every chunk task has finished, the job moves to COMPILING on the next tick instead
        // of compiling in the same tick.
        if (job.taskIndex() >= job.taskCount()) {
            release(job.id());
            jobs.save(job.progress(WorkshopJobPhase.COMPILING, job.taskCount(), 0, 0, 0));
            return;
        }
        WorkshopCaptureTask task = tasks.load(job.id(), job.taskIndex());
        if (task == null) {
            throw new IOException("capture task missing " + job.taskIndex());
        }
        ServerLevel level = level(job.dimension());
        // false means the chunk has just been ticketed or is still loading. The task cursor is
        // unchanged and the same slice is retried next tick.
        if (!ensureChunk(level, job.id(), task.chunk())) {
            return;
        }
        int start = task.cursor();
        // The slice stops 4096 positions past the cursor or at the task total, whichever is
        // smaller.
        int limit = Math.min(task.total(), start + CAPTURE_POSITIONS_PER_TICK);
        int end = start;
        // Time budget of 2 ms per tick; at least one position is always processed.
        long deadline = System.nanoTime() + 2_000_000L;
        List<CapturedBlock> captured = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The loop stops at the per-tick count or the 2 ms deadline, whichever comes first. The i
        // <= start term keeps the first position from being skipped by the deadline, so the cursor
        // always advances.
        for (int i = start; i < limit && (i <= start || System.nanoTime() < deadline); i++) {
            setPosition(task, i, pos);
            BlockState state = level.m_8055_(pos);
            end = i + 1;
            // Air is skipped, so only non-air blocks are captured, each with its block entity data
            // if it has any.
            if (!state.m_60795_()) {
                BlockEntity be = level.m_7702_(pos);
                CompoundTag nbt = be == null ? null : be.m_187481_();
                if (nbt != null) {
                    // The block-entity coordinates are stripped so the data becomes position
                    // independent; the position is carried separately on the captured block.
                    nbt.m_128473_("x");
                    nbt.m_128473_("y");
                    nbt.m_128473_("z");
                }
                // pos is mutable and reused, so an immutable copy is stored for each captured
                // block.
                captured.add(new CapturedBlock(pos.m_7949_(), state, nbt));
            }
        }
        // This is a guard for an empty loop. If no position ran but work remains, the cursor is
        // still pushed forward by one so the task cannot stall forever.
        if (end == start && start < limit) {
            end++;
        }
        // Entities are captured once per task, only on the first slice (cursor 0), so resumed
        // slices do not duplicate them.
        List<CapturedEntity> entities = start == 0 ? captureEntities(level, task.bounds()) : List.of();
        // An empty slice stores no blob. The task still advances, with a null part.
        StructureRef.Blob part = captured.isEmpty() && entities.isEmpty() ? null
                : blobs.put(writeCapture(captured, entities));
        // The task stores the new cursor and, when part is not null, appends it to its list of
        // parts.
        WorkshopCaptureTask next = task.advance(end, part);
        tasks.save(next);
        if (next.complete()) {
            release(job.id());
            // Only a completed task advances taskIndex; a partial task keeps the same index and
            // resumes from its saved cursor.
            jobs.save(job.progress(WorkshopJobPhase.CAPTURING, job.taskIndex() + 1, 0, 0, 0));
            LOGGER.debug("Workshop capture task complete: project={}, job={}, task={}/{}, chunk={}, parts={}",
                    p.id(), job.id(), job.taskIndex() + 1, job.taskCount(), task.chunk(), next.parts().size());
        }
    }

    private void compile(WorkshopJobRecord job, StructureWorkshopProject p) throws IOException {
        CompoundTag source = assemble(job, p);
        // The source hash covers the assembled capture before connector and loot markers are
        // resolved.
        String sourceHash = CanonicalStructureSnapshot.capture(source).contentHash();
        // The path is the project UUID with its hyphens removed, so every revision of a project
        // compiles to the same structure id.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "workshop/"
                + p.id().toString().replace("-", ""));
        // The loot profile is derived from the structure id. MarkerResolutionPass uses it to
        // resolve loot markers.
        LootTableProfile loot = LootTableProfile.conventional(id);
        // Connector markers are resolved before loot markers, and the loot pass runs on the
        // connector pass's output. Changing this order changes what the importer sees.
        ConnectorResolutionPass.Result connectorResolution =
                ConnectorResolutionPass.resolve(source, p.id(), p.revision());
        MarkerResolutionPass.Result resolved = MarkerResolutionPass.resolve(
                connectorResolution.structure(), loot);
        StructureBundleImporter.ImportedBundle imported = new StructureBundleImporter(blobs)
                .importStructure(resolved.structure(), p.cellSize());
        StructureManifest manifest = imported.manifest();
        // The counts are summed over the pieces of the imported manifest, after marker resolution.
        int blocks = manifest.pieces().stream().mapToInt(StructurePiece::blockCount).sum();
        int bes = manifest.pieces().stream().mapToInt(StructurePiece::blockEntityCount).sum();
        int entities = manifest.pieces().stream().mapToInt(StructurePiece::entityCount).sum();
        // A capture with no non-air blocks and no entities is rejected, rather than producing an
        // empty manifest.
        if (blocks == 0 && entities == 0) {
            throw new IllegalArgumentException("captured structure is empty");
        }
        Map<LootTier, Integer> counts = resolved.report().tierCounts();
        // errors is 1 when split verification finds that the reconstructed structure differs from
        // the resolved source, and 0 otherwise. The summaries of the differences become the
        // report's diagnostics.
        WorkshopCompileReport report = new WorkshopCompileReport(
                sourceHash, resolved.report().resolvedContentHash(),
                imported.verification().reconstructedHash(), manifest.pieces().size(), blocks, bes, entities,
                counts.get(LootTier.TIER_1), counts.get(LootTier.TIER_2), counts.get(LootTier.TIER_3),
                imported.verification().equivalent() ? 0 : 1,
                imported.verification().differences().stream()
                        .map(StructureSplitVerifier.Difference::summary).toList());
        // Every piece template must be readable from the blob store before the definition is
        // compiled.
        Map<Integer, CompoundTag> templates = new HashMap<>();
        for (StructurePiece piece : manifest.pieces()) {
            CompoundTag template = blobs.get(piece.content());
            if (template == null) {
                throw new IOException("compiled piece blob missing: " + piece.content().blobId());
            }
            templates.put(piece.index(), template);
        }
        // The anchor is stored relative to the selection minimum, the same frame the assembled
        // source uses.
        BlockPos localAnchor = p.anchor().m_121996_(p.min());
        // The compile uses FIXED_Y placement at the selection's minimum y and allows all four
        // rotations. These values also become the defaults for publication settings.
        CompiledStructureDefinition definition = StructureWorkshopCompiler.compile(
                id, manifest, localAnchor, CompiledStructureDefinition.Placement.FIXED_Y,
                p.min().m_123342_(),
                List.of(Rotation.NONE, Rotation.CLOCKWISE_90,
                        Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90),
                templates, loot, resolved.report());
        Tag encoded = CompiledStructureDefinition.CODEC.encodeStart(NbtOps.f_128958_, definition)
                .result().orElseThrow(() -> new IllegalArgumentException("could not encode compiled definition"));
        if (!(encoded instanceof CompoundTag definitionTag)) {
            throw new IllegalArgumentException("compiled definition is not compound NBT");
        }
        StructureRef.Blob definitionRef = blobs.put(definitionTag);
        // The module definition produced during connector resolution replaces any connectors saved
        // by hand for this project.
        modules.save(connectorResolution.module());
        // compiled stores the manifest reference, the definition reference and the report as the
        // current revision's outputs.
        projects.save(p.compiled(imported.reference(), definitionRef, report));
        // A per-revision report file is written alongside the blob store, named as
        // id-rRevision.nbt.
        WorkshopProjectStore.write(root.resolve("data/goeticlegacy/structure_workshop/reports/"
                + p.id() + "-r" + p.revision() + ".nbt"), report.save());
        // The job ends READY or FAILED according to the report, but the compiled refs are saved on
        // the project either way.
        jobs.save(job.progress(report.successful() ? WorkshopJobPhase.READY : WorkshopJobPhase.FAILED,
                job.taskCount(), 0, 0, 0));
        invalidateCatalog(p.owner());
        LOGGER.info("Workshop compile finished: project={}, revision={}, job={}, success={}, sourceHash={}, resolvedHash={}, manifest={}, definition={}, pieces={}, blocks={}, blockEntities={}, entities={}, connectors={}, loot={}/{}/{}, errors={}",
                p.id(), p.revision(), job.id(), report.successful(), report.sourceHash(), report.resolvedHash(),
                imported.reference().blobId(), definitionRef.blobId(), report.pieces(), report.blocks(),
                report.blockEntities(), report.entities(), connectorResolution.module().connectors().size(),
                report.tier1(), report.tier2(), report.tier3(), report.errors());
    }

    private void validate(WorkshopJobRecord job, StructureWorkshopProject p, boolean cleaning) throws IOException {
        // The manifest is reloaded on every slice, so a slice depends only on the saved job record
        // and the blobs.
        StructureManifest manifest = new StructureBundleImporter(blobs).load(Objects.requireNonNull(p.manifest()));
        // After the last piece, the job finishes on a following tick rather than in the same
        // slice.
        if (job.pieceIndex() >= manifest.pieces().size()) {
            finishValidation(job, p, cleaning);
            return;
        }
        StructurePiece piece = manifest.pieces().get(job.pieceIndex());
        CompoundTag nbt = blobs.get(piece.content());
        if (nbt == null) {
            throw new IOException("piece blob missing");
        }
        ListTag blocks = nbt.m_128437_("blocks", Tag.TAG_COMPOUND);
        // When a piece's blocks are exhausted, its entities are spawned and the job moves to the
        // next piece with the cursor reset to 0.
        if (job.cursor() >= blocks.size()) {
            spawnPieceEntities(job, p, piece, nbt, cleaning);
            jobs.save(job.progress(job.phase(), job.taskIndex(), job.pieceIndex() + 1, 0, job.conflicts()));
            return;
        }
        StructureTransform transform = transform(job, p, manifest);
        ListTag palette = nbt.m_128437_("palette", Tag.TAG_COMPOUND);
        HolderLookup.RegistryLookup<Block> lookup = level(job.dimension()).m_9598_()
                .m_255025_(Registries.f_256747_);
        ServerLevel level = level(job.dimension());
        // At most 256 blocks are placed per slice. For example, a piece of 1000 blocks takes four
        // slices, then one more slice to spawn its entities.
        int end = Math.min(blocks.size(), job.cursor() + VALIDATION_BLOCKS_PER_TICK);
        int conflicts = job.conflicts();
        for (int i = job.cursor(); i < end; i++) {
            CompoundTag b = blocks.m_128728_(i);
            // A block position inside a piece is local to that piece, so the piece origin is added
            // to get the project-local position.
            BlockPos local = piece.origin().m_121955_(readIntPos(b, "pos"));
            BlockPos world = transform.transformBlock(local);
            // When the target chunk is not yet leased and loaded, the cursor is saved at this
            // block so it is retried first next tick.
            if (!ensureChunk(level, job.id(), new ChunkPos(world))) {
                jobs.save(job.progress(job.phase(), job.taskIndex(), job.pieceIndex(), i, conflicts));
                return;
            }
            // The palette state is decoded through the level's block registry and then rotated to
            // match the transform.
            BlockState placed = transform.transformState(NbtUtils.m_247651_(lookup, palette.m_128728_(b.m_128451_("state"))));
            CompoundTag be = b.m_128425_("nbt", Tag.TAG_COMPOUND) ? b.m_128469_("nbt") : null;
            // A cleanup mutation expects the placed state and writes air; a deploy mutation
            // expects air and writes the block. A mismatch against the expected state counts as a
            // conflict instead of overwriting.
            PrefabWorldMutator.BlockMutation mutation = cleaning
                    ? new PrefabWorldMutator.BlockMutation(world, placed, Blocks.f_50016_.m_49966_(), null)
                    : new PrefabWorldMutator.BlockMutation(world, Blocks.f_50016_.m_49966_(), placed, be);
            // Each block is applied as its own batch under the job id, so one conflict does not
            // stop the rest of the slice.
            PrefabWorldMutator.BatchResult result = PrefabWorldMutator.apply(level, job.id(), List.of(mutation));
            if (!result.successful()) {
                // Conflicts accumulate across slices and pieces through the job record.
                conflicts++;
            }
        }
        // end becomes the saved cursor, and the conflicts counted in this slice are added to the
        // job's total.
        jobs.save(job.progress(job.phase(), job.taskIndex(), job.pieceIndex(), end, conflicts));
    }

    private void spawnPieceEntities(
            WorkshopJobRecord job, StructureWorkshopProject p, StructurePiece piece,
            CompoundTag nbt, boolean cleaning) {
        // Cleanup does not spawn entities; instead, validation entities are removed in bulk by
        // finishValidation.
        if (cleaning) {
            return;
        }
        // A one-piece manifest sized to the whole project is built only to reuse the project-wide
        // transform, so entities align with the blocks placed by validate.
        StructureTransform transform = transform(job, p, new StructureManifest(
                1,
                new Vec3i(p.max().m_123341_() - p.min().m_123341_() + 1,
                p.max().m_123342_() - p.min().m_123342_() + 1,
                p.max().m_123343_() - p.min().m_123343_() + 1),
                List.of(piece)));
        // Entities are grouped by the chunk they land in after the transform, and each chunk gets
        // its own compile and spawn pass.
        ListTag raw = nbt.m_128437_("entities", Tag.TAG_COMPOUND);
        Set<ChunkPos> chunks = new HashSet<>();
        for (int i = 0; i < raw.size(); i++) {
            ListTag pos = raw.m_128728_(i).m_128437_("pos", Tag.TAG_DOUBLE);
            // Entities without three position doubles are skipped when collecting chunks.
            if (pos.size() == 3) {
                chunks.add(new ChunkPos(BlockPos.m_274446_(transform.transformPoint(
                        new Vec3(pos.m_128772_(0) + piece.origin().m_123341_(),
                        pos.m_128772_(1) + piece.origin().m_123342_(),
                        pos.m_128772_(2) + piece.origin().m_123343_())))));
            }
        }
        ServerLevel level = level(job.dimension());
        for (ChunkPos chunk : chunks) {
            // Every entity is spawned under the job id, which removeValidationEntities later
            // matches to remove it.
            for (PlannedEntity e : PiecePlanCompiler.compileEntities(nbt, piece, transform, chunk)) {
                // Spawning is limited to the chunk column, widened by 2 blocks, presumably
                // matching the compiled entity's chunk.
                PrefabEntitySpawner.spawn(level, job.id(), e, new AABB(
                        chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                        chunk.m_45608_() + 1, level.m_151558_(), chunk.m_45609_() + 1).m_82400_(2));
            }
        }
    }

    private void finishValidation(WorkshopJobRecord job, StructureWorkshopProject p, boolean cleaning) throws IOException {
        // The job's lease is released before the project and job records are updated.
        release(job.id());
        if (cleaning) {
            removeValidationEntities(level(job.dimension()), job.id(), job.validationTarget(), p);
            // The pass flag is computed for the log only; cleanup is saved regardless of
            // conflicts.
            boolean passed = p.validation() != null && p.validation().complete()
                    && p.validation().conflicts() == 0;
            // afterValidationCleanup marks the copy as cleaned, so beginValidation can place a new
            // copy.
            projects.save(p.afterValidationCleanup());
            // Cleanup ends in READY, a phase different from VALIDATED. It keeps the conflict count
            // of the cleanup pass.
            jobs.save(job.progress(WorkshopJobPhase.READY, 0, job.pieceIndex(), 0, job.conflicts()));
            LOGGER.info("Workshop validation cleanup finished: project={}, operation={}, passed={}, conflicts={}",
                    p.id(), job.id(), passed, job.conflicts());
        } else {
            // The instance is complete only when no block conflicted. The conflict count is kept
            // so it can be shown.
            StructureWorkshopProject.ValidationInstance v = new StructureWorkshopProject.ValidationInstance(
                    job.id(), job.dimension(), job.validationTarget(), job.rotation(), job.conflicts() == 0, job.conflicts());
            projects.save(p.validation(v));
            // Validation ends in VALIDATED, a terminal phase, so tick stops driving the job.
            jobs.save(job.progress(WorkshopJobPhase.VALIDATED, job.pieceIndex(), job.pieceIndex(), 0, job.conflicts()));
            LOGGER.info("Workshop validation finished: project={}, revision={}, operation={}, target={}, rotation={}, conflicts={}",
                    p.id(), p.revision(), job.id(), job.validationTarget(), job.rotation(), job.conflicts());
        }
    }

    private void tickCompositionPreview(WorkshopCompositionPreview preview) throws IOException {
        try {
            // Both cleaning phases share one pass, which writes air wherever the placed state is
            // still present.
            boolean cleaning = preview.phase() == WorkshopCompositionPreview.Phase.CLEANING_UNACCEPTED
                    || preview.phase() == WorkshopCompositionPreview.Phase.CLEANING_ACCEPTED;
            // All pieces are done once pieceIndex reaches the piece count. This check runs on the
            // slice after the last piece.
            if (preview.pieceIndex() >= preview.pieces().size()) {
                release(preview.operationId());
                if (cleaning) {
                    removePreviewEntities(preview);
                }
                // An accepted sample becomes CLEANED after cleanup, an unaccepted one becomes
                // DISCARDED, and a finished build becomes READY.
                WorkshopCompositionPreview.Phase phase = preview.phase()
                        == WorkshopCompositionPreview.Phase.CLEANING_ACCEPTED
                        ? WorkshopCompositionPreview.Phase.CLEANED
                        : cleaning ? WorkshopCompositionPreview.Phase.DISCARDED
                        : WorkshopCompositionPreview.Phase.READY;
                compositionPreviews.save(preview.progress(phase, preview.pieces().size(), 0,
                        preview.conflicts()));
                invalidatePreviewCatalog(preview.projectId());
                LOGGER.info("Workshop composition preview finished: project={}, operation={}, phase={}, conflicts={}, selections={}",
                        preview.projectId(), preview.operationId(), phase, preview.conflicts(),
                        preview.selections().size());
                return;
            }
            WorkshopCompositionPreview.Piece piece = preview.pieces().get(preview.pieceIndex());
            CompoundTag nbt = blobs.get(piece.content());
            if (nbt == null) {
                throw new IOException("composition preview piece missing: " + piece.content().blobId());
            }
            // The stored template size must equal the planned piece size, or the transform would
            // place blocks outside the planned box.
            if (!StructurePlanCompiler.readSize(nbt).equals(piece.size())) {
                throw new IOException("composition preview piece size mismatch: " + piece.index());
            }
            ListTag blocks = nbt.m_128437_("blocks", Tag.TAG_COMPOUND);
            if (preview.cursor() >= blocks.size()) {
                // A preview piece's entities are spawned only after all their chunks are ready. On
                // a false result, the cursor stays at the block count and the spawn is retried
                // next tick.
                if (!cleaning && !spawnPreviewEntities(preview, piece, nbt)) {
                    return;
                }
                compositionPreviews.save(preview.progress(preview.phase(), preview.pieceIndex() + 1, 0,
                        preview.conflicts()));
                return;
            }
            ServerLevel level = level(preview.dimension());
            HolderLookup.RegistryLookup<Block> lookup = level.m_9598_().m_255025_(Registries.f_256747_);
            ListTag palette = nbt.m_128437_("palette", Tag.TAG_COMPOUND);
            StructureTransform transform = previewTransform(piece);
            // This uses the same 256-block slice size as validation.
            int end = Math.min(blocks.size(), preview.cursor() + VALIDATION_BLOCKS_PER_TICK);
            int conflicts = preview.conflicts();
            for (int i = preview.cursor(); i < end; i++) {
                CompoundTag block = blocks.m_128728_(i);
                // Preview positions are already template-local. previewTransform starts at the
                // piece's template position, so no piece origin is added.
                BlockPos world = transform.transformBlock(readIntPos(block, "pos"));
                if (!ensureChunk(level, preview.operationId(), new ChunkPos(world))) {
                    compositionPreviews.save(preview.progress(preview.phase(), preview.pieceIndex(), i,
                            conflicts));
                    return;
                }
                BlockState placed = transform.transformState(NbtUtils.m_247651_(
                        lookup, palette.m_128728_(block.m_128451_("state"))));
                CompoundTag be = block.m_128425_("nbt", Tag.TAG_COMPOUND) ? block.m_128469_("nbt") : null;
                PrefabWorldMutator.BlockMutation mutation = cleaning
                        ? new PrefabWorldMutator.BlockMutation(world, placed, Blocks.f_50016_.m_49966_(), null)
                        : new PrefabWorldMutator.BlockMutation(world, Blocks.f_50016_.m_49966_(), placed, be);
                if (!PrefabWorldMutator.apply(level, preview.operationId(), List.of(mutation)).successful()) {
                    conflicts++;
                }
            }
            // end becomes the saved cursor, with the updated conflict total.
            compositionPreviews.save(preview.progress(preview.phase(), preview.pieceIndex(), end, conflicts));
        } catch (Exception failure) {
            release(preview.operationId());
            // Entity chunk leases still held while waiting are found by their chunk and dropped too.
            for (Map.Entry<UUID, Lease> lease : List.copyOf(leases.entrySet())) {
                // previewChunkLease always gives the same key for the same chunk, so each held key
                // is compared with the id its own chunk would produce. Matching keys belong to
                // this preview.
                if (lease.getKey().equals(previewChunkLease(preview, lease.getValue().chunk()))) {
                    release(lease.getKey());
                }
            }
            // A preview failure is stored on the preview itself and is not rethrown, so tick
            // continues with other previews.
            compositionPreviews.save(preview.fail(failure.getMessage()));
            invalidatePreviewCatalog(preview.projectId());
            LOGGER.error("Workshop composition preview failed: project={}, operation={}, error={}",
                    preview.projectId(), preview.operationId(), failure.getMessage(), failure);
        }
    }

    private boolean spawnPreviewEntities(
            WorkshopCompositionPreview preview, WorkshopCompositionPreview.Piece piece, CompoundTag nbt) {
        ListTag raw = nbt.m_128437_("entities", Tag.TAG_COMPOUND);
        // A piece without entities needs no chunk leases and finishes at once.
        if (raw.isEmpty()) {
            return true;
        }
        StructureTransform transform = previewTransform(piece);
        Set<ChunkPos> chunks = new HashSet<>();
        for (int i = 0; i < raw.size(); i++) {
            ListTag pos = raw.m_128728_(i).m_128437_("pos", Tag.TAG_DOUBLE);
            if (pos.size() == 3) {
                chunks.add(new ChunkPos(BlockPos.m_274446_(transform.transformPoint(new Vec3(
                        pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2))))));
            }
        }
        ServerLevel level = level(preview.dimension());
        // Each entity chunk is held under its own lease so all of them can be loaded together.
        boolean ready = true;
        for (ChunkPos chunk : chunks) {
            // &= does not short-circuit, so every chunk is ticketed in the same pass even after
            // one has reported not ready.
            ready &= ensureChunk(level, previewChunkLease(preview, chunk), chunk);
        }
        if (!ready) {
            return false;
        }
        // A synthetic StructurePiece at the origin is built for the entity compiler, because
        // preview pieces keep their placement in their own transform.
        int blockCount = nbt.m_128437_("blocks", Tag.TAG_COMPOUND).size();
        StructurePiece source = new StructurePiece(piece.index(), BlockPos.f_121853_, piece.size(),
                piece.content(), blockCount, 0, raw.size());
        try {
            for (ChunkPos chunk : chunks) {
                for (PlannedEntity entity : PiecePlanCompiler.compileEntities(nbt, source, transform, chunk)) {
                    PrefabEntitySpawner.spawn(level, preview.operationId(), entity, new AABB(
                            chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                            chunk.m_45608_() + 1, level.m_151558_(), chunk.m_45609_() + 1).m_82400_(2));
                }
            }
        } finally {
            // The leases are released in finally, so a spawn that throws still frees every chunk
            // ticket before the failure path runs.
            for (ChunkPos chunk : chunks) {
                release(previewChunkLease(preview, chunk));
            }
        }
        return true;
    }

    /**
     * A name-based UUID built from the operation id and the chunk coordinates is the same on every
     * call. The lease can therefore be found again on a later tick or in the failure path.
     */
    private static UUID previewChunkLease(WorkshopCompositionPreview preview, ChunkPos chunk) {
        return UUID.nameUUIDFromBytes((preview.operationId() + ":" + chunk.f_45578_ + ":" + chunk.f_45579_)
                .getBytes(StandardCharsets.UTF_8));
    }

    private void removePreviewEntities(WorkshopCompositionPreview preview) {
        // With no pieces there is no bounding box to search, and the union below would stay null.
        if (preview.pieces().isEmpty()) {
            return;
        }
        BoundingBox bounds = null;
        for (WorkshopCompositionPreview.Piece piece : preview.pieces()) {
            BoundingBox value = previewBounds(piece);
            bounds = bounds == null ? value : new BoundingBox(
                    Math.min(bounds.m_162395_(), value.m_162395_()),
                    Math.min(bounds.m_162396_(), value.m_162396_()),
                    Math.min(bounds.m_162398_(), value.m_162398_()),
                    Math.max(bounds.m_162399_(), value.m_162399_()),
                    Math.max(bounds.m_162400_(), value.m_162400_()),
                    Math.max(bounds.m_162401_(), value.m_162401_()));
        }
        // The union of all piece boxes, plus 2 blocks, bounds the search for tagged preview
        // entities.
        AABB area = new AABB(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_() + 1, bounds.m_162400_() + 1, bounds.m_162401_() + 1).m_82400_(2);
        // Only entities whose persistent data carries this operation id are discarded. Other
        // entities inside the area are left alone.
        for (Entity entity : level(preview.dimension()).m_6249_(null, area,
                value -> preview.operationId().toString().equals(
                        value.getPersistentData().m_128461_("GoeticLegacyPrefabJobId")))) {
            entity.m_146870_();
        }
    }

    private CompoundTag assemble(WorkshopJobRecord job, StructureWorkshopProject p) throws IOException {
        List<CapturedBlock> blocks = new ArrayList<>();
        List<CapturedEntity> entities = new ArrayList<>();
        // Every task of the job must be complete. A task still in progress aborts the compile with
        // IOException.
        for (WorkshopCaptureTask task : tasks.load(job.id())) {
            if (!task.complete()) {
                throw new IOException("capture task incomplete " + task.index());
            }
            for (StructureRef.Blob ref : task.parts()) {
                CompoundTag raw = blobs.get(ref);
                if (raw == null) {
                    throw new IOException("capture part missing");
                }
                // readCapture appends to the shared lists, so blocks from every part of every task
                // are merged before sorting.
                readCapture(raw, blocks, entities);
                // The cap is checked after each part is merged, so it may be exceeded by up to one
                // part's blocks before the failure is raised.
                if (blocks.size() > MAX_CAPTURED_BLOCKS) {
                    throw new IOException("capture exceeds " + MAX_CAPTURED_BLOCKS + " non-air blocks");
                }
            }
        }
        CompoundTag out = new CompoundTag();
        // The size is the inclusive extent of the selection, for example min 0 and max 15 give 16.
        out.m_128365_("size", ints(p.max().m_123341_() - p.min().m_123341_() + 1,
                p.max().m_123342_() - p.min().m_123342_() + 1,
                p.max().m_123343_() - p.min().m_123343_() + 1));
        // LinkedHashMap keeps insertion order, so each palette index equals its position in the
        // list written below.
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        ListTag rawBlocks = new ListTag();
        // Blocks are sorted by y, then z, then x, so the palette order and block list are
        // deterministic no matter in which order the chunk tasks finished. This keeps sourceHash
        // stable across recaptures.
        blocks.stream().sorted(Comparator.comparing((CapturedBlock b) -> b.pos().m_123342_())
                .thenComparing(b -> b.pos().m_123343_())
                .thenComparing(b -> b.pos().m_123341_())).forEach(block -> {
            CompoundTag b = new CompoundTag();
            // Positions are stored relative to project.min, so the template origin is (0,0,0).
            BlockPos q = block.pos().m_121996_(p.min());
            b.m_128365_("pos", ints(q.m_123341_(), q.m_123342_(), q.m_123343_()));
            // Palette indices are assigned in first-seen order of the sorted blocks, so the first
            // state seen becomes 0, the next new one 1, and so on.
            b.m_128405_("state", palette.computeIfAbsent(block.state(), x -> palette.size()));
            if (block.nbt() != null) {
                b.m_128365_("nbt", block.nbt().m_6426_());
            }
            rawBlocks.add(b);
        });
        ListTag states = new ListTag();
        // The palette states are written in first-seen order, so the block with state index i
        // refers to list entry i.
        palette.keySet().forEach(x -> states.add(NbtUtils.m_129202_(x)));
        out.m_128365_("palette", states);
        out.m_128365_("blocks", rawBlocks);
        ListTag rawEntities = new ListTag();
        // Entities keep task and part order rather than being sorted.
        for (CapturedEntity e : entities) {
            CompoundTag n = new CompoundTag();
            // Entity positions are shifted by the same min offset as the blocks, keeping both in
            // the same local frame.
            Vec3 q = e.pos().m_82492_(p.min().m_123341_(), p.min().m_123342_(), p.min().m_123343_());
            n.m_128365_("pos", doubles(q.f_82479_, q.f_82480_, q.f_82481_));
            n.m_128365_("nbt", e.nbt().m_6426_());
            rawEntities.add(n);
        }
        out.m_128365_("entities", rawEntities);
        return out;
    }

    /**
     * The validation origin places the local anchor at the target, and the rotation is applied
     * about the anchor.
     */
    private StructureTransform transform(WorkshopJobRecord job, StructureWorkshopProject p, StructureManifest m) {
        // For example, with the anchor at (5,0,3) relative to min and the target at (100,64,200),
        // the origin is (95,64,197).
        BlockPos localAnchor = p.anchor().m_121996_(p.min());
        BlockPos origin = job.validationTarget().m_121996_(localAnchor);
        // The pivot is the local anchor, so rotating keeps the anchor on the target block while
        // the rest of the structure turns around it.
        return new StructureTransform(origin, Rotation.NONE, job.rotation(), Mirror.NONE,
                new Vec3(localAnchor.m_123341_(), localAnchor.m_123342_(), localAnchor.m_123343_()), m.size());
    }

    private StructureWorkshopProject requireCurrent(ServerPlayer player, ItemStack tool) throws IOException {
        // The player must be in the project's dimension, which is required by actions that read or
        // write the master area.
        return requireProjectInputs(player, tool, true);
    }

    private StructureWorkshopProject requireProjectInputs(
            ServerPlayer player, ItemStack tool, boolean sameDimension) throws IOException {
        // The tool's project id must refer to a stored project. No project is created here.
        UUID id = WorkshopToolState.projectId(tool);
        if (id == null) {
            throw new IllegalStateException("no saved project");
        }
        StructureWorkshopProject p = projects.load(id);
        if (p == null) {
            throw new IllegalStateException("project missing");
        }
        // Non-owners pass only with permission level 2.
        if (!p.owner().equals(player.m_20148_()) && !player.m_20310_(2)) {
            throw new IllegalStateException("project owner mismatch");
        }
        AABB box = WorkshopToolState.bounds(tool);
        BlockPos anchor = WorkshopToolState.anchor(tool);
        // The tool's selection, anchor, name and cell size must match the stored project exactly;
        // any edit requires a new compile. Dimension is checked only when sameDimension is set.
        if (box == null || anchor == null || !p.name().equals(WorkshopToolState.projectName(tool))
                || sameDimension && !p.dimension().equals(player.m_9236_().m_46472_().m_135782_())
                || !p.min().equals(new BlockPos((int) box.f_82288_, (int) box.f_82289_, (int) box.f_82290_))
                || !p.max().equals(new BlockPos((int) box.f_82291_ - 1, (int) box.f_82292_ - 1, (int) box.f_82293_ - 1))
                || !p.anchor().equals(anchor)
                || p.cellSize().m_123341_() != WorkshopToolState.cellSize(tool)) {
            throw new IllegalStateException("project inputs changed; compile a new revision");
        }
        return p;
    }

    private StructureWorkshopProject requireApproved(ServerPlayer player, ItemStack tool) throws IOException {
        // Approval is checked without requiring the project's dimension, so room, publication and
        // composition actions work from any level.
        StructureWorkshopProject p = requireProjectInputs(player, tool, false);
        if (!approved(p)) {
            throw new IllegalStateException("current approved revision fingerprint is incomplete or stale");
        }
        return p;
    }

    private StructureWorkshopProject requireOwnedApprovedProject(
            ServerPlayer player, UUID id) throws IOException {
        // This path does not grant the permission-level override; only the owner passes.
        StructureWorkshopProject project = projects.load(id);
        if (project == null || !project.owner().equals(player.m_20148_())) {
            throw new IllegalArgumentException("module project not found");
        }
        if (!approved(project)) {
            throw new IllegalStateException("module project is not currently approved");
        }
        return project;
    }

    private WorkshopModuleDefinition requireCurrentModule(StructureWorkshopProject project)
            throws IOException {
        // A definition saved for an older revision counts as missing.
        WorkshopModuleDefinition module = modules.load(project.id());
        if (module == null || module.projectRevision() != project.revision()) {
            throw new IllegalStateException("module needs connectors for its current approved revision");
        }
        return module;
    }

    private WorkshopRoomPool requireRoomPool(ServerPlayer player, UUID id) throws IOException {
        WorkshopRoomPool pool = roomPools.load(id);
        if (pool == null || !pool.owner().equals(player.m_20148_())) {
            throw new IllegalArgumentException("room pool not found");
        }
        return pool;
    }

    private WorkshopAssemblyProject requireAssembly(ServerPlayer player, UUID id) throws IOException {
        WorkshopAssemblyProject assembly = assemblies.load(id);
        if (assembly == null || !assembly.owner().equals(player.m_20148_())) {
            throw new IllegalArgumentException("assembly project not found");
        }
        return assembly;
    }

    private AssemblyDependencies assemblyDependencies(WorkshopAssemblyProject assembly)
            throws IOException {
        Map<UUID, WorkshopModuleDefinition> moduleValues = new LinkedHashMap<>();
        Map<UUID, WorkshopRoomPool> poolValues = new LinkedHashMap<>();
        ArrayDeque<UUID> pending = new ArrayDeque<>();
        // The root module is queued first, so it is always the first entry in moduleValues and in
        // the fingerprint.
        pending.add(assembly.rootModule());
        Map<String, UUID> bindings = new HashMap<>();
        for (WorkshopAssemblyProject.Binding binding : assembly.bindings()) {
            // A closed binding maps to null so its connector's default pool is not walked.
            bindings.put(binding.moduleProject() + ":" + binding.connectorId(),
                    binding.closed() ? null : binding.poolId());
        }
        // Breadth-first walk over every module reachable through bound or default pools.
        while (!pending.isEmpty()) {
            UUID moduleId = pending.removeFirst();
            // Visited modules are skipped, so cycles between pools and modules terminate.
            if (moduleValues.containsKey(moduleId)) {
                continue;
            }
            StructureWorkshopProject project = projects.load(moduleId);
            // Every reachable module must belong to the assembly owner and be approved; otherwise
            // the walk fails with IOException.
            if (project == null || !project.owner().equals(assembly.owner()) || !approved(project)) {
                throw new IOException("assembly module is not currently approved: " + moduleId);
            }
            WorkshopModuleDefinition module = requireCurrentModule(project);
            moduleValues.put(moduleId, module);
            for (WorkshopConnector connector : module.connectors()) {
                // An explicit binding for this module and connector is used first; otherwise the
                // connector's default pool.
                UUID poolId = bindings.getOrDefault(moduleId + ":" + connector.id(),
                        connector.defaultPool().orElse(null));
                // Each pool is loaded once; its entries enqueue their modules.
                if (poolId == null || poolValues.containsKey(poolId)) {
                    continue;
                }
                WorkshopRoomPool pool = roomPools.load(poolId);
                if (pool == null || !pool.owner().equals(assembly.owner())) {
                    throw new IOException("assembly room pool is missing: " + poolId);
                }
                poolValues.put(poolId, pool);
                // Modules may be queued more than once through several pools. The visited check at
                // the top of the loop skips the repeats.
                pool.entries().forEach(entry -> pending.addLast(entry.moduleProject()));
            }
        }
        // The fingerprint covers the assembly's own data, each reachable module's approval
        // fingerprint and definition, and each pool. Map insertion order follows the walk, so the
        // hash is deterministic for unchanged inputs.
        StringBuilder fingerprint = new StringBuilder(assembly.save().toString());
        for (Map.Entry<UUID, WorkshopModuleDefinition> entry : moduleValues.entrySet()) {
            // Each module's approval fingerprint is included, so a recompile or re-approval of any
            // reachable module changes the assembly fingerprint.
            StructureWorkshopProject project = Objects.requireNonNull(projects.load(entry.getKey()));
            fingerprint.append('\n').append(entry.getKey()).append('|')
                    .append(WorkshopPublicationState.approvalFingerprint(project)).append('|')
                    .append(entry.getValue().save());
        }
        for (Map.Entry<UUID, WorkshopRoomPool> entry : poolValues.entrySet()) {
            fingerprint.append('\n').append(entry.getKey()).append('|').append(entry.getValue().save());
        }
        // Map.copyOf loses the insertion order, but the fingerprint has already been computed from
        // the ordered maps.
        return new AssemblyDependencies(Map.copyOf(moduleValues), Map.copyOf(poolValues),
                sha256(fingerprint.toString()));
    }

    private static void requireSettingsHash(
            WorkshopPublicationState state, String expected) {
        // The expected hash must be a 64-character hex SHA-256 that equals the saved settings
        // fingerprint, proving the client saw the settings that are about to be used.
        if (expected == null || expected.length() != 64
                || !state.settings().fingerprint().equals(expected)) {
            throw new IllegalStateException(
                    "publication settings were not saved; try again");
        }
    }

    private WorkshopRoomComposition roomCompositionOrEmpty(UUID projectId) throws IOException {
        WorkshopRoomComposition value = roomCompositions.load(projectId);
        // A missing composition is treated as an empty slot list under the core's id. It is
        // written only when a caller saves it.
        return value == null ? new WorkshopRoomComposition(projectId, List.of()) : value;
    }

    private StructureWorkshopProject requireRoomProject(
            ServerPlayer player, StructureWorkshopProject core, @Nullable UUID id) throws IOException {
        // A room must be a different project from the core, owned by the core's owner, and
        // approved.
        if (id == null || id.equals(core.id())) {
            throw new IllegalStateException("select a different approved component project");
        }
        StructureWorkshopProject room = projects.load(id);
        // && binds tighter than ||. The room fails when it is missing, or owned by someone other
        // than the core's owner, or when the player is neither its owner nor at permission level
        // 2.
        if (room == null || !room.owner().equals(core.owner())
                || !room.owner().equals(player.m_20148_()) && !player.m_20310_(2)) {
            throw new IllegalStateException("component project owner mismatch");
        }
        if (!approved(room)) {
            throw new IllegalStateException("selected component project is not approved");
        }
        return room;
    }

    private String resolveCurrentRoomSlotId(
            StructureWorkshopProject core, ItemStack coreTool,
            WorkshopRoomComposition composition, String requestedId) {
        BlockPos worldAnchor = WorkshopToolState.roomSlotAnchor(coreTool);
        if (worldAnchor == null) {
            throw new IllegalStateException("select a room socket in the world first");
        }
        // The selected socket is converted to the core's local frame before matching slot anchors.
        return resolveRoomSlotId(composition, worldAnchor.m_121996_(core.min()), requestedId, false);
    }

    private static String resolveRoomSlotId(
            WorkshopRoomComposition composition, BlockPos local, String requestedId, boolean create) {
        // An explicit id wins; otherwise the slot at the selected anchor is reused, or a new
        // room_N is created only when allowed.
        if (requestedId != null && !requestedId.isBlank()) {
            return requestedId;
        }
        Optional<WorkshopRoomComposition.Slot> existing = composition.slots().stream()
                .filter(slot -> slot.anchor().equals(local)).findFirst();
        if (existing.isPresent()) {
            return existing.get().id();
        }
        if (!create) {
            throw new IllegalStateException("save an end cap for this socket first");
        }
        Set<String> ids = new HashSet<>();
        composition.slots().forEach(slot -> ids.add(slot.id()));
        int index = 1;
        // The first unused index is picked. For example, with room_1 and room_3 present, room_2 is
        // returned.
        while (ids.contains("room_" + index)) {
            index++;
        }
        return "room_" + index;
    }

    private void saveRoomComposition(
            StructureWorkshopProject core, ItemStack tool, WorkshopRoomComposition composition,
            String action, String slot) throws IOException {
        // The composition is saved before the tool is synced, so syncTool's room summary reads the
        // new slots.
        roomCompositions.save(composition);
        syncTool(tool, core, null);
        LOGGER.info("Workshop room composition updated: project={}, action={}, slot={}, slots={}",
                core.id(), action, slot, composition.slots().size());
    }

    /**
     * Builds the room summary tag for the tool from each slot's stored fields. Names are looked up
     * live, so a deleted room shows as "Missing project" instead of failing.
     */
    private CompoundTag roomSummary(WorkshopRoomComposition composition) throws IOException {
        CompoundTag out = new CompoundTag();
        ListTag slots = new ListTag();
        for (WorkshopRoomComposition.Slot slot : composition.slots()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Id", slot.id());
            value.m_128365_("Anchor", NbtUtils.m_129224_(slot.anchor()));
            value.m_128359_("Rotation", slot.rotation().name());
            value.m_128405_("EmptyWeight", slot.emptyWeight());
            StructureWorkshopProject fallback = projects.load(slot.fallbackProject());
            value.m_128362_("FallbackProject", slot.fallbackProject());
            value.m_128359_("FallbackName", fallback == null ? "Missing project" : fallback.name());
            ListTag candidates = new ListTag();
            for (WorkshopRoomComposition.Candidate candidate : slot.alternatives()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("Project", candidate.projectId());
                StructureWorkshopProject project = projects.load(candidate.projectId());
                entry.m_128359_("Name", project == null ? "Missing project" : project.name());
                entry.m_128405_("Weight", candidate.weight());
                candidate.uniqueKey().ifPresent(key -> entry.m_128359_("UniqueKey", key));
                candidates.add(entry);
            }
            value.m_128365_("Candidates", candidates);
            slots.add(value);
        }
        out.m_128365_("Slots", slots);
        return out;
    }

    /**
     * The publication state is created lazily with default settings derived from the compiled
     * definition, and is saved on first access.
     */
    private WorkshopPublicationState publicationState(StructureWorkshopProject p) throws IOException {
        // An existing state is returned as is, even when its settings came from an older compiled
        // definition.
        WorkshopPublicationState state = publications.load(p.id());
        if (state != null) {
            return state;
        }
        if (p.definition() == null) {
            throw new IllegalStateException("compile the current revision before configuring publication");
        }
        state = new WorkshopPublicationState(p.id(),
                WorkshopPublicationSettings.defaults(loadDefinition(p)), null, null);
        publications.save(state);
        return state;
    }

    private CompiledStructureDefinition loadDefinition(StructureWorkshopProject p) throws IOException {
        // A project without a definition reference fails here with NullPointerException. A
        // reference whose blob is missing fails with IOException.
        CompoundTag tag = blobs.get(Objects.requireNonNull(p.definition()));
        if (tag == null) {
            throw new IOException("compiled definition blob missing");
        }
        // A blob that does not decode through the codec is reported as invalid rather than partly
        // read.
        return CompiledStructureDefinition.CODEC.parse(NbtOps.f_128958_, tag).result()
                .orElseThrow(() -> new IOException("compiled definition blob is invalid"));
    }

    /**
     * Without room slots the plain bundle is compiled. Otherwise every fallback and candidate room
     * is loaded; each must share the owner, be approved and have no slots of its own, since
     * nesting is rejected.
     */
    private WorkshopPublicationBundle publicationBundle(
            StructureWorkshopProject p, WorkshopPublicationSettings settings) throws IOException {
        CompiledStructureDefinition definition = loadDefinition(p);
        // Templates are cross-checked against the manifest by loadTemplates before any bundle is
        // compiled.
        Map<Integer, CompoundTag> templates = loadTemplates(p, definition);
        WorkshopRoomComposition composition = roomCompositions.load(p.id());
        if (composition == null || composition.slots().isEmpty()) {
            return WorkshopPublicationBundle.compile(definition, settings, templates);
        }
        Map<UUID, WorkshopPublicationBundle.Source> sources = new HashMap<>();
        // A set removes repeats, so a room used in several slots is loaded once.
        Set<UUID> ids = new HashSet<>();
        for (WorkshopRoomComposition.Slot slot : composition.slots()) {
            ids.add(slot.fallbackProject());
            slot.alternatives().forEach(candidate -> ids.add(candidate.projectId()));
        }
        for (UUID id : ids) {
            StructureWorkshopProject room = projects.load(id);
            if (room == null) {
                throw new IOException("room project not found: " + id);
            }
            if (!room.owner().equals(p.owner())) {
                throw new IOException("room project owner mismatch: " + id);
            }
            if (!approved(room)) {
                throw new IOException("room project is not currently approved: " + id);
            }
            WorkshopRoomComposition nested = roomCompositions.load(id);
            if (nested != null && !nested.slots().isEmpty()) {
                throw new IOException("nested room composition is not supported: " + id);
            }
            CompiledStructureDefinition roomDefinition = loadDefinition(room);
            sources.put(id, new WorkshopPublicationBundle.Source(
                    id, roomDefinition, loadTemplates(room, roomDefinition)));
        }
        return WorkshopPublicationBundle.compile(definition, settings, templates, composition, sources);
    }

    private WorkshopCompositionPreview planCompositionPreview(
            StructureWorkshopProject project, WorkshopPublicationBundle bundle,
            ResourceLocation dimension, BlockPos target, Rotation rotation,
            long seed, UUID operation) throws IOException {
        CompositionPreviewLayout.Result layout = CompositionPreviewLayout.plan(
                bundle.definition(), target, rotation, seed);
        List<WorkshopCompositionPreview.Piece> pieces = new ArrayList<>();
        for (CompositionPreviewLayout.Placement placement : layout.placements()) {
            // Placements refer to templates by key in the bundle's template map. A key that is
            // absent aborts the plan.
            CompoundTag template = bundle.templates().get(placement.piece().template());
            if (template == null) {
                throw new IOException("composition template missing: " + placement.piece().template());
            }
            // Each placed template is stored in the blob store again. Piece indices are
            // consecutive across all placements, starting at 0.
            pieces.add(new WorkshopCompositionPreview.Piece(
                    pieces.size(), blobs.put(template), placement.piece().size(),
                    placement.templatePosition(), placement.rotation()));
        }
        List<WorkshopCompositionPreview.Selection> selections = layout.selections().stream()
                .map(value -> new WorkshopCompositionPreview.Selection(
                        value.slotId(), value.roomId(), value.fallback()))
                .toList();
        // The sample records the current approval fingerprint. approveCompositionPreview and
        // requireCurrentCompositionPreview compare against it later.
        return new WorkshopCompositionPreview(project.id(), operation, project.revision(), dimension,
                target, rotation, seed, publicationApprovalFingerprint(project),
                WorkshopCompositionPreview.Phase.BUILDING, 0, 0, 0, pieces, selections, "");
    }

    private static BoundingBox previewBounds(WorkshopCompositionPreview.Piece piece) {
        BlockPos min = null;
        BlockPos max = null;
        // Transform all eight corners of the piece to get its world-space box.
        for (int x : new int[]{0, piece.size().m_123341_() - 1}) {
            for (int y : new int[]{0, piece.size().m_123342_() - 1}) {
                for (int z : new int[]{0, piece.size().m_123343_() - 1}) {
                    // A preview transform starts at the piece's template position with the piece
                    // rotation. Taking the min and max over the eight transformed corners gives
                    // the axis-aligned box whatever the rotation.
                    BlockPos value = previewTransform(piece).transformBlock(new BlockPos(x, y, z));
                    min = min == null ? value : new BlockPos(Math.min(min.m_123341_(), value.m_123341_()),
                            Math.min(min.m_123342_(), value.m_123342_()), Math.min(min.m_123343_(), value.m_123343_()));
                    max = max == null ? value : new BlockPos(Math.max(max.m_123341_(), value.m_123341_()),
                            Math.max(max.m_123342_(), value.m_123342_()), Math.max(max.m_123343_(), value.m_123343_()));
                }
            }
        }
        // The box is inclusive on both ends, matching BoundingBox, and removePreviewEntities adds
        // 1 on the max side.
        return new BoundingBox(min.m_123341_(), min.m_123342_(), min.m_123343_(),
                max.m_123341_(), max.m_123342_(), max.m_123343_());
    }

    /**
     * Preview pieces are rotated about their own origin at the template position, with no pivot.
     */
    private static StructureTransform previewTransform(WorkshopCompositionPreview.Piece piece) {
        // Preview pieces take their rotation in the first rotation slot with no pivot, while
        // validation copies take theirs in the second slot with the anchor as pivot.
        return new StructureTransform(piece.templatePosition(), piece.rotation(), Rotation.NONE,
                Mirror.NONE, Vec3.f_82478_, piece.size());
    }

    private Map<Integer, CompoundTag> loadTemplates(
            StructureWorkshopProject p, CompiledStructureDefinition definition) throws IOException {
        // The manifest is read from the project's manifest reference. A project without one fails
        // with NullPointerException.
        StructureManifest manifest = new StructureBundleImporter(blobs).load(Objects.requireNonNull(p.manifest()));
        Map<Integer, CompoundTag> templates = new HashMap<>();
        Map<Integer, StructurePiece> manifestPieces = new HashMap<>();
        for (StructurePiece piece : manifest.pieces()) {
            // A duplicate piece index would overwrite a template, so it is rejected.
            if (manifestPieces.put(piece.index(), piece) != null) {
                throw new IOException("duplicate manifest piece index " + piece.index());
            }
            CompoundTag tag = blobs.get(piece.content());
            if (tag == null) {
                throw new IOException("compiled piece blob missing: " + piece.content().blobId());
            }
            templates.put(piece.index(), tag);
        }
        // The definition and the manifest must agree on each piece's origin and size, or templates
        // would be placed at the wrong offsets.
        for (CompiledStructureDefinition.Piece piece : definition.pieces()) {
            // Every piece in the definition must have a manifest piece with the same index, origin
            // and size. Manifest pieces missing from the definition are not checked here.
            StructurePiece manifestPiece = manifestPieces.get(piece.index());
            if (manifestPiece == null || !manifestPiece.origin().equals(piece.origin())
                    || !manifestPiece.size().equals(piece.size())) {
                throw new IOException("compiled definition and manifest disagree at piece " + piece.index());
            }
        }
        return templates;
    }

    private static boolean approved(StructureWorkshopProject p) {
        StructureWorkshopProject.Approval a = p.approval();
        // Approval holds only when every hash recorded at approval still matches the current
        // compile and validation. Any recompile or new validation silently revokes it.
        return a != null && a.revision() == p.revision() && p.compiledRevision() == p.revision()
                && p.manifest() != null && p.definition() != null && p.report() != null
                && p.report().successful() && p.validation() != null && p.validation().complete()
                && p.validation().conflicts() == 0
                && a.sourceHash().equals(p.report().sourceHash())
                && a.resolvedHash().equals(p.report().resolvedHash())
                && a.manifestHash().equals(p.manifest().blobId())
                && a.definitionHash().equals(p.definition().blobId())
                && a.validationOperation().equals(p.validation().operationId());
    }

    private String publicationApprovalFingerprint(StructureWorkshopProject p) throws IOException {
        // Without room slots, the base approval fingerprint is returned unhashed; with slots, the
        // result is a SHA-256 of the base plus every slot and room fingerprint.
        String base = WorkshopPublicationState.approvalFingerprint(p);
        WorkshopRoomComposition composition = roomCompositions.load(p.id());
        if (composition == null || composition.slots().isEmpty()) {
            // For example, a project without slots gets the same string as its own approval
            // fingerprint.
            return base;
        }
        StringBuilder value = new StringBuilder(base);
        for (WorkshopRoomComposition.Slot slot : composition.slots()) {
            // Each slot contributes its id, packed anchor, rotation, empty weight and fallback
            // project, in list order.
            value.append('\n').append(slot.id()).append('|').append(slot.anchor().m_121878_())
                    .append('|').append(slot.rotation()).append('|').append(slot.emptyWeight())
                    .append('|').append(slot.fallbackProject());
            // Room ids are sorted by string so that their fingerprints are appended in a stable
            // order. Candidate details keep list order, so reordering candidates changes the hash.
            Set<UUID> ids = new TreeSet<>(Comparator.comparing(UUID::toString));
            ids.add(slot.fallbackProject());
            slot.alternatives().forEach(candidate -> {
                value.append('|').append(candidate.projectId()).append(':').append(candidate.weight())
                        .append(':').append(candidate.uniqueKey().orElse(""));
                ids.add(candidate.projectId());
            });
            for (UUID id : ids) {
                StructureWorkshopProject room = projects.load(id);
                // Any referenced room that is missing or unapproved makes the fingerprint throw,
                // which callers treat as stale.
                if (room == null || !approved(room)) {
                    // The exception propagates, so callers that need a current answer treat it as
                    // stale through their own catch.
                    throw new IOException("room project is not currently approved: " + id);
                }
                value.append('|').append(WorkshopPublicationState.approvalFingerprint(room));
            }
        }
        return sha256(value.toString());
    }

    private void requireCurrentCompositionPreview(StructureWorkshopProject project) throws IOException {
        WorkshopRoomComposition composition = roomCompositions.load(project.id());
        if (composition == null || composition.slots().isEmpty()) {
            // A project without room slots needs no composition sample before preflight or
            // publish.
            return;
        }
        WorkshopCompositionPreview preview = compositionPreviews.load(project.id());
        // The sample must be accepted, have zero conflicts and carry the current fingerprint, so
        // editing any slot after acceptance blocks publishing.
        if (preview == null || !preview.phase().accepted() || preview.conflicts() != 0
                || !preview.approvalFingerprint().equals(publicationApprovalFingerprint(project))) {
            throw new IllegalStateException(
                    "generate and inspect a current conflict-free composition sample before publishing");
        }
    }

    /**
     * Any failure while computing the fingerprint makes the publication count as not current,
     * rather than erroring.
     */
    private boolean currentPublication(WorkshopPublicationState state, StructureWorkshopProject p) {
        try {
            WorkshopPublicationState.Receipt receipt = state.lastSuccess();
            // The receipt must match the current revision, the settings fingerprint and the
            // approval fingerprint.
            return receipt != null && receipt.revision() == p.revision()
                    && receipt.settingsHash().equals(state.settings().fingerprint())
                    && receipt.approvalHash().equals(publicationApprovalFingerprint(p));
        } catch (Exception stale) {
            return false;
        }
    }

    /**
     * An empty string stands for an unavailable fingerprint; it can never equal a real hash, so no
     * attempt counts as current then.
     */
    private String publicationApprovalFingerprintOrEmpty(StructureWorkshopProject p) {
        try {
            return publicationApprovalFingerprint(p);
        } catch (Exception stale) {
            return "";
        }
    }

    private static String sha256(String value) {
        try {
            // The hex encoding gives 64 lowercase characters, which requireSettingsHash also
            // expects of settings fingerprints.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private void savePublicationFailure(
            StructureWorkshopProject p, WorkshopPublicationState state,
            WorkshopPublicationState.Action action, String approvalHash, long now, Exception failure)
            throws IOException {
        // An exception without a message is recorded by its simple class name.
        String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
        // The failed attempt becomes the last attempt. publish then demands a new successful
        // preflight.
        WorkshopPublicationState.Attempt attempt = new WorkshopPublicationState.Attempt(action,
                false, p.revision(), state.settings().fingerprint(), approvalHash, now, message);
        publications.save(state.attempted(attempt));
        LOGGER.warn("Workshop publication action failed: project={}, revision={}, action={}, structure={}, error={}",
                p.id(), p.revision(), action, state.settings().structureId(), message);
    }

    private ServerLevel level(ResourceLocation id) {
        // The dimension id is turned into a level key. A dimension that is not loaded on the
        // server throws instead of returning null.
        ServerLevel l = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (l == null) {
            throw new IllegalStateException("dimension unavailable: " + id);
        }
        return l;
    }

    /**
     * Holds one forced chunk per operation. Returns true only once the leased chunk is loaded;
     * a new chunk is ticketed and reported as not ready until a later tick.
     */
    private boolean ensureChunk(ServerLevel level, UUID id, ChunkPos chunk) {
        // At most one lease is held per operation id. Moving to a different chunk or level always
        // drops the previous ticket before adding the new one.
        Lease old = leases.get(id);
        if (old != null && old.level() == level && old.chunk().equals(chunk)) {
            // The chunk counts as ready only when it is already loaded; this check does not
            // trigger a load.
            return level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null;
        }
        if (old != null) {
            release(id);
        }
        // A new ticket never reports ready on the same tick, so every caller must save its cursor
        // and return, then retry on a later tick.
        level.m_7726_().m_8387_(TICKET, chunk, 0, id);
        leases.put(id, new Lease(level, chunk));
        // Returning false here is why the capture, validation and preview loops persist progress
        // before leaving.
        return false;
    }

    /**
     * This is idempotent: an id with no lease is a no-op, so failure paths may call it without
     * checking.
     */
    private void release(UUID id) {
        Lease l = leases.remove(id);
        if (l != null) {
            // Removal uses the same ticket type, chunk, level and id that ensureChunk used to add
            // the ticket.
            l.level().m_7726_().m_8438_(TICKET, l.chunk(), 0, id);
        }
    }

    private void clearLeases() {
        // The keys are copied first because release removes entries from the map being walked.
        for (UUID id : List.copyOf(leases.keySet())) {
            release(id);
        }
    }

    private void invalidateCatalog(UUID owner) {
        // Only an online owner is flagged. An offline owner rebuilds the catalog on their next
        // request anyway.
        ServerPlayer player = server.m_6846_().m_11259_(owner);
        if (player != null) {
            PacketWorkshopCatalogSync.invalidate(player);
        }
    }

    private void invalidatePreviewCatalog(UUID projectId) {
        try {
            // Assemblies are checked first, because a preview id is either an assembly id or a
            // project id.
            WorkshopAssemblyProject assembly = assemblies.load(projectId);
            if (assembly != null) {
                invalidateCatalog(assembly.owner());
                return;
            }
            StructureWorkshopProject project = projects.load(projectId);
            if (project != null) {
                invalidateCatalog(project.owner());
            }
        } catch (IOException failure) {
            LOGGER.warn("Could not invalidate workshop preview catalog: project={}, error={}",
                    projectId, failure.getMessage());
        }
    }

    private void syncOnline() throws IOException {
        // This runs every 16 server ticks and pushes state to every project's online owner,
        // including idle projects.
        for (StructureWorkshopProject p : projects.all()) {
            // Each project's active job is loaded, so its tools show live progress even when the
            // owner does not act.
            syncOwner(p, p.activeJob() == null ? null : jobs.load(p.activeJob()));
        }
    }

    private void syncOwner(StructureWorkshopProject p, @Nullable WorkshopJobRecord j) throws IOException {
        ServerPlayer owner = server.m_6846_().m_11259_(p.owner());
        if (owner == null) {
            return;
        }
        // Both scanned item lists are walked. Any tool bound to this project is updated, even if
        // it is not in hand.
        for (ItemStack s : owner.m_150109_().f_35974_) {
            syncOwnedTool(s, p, j);
        }
        for (ItemStack s : owner.m_150109_().f_35976_) {
            syncOwnedTool(s, p, j);
        }
        // The container is broadcast so the client receives the updated tool NBT.
        owner.f_36096_.m_38946_();
    }

    private void syncOwnedTool(
            ItemStack tool, StructureWorkshopProject p, @Nullable WorkshopJobRecord j) throws IOException {
        // Only workshop tools bound to this project id are updated. Other items are left
        // unchanged.
        if (tool.m_41720_() instanceof StructureWorkshopToolItem
                && p.id().equals(WorkshopToolState.projectId(tool))) {
            syncTool(tool, p, j);
        }
    }

    private void syncTool(ItemStack tool, StructureWorkshopProject p, @Nullable WorkshopJobRecord j) throws IOException {
        // Capture jobs have no validation target; this is what separates their progress (task
        // index) from validation progress (piece index).
        boolean captureJob = j != null && j.validationTarget() == null;
        // For example, a capture job at task 3 of 8 shows current 3, and a validation job shows
        // its piece index instead.
        int current = j == null ? 0 : captureJob ? j.taskIndex() : j.pieceIndex();
        // When no job is running, status is derived from the furthest project state: approved,
        // then validated or failed validation, then compiled (READY), then SAVED.
        String stable = p.approval() != null ? "APPROVED"
                : p.validation() != null ? p.validation().complete() ? "VALIDATED" : "VALIDATION_FAILED"
                : p.report() != null ? "READY" : "SAVED";
        // With no job, the conflict count comes from the validation instance, or 0 when there is
        // none, and the error is empty.
        WorkshopToolState.setRuntimeStatus(tool, j == null ? stable : j.phase().name(), current,
                j == null ? 0 : j.taskCount(), j == null ? p.validation() == null ? 0 : p.validation().conflicts() : j.conflicts(),
                j == null ? "" : j.lastError());
        int[] size = {p.max().m_123341_() - p.min().m_123341_() + 1,
                p.max().m_123342_() - p.min().m_123342_() + 1, p.max().m_123343_() - p.min().m_123343_() + 1};
        StructureWorkshopProject.ValidationInstance v = p.validation();
        WorkshopToolState.setRuntimeDetails(tool, p.dimension().toString(), p.anchor().m_121996_(p.min()), size,
                v == null ? null : v.dimension().toString(), v == null ? null : v.origin(),
                v == null ? null : v.rotation().name(), v != null && v.cleaned());
        if (p.definition() != null) {
            WorkshopPublicationState state = publicationState(p);
            String approvalHash = publicationApprovalFingerprintOrEmpty(p);
            // An attempt counts as current only when its revision, settings hash and approval hash
            // all match the live values.
            boolean currentAttempt = state.lastAttempt() != null
                    && state.lastAttempt().revision() == p.revision()
                    && state.lastAttempt().settingsHash().equals(state.settings().fingerprint())
                    && state.lastAttempt().approvalHash().equals(approvalHash);
            boolean published = currentPublication(state, p);
            // A current publication wins. Otherwise a current successful preflight whose message
            // starts with "Ready to replace " gives PREFLIGHT_REPLACE_READY, one with any other
            // message gives PREFLIGHT_READY, and a current failed attempt gives PUBLISH_FAILED.
            String status = published
                    ? "PUBLISHED_REOPEN_REQUIRED"
                    : currentAttempt
                    ? state.lastAttempt().successful()
                    ? state.lastAttempt().message().startsWith("Ready to replace ")
                    ? "PREFLIGHT_REPLACE_READY" : "PREFLIGHT_READY" : "PUBLISH_FAILED"
                    : "PUBLICATION_DRAFT";
            String message = currentAttempt ? state.lastAttempt().message() : "";
            String pack = state.lastSuccess() == null ? "" : state.lastSuccess().packName();
            WorkshopToolState.setPublicationState(tool, state.settings(), status, message, pack, published);
        } else {
            WorkshopToolState.clearPublicationState(tool);
        }
        WorkshopRoomComposition composition = roomCompositions.load(p.id());
        WorkshopToolState.setRoomSummary(tool, composition == null
                ? new CompoundTag() : roomSummary(composition));
        WorkshopCompositionPreview preview = compositionPreviews.load(p.id());
        WorkshopToolState.setCompositionPreview(tool, preview == null
                ? new CompoundTag() : compositionPreviewSummary(preview, p));
        WorkshopToolState.clearEditorCaches(tool);
    }

    private CompoundTag catalogSummary(UUID owner) throws IOException {
        CompoundTag tag = new CompoundTag();
        ListTag values = new ListTag();
        // Modules are sorted by name, then by id, so two projects with the same name keep a stable
        // order between pages.
        for (StructureWorkshopProject project : projects.all().stream()
                .filter(value -> value.owner().equals(owner))
                .sorted(Comparator.comparing(StructureWorkshopProject::name)
                        .thenComparing(value -> value.id().toString())).toList()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Kind", "MODULE");
            value.m_128362_("Id", project.id());
            value.m_128359_("Name", project.name());
            value.m_128356_("Revision", project.revision());
            // An active job outranks approval, so a project being recompiled shows ACTIVE instead
            // of APPROVED.
            value.m_128359_("Status", project.activeJob() != null ? "ACTIVE"
                    : approved(project) ? "APPROVED"
                    : project.report() != null ? "COMPILED" : "DRAFT");
            WorkshopModuleDefinition module = modules.load(project.id());
            // A module definition is embedded only when it matches the current revision.
            if (module != null && module.projectRevision() == project.revision()) {
                value.m_128365_("Module", module.save());
            }
            values.add(value);
        }
        // Pools and assemblies are sorted by name only, and their entries follow the modules in
        // the list.
        for (WorkshopRoomPool pool : roomPools.all().stream()
                .filter(value -> value.owner().equals(owner))
                .sorted(Comparator.comparing(WorkshopRoomPool::name)).toList()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Kind", "POOL");
            value.m_128362_("Id", pool.id());
            value.m_128359_("Name", pool.name());
            value.m_128356_("Revision", pool.revision());
            value.m_128359_("Status", "READY");
            value.m_128365_("Pool", pool.save());
            values.add(value);
        }
        for (WorkshopAssemblyProject assembly : assemblies.all().stream()
                .filter(value -> value.owner().equals(owner))
                .sorted(Comparator.comparing(WorkshopAssemblyProject::name)).toList()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Kind", "ASSEMBLY");
            value.m_128362_("Id", assembly.id());
            value.m_128359_("Name", assembly.name());
            value.m_128356_("Revision", assembly.revision());
            WorkshopCompositionPreview preview = compositionPreviews.load(assembly.id());
            // An assembly without a sample shows DRAFT; otherwise the sample's phase name is
            // shown.
            value.m_128359_("Status", preview == null ? "DRAFT" : preview.phase().name());
            value.m_128365_("Assembly", assembly.save());
            if (preview != null) {
                value.m_128365_("Preview", assemblyPreviewSummary(preview, assembly));
            }
            values.add(value);
        }
        tag.m_128365_("Entries", values);
        return tag;
    }

    private CompoundTag assemblyPreviewSummary(
            WorkshopCompositionPreview preview, WorkshopAssemblyProject assembly) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Phase", preview.phase().name());
        tag.m_128405_("Current", preview.pieceIndex());
        tag.m_128405_("Total", preview.pieces().size());
        tag.m_128405_("Conflicts", preview.conflicts());
        tag.m_128356_("Seed", preview.seed());
        tag.m_128359_("Rotation", preview.rotation().name());
        tag.m_128359_("Dimension", preview.dimension().toString());
        tag.m_128365_("Target", NbtUtils.m_129224_(preview.target()));
        tag.m_128359_("Error", preview.lastError());
        try {
            // An assembly sample is current only when both the revision and the dependency
            // fingerprint match.
            tag.m_128379_("CurrentFingerprint", preview.revision() == assembly.revision()
                    && preview.approvalFingerprint().equals(assemblyDependencies(assembly).fingerprint()));
        } catch (Exception stale) {
            tag.m_128379_("CurrentFingerprint", false);
        }
        ListTag selections = new ListTag();
        int maxDepth = 0;
        for (WorkshopCompositionPreview.Selection selection : preview.selections()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Slot", selection.slotId());
            entry.m_128359_("Module", selection.roomId().toString());
            entry.m_128379_("Closure", selection.fallback());
            entry.m_128405_("PlacementIndex", selection.placementIndex());
            entry.m_128405_("ParentPlacementIndex", selection.parentPlacementIndex());
            entry.m_128359_("ParentConnector", selection.parentConnector());
            entry.m_128359_("EntryConnector", selection.entryConnector());
            selections.add(entry);
            // The depth is the text before the first colon; a non-numeric prefix is ignored.
            String[] parts = selection.slotId().split(":", 2);
            try {
                maxDepth = Math.max(maxDepth, Integer.parseInt(parts[0]));
            } catch (NumberFormatException ignored) {
            }
        }
        tag.m_128365_("Selections", selections);
        tag.m_128405_("ModuleCount", selections.size());
        tag.m_128405_("MaxDepth", maxDepth);
        return tag;
    }

    private static CompoundTag connectorSummary(
            WorkshopModuleDefinition module, StructureWorkshopProject project) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("ProjectRevision", module.projectRevision());
        tag.m_128379_("CurrentRevision", module.projectRevision() == project.revision());
        ListTag values = new ListTag();
        for (WorkshopConnector connector : module.connectors()) {
            CompoundTag value = connector.save();
            // The world position is the project minimum plus the connector's local position.
            value.m_128365_("WorldPosition", NbtUtils.m_129224_(
                    project.min().m_121955_(connector.position())));
            values.add(value);
        }
        tag.m_128365_("Connectors", values);
        return tag;
    }

    private CompoundTag compositionPreviewSummary(
            WorkshopCompositionPreview preview, StructureWorkshopProject project) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Phase", preview.phase().name());
        tag.m_128405_("Current", preview.pieceIndex());
        tag.m_128405_("Total", preview.pieces().size());
        tag.m_128405_("Conflicts", preview.conflicts());
        tag.m_128356_("Seed", preview.seed());
        tag.m_128359_("Rotation", preview.rotation().name());
        tag.m_128359_("Dimension", preview.dimension().toString());
        tag.m_128365_("Target", NbtUtils.m_129224_(preview.target()));
        tag.m_128359_("Error", preview.lastError());
        try {
            // A fingerprint that cannot be computed, for example because a room lost its approval,
            // shows as not current.
            tag.m_128379_("CurrentFingerprint", preview.approvalFingerprint()
                    .equals(publicationApprovalFingerprint(project)));
        } catch (Exception stale) {
            tag.m_128379_("CurrentFingerprint", false);
        }
        ListTag selections = new ListTag();
        for (WorkshopCompositionPreview.Selection selection : preview.selections()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Slot", selection.slotId());
            entry.m_128359_("Room", selection.roomId().toString());
            entry.m_128379_("Fallback", selection.fallback());
            selections.add(entry);
        }
        tag.m_128365_("Selections", selections);
        return tag;
    }

    // Maps a linear index inside the task bounds to a position: y varies fastest, then z, then x.
    private static void setPosition(WorkshopCaptureTask t, int index, BlockPos.MutableBlockPos p) {
        // The bounds are inclusive, and the y and z spans come from the box.
        BoundingBox b = t.bounds();
        int sy = b.m_71057_();
        int sz = b.m_71058_();
        // The index is split with y fastest. For example, a 16x4x16 box gives sy*sz = 64, so index
        // 70 maps to x=1, rem=6, z=1, y=2.
        int x = index / (sy * sz);
        int rem = index % (sy * sz);
        int z = rem / sy;
        int y = rem % sy;
        p.m_122178_(b.m_162395_() + x, b.m_162396_() + y, b.m_162398_() + z);
    }

    private static List<CapturedEntity> captureEntities(ServerLevel level, BoundingBox b) {
        // The box max is inclusive, so 1 is added to reach the far block faces.
        AABB a = new AABB(b.m_162395_(), b.m_162396_(), b.m_162398_(),
                b.m_162399_() + 1, b.m_162400_() + 1, b.m_162401_() + 1);
        List<CapturedEntity> out = new ArrayList<>();
        // Players are excluded. Only entities that report themselves as saveable are captured.
        for (Entity e : level.m_6249_(null, a, x -> !(x instanceof Player) && x.m_142391_())) {
            // The saved data is the entity's full save with its type id added, so the spawner can
            // recreate the same entity type.
            CompoundTag n = e.m_20240_(new CompoundTag());
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
            n.m_128359_("id", id.toString());
            // The UUID and Pos are removed so each spawn gets a fresh identity and its position
            // comes from the captured coordinates.
            n.m_128473_("UUID");
            n.m_128473_("Pos");
            // The entity's absolute position is stored next to its data, and assemble later moves
            // it into the local frame.
            out.add(new CapturedEntity(e.m_20182_(), n));
        }
        return out;
    }

    private static CompoundTag writeCapture(List<CapturedBlock> blocks, List<CapturedEntity> entities) {
        CompoundTag t = new CompoundTag();
        ListTag bs = new ListTag();
        // Block entity data is copied, so later edits to the capture lists cannot change the
        // written tag.
        for (CapturedBlock e : blocks) {
            CompoundTag b = new CompoundTag();
            // Capture parts store absolute packed world positions; relative positions are computed
            // only later, in assemble.
            b.m_128356_("Pos", e.pos().m_121878_());
            b.m_128365_("State", NbtUtils.m_129202_(e.state()));
            if (e.nbt() != null) {
                b.m_128365_("Nbt", e.nbt().m_6426_());
            }
            bs.add(b);
        }
        t.m_128365_("Blocks", bs);
        ListTag es = new ListTag();
        for (CapturedEntity e : entities) {
            CompoundTag n = new CompoundTag();
            n.m_128365_("Pos", doubles(e.pos().f_82479_, e.pos().f_82480_, e.pos().f_82481_));
            n.m_128365_("Nbt", e.nbt().m_6426_());
            es.add(n);
        }
        t.m_128365_("Entities", es);
        return t;
    }

    private static void readCapture(CompoundTag t, List<CapturedBlock> blocks, List<CapturedEntity> entities) {
        // States are decoded against the built-in block registry, not a level's registry.
        HolderLookup.RegistryLookup<Block> lookup = BuiltInRegistries.f_256975_.m_255303_();
        ListTag bs = t.m_128437_("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < bs.size(); i++) {
            CompoundTag b = bs.m_128728_(i);
            blocks.add(new CapturedBlock(BlockPos.m_122022_(b.m_128454_("Pos")),
                    NbtUtils.m_247651_(lookup, b.m_128469_("State")),
                    b.m_128425_("Nbt", Tag.TAG_COMPOUND) ? b.m_128469_("Nbt") : null));
        }
        ListTag es = t.m_128437_("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < es.size(); i++) {
            CompoundTag e = es.m_128728_(i);
            ListTag q = e.m_128437_("Pos", Tag.TAG_DOUBLE);
            // Malformed entity positions without three values are dropped silently.
            if (q.size() == 3) {
                entities.add(new CapturedEntity(
                        new Vec3(q.m_128772_(0), q.m_128772_(1), q.m_128772_(2)), e.m_128469_("Nbt")));
            }
        }
    }

    private static BlockPos readIntPos(CompoundTag t, String key) {
        // Requires exactly three int values.
        ListTag l = t.m_128437_(key, Tag.TAG_INT);
        // Position lists must hold exactly three ints.
        if (l.size() != 3) {
            throw new IllegalArgumentException("invalid " + key);
        }
        return new BlockPos(l.m_128763_(0), l.m_128763_(1), l.m_128763_(2));
    }

    private static Vec3i projectSize(StructureWorkshopProject project) {
        // Each axis is inclusive, so min 0 and max 15 give 16.
        return new Vec3i(project.max().m_123341_() - project.min().m_123341_() + 1,
                project.max().m_123342_() - project.min().m_123342_() + 1,
                project.max().m_123343_() - project.min().m_123343_() + 1);
    }

    /**
     * Returns the lowest connector_N not already in the list, counting up from 1.
     */
    private static String nextConnectorId(List<WorkshopConnector> connectors) {
        Set<String> ids = new HashSet<>();
        connectors.forEach(value -> ids.add(value.id()));
        int i = 1;
        // This terminates because the set is finite.
        while (true) {
            String id = "connector_" + i;
            if (!ids.contains(id)) {
                return id;
            }
            i++;
        }
    }

    private static String objectName(String value) {
        // Null is treated like an empty name and rejected. Surrounding whitespace does not count
        // toward the length.
        String clean = value == null ? "" : value.strip();
        // Names are stripped, then must be 1 to 64 characters long.
        if (clean.isEmpty() || clean.length() > 64) {
            throw new IllegalArgumentException("name must contain 1 to 64 characters");
        }
        return clean;
    }

    private static ListTag ints(int... v) {
        ListTag l = new ListTag();
        for (int x : v) {
            // Each int becomes an IntTag in order, forming the list format readIntPos expects.
            l.add(IntTag.m_128679_(x));
        }
        return l;
    }

    private static ListTag doubles(double... v) {
        ListTag l = new ListTag();
        for (double x : v) {
            // Each double becomes a DoubleTag in order, forming the position list format read back
            // in readCapture and spawnPieceEntities.
            l.add(DoubleTag.m_128500_(x));
        }
        return l;
    }

    private static void removeValidationEntities(
            ServerLevel level, UUID id, BlockPos target, StructureWorkshopProject p) {
        // The search radius is the larger horizontal extent plus 8, and height plus 8 vertically
        // around the target. Only entities tagged with this operation id are discarded.
        int r = Math.max(p.max().m_123341_() - p.min().m_123341_(),
                p.max().m_123343_() - p.min().m_123343_()) + 8;
        for (Entity e : level.m_6249_(null, new AABB(target).m_82377_(r,
                p.max().m_123342_() - p.min().m_123342_() + 8, r),
                x -> id.toString().equals(x.getPersistentData().m_128461_(
                        "GoeticLegacyPrefabJobId")))) {
            e.m_146870_();
        }
    }

    /**
     * Stores the level as well as the chunk, because ensureChunk treats a chunk in another level
     * as a new lease.
     */
    private record Lease(ServerLevel level, ChunkPos chunk) {}

    /**
     * nbt is null for blocks without block entity data, and capture has already stripped the x, y
     * and z fields from it.
     */
    private record CapturedBlock(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {}

    /**
     * pos is absolute world space in capture parts and project-local after assemble.
     */
    private record CapturedEntity(Vec3 pos, CompoundTag nbt) {}

    /**
     * The maps are unordered copies. The fingerprint string is what approval compares and what a
     * preview stores.
     */
    private record AssemblyDependencies(
            Map<UUID, WorkshopModuleDefinition> modules, Map<UUID, WorkshopRoomPool> pools,
            String fingerprint) {}
}
