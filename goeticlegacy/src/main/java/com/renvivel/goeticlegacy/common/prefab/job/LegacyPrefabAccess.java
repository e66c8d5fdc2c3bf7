/*
 * Permission and availability checks for legacy prefab jobs, which report "try again later" by
 * throwing Wait with a readable reason instead of returning a flag.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

final class LegacyPrefabAccess {
    /**
     * Unchecked, so it passes through the caller's loop; LegacyRemovalStep catches it and keeps
     * the progress made so far.
     */
    static final class Wait extends RuntimeException {
        Wait(String message) {
            super(message);
        }
    }

    static void scan(UUID actorId, ServerLevel level, BlockPos pos) {
        // Shifting by 4 turns block x and z into chunk coordinates with floor rounding, for
        // example x 31 gives 1 and x -1 gives -1.
        if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
            throw new Wait("Waiting for source chunk at " + pos);
        }
        require(PrefabClaimProtection.checkAreaPosition(actorId, level, pos));
        // The actor has to be online only when a block entity is present, because container access
        // is checked against the player object.
        if (level.m_7702_(pos) == null) {
            return;
        }
        ServerPlayer actor = level.m_7654_().m_6846_().m_11259_(actorId);
        if (actor == null) {
            throw new Wait("Operation player is offline");
        }
        require(PrefabClaimProtection.checkContainerAccess(actor, level, pos));
    }

    /**
     * Besides the source position, each of the six neighbours must pass the chunk check and the
     * area-claim check.
     */
    static void removal(UUID actorId, ServerLevel level, BlockPos pos) {
        scan(actorId, level, pos);
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.m_121945_(direction);
            if (!level.m_7232_(neighbour.m_123341_() >> 4, neighbour.m_123343_() >> 4)) {
                throw new Wait("Waiting for affected neighbour chunk at " + neighbour);
            }
            require(PrefabClaimProtection.checkAreaPosition(actorId, level, neighbour));
        }
    }

    static void entity(UUID actorId, ServerLevel level, Entity entity) {
        require(PrefabClaimProtection.checkEntityRemoval(actorId, level, entity));
    }

    private static void require(PrefabClaimProtection.Decision decision) {
        if (!decision.allowed()) {
            throw new Wait(decision.provider() + ": " + decision.detail());
        }
    }

    private LegacyPrefabAccess() {
    }
}
