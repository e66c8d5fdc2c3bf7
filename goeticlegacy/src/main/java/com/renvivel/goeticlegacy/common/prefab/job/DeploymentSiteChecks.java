/*
 * Admission check for each position, used by ScopeBaselineScanner. forTask compiles the blocks
 * that a task's pieces would place into a map keyed by position, and check returns an empty string
 * to accept a position or a "provider: detail" reason to refuse it. Checks for the whole site run
 * first; then only positions that have planned blocks get the occupancy and claim-permission
 * checks.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class DeploymentSiteChecks implements ScopeBaselineScanner.PositionCheck {
    private final ServerLevel level;
    private final DeploymentOperationRecord operation;
    /**
     * Keyed by the long from the position's m_121878_ accessor, so the long from check must match
     * it. Each list holds every planned block compiled for that position, so overlapping pieces
     * are all checked.
     */
    private final Map<Long, List<PlannedBlock>> targets;

    private DeploymentSiteChecks(ServerLevel level, DeploymentOperationRecord operation,
                                 Map<Long, List<PlannedBlock>> targets) {
        this.level = level;
        this.operation = operation;
        this.targets = targets;
    }

    /**
     * Throws IOException when the policy lacks full-box protection, when the task belongs to
     * another operation or the level is in another dimension, when the manifest size differs from
     * the transform's source size, or when a listed piece is missing.
     */
    public static DeploymentSiteChecks forTask(ServerLevel level, DeploymentOperationRecord operation,
                                               ChunkTaskRecord task, StructureBlobStore blobs,
                                               PieceNbtCache pieces) throws IOException {
        if (!operation.blockPlacementPolicy().requiresFullBoxProtection()
                || !operation.operationId().equals(task.operationId())
                || !operation.dimension().equals(level.m_46472_().m_135782_())) {
            throw new IOException("Ordinary admission task identity mismatch");
        }
        var manifest = new StructureBundleImporter(blobs).load(operation.manifest());
        if (!manifest.size().equals(operation.transform().sourceSize())) {
            throw new IOException("Ordinary admission manifest size changed");
        }
        var targets = new HashMap<Long, List<PlannedBlock>>();
        var lookup = level.m_9598_().m_255025_(Registries.f_256747_);
        // Each piece index is found by a linear search of the manifest's pieces, matched by the
        // piece's own index field rather than its list position.
        for (var pieceIndex : task.pieceIndexes()) {
            int index = pieceIndex;
            var piece = manifest.pieces().stream().filter(p -> p.index() == index).findFirst()
                    .orElseThrow(() -> new IOException("Admission piece missing: " + index));
            var nbt = pieces.get(piece.content(), blobs::get);
            for (var block : PiecePlanCompiler.compileBlocks(nbt, piece, lookup, operation.transform(),
                    task.primaryChunk())) {
                // Blocks whose state returns true from m_60795_ are not recorded, so those
                // positions get only the site-wide checks.
                if (!block.state().m_60795_()) {
                    targets.computeIfAbsent(block.worldPos().m_121878_(), ignored -> new ArrayList<>())
                            .add(block);
                }
            }
        }
        // Lists and map are both copied into unmodifiable forms, so a cached instance cannot
        // change after construction.
        targets.replaceAll((position, blocks) -> List.copyOf(blocks));
        return new DeploymentSiteChecks(level, operation, Map.copyOf(targets));
    }

    @Override
    public String check(BlockPos position, BlockState current) {
        if (!level.m_46472_().m_135782_().equals(operation.dimension())) {
            return "player: admission dimension changed";
        }
        if (level.m_151570_(position) || !level.m_6857_().m_61937_(position)) {
            return "minecraft: admission position outside world bounds";
        }
        if (current.m_60734_() == ModBlocks.RETRACT_PLACEHOLDER.get()) {
            return "minecraft: another prefab operation occupies the admission area";
        }
        if (current.m_60800_(level, position) < 0.0F) {
            return "minecraft: unbreakable block at " + position.m_123344_();
        }
        var planned = targets.get(position.m_121878_());
        if (planned == null) {
            return "";
        }
        // REQUIRE_EMPTY_NON_AIR refuses a target position whose current state returns false from
        // m_60795_.
        if (operation.blockPlacementPolicy() == BlockPlacementPolicy.REQUIRE_EMPTY_NON_AIR
                && !current.m_60795_()) {
            return "minecraft: occupied building target at " + position.m_123344_();
        }
        for (PlannedBlock block : planned) {
            var permission = PrefabClaimProtection.checkDeploymentWrite(operation.actorId(), level,
                    position, block.state(), block.blockEntityNbt() != null);
            if (!permission.allowed()) {
                return permission.provider() + ": " + permission.detail();
            }
        }
        return "";
    }
}
