/*
 * Registers the operator-only goeticlegacy admin subcommands and implements each one as a static
 * handler that reads from whichever prefab job runtime or structure workshop runtime is active.
 * Each handler first fetches the active runtime and returns 0 when it is null, then turns stored
 * records into chat feedback lines. Storage reads can throw IOException; handlers catch it and
 * report it as a failure message or an ERROR: field instead of letting the command throw. Results
 * follow the Brigadier convention of a positive value for success and 0 for failure. Only the
 * prune and cancel handlers change state; the others only read.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.renvivel.goeticlegacy.common.prefab.job.ChunkTaskPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ChunkTaskRecord;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobPhase;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTableProfile;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTier;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopProject;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopCompileReport;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopJobRecord;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopPublicationSettings;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopPublicationState;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopRoomComposition;
import com.renvivel.goeticlegacy.common.structureworkshop.worldgen.FixedBundleStructure;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge finds this class through the annotation and calls its static subscriber methods on the
 * main Forge event bus, which is the default when no bus is named; here that is only register, run
 * whenever commands are rebuilt.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PrefabAdminCommands {
    /**
     * Holds only static handlers, so the constructor is private and never called.
     */
    private PrefabAdminCommands() {
    }

    /**
     * Builds one tree under goeticlegacy in which structure_workshop groups four nested literals,
     * two taking a UUID and one a resource location; Brigadier parses these arguments before the
     * handler runs, and the handler's int becomes the command result.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Every subcommand here needs permission level 2. The check sits on each subcommand, not
        // on the shared goeticlegacy root: Brigadier keeps the requirement of whichever root node
        // is registered first, which would otherwise lock every other goeticlegacy subcommand.
        event.getDispatcher().register(Commands.m_82127_("goeticlegacy")
            .then(Commands.m_82127_("prefab_status").requires(source -> source.m_6761_(2))
                .executes(context -> status(context.getSource())))
            .then(Commands.m_82127_("prefab_prune_terminal").requires(source -> source.m_6761_(2))
                .executes(context -> pruneTerminal(context.getSource())))
            .then(Commands.m_82127_("structure_workshop").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("status")
                    .executes(context -> workshopStatus(context.getSource())))
                .then(Commands.m_82127_("report")
                    .then(Commands.m_82129_("project", UuidArgument.m_113850_())
                        .executes(context -> workshopReport(context.getSource(), UuidArgument.m_113853_(context, "project")))))
                .then(Commands.m_82127_("cancel")
                    .then(Commands.m_82129_("job", UuidArgument.m_113850_())
                        .executes(context -> workshopCancel(context.getSource(), UuidArgument.m_113853_(context, "job")))))
                .then(Commands.m_82127_("validate_loot")
                    .then(Commands.m_82129_("structure", ResourceLocationArgument.m_106984_())
                        .executes(context -> validateWorkshopLoot(context.getSource(), ResourceLocationArgument.m_107011_(context, "structure")))))));
        // The player-facing prefab job, blueprint and construction commands (/prefab ...).
        event.getDispatcher().register(PrefabJobCommands.node());
    }

    /**
     * Prints one summary line with the project and job counts, then one line per job with its
     * phase and progress; a job at task 2 of 5, for example, shows task=2/5.
     */
    private static int workshopStatus(CommandSourceStack source) {
        StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();
        if (runtime == null) {
            source.m_81352_(Component.m_237113_("Structure workshop runtime unavailable"));
            return 0;
        }
        // Both lists are read before any output, so an IOException from either leaves only the
        // failure message and no partial summary.
        try {
            List<StructureWorkshopProject> projects = runtime.projects();
            List<WorkshopJobRecord> jobs = runtime.jobs();
            source.m_288197_(() -> Component.m_237113_("Structure workshop: projects="
                + projects.size() + ", jobs=" + jobs.size()), false);
            // The error field is appended only when lastError is non-blank, which keeps lines for
            // healthy jobs shorter.
            for (WorkshopJobRecord j : jobs) {
                source.m_288197_(() -> Component.m_237113_(j.id() + " project=" + j.projectId()
                    + " r" + j.revision() + " " + j.phase() + " task=" + j.taskIndex() + "/" + j.taskCount()
                    + " piece=" + j.pieceIndex() + " cursor=" + j.cursor()
                    + " conflicts=" + j.conflicts()
                    + (j.lastError().isBlank() ? "" : " error=" + j.lastError())), false);
            }
            return 1;
        } catch (IOException e) {
            source.m_81352_(Component.m_237113_("Could not read workshop state: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Dumps one project in blocks: base fields, then the compile report, the room slot count and
     * the publication settings and outcome, each block skipped when its record is null. Unlike
     * workshopStatus, it returns 0 with no message when no runtime is active.
     */
    private static int workshopReport(CommandSourceStack source, UUID id) {
        StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();
        if (runtime == null) {
            return 0;
        }
        try {
            StructureWorkshopProject p = runtime.project(id);
            if (p == null) {
                source.m_81352_(Component.m_237113_("Workshop project not found: " + id));
                return 0;
            }
            // manifest and definition print - when absent, and approved is true exactly when an
            // approval record exists.
            source.m_288197_(() -> Component.m_237113_("project=" + p.id()
                + " owner=" + p.owner() + " name=" + p.name()
                + " revision=" + p.revision() + " compiled=" + p.compiledRevision()
                + " manifest=" + (p.manifest() == null ? "-" : p.manifest().blobId())
                + " definition=" + (p.definition() == null ? "-" : p.definition().blobId())
                + " approved=" + (p.approval() != null)), false);
            if (p.report() != null) {
                WorkshopCompileReport r = p.report();
                source.m_288197_(() -> Component.m_237113_("hash source=" + r.sourceHash()
                    + " resolved=" + r.resolvedHash() + " reconstructed=" + r.reconstructedHash()), false);
                // loot prints the three tier counts joined by slashes, so two tier-1, one tier-2
                // and no tier-3 slots show as loot=2/1/0.
                source.m_288197_(() -> Component.m_237113_("pieces=" + r.pieces()
                    + " blocks=" + r.blocks() + " blockEntities=" + r.blockEntities()
                    + " entities=" + r.entities() + " loot=" + r.tier1() + "/" + r.tier2() + "/" + r.tier3()
                    + " errors=" + r.errors()), false);
                // Each diagnostic string gets its own feedback line prefixed with a dash.
                for (String d : r.diagnostics()) {
                    source.m_288197_(() -> Component.m_237113_("- " + d), false);
                }
            }
            WorkshopRoomComposition rooms = runtime.roomComposition(id);
            if (rooms != null) {
                source.m_288197_(() -> Component.m_237113_("random room slots=" + rooms.slots().size()), false);
            }
            WorkshopPublicationState publication = runtime.publication(id);
            if (publication != null) {
                WorkshopPublicationSettings s = publication.settings();
                // rotations shows 4 when all rotations are allowed and 1 otherwise; the biome tag
                // is printed with a # prefix.
                source.m_288197_(() -> Component.m_237113_("publication structure=" + s.structureId()
                    + " biome=#" + s.biomeTag() + " placement=" + s.placement().m_7912_()
                    + " fixedY=" + s.fixedY() + " rotations=" + (s.allRotations() ? 4 : 1)
                    + " spacing=" + s.spacing() + " separation=" + s.separation() + " salt=" + s.salt()), false);
                if (publication.lastAttempt() != null) {
                    source.m_288197_(() -> Component.m_237113_("publication last=" + publication.lastAttempt().action()
                        + " success=" + publication.lastAttempt().successful()
                        + " message=" + publication.lastAttempt().message()), false);
                }
                if (publication.lastSuccess() != null) {
                    // Whether the published pack is still current is queried only once a
                    // successful publication exists.
                    boolean current = runtime.publicationCurrent(id);
                    source.m_288197_(() -> Component.m_237113_("published pack=" + publication.lastSuccess().packName()
                        + " revision=" + publication.lastSuccess().revision()
                        + " pieces=" + publication.lastSuccess().pieceCount()
                        + " current=" + current), false);
                }
            }
            return 1;
        } catch (IOException e) {
            source.m_81352_(Component.m_237113_("Could not read workshop project: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * adminCancel reports whether an active job with that id was found and cancelled. Success is
     * sent with the true flag, so other operators and the server log see the state change; a miss
     * becomes a failure message and returns 0.
     */
    private static int workshopCancel(CommandSourceStack source, UUID id) {
        StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();
        if (runtime == null) {
            return 0;
        }
        try {
            boolean cancelled = runtime.adminCancel(id);
            if (cancelled) {
                source.m_288197_(() -> Component.m_237113_("Cancelled workshop job " + id), true);
            } else {
                source.m_81352_(Component.m_237113_("Active workshop job not found: " + id));
            }
            return cancelled ? 1 : 0;
        } catch (IOException e) {
            source.m_81352_(Component.m_237113_("Could not cancel workshop job: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Resolves the id in the server's structure registry and checks that each loot tier of the
     * structure's loot profile names a table the loot data knows. Unknown ids, structures that are
     * not fixed bundles and bundles without a profile all share the no-profile message.
     */
    private static int validateWorkshopLoot(CommandSourceStack source, ResourceLocation structureId) {
        Structure structure = source.m_81372_().m_9598_().m_175515_(Registries.f_256944_).m_7745_(structureId);
        if (!(structure instanceof FixedBundleStructure fixed) || fixed.definition().lootProfile().isEmpty()) {
            source.m_81352_(Component.m_237110_("command.goeticlegacy.structure_workshop.no_loot_profile", structureId));
            return 0;
        }
        // orElseThrow cannot throw here, because the empty case already returned above.
        LootTableProfile profile = fixed.definition().lootProfile().orElseThrow();
        LootDataManager lootData = source.m_81377_().m_278653_();
        int missing = 0;
        // Every tier is checked before returning, so all missing tables are reported and not just
        // the first; two unknown tables give two messages, missing=2 and a result of 0.
        for (LootTier tier : LootTier.values()) {
            ResourceLocation tableId = profile.table(tier);
            // An unknown table id resolves to the empty loot table
            if (lootData.m_278676_(tableId) == LootTable.f_79105_) {
                missing++;
                source.m_81352_(Component.m_237110_("command.goeticlegacy.structure_workshop.missing_loot", tier.value(), tableId));
            }
        }
        // The valid message is sent only when no tier was missing.
        if (missing != 0) {
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.goeticlegacy.structure_workshop.loot_valid", structureId), false);
        return 1;
    }

    /**
     * Deletes every terminal job record and returns how many were removed, so a run that prunes
     * nothing returns 0. A failure on one job is reported, and the loop moves on to the remaining
     * jobs.
     */
    private static int pruneTerminal(CommandSourceStack source) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            return 0;
        }
        int removed = 0;
        // Iterates over a snapshot, so removals made inside the loop cannot disturb the iteration.
        for (PrefabJobRecord job : List.copyOf(runtime.coordinator().all())) {
            // Only completed, failed or conflicted jobs are pruned
            if (job.phase() != JobPhase.COMPLETED && job.phase() != JobPhase.FAILED && job.phase() != JobPhase.CONFLICTED) {
                continue;
            }
            try {
                // Jobs for which removeTerminal returns false are left out of the count.
                if (runtime.coordinator().removeTerminal(job.jobId())) {
                    removed++;
                }
            } catch (IOException exception) {
                source.m_81352_(Component.m_237110_(
                    "command.goeticlegacy.prefab.prune_failed",
                    job.jobId().toString(),
                    exception.getMessage()
                ));
            }
        }
        // The count is copied into an effectively final local because the feedback lambda cannot
        // capture the counter, which changes inside the loop.
        int finalRemoved = removed;
        source.m_288197_(() -> Component.m_237110_(
            "command.goeticlegacy.prefab.pruned_terminal",
            finalRemoved
        ), true);
        return removed;
    }

    /**
     * Prints three sections: every job with its settlement state, then each manifest operation
     * with its chunk task progress, then the manifest retractions. A read error for one job or
     * operation becomes an ERROR: value on that line, so the remaining lines still print.
     */
    private static int status(CommandSourceStack source) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            source.m_81352_(Component.m_237115_("command.goeticlegacy.prefab.runtime_unavailable"));
            return 0;
        }
        Collection<PrefabJobRecord> jobs = runtime.coordinator().all();
        source.m_288197_(() -> Component.m_237110_("command.goeticlegacy.prefab.status_header", jobs.size()), false);
        for (PrefabJobRecord job : jobs) {
            String settlementState;
            // The settlement state is looked up outside the lambda so its IOException can be
            // caught here; a failure shows as ERROR: followed by the message.
            try {
                settlementState = runtime.settlementLedger().state(job).name();
            } catch (IOException exception) {
                settlementState = "ERROR:" + exception.getMessage();
            }
            String finalSettlementState = settlementState;
            // Conflicts appear as a count plus the first conflict's reason, or - when there are
            // none.
            source.m_288197_(() -> Component.m_237110_(
                "command.goeticlegacy.prefab.status_entry",
                job.jobId().toString(),
                job.type().name(),
                job.phase().name(),
                job.quarantineCursor(),
                job.cursor(),
                job.conflicts().size(),
                job.conflicts().isEmpty() ? "-" : job.conflicts().get(0).reason(),
                job.executionProfile().processInterval(),
                job.executionProfile().blockMultiplier(),
                job.soulSettlement().delta(),
                finalSettlementState
            ), false);
        }
        List<DeploymentOperationRecord> operations = runtime.operations().all();
        source.m_288197_(() -> Component.m_237113_("Manifest operations=" + operations.size()
            + ", leases=" + runtime.activeManifestLeases()
            + ", decodedPieces=" + runtime.decodedManifestPieces()), false);
        // The chunk task store is opened once, on a folder of the world save, and reused for every
        // operation below.
        ChunkTaskStore taskStore = ChunkTaskStore.inWorld(source.m_81377_().m_129843_(LevelResource.f_78182_));
        for (DeploymentOperationRecord operation : operations) {
            String detail;
            try {
                List<ChunkTaskRecord> tasks = taskStore.loadOperation(operation.operationId());
                // Only sealed tasks count as done, so 3 sealed out of 5 tasks prints tasks=3/5;
                // conflicted tasks are counted separately and are not part of that figure.
                long sealed = tasks.stream().filter(task -> task.phase() == ChunkTaskPhase.SEALED).count();
                long conflicts = tasks.stream().filter(task -> task.phase() == ChunkTaskPhase.CONFLICTED).count();
                // Grouping into a TreeMap sorts the phase names, so the printed map has a stable
                // order such as {CONFLICTED=1, SEALED=3}.
                String phases = tasks.stream()
                    .collect(java.util.stream.Collectors.groupingBy(
                        task -> task.phase().name(),
                        TreeMap::new,
                        java.util.stream.Collectors.counting()
                    ))
                    .toString();
                // firstPending is the first non-terminal task in loaded order; when every task is
                // terminal, the whole pending part is omitted from the line.
                ChunkTaskRecord pending = tasks.stream()
                    .filter(task -> !task.phase().terminal())
                    .findFirst()
                    .orElse(null);
                // The soul settlement lookup sits inside the same try, so its IOException also
                // replaces the entire detail with ERROR: text.
                detail = "tasks=" + sealed + "/" + tasks.size()
                    + ", conflicts=" + conflicts
                    + ", phases=" + phases
                    + (pending == null ? "" : ", firstPending=" + pending.taskIndex()
                    + "@" + pending.primaryChunk() + ":" + pending.phase()
                    + " cursor=" + pending.cursor()
                    + " finalize=" + pending.finalizeCursor()
                    + (pending.lastError().isBlank() ? "" : " error=" + pending.lastError()))
                    + ", soul=" + runtime.settlementLedger().state(operation);
            } catch (IOException exception) {
                detail = "ERROR:" + exception.getMessage();
            }
            String finalDetail = detail;
            source.m_288197_(() -> Component.m_237113_(operation.operationId() + " " + operation.phase()
                + " " + operation.visualTheme() + " " + finalDetail), false);
        }
        // One try wraps the whole retraction listing, so a read failure ends that section with a
        // single failure message, while status still returns 1.
        try {
            for (com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord retraction : runtime.manifestRetractions()) {
                source.m_288197_(() -> Component.m_237113_("retract " + retraction.retractionId()
                    + " " + retraction.phase()
                    + " task=" + retraction.taskIndex() + "/" + retraction.taskCount()
                    + " cursor=" + retraction.cursor()
                    + (retraction.lastError().isBlank() ? "" : " error=" + retraction.lastError())), false);
            }
        } catch (IOException exception) {
            source.m_81352_(Component.m_237113_("Could not read manifest retractions: " + exception.getMessage()));
        }
        return 1;
    }
}
