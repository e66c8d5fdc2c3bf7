/*
 * Turns a StructurePreviewKey into preview data, or into raw structure NBT, for one server player.
 * Blueprint ids are looked up in the level's blueprint registry and refused when the record has an
 * owner other than the player. Manifest-backed blueprints are compiled piece by piece into planned
 * blocks, while everything else goes through resolve to structure NBT. Either way the result is
 * marked as having initial loot disabled when the config disallows loot on first deployment and
 * either the blueprint is still pending that deployment or the key names a prefab or starter
 * template.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.AuthoritativeStructureResolver;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabContainerLootPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class StructurePreviewResolver {
    @Nullable
    public static StructurePreviewData resolvePreview(
            ServerPlayer player,
            StructurePreviewKey key,
            StructurePreviewQuality quality) throws IOException {
        // On the manifest path a missing job runtime throws IOException rather than returning
        // null, so the caller sees it as an error and not as a missing preview.
        if (key.blueprintId() != null) {
            BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).get(key.blueprintId());
            if (record != null && record.structure() instanceof StructureRef.Manifest manifestRef) {
                // A record with no owner is open to every player; otherwise the owner id must
                // match the player's id.
                if (record.ownerId() != null && !record.ownerId().equals(player.m_20148_())) return null;
                PrefabJobRuntime runtime = PrefabJobRuntime.active();
                if (runtime == null) throw new IOException("Prefab Job runtime is unavailable");

                StructureManifest manifest = new StructureBundleImporter(runtime.blobs()).load(manifestRef);
                // Compiled with no rotation or mirroring, so the planned positions stay in the
                // manifest's own orientation, with manifest.size() as the bounds.
                StructureTransform identity = StructureTransform.centered(
                        BlockPos.f_121853_, Rotation.NONE, Rotation.NONE, Mirror.NONE, manifest.size());
                HolderLookup.RegistryLookup<Block> lookup =
                        player.m_284548_().m_9598_().m_255025_(Registries.f_256747_);
                ArrayList<PlannedBlock> blocks = new ArrayList<>();
                // Blocks from every piece go into one list, so the preview and the stats treat a
                // multi-piece manifest as a single structure.
                for (StructurePiece piece : manifest.pieces()) {
                    blocks.addAll(PiecePlanCompiler.compileAllBlocks(
                            runtime.blobs().get(piece.content()), piece, lookup, identity));
                }
                StructurePreviewData generated = StructurePreviewGenerator.generate(blocks, manifest.size(), quality);
                return initialLootDisabled(record)
                        ? PrefabContainerLootPolicy.markInitialLootDisabled(generated)
                        : generated;
            }
        }

        // Non-manifest path, also reached by blueprint ids whose record is missing or is not
        // manifest-backed.
        CompoundTag structure = resolve(player, key);
        if (structure == null) return null;
        HolderLookup.RegistryLookup<Block> lookup = player.m_284548_().m_9598_().m_255025_(Registries.f_256747_);
        StructurePreviewData generated = StructurePreviewGenerator.generate(structure, lookup, quality);
        // The loot marking follows the record when a blueprint id is present, and the key's source
        // only when there is no id; an id with no record gets no marking at all.
        if (key.blueprintId() != null) {
            BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).get(key.blueprintId());
            if (record != null && initialLootDisabled(record)) {
                return PrefabContainerLootPolicy.markInitialLootDisabled(generated);
            }
        }
        if (key.blueprintId() == null && initialLootDisabled(key)) {
            return PrefabContainerLootPolicy.markInitialLootDisabled(generated);
        }
        return generated;
    }

    /**
     * Both conditions must hold: the record is still pending its first deployment and the config
     * disallows loot at that point.
     */
    private static boolean initialLootDisabled(BlueprintRecord record) {
        return record.traits().isInitialDeploymentPending()
                && !Config.PREFAB_CONFIG.generateLootOnFirstPrefabDeployment.get();
    }

    private static boolean initialLootDisabled(StructurePreviewKey key) {
        // Prefab and starter templates are treated here like a blueprint still pending its first
        // deployment.
        boolean pristineTemplate = "prefab".equals(key.source()) || "starter".equals(key.source());
        return pristineTemplate
                && !Config.PREFAB_CONFIG.generateLootOnFirstPrefabDeployment.get();
    }

    /**
     * Returns structure NBT for the key, or null when nothing resolves or when the player is not
     * the blueprint's owner.
     */
    @Nullable
    public static CompoundTag resolve(
            ServerPlayer player,
            StructurePreviewKey key) {
        if (key.blueprintId() != null) {
            var saved = BlueprintRegistrySavedData.get(player.m_284548_());
            var record = saved.get(key.blueprintId());
            if (record != null) {
                if (record.ownerId() != null && !record.ownerId().equals(player.m_20148_())) return null;
                // Builds a throwaway blueprint stack carrying only the id, because the
                // authoritative resolver takes an item stack rather than an id.
                ItemStack projected = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
                projected.m_41784_().m_128362_("BlueprintId", key.blueprintId());
                CompoundTag authoritative = AuthoritativeStructureResolver.resolve(player.m_284548_(), projected);
                if (authoritative != null) return authoritative;
            }
            // An unresolved blueprint id falls through to template loading only for prefab and
            // starter sources; any other source yields null.
            if (!"prefab".equals(key.source()) && !"starter".equals(key.source())) return null;
        }
        if (key.templateName().isBlank()) return null;
        // Starter templates come from their own loader and are written into fresh NBT; other
        // sources try the raw NBT first and fall back to loading a template and writing it out.
        if ("starter".equals(key.source())) {
            StructureTemplate template = PrefabTemplateManager.loadStarterTemplate(key.templateName());
            return template != null ? template.m_74618_(new CompoundTag()) : null;
        }
        CompoundTag raw = PrefabTemplateManager.getInstance().loadRawNbt(key.templateName());
        if (raw != null) return raw;
        StructureTemplate converted = PrefabTemplateManager.getInstance().loadTemplate(key.templateName());
        return converted != null ? converted.m_74618_(new CompoundTag()) : null;
    }

    private StructurePreviewResolver() {
    }
}
