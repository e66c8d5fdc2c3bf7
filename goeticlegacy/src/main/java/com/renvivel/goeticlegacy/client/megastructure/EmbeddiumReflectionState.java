/*
 * Snapshots Embeddium's world renderer and render-section manager fields through accessors, so a
 * mirror render can change them and then put them back. capture reads the camera, fog, viewport,
 * render lists, rebuild lists and update flags into an instance. restore writes each one back in
 * its own step handed to the caller's cleanup runner, and restored checks the key fields by
 * identity or value. Separately, a static, single-thread journal records each section's visibility
 * marks before they are mutated while recording is on, and restoreMarks replays that journal. The
 * expected order is capture, beginMarkRecording, the mirror render, then restore.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.renvivel.goeticlegacy.mixin.embeddium.RenderSectionManagerAccessor;
import com.renvivel.goeticlegacy.mixin.embeddium.SodiumWorldRendererAccessor;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Scope-owned save/restore guard for reflected Embeddium world-render state. */
public final class EmbeddiumReflectionState {
    /**
     * Implemented by sections that can take back the visible frame and incoming directions saved
     * for them.
     */
    public interface MarkTarget {
        void goeticlegacy$restoreMirrorMarks(int visibleFrame, int incomingDirections);
    }

    private static final int INITIAL_MARK_CAPACITY = 1024;
    /**
     * Three parallel arrays form the mark journal: entry i holds a section and its values from
     * before the mutation, and the first touchedCount entries are live.
     */
    private static MarkTarget[] touchedSections = new MarkTarget[INITIAL_MARK_CAPACITY];
    private static int[] savedVisibleFrames = new int[INITIAL_MARK_CAPACITY];
    private static int[] savedIncomingDirections = new int[INITIAL_MARK_CAPACITY];
    private static int touchedCount;
    private static int lastRestoredCount;
    /**
     * Recording is tied to one thread; calls from any other thread are ignored.
     */
    private static boolean recordingMarks;
    private static Thread recordingThread;

    public static boolean isRecordingMarks() { return recordingMarks; }

    public static boolean recordSectionBeforeMutation(MarkTarget section, int visibleFrame,
                                                      int incomingDirections) {
        // Returns false when nothing is recording or when called on another thread, which tells
        // the caller its mutation was not journaled.
        if (!recordingMarks || Thread.currentThread() != recordingThread) return false;
        int index = touchedCount;
        if (index == touchedSections.length) {
            // When full, the three arrays double together, so 1024 entries grow to 2048 and all
            // three stay the same length.
            int nextCapacity = touchedSections.length << 1;
            touchedSections = Arrays.copyOf(touchedSections, nextCapacity);
            savedVisibleFrames = Arrays.copyOf(savedVisibleFrames, nextCapacity);
            savedIncomingDirections = Arrays.copyOf(savedIncomingDirections, nextCapacity);
        }
        touchedSections[index] = section;
        savedVisibleFrames[index] = visibleFrame;
        savedIncomingDirections[index] = incomingDirections;
        touchedCount = index + 1;
        return true;
    }

    /**
     * Holds the count replayed by the most recent restoreMarks; it is kept after the journal is
     * emptied.
     */
    public static int lastRestoredSectionCount() { return lastRestoredCount; }

    private final SodiumWorldRendererAccessor rendererAccessor;
    private final RenderSectionManagerAccessor sectionAccessor;
    private final Viewport viewport;
    private final SortedRenderLists renderLists;
    private final Map<ChunkUpdateType, ArrayDeque<RenderSection>> rebuildLists;
    private final double cameraX, cameraY, cameraZ;
    private final double cameraPitch, cameraYaw;
    private final float fogDistance;
    private final int lastUpdatedFrame;
    private final boolean needsUpdate;
    private final BlockPos lastCameraPosition;
    private final Vec3 cameraPosition;
    private final boolean saveSectionMarks;

    /** Captures the current renderer state, or null without a renderer or section manager. */
    static EmbeddiumReflectionState capture(boolean saveSectionMarks) {
        SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        if (renderer == null) return null;

        SodiumWorldRendererAccessor rendererAccessor =
            (SodiumWorldRendererAccessor) renderer;
        RenderSectionManager manager =
            rendererAccessor.goeticlegacy$getRenderSectionManager();
        if (manager == null) return null;
        return new EmbeddiumReflectionState(rendererAccessor,
            (RenderSectionManagerAccessor) manager, saveSectionMarks);
    }

    private EmbeddiumReflectionState(SodiumWorldRendererAccessor rendererAccessor,
                                     RenderSectionManagerAccessor sectionAccessor,
                                     boolean saveSectionMarks) {
        this.rendererAccessor = rendererAccessor;
        this.sectionAccessor = sectionAccessor;

        // The fields store the references the getters return, and restored later compares them
        // with ==.
        viewport = rendererAccessor.goeticlegacy$getCurrentViewport();
        renderLists = sectionAccessor.goeticlegacy$getRenderLists();
        rebuildLists = sectionAccessor.goeticlegacy$getRebuildLists();
        cameraX = rendererAccessor.goeticlegacy$getLastCameraX();
        cameraY = rendererAccessor.goeticlegacy$getLastCameraY();
        cameraZ = rendererAccessor.goeticlegacy$getLastCameraZ();
        cameraPitch = rendererAccessor.goeticlegacy$getLastCameraPitch();
        cameraYaw = rendererAccessor.goeticlegacy$getLastCameraYaw();
        fogDistance = rendererAccessor.goeticlegacy$getLastFogDistance();
        lastUpdatedFrame = sectionAccessor.goeticlegacy$getLastUpdatedFrame();
        needsUpdate = sectionAccessor.goeticlegacy$getNeedsUpdate();
        lastCameraPosition =
            sectionAccessor.goeticlegacy$getLastCameraPosition();
        cameraPosition = sectionAccessor.goeticlegacy$getCameraPosition();
        this.saveSectionMarks = saveSectionMarks;
    }

    void beginMarkRecording() {
        if (!saveSectionMarks) return;
        // Throws if recording is already on or an earlier journal was never drained, so two scopes
        // cannot interleave their entries.
        if (recordingMarks || touchedCount != 0)
            throw new IllegalStateException(
                "Embeddium mirror mark recording already active");
        recordingThread = Thread.currentThread();
        recordingMarks = true;
    }

    void restore(ReflectionRenderContext.Cleanup restore,
                 boolean injectFault) {
        // Each field is written back in a separate step given to the cleanup runner, and the marks
        // are replayed last.
        restore.run(() -> rendererAccessor
            .goeticlegacy$setCurrentViewport(viewport));
        restore.run(() -> rendererAccessor.goeticlegacy$setLastCameraX(cameraX));
        restore.run(() -> rendererAccessor.goeticlegacy$setLastCameraY(cameraY));
        restore.run(() -> rendererAccessor.goeticlegacy$setLastCameraZ(cameraZ));
        restore.run(() -> rendererAccessor
            .goeticlegacy$setLastCameraPitch(cameraPitch));
        restore.run(() -> rendererAccessor
            .goeticlegacy$setLastCameraYaw(cameraYaw));
        restore.run(() -> rendererAccessor
            .goeticlegacy$setLastFogDistance(fogDistance));
        restore.run(() -> sectionAccessor
            .goeticlegacy$setRenderLists(renderLists));
        restore.run(() -> {
            // When injectFault is set, the observation hook runs inside this step, before the
            // rebuild lists are written back.
            if (injectFault) MirrorDesktopObservations.injectFaultAtRestore();
            sectionAccessor.goeticlegacy$setRebuildLists(rebuildLists);
        });
        restore.run(() -> sectionAccessor
            .goeticlegacy$setLastUpdatedFrame(lastUpdatedFrame));
        restore.run(() -> sectionAccessor
            .goeticlegacy$setNeedsUpdate(needsUpdate));
        restore.run(() -> sectionAccessor
            .goeticlegacy$setLastCameraPosition(lastCameraPosition));
        restore.run(() -> sectionAccessor
            .goeticlegacy$setCameraPosition(cameraPosition));
        restore.run(this::restoreMarks);
    }

    boolean restored() {
        // Checks that recording has stopped, the journal is empty, and the lists, frame, update
        // flag and viewport match; the camera, fog and position fields are not compared.
        return !recordingMarks
            && touchedCount == 0
            && sectionAccessor.goeticlegacy$getRenderLists() == renderLists
            && sectionAccessor.goeticlegacy$getRebuildLists() == rebuildLists
            && sectionAccessor.goeticlegacy$getLastUpdatedFrame()
            == lastUpdatedFrame
            && sectionAccessor.goeticlegacy$getNeedsUpdate() == needsUpdate
            && rendererAccessor.goeticlegacy$getCurrentViewport() == viewport;
    }

    private void restoreMarks() {
        if (!saveSectionMarks) return;
        // Recording is switched off before replay, so any mark change during replay is not
        // journaled as a new entry.
        recordingMarks = false;
        recordingThread = null;
        int count = touchedCount;
        lastRestoredCount = count;
        try {
            // Replays from newest to oldest, so a section journaled twice ends up with its
            // earliest saved values, which are its state before the first mutation.
            for (int i = count - 1; i >= 0; i--) {
                MarkTarget section = touchedSections[i];
                // Each slot is cleared as it is read, so the arrays hold no sections after replay.
                touchedSections[i] = null;
                if (section != null)
                    section.goeticlegacy$restoreMirrorMarks(
                        savedVisibleFrames[i], savedIncomingDirections[i]);
            }
        } finally {
            // The journal is emptied even if a section's restore throws, so a later
            // beginMarkRecording can still start.
            touchedCount = 0;
        }
    }
}
