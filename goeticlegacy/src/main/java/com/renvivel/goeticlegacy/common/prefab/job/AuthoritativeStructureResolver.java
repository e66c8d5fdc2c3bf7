/*
 * Finds a blueprint item's registry record by its id and produces the structure tag to use.
 * Without an id or a record, the item's own structure data is returned. With a record, the
 * structure reference goes through DeployJobPreparer, using the template manager and the active
 * job runtime's blob store. Failures on that record path are logged and turned into null rather
 * than thrown.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves blueprint structures from registry authority records.
 *
 * <p>Blueprints without a registry record fall back to the structure data carried by the item.
 * Manifest blueprints are not resolved to full NBT.</p>
 */
public final class AuthoritativeStructureResolver {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(AuthoritativeStructureResolver.class);

    private AuthoritativeStructureResolver() {
    }

    /**
     * True only when a record exists and holds a manifest reference, which is exactly the record
     * case in which resolve returns null.
     */
    public static boolean hasManifestPreview(ServerLevel level, ItemStack blueprint) {
        UUID id = LegacyBlueprintMigrator.getBlueprintId(blueprint);
        BlueprintRecord record = id == null
                ? null
                : BlueprintRegistrySavedData.get(level).get(id);
        return record != null && record.structure() instanceof StructureRef.Manifest;
    }

    @Nullable
    public static CompoundTag resolve(ServerLevel level, ItemStack blueprint) {
        UUID id = LegacyBlueprintMigrator.getBlueprintId(blueprint);
        BlueprintRecord record = id == null
                ? null
                : BlueprintRegistrySavedData.get(level).get(id);
        if (record == null) {
            return PrefabBlueprintItem.resolveStructureNBT(blueprint);
        }

        // When a record exists but no runtime is active, this returns null rather than falling
        // back to the item's own data.
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            LOGGER.error("Cannot resolve authoritative prefab structure: Job runtime is unavailable");
            return null;
        }
        // Any exception raised while resolving is logged with the blueprint id and becomes null,
        // so null from this method must be treated as "no structure".
        try {
            if (record.structure() instanceof StructureRef.Manifest) {
                LOGGER.debug(
                        "Full-NBT preview skipped for manifest blueprint {}; use piece preview",
                        id
                );
                return null;
            }
            return DeployJobPreparer.resolve(
                    record.structure(),
                    PrefabTemplateManager.getInstance(),
                    runtime.blobs()
            );
        } catch (Exception exception) {
            LOGGER.error(
                    "Failed to resolve authoritative structure for blueprint {}", id, exception
            );
            return null;
        }
    }
}
