/*
 * Splits a bounding box into one capture task per chunk column, each clipped to the box, and
 * checks stored capture tasks against a freshly computed plan. plan gives the canonical order:
 * chunk x outer, chunk z inner, task index equal to list position. validateInitialization accepts
 * any subset of planned tasks as long as each is still untouched. validate demands the complete
 * graph in plan order with matching chunks, bounds and position counts. Either check throws
 * IOException on a mismatch.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class WholeBoxRetractionScopes {
    private WholeBoxRetractionScopes() {
    }

    /**
     * Counts chunk columns with >> 4, which floors even for negatives. For example, a range from
     * -5 to 20 gives -1..1, i.e. 3 columns. Overflow of the product or the int conversion throws
     * ArithmeticException.
     */
    public static int taskCount(BoundingBox bounds) {
        return Math.toIntExact(Math.multiplyExact(
                (long) (bounds.m_162399_() >> 4) - (bounds.m_162395_() >> 4) + 1L,
                (long) (bounds.m_162401_() >> 4) - (bounds.m_162398_() >> 4)
                        + 1L));
    }

    public static List<ScopeBaselineRecord> plan(UUID operationId, BoundingBox bounds) {
        ArrayList<ScopeBaselineRecord> tasks = new ArrayList<>(taskCount(bounds));
        for (int x = bounds.m_162395_() >> 4; x <= bounds.m_162399_() >> 4; x++) {
            for (int z = bounds.m_162398_() >> 4; z <= bounds.m_162401_() >> 4; z++) {
                ChunkPos chunk = new ChunkPos(x, z);
                // Only the four horizontal coordinates are clipped to the chunk; the second and
                // fifth coordinates are copied from bounds unchanged.
                BoundingBox clipped = new BoundingBox(Math.max(bounds.m_162395_(),
                        chunk.m_45604_()),
                        bounds.m_162396_(), Math.max(bounds.m_162398_(), chunk.m_45605_()),
                        Math.min(bounds.m_162399_(),
                                chunk.m_45608_()),
                        bounds.m_162400_(), Math.min(bounds.m_162401_(), chunk.m_45609_()));
                // Multiplies in long and narrows with toIntExact, so an oversized clip throws
                // instead of wrapping.
                int volume = Math.toIntExact((long) clipped.m_71056_() * clipped.m_71057_() * clipped
                        .m_71058_());
                // Each task's index is its list position, with a zero cursor and no baseline
                // entries yet.
                tasks.add(new ScopeBaselineRecord(operationId, tasks.size(), chunk, clipped, 0,
                        volume,
                        List.of()));
            }
        }
        return List.copyOf(tasks);
    }

    public static void validateInitialization(UUID operationId,
                                              BoundingBox bounds,
                                              List<CaptureChunkTaskRecord> tasks) throws IOException {
        List<ScopeBaselineRecord> expected = plan(operationId, bounds);
        HashSet<Integer> seen = new HashSet<>();
        for (CaptureChunkTaskRecord task : tasks) {
            // Indices must be in range and unique; the task count itself is not checked here, so
            // missing tasks are allowed.
            if (task.taskIndex() >= expected.size() || !seen.add(task.taskIndex())) {
                throw new IOException("Whole-box initialization graph has unexpected tasks");
            }
            ScopeBaselineRecord value = expected.get(task.taskIndex());
            // Besides matching the plan, the task must be in its initial state: DISCOVERING, with
            // zero cursors and indices, no candidate, pending or included parts, no skips and no
            // error.
            if (!task.operationId()
                    .equals(operationId) || !task.chunk()
                    .equals(value.chunk())
                    || !sameBounds(task.bounds(), value
                    .bounds())
                    || task.totalPositions() != value
                    .totalPositions() || task
                    .phase() != CaptureChunkPhase.DISCOVERING || task
                    .scanCursor() != 0 || !task
                    .candidateParts()
                    .isEmpty()
                    || task.candidatePartIndex() != 0 || task
                    .candidateEntryIndex() != 0 || task
                    .pendingPart() != null || !task
                    .includedParts()
                    .isEmpty()
                    || task.cleanupPartIndex() != 0 || task
                    .cleanupEntryIndex() != 0 || task
                    .skippedSafe() != 0 || !task.lastError()
                    .isEmpty()) {
                throw new IOException(
                        "Whole-box capture has progressed without its retraction journal");
            }
        }
    }

    /**
     * Compares the six coordinates one by one.
     */
    private static boolean sameBounds(BoundingBox left, BoundingBox right) {
        return left.m_162395_() == right.m_162395_() && left.m_162396_() == right.m_162396_()
                && left.m_162398_() == right.m_162398_()
                && left.m_162399_() == right.m_162399_()
                && left.m_162400_() == right.m_162400_()
                && left.m_162401_() == right.m_162401_();
    }

    public static void validate(UUID operationId,
                                BoundingBox bounds,
                                int totalChunks,
                                List<CaptureChunkTaskRecord> tasks) throws IOException {
        List<ScopeBaselineRecord> expected = plan(operationId, bounds);
        // The stored chunk total and the task list must both equal the plan's size.
        if (totalChunks != expected.size() || tasks.size() != expected.size()) {
            throw new IOException(
                    "Whole-box capture graph incomplete; retained for reconciliation");
        }
        for (int index = 0; index < expected.size(); index++) {
            ScopeBaselineRecord value = expected.get(index);
            CaptureChunkTaskRecord task = tasks.get(index);
            // Each task must sit at its own index, so reordered tasks fail as well as altered
            // ones.
            if (!task.operationId()
                    .equals(operationId) || task.taskIndex() != index || !task
                    .chunk()
                    .equals(value.chunk())
                    || !sameBounds(task.bounds(), value
                    .bounds())
                    || task.totalPositions() != value
                    .totalPositions()) {
                throw new IOException("Whole-box capture graph changed at " + index);
            }
        }
    }
}
