/*
 * Registers the "echo_blueprint" command tree and builds "blueprint" and "construction" subtrees
 * that call the same handlers. Most subcommands go through execute. It needs the active
 * PrefabJobRuntime, then branches on an operation string. The branches list catalog templates,
 * list the player's open construction transactions, recover a transaction, import a portable
 * design file, list a design's material costs, or export the held item's structure to a file.
 * setTarget writes a position into a placed staff block entity that the player owns and is looking
 * at. Handlers catch their own exceptions, report the message as a failure and return 0; on
 * success they return 1.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionDesignStore;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.storage.PortableBlueprintFiles;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleExporter;
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateContentFreezer;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** Commands for blueprint export/import, construction transactions and deployment operations. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class ConstructionBlueprintCommands {
    /**
     * Static-only holder, so it cannot be instantiated.
     */
    private ConstructionBlueprintCommands() {
    }

    /**
     * Called through the class-level Forge event bus subscription. It hangs every subcommand on
     * one root literal and registers that root once with the dispatcher. Only export and import
     * carry a permission requirement (level 2); the other subcommands are offered to any source.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("echo_blueprint");
        root.then(Commands.m_82127_("operations").executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_();
            var runtime = PrefabJobRuntime.active();
            // With no active runtime the command returns 0 without sending any message.
            if (runtime == null) return 0;
            for (DeploymentOperationRecord op : runtime.operations().all()) {
                // Sources passing the level-2 permission check see every operation; anyone else
                // sees only operations whose actorId equals their own UUID.
                if (player.m_20310_(2) || op.actorId().equals(player.m_20148_())) ctx.getSource().m_288197_(() -> Component.m_237113_(op.operationId() + " " + op.phase() + " " + op.dimension()), false);
            }
            return 1;
        }));
        // Delegates to PrefabJobCommands.stop. Any exception is reported instead of propagating,
        // and String.valueOf keeps a null message from failing.
        root.then(Commands.m_82127_("stop").then(Commands.m_82129_("id", UuidArgument.m_113850_()).executes(ctx -> { try { return PrefabJobCommands.stop(ctx.getSource(), UuidArgument.m_113853_(ctx, "id")); } catch (Exception failure) { ctx.getSource().m_81352_(Component.m_237113_(String.valueOf(failure.getMessage()))); return 0; } })));
        // The loop variable is captured by each lambda, so the export node passes "export" and the
        // import node passes "import". The name argument is a single word.
        for (String operation : new String[]{"export", "import"}) {
            root.then(Commands.m_82127_(operation).requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                            .executes(ctx -> execute(ctx.getSource(), operation, StringArgumentType.getString(ctx, "name")))));
        }
        root.then(Commands.m_82127_("materials").executes(ctx -> execute(ctx.getSource(), "materials", "")));
        root.then(Commands.m_82127_("catalog").executes(ctx -> execute(ctx.getSource(), "catalog", "")));
        root.then(Commands.m_82127_("transactions").executes(ctx -> execute(ctx.getSource(), "transactions", "")));
        root.then(Commands.m_82127_("recover").then(Commands.m_82129_("id", UuidArgument.m_113850_()).executes(ctx -> execute(ctx.getSource(), "recover", UuidArgument.m_113853_(ctx, "id").toString()))));
        // "claim" is an alias; it calls execute with the same "recover" operation as the node
        // above.
        root.then(Commands.m_82127_("claim").then(Commands.m_82129_("id", UuidArgument.m_113850_()).executes(ctx -> execute(ctx.getSource(), "recover", UuidArgument.m_113853_(ctx, "id").toString()))));
        root.then(Commands.m_82127_("target").then(Commands.m_82129_("position", BlockPosArgument.m_118239_()).executes(ctx -> setTarget(ctx.getSource(), BlockPosArgument.m_264582_(ctx, "position")))));
        event.getDispatcher().register(root);
    }

    /**
     * Both export and import resolve file names under goeticlegacy/exports in the config
     * directory, so the two share one folder.
     */
    public static Path directory() {
        return FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/exports");
    }

    /**
     * Builds the same export, import, materials and catalog handlers as a "blueprint" subtree for
     * mounting elsewhere; register does not use it.
     */
    static LiteralArgumentBuilder<CommandSourceStack> blueprintNode() {
        return Commands.m_82127_("blueprint")
                .then(Commands.m_82127_("export").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(context -> execute(context.getSource(), "export", StringArgumentType.getString(context, "name")))))
                .then(Commands.m_82127_("import").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(context -> execute(context.getSource(), "import", StringArgumentType.getString(context, "name")))))
                .then(Commands.m_82127_("materials").executes(context -> execute(context.getSource(), "materials", "")))
                .then(Commands.m_82127_("catalog").executes(context -> execute(context.getSource(), "catalog", "")));
    }

    /**
     * Mirrors transactions, recover and target under a "construction" literal, but without the
     * "claim" alias.
     */
    static LiteralArgumentBuilder<CommandSourceStack> constructionNode() {
        return Commands.m_82127_("construction")
                .then(Commands.m_82127_("transactions").executes(context -> execute(context.getSource(), "transactions", "")))
                .then(Commands.m_82127_("recover").then(Commands.m_82129_("id", UuidArgument.m_113850_())
                        .executes(context -> execute(context.getSource(), "recover", UuidArgument.m_113853_(context, "id").toString()))))
                .then(Commands.m_82127_("target").then(Commands.m_82129_("position", BlockPosArgument.m_118239_())
                        .executes(context -> setTarget(context.getSource(), BlockPosArgument.m_264582_(context, "position")))));
    }

    /**
     * Checks run in order: the player must look at their own staff, no transaction may be pending
     * there, and the target must lie within range. The first failing check's message is reported
     * and the command returns 0.
     */
    private static int setTarget(CommandSourceStack source, BlockPos target) {
        try {
            ServerPlayer player = source.m_81375_();
            // Picks along the player's view with a reach of 6.0, which is the "six blocks" in the
            // error text.
            HitResult hit = player.m_19907_(6.0, 0.0F, false);
            // Four conditions share one message. The hit must be a block, the block entity there
            // must be a PlacedShapingStaffBlockEntity, its owner must equal the player's UUID, and
            // the level's interaction check for the player at that position must pass.
            if (!(hit instanceof BlockHitResult blockHit) || !(player.m_9236_().m_7702_(blockHit.m_82425_()) instanceof PlacedShapingStaffBlockEntity be) || !player.m_20148_().equals(be.owner) || !player.m_9236_().m_7966_(player, be.m_58899_())) throw new IllegalArgumentException("Look at your placed staff within six blocks");
            // Retargeting is refused while the staff position still has a pending manufacturing
            // transaction.
            if (ConstructionManufacturingService
                    .pending(player, be.m_58899_()) != null) throw new IllegalArgumentException("Settle the current transaction first");
            // Compares squared distance with 128² = 16384. A target 100 blocks east and 100 north
            // gives 10000 + 10000 = 20000, which is rejected even though each axis is under 128.
            if (target.m_123331_(be.m_58899_()) > 128L * 128L) throw new IllegalArgumentException("Target exceeds 128 blocks");
            // Sets target and targetSelected together, then calls changed() so the block entity
            // records the update before the coordinates are echoed.
            be.target = target; be.targetSelected = true; be.changed(); source.m_288197_(() -> Component.m_237113_("Construction target: " + target.m_123344_()), false); return 1;
        } catch (Exception failure) { source.m_81352_(Component.m_237113_(failure.getMessage())); return 0; }
    }

    /**
     * operation selects the branch; name is a file name for import and export, and a UUID string
     * for recover. Import, materials and export all fall through to the shared return 1.
     */
    static int execute(CommandSourceStack source, String operation, String name) {
        try {
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            // Checked before any branch, so even catalog, which only reads PrefabTemplateManager,
            // fails without a runtime.
            if (runtime == null) throw new IllegalStateException("Prefab runtime unavailable");
            // Catalog is handled before the player lookup, so it is the one branch that never
            // needs a player source.
            if (operation.equals("catalog")) {
                for (TemplateDescriptor entry : PrefabTemplateManager.getInstance().snapshot().templates()) source.m_288197_(() -> Component.m_237113_(entry.id() + " " + entry.status() + " creative=" + entry.metadata().creativeVisible() + " loot=" + entry.metadata().lootEnabled()), false);
                return 1;
            }
            ServerPlayer player = source.m_81375_();
            if (operation.equals("transactions")) {
                // Shows a transaction only when its Actor is this player and its Phase is
                // non-terminal. STOPPED_REVIEW is also shown, whether or not it counts as
                // terminal.
                for (CompoundTag tx : new ConstructionTransactionStore(runtime.worldRoot()).all())
                    if (tx.m_128342_("Actor").equals(player.m_20148_()) && (!ConstructionManufacturingService.terminal(tx.m_128461_("Phase")) || tx
                    .m_128461_("Phase").equals("STOPPED_REVIEW"))) source.m_288197_(() -> Component.m_237113_(tx.m_128342_("Id") + " " + tx.m_128461_("Phase") + " " + tx.m_128461_("Dimension")), false);
                return 1;
            }
            if (operation.equals("recover")) {
                // name comes from a UuidArgument's toString, so UUID.fromString parses it back to
                // the same id. A null load means the store has no such transaction.
                CompoundTag tx = new ConstructionTransactionStore(runtime.worldRoot()).load(UUID.fromString(name));
                if (tx == null) throw new IllegalArgumentException("Unknown transaction"); ConstructionManufacturingService.reconcileAndClaim(player, tx); return 1;
            }
            // If the main hand holds a VoidShapingStaff, the blueprint in its slot replaces it, so
            // the item checks below apply to that blueprint.
            ItemStack held = player.m_21205_();
            if (held.m_41720_() instanceof VoidShapingStaff) held = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(held);
            // One design store over the runtime's blob storage serves import, materials and
            // construction-blueprint export.
            ConstructionDesignStore store = new ConstructionDesignStore(runtime.blobs());
            if (operation.equals("import")) {
                // Import ignores the held item. It reads the file, registers the design, fetches
                // it again by the returned id and opens the writing menu on it.
                PortableBlueprintFiles.Design design = PortableBlueprintFiles.read(PortableBlueprintFiles.file(directory(), name)); String id = store.importDesign(design); ConstructionDesignStore.Design registered = store.get(id); BlueprintWritingMenu.open(player, registered);
            } else if (operation.equals("materials")) {
                // The design is looked up by the ConstructionDesignId string stored in the item's
                // tag.
                if (!(held.m_41720_() instanceof ConstructionBlueprintItem)) throw new IllegalArgumentException("Hold a construction blueprint"); ConstructionDesignStore.Design design = store.get(held.m_41784_().m_128461_("ConstructionDesignId"));
                // Each bill entry prints as "item × count".
                for (Map.Entry<String, Integer> cost : design.bill().items().entrySet()) source.m_288197_(() -> Component.m_237113_(cost.getKey() + " \u00d7 " + cost.getValue()), false);
            } else {
                // Export branch: fills structure and metadata from one of two item kinds, then
                // writes them together.
                JsonObject metadata = new JsonObject(); CompoundTag structure;
                if (held.m_41720_() instanceof ConstructionBlueprintItem) {
                    ConstructionDesignStore.Design design = store.get(held.m_41784_().m_128461_("ConstructionDesignId"));
                    structure = new StructureBundleExporter(runtime.blobs()).export(design.manifest());
                    // Metadata copies the design's name, rarity and a deep copy of its rules as
                    // "materials".
                    metadata.addProperty("displayName", design.name()); metadata.addProperty("rarity", design.rarity()); metadata.add("materials", design.rules().deepCopy());
                } else if (held.m_41720_() instanceof PrefabBlueprintItem) {
                    BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
                    // Legacy prefab blueprints go through the migrator first, and only the
                    // resulting registry record is exported.
                    LegacyBlueprintMigrator.MigrationResult result = LegacyBlueprintMigrator.migrate(held, null, registry, runtime.blobs(),
                            PrefabTemplateManager.getInstance().snapshot());
                    BlueprintRecord record = result.record();
                    // && binds tighter than ||, so the check fails on a null record, on a
                    // lifecycle other than READY, or on an owner that is set and is not this
                    // player. Records with no owner pass.
                    if (record == null || record.lifecycle() != BlueprintLifecycle.READY || record.ownerId() != null && !record.ownerId().equals(player.m_20148_()))
                        throw new IllegalArgumentException("Export requires your stable READY echo");
                    // Non-catalog structures are exported as they are. Catalog references are
                    // frozen from the current template only when its contentHash matches the one
                    // the record holds.
                    if (!(record.structure() instanceof StructureRef.Catalog catalog)) {
                        structure = new StructureBundleExporter(runtime.blobs()).export(record.structure());
                    } else {
                        TemplateDescriptor descriptor = PrefabTemplateManager.getInstance().snapshot().get(catalog.templateId());
                        if (descriptor == null || !descriptor.contentHash().equals(catalog.contentHash()))
                            throw new IllegalArgumentException("Original template version is unavailable");
                        structure = new StructureBundleExporter(runtime.blobs()).export(
                                TemplateContentFreezer.freeze(descriptor, runtime.blobs()));
                    }
                    metadata.addProperty("displayName", record.displayName());
                    metadata.addProperty("rarity", PrefabBlueprintItem.getEffectivePrefabRarity(held).getSerializedName());
                    // Prefab echoes export an empty materials object, unlike construction designs.
                    metadata.add("materials", new JsonObject());
                } else throw new IllegalArgumentException("Hold a ready echo or construction blueprint");
                // Uses the same directory and name mapping as import, so a file exported under a
                // name can be imported under that name.
                Path target = PortableBlueprintFiles.file(directory(), name); PortableBlueprintFiles.write(target, structure, metadata);
                source.m_288197_(() -> Component.m_237113_("Exported full structure NBT (server config): " + target), false);
                // After writing, the inventory is flagged changed and the open container menu
                // pushes its state.
                player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
            }
            // Import, materials and export all reach this shared success return.
            return 1;
        } catch (Exception failure) { source.m_81352_(Component.m_237113_("Blueprint: " + failure.getMessage())); return 0; }
    }
}
