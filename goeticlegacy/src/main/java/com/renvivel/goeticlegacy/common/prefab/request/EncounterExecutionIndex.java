/*
 * Maps both the operation id and the job id of a deployment operation to one journal instance, so
 * a lookup by either id finds it. register first checks that the instance's operation id,
 * operation key, owner and blueprint agree with the operation, then refuses any id already bound
 * to a different instance; clear drops every binding.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.storage.EncounterPrefabJournal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

final class EncounterExecutionIndex {
    private final Map<UUID, EncounterPrefabJournal.Instance> instances=new HashMap<>();

    void register(DeploymentOperationRecord operation,EncounterPrefabJournal.Instance instance){
        if(!operation.operationId().equals(instance.operationId)||!operation.operationKey().equals(instance.request.operationKey())||!operation.actorId().equals(instance.request.ownerId())||!operation.blueprintId().equals(instance.request.blueprintId()))
            throw new IllegalArgumentException("Encounter execution identity mismatch");
        // Both ids are checked before either is stored, so a collision leaves the map unchanged,
        // while registering the same instance again passes.
        for(UUID identity:new UUID[]{operation.operationId(),operation.jobId()}){
            EncounterPrefabJournal.Instance existing=instances.get(identity);
            if(existing!=null&&existing!=instance)
                throw new IllegalStateException("Encounter execution identity collision");
        }
        instances.put(operation.operationId(),instance);
        instances.put(operation.jobId(),instance);
    }

    @Nullable
    EncounterPrefabJournal.Instance get(UUID executionOrOperationId){
        return instances.get(executionOrOperationId);
    }

    void clear(){
        instances.clear();
    }
}
