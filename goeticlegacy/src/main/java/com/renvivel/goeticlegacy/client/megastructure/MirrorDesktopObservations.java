/*
 * Records diagnostic evidence for a planar mirror capture running beside the Embeddium/Sodium
 * render section manager, and does nothing unless ENABLED holds. A trial is started by arm.
 * beforeMain then snapshots the manager, optionally runs MirrorReflectionRenderer.captureForProbe,
 * and checks that the capture left the primary rebuild queues and region draw lists as they were.
 * afterMainTerrain times the main terrain phase, and completedCapture checks the trial's outcome,
 * so calls must follow the order arm, beforeMain, afterMainTerrain, completedCapture. Separate
 * static state samples per-frame CPU and GPU times, and reads the presented window back into a PNG
 * after requestWindow. Each snapshot appends one text line to STATES.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.renvivel.goeticlegacy.client.render.MirrorRenderCapabilities;
import com.renvivel.goeticlegacy.mixin.embeddium.RenderSectionManagerAccessor;
import com.renvivel.goeticlegacy.mixin.embeddium.SodiumWorldRendererAccessor;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceMaps;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;
import me.jellysquid.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

public final class MirrorDesktopObservations {
    /**
     * Computed once when the class loads: the environment must not be production, the boolean
     * property goetic.mirrorProbe.ab must be true, and goetic.mirrorProbe.output must be set,
     * since afterBlit builds its file path from that property.
     */
    static final boolean ENABLED = !FMLEnvironment.production
            && Boolean.getBoolean("goetic.mirrorProbe.ab")
            && System.getProperty("goetic.mirrorProbe.output") != null;
    /**
     * Private log of snapshot lines that is only appended to within this class; states() returns
     * its whole contents.
     */
    private static final StringBuilder STATES = new StringBuilder();
    /**
     * Label of a pending window readback, set by requestWindow and cleared by the next afterBlit
     * that reads it.
     */
    private static String requestedWindow;
    /**
     * Trial label set by arm. lateFault, observeSectionMarks and snapshot read it, so arm must run
     * before any of them.
     */
    private static String trial;
    private static boolean schedule;
    private static boolean capture;
    private static boolean visibilityOnly;
    /**
     * True when the label contains "-fault-"; completedCapture then expects a fault to have been
     * injected and no capture to be produced.
     */
    private static boolean expectedFault;
    private static boolean faultInjected;
    /**
     * One-shot flag: the next injectFaultAtRestore throws once and records
     * candidateRestoreFaultObserved.
     */
    private static boolean candidateRestoreFault;
    private static boolean candidateRestoreFaultObserved;
    /**
     * Counts visibility passes seen during a trial; completedCapture requires exactly one when
     * visibilityOnly is set.
     */
    private static int visibilityPasses;
    /**
     * Incoming directions of each section that was visible at the "before" snapshot, keyed like
     * PRIMARY_VISIBLE.
     */
    private static final Long2IntOpenHashMap PRIMARY_DIRECTIONS = new Long2IntOpenHashMap();
    /**
     * Baselines kept in parallel with EmbeddiumDiagnostics.rebuildTargets, filled by the "before"
     * snapshot and compared in later snapshots.
     */
    private static int[] submittedBefore = new int[0];
    private static int[] builtBefore = new int[0];
    /**
     * Set by arm and cleared by beforeMain, so each arm allows exactly one beforeMain pass to run.
     */
    private static boolean armed;
    /**
     * One-shot observer that the next capturing beforeMain takes and clears.
     */
    private static Consumer<Boolean> captureBoundary;
    /**
     * True from the end of beforeMain until afterMainTerrain; while it is set, arm and
     * completedCapture both throw.
     */
    private static boolean pendingMain;
    private static TextureTarget captured;
    private static long captureCpuNs;
    private static long mainSetupStarted;
    /**
     * Holds -1 from arm until afterMainTerrain measures the phase, which lets completedCapture see
     * that the main phase never ran.
     */
    private static long mainPhaseNs;
    private static boolean presented;

    /**
     * Only one observer can wait at a time. beforeMain calls it with false just before capturing
     * and with true only if a capture target was produced.
     */
    public static void observeNextCaptureBoundary(Consumer<Boolean> observer) {
        if (!ENABLED || captureBoundary != null) throw new IllegalStateException("Capture observer unavailable");
        captureBoundary = Objects.requireNonNull(observer);
    }

    /**
     * Section keys that were visible at the "before" snapshot; later snapshots compare against
     * this set to count lost and added sections.
     */
    private static final LongOpenHashSet PRIMARY_VISIBLE = new LongOpenHashSet();
    /**
     * Number of frames still to be started; beginFrameSample counts it down.
     */
    private static int frameSampleCount;

    private MirrorDesktopObservations() {
    }

    public static TextureTarget readyCandidateTarget() {
        return MirrorReflectionRenderer.readyTarget();
    }

    /**
     * Needs a live candidate target. The flag is cleared first so a previous run's observation
     * cannot satisfy the new check.
     */
    public static void armCandidateRestoreFault() {
        if (!ENABLED || readyCandidateTarget() == null) throw new IllegalStateException("No live candidate capture");
        candidateRestoreFaultObserved = false;
        candidateRestoreFault = true;
    }

    public static boolean candidateRestoreFaultObserved() {
        return candidateRestoreFaultObserved;
    }

    public static boolean candidateRestoreBlocked() {
        return MirrorReflectionRenderer.candidateRestoreBlocked();
    }
    /**
     * Frames whose GPU timestamp results may not be ready yet, kept in the order they were
     * started.
     */
    private static final ArrayDeque<FrameQuery> pendingFrames = new ArrayDeque<>();
    /**
     * CSV rows are written in the order frames finish draining; gpu_ns is -1 when timestamp
     * queries were not supported.
     */
    private static final StringBuilder frameSamples = new StringBuilder("frame,cpu_ns,gpu_ns\n");
    private static FrameQuery frameQuery;
    private static boolean timestampSupported;

    /**
     * Query names stay 0 when timestamps are unsupported, and the drain loop tests for that 0. The
     * CPU start time is taken when the object is constructed.
     */
    private static final class FrameQuery {
        final int number;
        final int start;
        final int end;
        final long begin = System.nanoTime();
        long cpu;

        FrameQuery(int number) {
            this.number = number;
            start = timestampSupported ? GL33.glGenQueries() : 0;
            end = timestampSupported ? GL33.glGenQueries() : 0;
        }
    }

    /**
     * Reads capabilities from the current GL context, so it must be called on the render thread
     * with a context current.
     */
    public static void armFrameSamples(int count) {
        timestampSupported = GL.getCapabilities().OpenGL33;
        frameSampleCount = count;
    }

    public static void beginFrameSample() {
        // Returns early only when no frames remain to start and none are waiting to drain.
        if (!ENABLED || frameSampleCount == 0 && pendingFrames.isEmpty()) return;
        while (!pendingFrames.isEmpty()) {
            FrameQuery frame = pendingFrames.peek();
            // Stops at the first frame whose result is not yet available, which keeps the later
            // frames queued and the CSV in start order.
            if (frame.end != 0 && GL33.glGetQueryObjecti(frame.end, GL_QUERY_RESULT_AVAILABLE) == 0) break;
            pendingFrames.remove();
            long gpu = -1;
            if (frame.end != 0) {
                // GPU time is end minus start of the two timestamps; for example 1000000 and
                // 3500000 give 2500000.
                gpu = GL33.glGetQueryObjectui64(frame.end, GL_QUERY_RESULT)
                        - GL33.glGetQueryObjectui64(frame.start, GL_QUERY_RESULT);
                GL33.glDeleteQueries(frame.start);
                GL33.glDeleteQueries(frame.end);
            }
            frameSamples.append(frame.number).append(',').append(frame.cpu).append(',').append(gpu).append('\n');
        }
        if (frameSampleCount > 0) {
            // The number recorded is the count before it is decremented, so arming 3 frames
            // produces frames 3, 2 and 1.
            frameQuery = new FrameQuery(frameSampleCount--);
            if (frameQuery.start != 0) GL33.glQueryCounter(frameQuery.start, GL_TIMESTAMP);
        }
    }

    /**
     * Becomes true only after the last started frame has been finished and its row drained, which
     * takes a later beginFrameSample call.
     */
    public static boolean samplesFinished() {
        return frameSampleCount == 0 && frameQuery == null && pendingFrames.isEmpty();
    }
    public static String frameSamples() { return frameSamples.toString(); }

    /**
     * Called from afterBlit. The CPU time runs from FrameQuery construction up to this point, and
     * the frame is then queued for a later drain.
     */
    private static void finishFrameSample() {
        FrameQuery frame = frameQuery; if (frame == null) return; frameQuery = null;
        if (frame.end != 0) GL33.glQueryCounter(frame.end, GL_TIMESTAMP);
        frame.cpu = System.nanoTime() - frame.begin;
        pendingFrames.add(frame);
    }

    public static boolean captureEnabled() { return ENABLED; }

    /**
     * Rejects the call when diagnostics are disabled, a trial is already armed or waiting on its
     * main phase, or planar reflection capability is active. It then resets every per-trial flag.
     */
    public static void arm(String label, boolean captureReflection, boolean scheduleTerrain,
                           boolean visibilityOnlyPass) {
        if (!ENABLED || armed || pendingMain || MirrorRenderCapabilities.planarReflection()) {
            throw new IllegalStateException("Invalid reflection diagnostic state");
        }
        trial = label;
        capture = captureReflection;
        visibilityOnly = visibilityOnlyPass;
        expectedFault = label.contains("-fault-");
        faultInjected = false;
        visibilityPasses = 0;
        schedule = scheduleTerrain;
        captured = null;
        // Cleared here so that a capture seen in an earlier trial cannot satisfy completedCapture.
        captureObserved = false;
        mainPhaseNs = -1;
        armed = true;
    }

    public static void recoverMainGraph() {
        renderer().scheduleTerrainUpdate();
    }

    /**
     * Sections seeded by queueRebuilds. beforeMain checks that they are still queued, and
     * appendBuildState reports their progress.
     */
    private static final class EmbeddiumDiagnostics {
        private static RenderSection[] rebuildTargets = new RenderSection[0];
    }

    public static void clearRebuildTargets() {
        EmbeddiumDiagnostics.rebuildTargets = new RenderSection[0];
    }

    /**
     * Looks at the six sections with x from -1 to 1 and z from 0 to 1 at y 11, skipping any that
     * are missing or not visible. It keeps only those that actually got a pending update after
     * scheduling, and throws when none did.
     */
    public static void queueRebuilds() {
        RenderSectionManager manager = manager();
        Long2ReferenceMap<RenderSection> sections = ((RenderSectionManagerAccessor) manager).mirrorProbe$sections();
        ArrayList<RenderSection> targets = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int z = 0; z <= 1; z++) {
                RenderSection section = sections.get(SectionPos.m_123209_(x, 11, z));
                if (section == null || !manager.isSectionVisible(x, 11, z)) continue;
                manager.scheduleRebuild(x, 11, z, false);
                if (section.getPendingUpdate() != null) targets.add(section);
            }
        }
        if (targets.isEmpty()) throw new IllegalStateException("Could not mark any visible fixture sections dirty");
        EmbeddiumDiagnostics.rebuildTargets = targets.toArray(RenderSection[]::new);
    }

    private static RenderSectionManager manager() {
        return ((SodiumWorldRendererAccessor) renderer()).goeticlegacy$getRenderSectionManager();
    }

    /**
     * Runs once per arm. It snapshots first, records queue and region-list identity when the trial
     * calls for it, captures, checks the restore, snapshots again, and finally starts the
     * main-phase timer.
     */
    public static void beforeMain(float partialTick) {
        if (!armed) return;
        armed = false;
        snapshot("before");
        boolean restoreMarks = observeSectionMarks();
        // Queue identity is recorded only for fault trials and section-mark trials, the cases
        // where a capture or fault might disturb the primary queues.
        Object[] originalQueues = expectedFault || restoreMarks ? queueIdentitySequence() : null;
        List<RegionListState> originalRegionLists = capture && (restoreMarks || expectedFault)
                ? regionListState() : null;
        // Makes sure at least one seeded target still sits in some rebuild queue before capture,
        // so a later restore check compares against a seeded state.
        if (EmbeddiumDiagnostics.rebuildTargets.length > 0) {
            Map<ChunkUpdateType, ArrayDeque<RenderSection>> queues =
                    ((RenderSectionManagerAccessor) manager()).goeticlegacy$getRebuildLists();
            if (queues.values().stream().noneMatch(queue -> queue.stream()
                    .anyMatch(section -> Arrays.asList(EmbeddiumDiagnostics.rebuildTargets).contains(section)))) {
                throw new IllegalStateException("Missing seeded rebuild queue before " + trial);
            }
        }
        captureCpuNs = 0;
        if (capture) {
            // The observer is taken and cleared before capturing, so it fires for only this
            // capture even if the capture throws.
            Consumer<Boolean> boundary = captureBoundary;
            captureBoundary = null;
            if (boundary != null) boundary.accept(false);
            long start = System.nanoTime();
            captured = MirrorReflectionRenderer.captureForProbe(partialTick);
            // Times only the capture call, not the snapshots or checks around it.
            captureCpuNs = System.nanoTime() - start;
            if (boundary != null) {
                if (captured == null) throw new IllegalStateException("No completed capture for the index comparison");
                boundary.accept(true);
            }
        }
        // Fails if the capture replaced the queue map, any deque, any key or any queued section,
        // or reordered them.
        if (originalQueues != null) verifyQueueIdentity(originalQueues, queueIdentitySequence());
        if (originalRegionLists != null) {
            // An empty list counts as failure because nothing would have been compared. Equality
            // goes through the record's components, including per-list frame, size and section
            // order strings.
            if (originalRegionLists.isEmpty() || !originalRegionLists.equals(regionListState())) {
                throw new IllegalStateException("Capture changed primary region draw lists: " + trial);
            }
            STATES.append(trial).append(" regionListsRestored regions=")
                    .append(originalRegionLists.size()).append('\n');
        }
        snapshot("restored");
        // Schedules a terrain update on the main renderer only when arm asked for it, after the
        // "restored" snapshot so that snapshot shows the state before rescheduling.
        if (schedule) renderer().scheduleTerrainUpdate();
        snapshot("beforeMainTerrain");
        pendingMain = true;
        mainSetupStarted = System.nanoTime();
    }

    public static boolean usesVisibilityOnlySetup() {
        return ENABLED && visibilityOnly;
    }

    public static void observeVisibilityOnlySetup() {
        // Counts passes only in capturing trials.
        if (!ENABLED || !capture) return;
        visibilityPasses++;
    }

    public static void injectFaultAfterVisibilityUpdate() {
        // Applies only to fault trials other than flush and restore faults; it counts the pass and
        // snapshots before throwing.
        if (!ENABLED || !expectedFault || lateFault()) return;
        visibilityPasses++;
        snapshot("faultAfterUpdate");
        faultInjected = true;
        throw new IllegalStateException("MIRROR_PROBE_EXPECTED_FAILURE after secondary visibility update: " + trial);
    }

    /**
     * Record equality compares the list by its own equals, plus frame, size and the three section
     * order strings.
     */
    private record RegionListState(ChunkRenderList identity, int frame, int size, String geometry,
            String sprites, String entities) {
    }

    /**
     * Walks the draw lists in iterator(false) order, so the result also compares the order of the
     * lists.
     */
    private static List<RegionListState> regionListState() {
        SortedRenderLists lists = ((RenderSectionManagerAccessor) manager()).goeticlegacy$getRenderLists();
        ArrayList<RegionListState> result = new ArrayList<>();
        ReversibleObjectArrayIterator<ChunkRenderList> iterator = lists.iterator(false);
        while (iterator.hasNext()) {
            ChunkRenderList list = iterator.next();
            result.add(new RegionListState(list, list.getLastVisibleFrame(), list.size(),
                    sectionOrder(list.sectionsWithGeometryIterator(false)),
                    sectionOrder(list.sectionsWithSpritesIterator()),
                    sectionOrder(list.sectionsWithEntitiesIterator())));
        }
        return result;
    }

    private static String sectionOrder(ByteIterator iterator) {
        StringBuilder order = new StringBuilder();
        if (iterator == null) return order.toString();
        while (iterator.hasNext()) order.append((char) (iterator.nextByteAsInt() & 0xFF));
        return order.toString();
    }

    /**
     * Flattens the map, then for each entry its key, its deque and the deque's sections. A map
     * with two types holding one section each gives 1 + 2 × 3 = 7 objects.
     */
    private static Object[] queueIdentitySequence() {
        Map<ChunkUpdateType, ArrayDeque<RenderSection>> map =
                ((RenderSectionManagerAccessor) manager()).goeticlegacy$getRebuildLists();
        ArrayList<Object> identities = new ArrayList<>();
        identities.add(map);
        for (var entry : map.entrySet()) {
            identities.add(entry.getKey());
            identities.add(entry.getValue());
            identities.addAll(entry.getValue());
        }
        return identities.toArray();
    }

    static boolean shouldRestoreSectionMarks() {
        return observeSectionMarks();
    }

    static void injectFaultAtFlush() {
        injectCleanupFault("flush");
    }

    /**
     * The one-shot candidate fault is checked first and clears itself before throwing; otherwise
     * the call falls through to the label-driven restore fault.
     */
    static void injectFaultAtRestore() {
        if (ENABLED && candidateRestoreFault) {
            candidateRestoreFault = false;
            candidateRestoreFaultObserved = true;
            throw new IllegalStateException("MIRROR_PROBE_EXPECTED_FAILURE in live candidate restore");
        }
        injectCleanupFault("restore");
    }

    /**
     * Flush and restore faults happen after capture has begun, so completedCapture expects
     * captureObserved to be true only for these.
     */
    private static boolean lateFault() {
        return trial.contains("fault-flush") || trial.contains("fault-restore");
    }

    private static void injectCleanupFault(String phase) {
        // Throws only in capturing trials whose label contains "fault-" followed by this phase
        // name.
        if (!ENABLED || !capture || !trial.contains("fault-" + phase)) return;
        faultInjected = true;
        throw new IllegalStateException("MIRROR_PROBE_EXPECTED_FAILURE in " + phase + ": " + trial);
    }

    /**
     * Compares by reference, so equal but replaced objects still count as a change.
     */
    private static void verifyQueueIdentity(Object[] before, Object[] restored) {
        if (before.length != restored.length) {
            throw new IllegalStateException("Fault changed primary queue lengths");
        }
        for (int i = 0; i < before.length; i++) {
            if (before[i] != restored[i]) {
                throw new IllegalStateException("Fault changed primary queue identity at " + i);
            }
        }
    }

    private static boolean captureObserved;

    /**
     * Marks that the capture reached its inner stage and snapshots at that point.
     */
    static void insideCapture() {
        captureObserved = true;
        snapshot("insideCapture");
    }

    public static void afterMainTerrain() {
        // Ignored unless beforeMain has just finished, so a stray call cannot overwrite the
        // timing.
        if (!pendingMain) return;
        mainPhaseNs = System.nanoTime() - mainSetupStarted;
        pendingMain = false;
        snapshot("afterMainTerrain");
    }

    public static TextureTarget completedCapture() {
        // For fault trials, a fault must have fired, no target may exist, and captureObserved must
        // equal lateFault(); for example a fault-flush trial must have seen the capture. Non-fault
        // capturing trials need both observation and a target.
        boolean captureOutcomeWrong = expectedFault
                ? !faultInjected || captured != null || captureObserved != lateFault()
                : capture && (!captureObserved || captured == null);
        // Also fails if the trial was never consumed, the main phase is still pending or was never
        // timed, or a visibility-only trial did not see exactly one pass.
        if (armed || pendingMain || mainPhaseNs < 0 || captureOutcomeWrong
                || visibilityOnly && visibilityPasses != 1) {
            throw new IllegalStateException("Capture or main setup did not complete for " + trial);
        }
        return captured;
    }

    public static long captureCpuNs() { return captureCpuNs; }
    public static long mainPhaseNs() { return mainPhaseNs; }
    public static String states() { return STATES.toString(); }

    private static SodiumWorldRenderer renderer() {
        return SodiumWorldRenderer.instance();
    }

    private static boolean observeSectionMarks() {
        // && binds tighter than ||, so every "marks-" trial counts, but a "stress-" trial counts
        // only when it captures.
        return trial.startsWith("marks-") || trial.startsWith("stress-") && capture;
    }

    /**
     * Writes one line per call: manager frame, dirty flag, list identity, queue sizes, build
     * progress and framebuffer state, followed by phase-specific extras.
     */
    private static void snapshot(String phase) {
        SodiumWorldRenderer renderer = renderer();
        RenderSectionManager manager = manager();
        RenderSectionManagerAccessor state = (RenderSectionManagerAccessor) manager;
        STATES.append(trial).append(' ').append(phase)
                .append(" managerFrame=").append(state.goeticlegacy$getLastUpdatedFrame())
                .append(" visibilityPasses=").append(visibilityPasses)
                .append(" dirty=").append(state.goeticlegacy$getNeedsUpdate())
                .append(" lists=").append(System.identityHashCode(state.goeticlegacy$getRenderLists()))
                .append(" rebuildQueues=");
        state.goeticlegacy$getRebuildLists().forEach((type, queue) ->
                STATES.append(type).append(':').append(queue.size()).append('/'));
        STATES.append(" resultQueue=").append(state.mirrorProbe$buildResults().size());
        appendBuildState(phase);
        STATES.append(" fbo=").append(Minecraft.m_91087_().m_91385_().f_83920_)
                .append(" draw=").append(GL11.glGetInteger(36006));
        // The queue digest folds identity hashes of each deque and its sections with a factor of
        // 31, so replacing or reordering them usually changes the hex value.
        if (trial.startsWith("stress-") || trial.startsWith("marks-") || expectedFault) {
            Map<ChunkUpdateType, ArrayDeque<RenderSection>> queues = state.goeticlegacy$getRebuildLists();
            long queueDigest = 0;
            for (ArrayDeque<RenderSection> queue : queues.values()) {
                queueDigest = 31 * queueDigest + System.identityHashCode(queue);
                for (RenderSection section : queue) queueDigest = 31 * queueDigest + System.identityHashCode(section);
            }
            STATES.append(" z=").append(Minecraft.m_91087_().f_91074_.m_20189_())
                    .append(" queueMap=").append(System.identityHashCode(queues))
                    .append(" queueDigest=").append(Long.toHexString(queueDigest));
        }
        // The beforeMainTerrain snapshot skips section counting; the "before" snapshot sets the
        // baselines that later counts compare against.
        if (!phase.equals("beforeMainTerrain")) countSections(state, phase);
        // Five fixed sections are printed on every line so they can be compared across phases.
        appendSection(state, manager, 0, 11, -1);
        appendSection(state, manager, 0, 11, 0);
        appendSection(state, manager, 0, 11, 1);
        appendSection(state, manager, 1, 11, 0);
        appendSection(state, manager, 1, 11, 1);
        // Lists only item entities whose m_20186_ value lies in [180, 187), together with whether
        // the renderer reports them visible.
        for (Entity entity : Minecraft.m_91087_().f_91073_.m_104735_()) {
            if (entity instanceof ItemEntity item
                    && entity.m_20186_() >= 180 && entity.m_20186_() < 187) {
                STATES.append(" item=").append(item.m_32055_().m_41778_()).append('@').append(entity.m_19879_())
                        .append(':').append(renderer.isEntityVisible(entity));
            }
        }
        STATES.append('\n');
    }

    private static void appendBuildState(String phase) {
        // Only the "before" phase resets and fills the baselines; every other phase counts the
        // targets that differ from them.
        boolean remember = phase.equals("before");
        if (remember) {
            submittedBefore = new int[EmbeddiumDiagnostics.rebuildTargets.length];
            builtBefore = new int[EmbeddiumDiagnostics.rebuildTargets.length];
        }
        int queued = 0;
        int submitted = 0;
        int built = 0;
        for (int i = 0; i < EmbeddiumDiagnostics.rebuildTargets.length; i++) {
            RenderSection section = EmbeddiumDiagnostics.rebuildTargets[i];
            if (remember) {
                submittedBefore[i] = section.getLastSubmittedFrame();
                builtBefore[i] = section.getLastBuiltFrame();
            }
            if (section.getPendingUpdate() != null) queued++;
            if (section.getLastSubmittedFrame() != submittedBefore[i]) submitted++;
            if (section.getLastBuiltFrame() != builtBefore[i]) built++;
        }
        STATES.append(" sentinel=").append(EmbeddiumDiagnostics.rebuildTargets.length)
                .append(" pending=").append(queued)
                .append(" submittedChanged=").append(submitted)
                .append(" builtChanged=").append(built);
    }

    /**
     * A section counts as visible when its last visible frame equals the manager's last updated
     * frame. Each digest sums mixed keys, so the result does not depend on map iteration order.
     */
    private static void countSections(RenderSectionManagerAccessor state, String phase) {
        boolean remember = phase.equals("before");
        if (remember) {
            PRIMARY_VISIBLE.clear();
            PRIMARY_DIRECTIONS.clear();
        }
        int visible = 0;
        int same = 0;
        int directionsChanged = 0;
        long visibilityDigest = 0;
        long directionsDigest = 0;
        long loadedDigest = 0;
        long allMarksDigest = 0;
        boolean observeAllMarks = observeSectionMarks();
        int frame = state.goeticlegacy$getLastUpdatedFrame();
        Long2ReferenceMap<RenderSection> sections = state.mirrorProbe$sections();
        ObjectIterator<Long2ReferenceMap.Entry<RenderSection>> iterator = Long2ReferenceMaps.fastIterator(sections);
        while (iterator.hasNext()) {
            Long2ReferenceMap.Entry<RenderSection> entry = iterator.next();
            RenderSection section = entry.getValue();
            long key = entry.getLongKey();
            loadedDigest += HashCommon.mix(key);
            int directions = section.getIncomingDirections();
            if (observeAllMarks) {
                // Packs the visible frame into the upper 32 bits and the directions, read as
                // unsigned, into the lower 32.
                long marks = (long) section.getLastVisibleFrame() << 32 | Integer.toUnsignedLong(directions);
                allMarksDigest += HashCommon.mix(key ^ HashCommon.mix(marks));
            }
            // Counts sections that were visible at "before" and whose directions now differ,
            // whether or not they are still visible; the contains check stops a missing key from
            // reading the map's default value.
            if (!remember && PRIMARY_VISIBLE.contains(key) && PRIMARY_DIRECTIONS.get(key) != directions) {
                directionsChanged++;
            }
            if (section.getLastVisibleFrame() != frame) continue;
            visible++;
            visibilityDigest += HashCommon.mix(key);
            directionsDigest += HashCommon.mix(key ^ ((long) directions << 35));
            if (remember) {
                PRIMARY_VISIBLE.add(key);
                PRIMARY_DIRECTIONS.put(key, directions);
            } else if (PRIMARY_VISIBLE.contains(key)) same++;
        }
        if (trial.startsWith("stress-")) STATES.append(" loadedSections=").append(sections.size())
                .append(" loadedDigest=").append(Long.toHexString(loadedDigest));
        if (observeAllMarks) STATES.append(" allMarksDigest=").append(Long.toHexString(allMarksDigest));
        if (observeAllMarks && !trial.startsWith("stress-")) {
            STATES.append(" loadedSections=").append(sections.size());
        }
        STATES.append(" sectionsVisible=").append(visible)
                .append(" visibleDigest=").append(Long.toHexString(visibilityDigest))
                .append(" directionsDigest=").append(Long.toHexString(directionsDigest))
                .append(" directionsChanged=").append(directionsChanged);
        // Lost is the number visible at "before" minus the number kept. If 10 were visible before
        // and now 9 are visible with 8 kept, lost is 2 and added is 1.
        if (!remember) STATES.append(" sectionsLost=").append(PRIMARY_VISIBLE.size() - same)
                .append(" sectionsAdded=").append(visible - same);
    }

    /**
     * Prints either "missing" or the section's last visible frame, its incoming directions and the
     * manager's visibility check, joined by slashes.
     */
    private static void appendSection(RenderSectionManagerAccessor state, RenderSectionManager manager,
                                      int x, int y, int z) {
        RenderSection section = state.mirrorProbe$sections().get(SectionPos.m_123209_(x, y, z));
        STATES.append(" section(").append(x).append(',').append(y).append(',').append(z).append(")=");
        if (section == null) STATES.append("missing");
        else STATES.append(section.getLastVisibleFrame()).append('/')
                .append(section.getIncomingDirections()).append('/')
                .append(manager.isSectionVisible(x, y, z));
    }

    public static void requestWindow(String label) {
        // Only one readback may be outstanding; a second request before afterBlit consumes the
        // first one throws.
        if (requestedWindow != null) throw new IllegalStateException("Previous window readback did not execute");
        requestedWindow = label;
        presented = false;
    }

    public static boolean presented() {
        return presented;
    }
    private static final int GL_QUERY_RESULT = 34918;

    private static final int GL_QUERY_RESULT_AVAILABLE = 34919;

    private static final int GL_TIMESTAMP = 36392;

    /**
     * Finishes the frame sample on every call, even when no window readback is pending. It then
     * requires certain GL bindings to be zero before reading.
     */
    public static void afterBlit(int width, int height) {
        finishFrameSample();
        if (requestedWindow == null) return;
        String label = requestedWindow;
        requestedWindow = null;
        if (GL11.glGetInteger(36006) != 0 || GL11.glGetInteger(35053) != 0) {
            throw new IllegalStateException("Unexpected presentation framebuffer or pack buffer");
        }
        // The current read binding and read buffer are saved so the finally block can restore them
        // even when the read throws.
        int prevRead = GL11.glGetInteger(36010);
        GlStateManager._glBindFramebuffer(36008, 0);
        int prevDefaultRead = GL11.glGetInteger(3074);
        // Four bytes per pixel; multiplyExact throws on overflow instead of wrapping. For example
        // 1920 by 1080 gives 8294400 bytes.
        ByteBuffer pixels = MemoryUtil.memAlloc(Math.multiplyExact(Math.multiplyExact(width, height), 4));
        try {
            GL11.glReadBuffer(1029);
            GL11.glReadPixels(0, 0, width, height, 6408, 5121, pixels);
        } finally {
            GL11.glReadBuffer(prevDefaultRead);
            GlStateManager._glBindFramebuffer(36008, prevRead);
        }
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The first three bytes of each pixel become red, green and blue. Rows are
                    // written bottom-up, so with height 1080 source row 0 lands on image row 1079.
                    int at = (y * width + x) * 4;
                    row[x] = Byte.toUnsignedInt(pixels.get(at)) << 16
                            | Byte.toUnsignedInt(pixels.get(at + 1)) << 8
                            | Byte.toUnsignedInt(pixels.get(at + 2));
                }
                image.setRGB(0, height - 1 - y, width, 1, row, 0, width);
            }
            // The file goes to <output>/captures/<label>-window.png. presented is set only after
            // ImageIO reports success, before MirrorWindowsOutput.expect runs.
            Path path = Path.of(System.getProperty("goetic.mirrorProbe.output"), "captures", label + "-window.png");
            if (!ImageIO.write(image, "png", path.toFile())) throw new IOException("PNG encoder unavailable");
            presented = true;
            MirrorWindowsOutput.expect(label, image);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Frees the native buffer whether encoding succeeded or threw.
            MemoryUtil.memFree(pixels);
        }
    }
}
