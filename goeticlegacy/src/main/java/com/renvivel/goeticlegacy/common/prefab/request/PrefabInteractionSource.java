/*
 * Describes where a prefab interaction comes from, by id, execution profile and placement policy.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public interface PrefabInteractionSource {
    ResourceLocation sourceId();

    JobExecutionProfile executionProfile();

    BlockPlacementPolicy placementPolicy();

    /**
     * The player's id and dimension come from the actor and the source id from the implementation;
     * the context constructor refuses a null requestId.
     */
    default PrefabRequestContext context(ServerPlayer actor, UUID requestId) {
        return new PrefabRequestContext(
                requestId,
                actor.m_20148_(),
                actor.m_284548_().m_46472_().m_135782_(),
                sourceId());
    }
}
