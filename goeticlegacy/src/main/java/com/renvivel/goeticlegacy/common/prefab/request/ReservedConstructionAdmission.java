/*
 * Decides whether a stored construction transaction tag still describes a given deploy request or
 * deployment operation record. matchesCommittedOperation accepts the widest set of phases and
 * checks the Design and Debits entries. It then sets Phase to SUBMITTED and calls
 * matchesOperation. That method accepts RESERVED or SUBMITTED, sets Phase to RESERVED, rebuilds a
 * DeployRequest from the operation record and passes it to matches. matches does the
 * field-by-field comparison and only ever accepts the RESERVED phase.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionItemRequirement;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public final class ReservedConstructionAdmission {
    /**
     * Holds static checks only, so no instances are made.
     */
    private ReservedConstructionAdmission() {
    }

    /**
     * A version 3 tag must also name the operation's manifest blob id in Manifest. The rebuilt
     * request always uses the staff source id, because matches rejects any other source.
     */
    static boolean matchesOperation(
            CompoundTag tx,
            DeploymentOperationRecord operation
    ) {
        if (tx == null
                || !("RESERVED".equals(tx.m_128461_("Phase"))
                || "SUBMITTED".equals(tx.m_128461_("Phase")))) return false;
        var reserved = tx.m_6426_();
        // matches only accepts RESERVED, so a SUBMITTED tag would never match without this
        // rewrite.
        reserved.m_128359_("Phase", "RESERVED");
        if (tx.m_128451_("Version") == 3
                && !operation.manifest().blobId().equals(tx.m_128461_("Manifest")))
            return false;
        return matches(reserved, new DeployRequest(
                new PrefabRequestContext(operation.soulSettlement().settlementId(),
                        operation.actorId(), operation.dimension(),
                        ResourceLocation.parse("goeticlegacy:void_shaping_staff")),
                operation.blueprintId(), operation.expectedBlueprintRevision(),
                operation.transform().origin(), operation.transform().placementRotation(),
                operation.transform().selfRotation(), operation.transform().mirror(),
                operation.blockPlacementPolicy(), operation.executionProfile(),
                operation.soulSettlement(), operation.consumeOneUse(),
                operation.visualTier(), operation.visualTheme(), operation.operationKey()));
    }

    /**
     * Each debit needs Position, a Slot of at least 0, and Before and Taken tags. Taken must have
     * a positive Count no larger than Before's Count and must pass sameData with Before. For
     * example, Before 16 and Taken 4 passes, while Taken 0 or Taken 20 fails the whole tag.
     */
    public static boolean matchesCommittedOperation(
            CompoundTag tx, DeploymentOperationRecord operation) {
        if (tx == null || !Set.of("RESERVED", "SUBMITTED", "COMPLETED",
                "DELIVERY_PENDING", "DELIVERED").contains(tx.m_128461_("Phase"))
                || !tx.m_128425_("Design", 8)
                || !tx.m_128461_("Design").matches("[a-f0-9]{64}")
                || !tx.m_128425_("Debits", 9)) return false;
        var debits = (ListTag) tx.m_128423_("Debits");
        // An empty list passes whatever its element kind is. A non-empty list must report element
        // kind 10 before every element is cast to CompoundTag below.
        if (!debits.isEmpty() && debits.m_7264_() != 10) return false;
        for (final var raw : debits) {
            var debit = (CompoundTag) raw;
            if (!debit.m_128425_("Position", 4) || !debit.m_128425_("Slot", 3)
                    || debit.m_128451_("Slot") < 0
                    || !debit.m_128425_("Before", 10)
                    || !debit.m_128425_("Taken", 10)) return false;
            var before = debit.m_128469_("Before");
            var taken = debit.m_128469_("Taken");
            if (!taken.m_128425_("Count", 1) || taken.m_128445_("Count") <= 0
                    || before.m_128445_("Count") < taken.m_128445_("Count")
                    || !ConstructionItemRequirement.sameData(before, taken)) return false;
        }
        // Phase is rewritten so that later phases such as COMPLETED or DELIVERED also get past
        // matchesOperation's RESERVED or SUBMITTED gate.
        var submitted = tx.m_6426_();
        submitted.m_128359_("Phase", "SUBMITTED");
        return matchesOperation(submitted, operation);
    }

    /**
     * The version decides which fields count. BlueprintRevision is compared only from version 2
     * on. Version 1 assumes CHECK_THEN_OVERWRITE and a soul delta of 0, and version 3 must also
     * pass validAdmission. The tag Id must equal the request id and the settlement id, and the
     * operation key must be "construction/" plus that Id. Self rotation must be NONE and
     * consumeOneUse must be false. For example, a version 2 tag with SoulCost 5 matches only a
     * settlement delta of -5.
     */
    public static boolean matches(CompoundTag tx, DeployRequest request) {
        if (tx == null || !"RESERVED".equals(tx.m_128461_("Phase"))
                || !tx.m_128403_("Id") || !tx.m_128403_("Actor")
                || !tx.m_128403_("Blueprint")) return false;
        int version = tx.m_128451_("Version");
        if (version < 1 || version > 3) return false;
        if (version == 3 && !ConstructionTransactionStore.validAdmission(tx)) return false;
        // Any IllegalArgumentException raised while decoding turns into a non-match instead of
        // being thrown, for example an unknown enum name passed to valueOf.
        try {
            var id = tx.m_128342_("Id");
            return id.equals(request.requestId())
                    && ("construction/" + id).equals(request.operationKey())
                    && tx.m_128342_("Actor").equals(request.actorId())
                    && tx.m_128342_("Blueprint").equals(request.blueprintId())
                    && tx.m_128461_("Dimension").equals(request.context().dimension().toString())
                    && "goeticlegacy:void_shaping_staff".equals(request.context().sourceId().toString())
                    && (version < 2 || tx.m_128454_("BlueprintRevision")
                    == request.expectedBlueprintRevision())
                    && BlockPos.m_122022_(tx.m_128454_("Target")).equals(request.origin())
                    && (tx.m_128441_("Rotation") ? Rotation.valueOf(tx.m_128461_("Rotation")) : Rotation.NONE)
                    == request.placementRotation()
                    && request.selfRotation() == Rotation.NONE
                    && (tx.m_128441_("Mirror") ? Mirror.valueOf(tx.m_128461_("Mirror")) : Mirror.NONE)
                    == request.mirror()
                    && (version >= 2
                    ? BlockPlacementPolicy.valueOf(tx.m_128461_("PlacementPolicy"))
                    : BlockPlacementPolicy.CHECK_THEN_OVERWRITE)
                    == request.blockPlacementPolicy()
                    && new JobExecutionProfile(tx.m_128451_("Interval"),
                    tx.m_128457_("Multiplier"), tx.m_128471_("Effects"))
                    .equals(request.executionProfile())
                    && id.equals(request.soulSettlement().settlementId())
                    && (version >= 2 ? -tx.m_128451_("SoulCost") : 0)
                    == request.soulSettlement().delta()
                    && !request.consumeOneUse();
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
}
