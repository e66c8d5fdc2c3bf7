/*
 * Writes a registry BlueprintRecord onto an item stack's tag so the item mirrors it. The id goes
 * under both BlueprintUUID and BlueprintId, format version 2 is set, and the display name and
 * traits are copied. The optional structure tag supplies capture id and size for blob and manifest
 * records; when it is null those fields keep whatever the stack already had. The lifecycle is
 * stored by name and also mapped onto BlueprintState. Deploy position and dimension are written
 * only for a DEPLOYED record with deployment data and are cleared otherwise.
 */
package com.renvivel.goeticlegacy.common.prefab.item;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureManifestCodec;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

public final class BlueprintItemProjection {
    private BlueprintItemProjection() {}

    public static void apply(
            ItemStack stack,
            BlueprintRecord record,
            @Nullable CompoundTag structure
    ) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_("BlueprintUUID", record.blueprintId());
        tag.m_128362_("BlueprintId", record.blueprintId());
        tag.m_128405_("FormatVersion", 2);
        PrefabBlueprintItem.setDisplayName(stack, record.displayName());

        BlueprintTraits traits = record.traits();
        // SYSTEM is written with the same "captured" source type as CAPTURED. The switch has no
        // default, so every origin constant must be covered here.
        PrefabBlueprintItem.setSourceType(
                stack,
                switch (traits.origin()) {
                    case STARTER -> "starter";
                    case PREFAB -> "prefab";
                    case CAPTURED -> "captured";
                    case SYSTEM -> "captured";
                }
        );
        PrefabBlueprintItem.setInstantActivate(stack, traits.directActivate());
        PrefabBlueprintItem.setOneUse(stack, traits.oneUse());
        // A blank template name removes any stored one instead of writing an empty string.
        if (traits.templateName().isBlank()) {
            PrefabBlueprintItem.clearTemplateName(stack);
        } else {
            PrefabBlueprintItem.setTemplateName(stack, traits.templateName());
        }

        if (record.structure() instanceof StructureRef.Blob) {
            if (structure != null) {
                String captureId = structure.m_128461_("GoeticLegacyCaptureId");
                // A capture id is copied only from a blob's structure tag and only for CAPTURED
                // origin. A blank id or any other origin clears the stored one.
                if (!captureId.isBlank()
                        && traits.origin() == BlueprintOrigin.CAPTURED) {
                    PrefabBlueprintItem.setCaptureId(stack, captureId);
                    PrefabBlueprintItem.setSourceType(
                            stack,
                            switch (traits.origin()) {
                                case STARTER -> "starter";
                                case PREFAB -> "prefab";
                                case CAPTURED -> "captured";
                                case SYSTEM -> "captured";
                            }
                    );
                } else {
                    PrefabBlueprintItem.clearCaptureId(stack);
                }
                // Blob size is read from the full structure tag through
                // StructurePlanCompiler.readSize.
                Vec3i size = StructurePlanCompiler.readSize(structure);
                PrefabBlueprintItem.setSize(
                        stack,
                        size.m_123341_(),
                        size.m_123342_(),
                        size.m_123343_()
                );
            }
        } else if (record.structure() instanceof StructureRef.Catalog catalog) {
            // Catalog records never carry a capture id. The template id path fills the template
            // name only when traits gave none; for example, a blank traits name and path "cottage"
            // store "cottage".
            PrefabBlueprintItem.clearCaptureId(stack);
            if (traits.templateName().isBlank()) {
                PrefabBlueprintItem.setTemplateName(stack, catalog.templateId().path());
            }
        } else if (record.structure() instanceof StructureRef.Manifest) {
            PrefabBlueprintItem.clearCaptureId(stack);
            if (structure != null) {
                // Manifest size comes from the decoded StructureManifest rather than from raw tag
                // keys.
                StructureManifest manifest = StructureManifestCodec.read(structure);
                Vec3i size = manifest.size();
                PrefabBlueprintItem.setSize(
                        stack,
                        size.m_123341_(),
                        size.m_123342_(),
                        size.m_123343_()
                );
            }
        }

        tag.m_128359_("AuthorityLifecycle", record.lifecycle().name());
        // The state collapses the lifecycle: DEPLOYING and ROLLING_BACK read as READY, and BROKEN
        // reads as EMPTY. The exact lifecycle survives only in AuthorityLifecycle.
        PrefabBlueprintItem.BlueprintState legacyState = switch (record.lifecycle()) {
            case READY -> PrefabBlueprintItem.BlueprintState.READY;
            case DEPLOYING, ROLLING_BACK -> PrefabBlueprintItem.BlueprintState.READY;
            case DEPLOYED -> PrefabBlueprintItem.BlueprintState.DEPLOYED;
            case BROKEN -> PrefabBlueprintItem.BlueprintState.EMPTY;
        };
        PrefabBlueprintItem.setState(stack, legacyState);
        // A DEPLOYED record without deployment data falls into the else branch and has its
        // position and dimension cleared.
        if (record.lifecycle() == BlueprintLifecycle.DEPLOYED
                && record.deployment() != null) {
            PrefabBlueprintItem.setDeployPos(
                    stack,
                    record.deployment().transform().origin()
            );
            PrefabBlueprintItem.setDeployDim(
                    stack,
                    ResourceKey.m_135785_(
                            Registries.f_256858_,
                            record.deployment().dimension()
                    )
            );
        } else {
            PrefabBlueprintItem.setDeployPos(stack, null);
            PrefabBlueprintItem.setDeployDim(stack, null);
        }
    }
}
