/*
 * Declares how a prefab node tests whether it belongs to an encounter request, and a Binding that
 * pairs an anchor position with an optional entity id.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

public interface EncounterPrefabNode {
    record Binding(BlockPos anchor,@Nullable UUID entityId){
        public Binding{
            anchor=anchor.m_7949_();
        }
    }
    boolean matchesEncounter(EncounterPrefabRequest request,UUID coreEntityId,boolean remainingWeakPoint,BlockPos weakPointAnchor);
    /**
     * Unless overridden, a node never matches a weak point.
     */
    default boolean matchesWeakPoint(EncounterPrefabRequest request,UUID coreEntityId,BlockPos anchor){
        return false;
    }
}
