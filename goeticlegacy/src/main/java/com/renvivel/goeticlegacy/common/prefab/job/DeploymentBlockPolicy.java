/*
 * Prepares the world for a deployment and checks it beforehand. preflight compiles every piece of
 * a manifest and counts positions with unbreakable or occupying blocks, while prepareWorld clears
 * either the whole plan box or only its enclosed interior, a bounded number of positions per call.
 * The position list is rebuilt on every call and walked by the job's quarantine cursor, so both
 * list builders emit positions in a fixed y, then x, then z order for the same plan.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Block-placement policy helpers for deployment jobs. */
final class DeploymentBlockPolicy {
    /**
     * Flags argument passed to every clearing block write.
     */
    private static final int CLEAR_FLAGS = 50;

    private DeploymentBlockPolicy() {}

    /**
     * Counts planned positions whose current block is neither air nor replaceable; a position
     * planned twice is counted twice.
     */
    static int countOccupied(ServerLevel level, PlacementPlan plan) {
        int count = 0;
        for (PlannedBlock block : plan.blocks()) {
            BlockState current = level.m_8055_(block.worldPos());
            if (!current.m_60795_() && !current.m_247087_()) count++;
        }
        return count;
    }

    /**
     * Counts visible blockers and irreplaceable obstacles before any placement.
     * An unbreakable block that already is the planned block is allowed, so it
     * can be overwritten.
     */
    static PreflightResult preflight(ServerLevel level, StructureManifest manifest,
                                     StructureTransform transform, StructureBlobStore blobs,
                                     boolean checkOccupied, boolean allowUnbreakable) throws IOException {
        // Positions already seen, so a position covered by several pieces is judged only against
        // the first planned block for it.
        Set<BlockPos> visited = new HashSet<>();
        int unbreakable = 0;
        int occupied = 0;
        BlockPos firstUnbreakable = null;
        BlockPos firstOccupied = null;
        HolderLookup.RegistryLookup<Block> lookup =
                level.m_9598_().m_255025_(Registries.f_256747_);
        for (StructurePiece piece : manifest.pieces()) {
            CompoundTag pieceNbt = blobs.get(piece.content());
            // A piece whose content blob is missing aborts the whole preflight with an IOException
            // rather than being skipped.
            if (pieceNbt == null) throw new IOException("missing piece blob: " + piece.content().blobId());
            for (PlannedBlock planned : PiecePlanCompiler.compileAllBlocks(
                    pieceNbt, piece, lookup, transform)) {
                BlockPos pos = planned.worldPos();
                if (!visited.add(pos)) continue;
                BlockState current = level.m_8055_(pos);
                // Positions holding the retract placeholder block are skipped in both counts.
                if (current.m_60734_() == ModBlocks.RETRACT_PLACEHOLDER.get()) continue;

                // An unbreakable block may be replaced with the identical block.
                boolean sameTargetBlock = current.m_60734_() == planned.state().m_60734_();
                if (!allowUnbreakable && !sameTargetBlock
                        && current.m_60800_(level, pos) < 0.0F) {
                    unbreakable++;
                    if (firstUnbreakable == null) firstUnbreakable = pos;
                    // An unbreakable position is not also counted as occupied.
                    continue;
                }
                if (checkOccupied && !current.m_60795_() && !current.m_247087_()) {
                    occupied++;
                    if (firstOccupied == null) firstOccupied = pos;
                }
            }
        }
        return new PreflightResult(unbreakable, occupied, firstUnbreakable, firstOccupied);
    }

    /**
     * Clears up to maxBlocks positions from the job's quarantine cursor and returns the next
     * cursor and whether the list is done. Example: CLEAR_ALL_THEN_OVERWRITE on a 3x3x3 box gives
     * 27 positions; with cursor 20 and maxBlocks 10, positions 20 to 26 are processed and
     * ClearResult(27, true) is returned. Any other policy gives an empty list, so the result is
     * (0, true) at once.
     */
    static ClearResult prepareWorld(ServerLevel level, PrefabJobRecord job,
                                    PlacementPlan plan, int maxBlocks) {
        List<BlockPos> positions = switch (job.blockPlacementPolicy()) {
            case CLEAR_ALL_THEN_OVERWRITE -> allPositions(plan);
            case CLEAR_INTERIOR_THEN_OVERWRITE -> interiorPositions(plan);
            default -> List.of();
        };
        int start = Math.min(job.quarantineCursor(), positions.size());
        int end = Math.min(positions.size(), start + maxBlocks);
        for (int i = start; i < end; i++) clearIfAllowed(level, positions.get(i));
        return new ClearResult(end, end >= positions.size());
    }

    /**
     * Every position in the bounds, inclusive on both ends.
     */
    private static List<BlockPos> allPositions(PlacementPlan plan) {
        BoundingBox box = plan.bounds();
        List<BlockPos> positions = new ArrayList<>();
        for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
            for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
                for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    /**
     * Flood-fills from the box faces through positions that are not planned non-air blocks; what
     * stays unreached and unplanned is interior. Example: a 3x3x3 box whose 26 outer positions are
     * all planned solid yields only the centre. A planned air block does not stop the fill.
     */
    private static List<BlockPos> interiorPositions(PlacementPlan plan) {
        BoundingBox box = plan.bounds();
        Set<BlockPos> occupied = new HashSet<>();
        for (PlannedBlock block : plan.blocks()) if (!block.state().m_60795_()) occupied.add(block.worldPos());
        Set<BlockPos> exterior = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();

        // The first loop seeds the four side faces at each height, the second the bottom and top
        // faces.
        for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
            for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
                seed(box, occupied, exterior, queue, new BlockPos(x, y, box.m_162398_()));
                seed(box, occupied, exterior, queue, new BlockPos(x, y, box.m_162401_()));
            }
            for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                seed(box, occupied, exterior, queue, new BlockPos(box.m_162395_(), y, z));
                seed(box, occupied, exterior, queue, new BlockPos(box.m_162399_(), y, z));
            }
        }
        for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
            for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                seed(box, occupied, exterior, queue, new BlockPos(x, box.m_162396_(), z));
                seed(box, occupied, exterior, queue, new BlockPos(x, box.m_162400_(), z));
            }
        }
        // Breadth-first spread to the six neighbours; seed drops those outside the box, occupied
        // or already reached.
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.values()) {
                seed(box, occupied, exterior, queue, current.m_121945_(direction));
            }
        }

        List<BlockPos> interior = new ArrayList<>();
        for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
            for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
                for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!occupied.contains(pos) && !exterior.contains(pos)) interior.add(pos);
                }
            }
        }
        return interior;
    }

    private static void seed(BoundingBox box, Set<BlockPos> occupied, Set<BlockPos> exterior,
                             ArrayDeque<BlockPos> queue, BlockPos pos) {
        // Adds a position to the exterior and the queue once only, ignoring positions outside the
        // box or planned as non-air.
        if (!box.m_71051_(pos) || occupied.contains(pos)) return;
        if (exterior.add(pos)) queue.addLast(pos);
    }

    /**
     * Leaves air, replaceable and unbreakable blocks untouched, so clearing never removes a block
     * the unbreakable check would reject; everything else is set to the default state of
     * Blocks.f_50016_.
     */
    private static void clearIfAllowed(ServerLevel level, BlockPos pos) {
        BlockState current = level.m_8055_(pos);
        if (current.m_60795_() || current.m_247087_()
                || current.m_60800_(level, pos) < 0.0F) {
            return;
        }
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), CLEAR_FLAGS);
    }

    /**
     * cursor is the next index into the rebuilt position list; completed is true once it reaches
     * the list size.
     */
    record ClearResult(int cursor, boolean completed) {}
    /**
     * The first positions are null when the matching count is zero.
     */
    record PreflightResult(int unbreakableCount, int occupiedCount,
                           BlockPos firstUnbreakable, BlockPos firstOccupied) {}
}
