/*
 * Exposes prefab jobs through chat commands, with `list`, `status` and `stop` under `prefab job`,
 * beside the blueprint and construction subtrees. Each handler first gets the live
 * PrefabJobRuntime and stops if there is none. The read commands flatten deployment operations,
 * manifest retractions and coordinator jobs into JobView rows and print one chat line per row.
 * Only `stop` changes state, by handing the requester and the `m_6761_(2)` check to the runtime.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Read-only and explicit-stop command adapters over the durable job records.
 */
public final class PrefabJobCommands {
    /**
     * Static adapter only; it keeps no state between commands.
     */
    private PrefabJobCommands() {}

    /**
     * Tree shape is `prefab job list [all]`, `status <id>` and `stop <id>`. The `all` branch is
     * only offered to sources passing `m_6761_(2)`, and a plain `list` shows only the caller's own
     * jobs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("prefab")
                .then(Commands.m_82127_("job")
                        .then(Commands.m_82127_("list")
                                .executes(context -> list(context.getSource(), false))
                                .then(Commands.m_82127_("all")
                                        .requires(source -> source.m_6761_(2))
                                        .executes(context -> list(context.getSource(), true))))
                        .then(Commands.m_82127_("status")
                                .then(Commands.m_82129_("id", UuidArgument.m_113850_())
                                        .executes(context -> status(context.getSource(),
                                                UuidArgument.m_113853_(context, "id")))))
                        .then(Commands.m_82127_("stop")
                                .then(Commands.m_82129_("id", UuidArgument.m_113850_())
                                        .executes(context -> stop(context.getSource(),
                                                UuidArgument.m_113853_(context, "id"))))))
                .then(ConstructionBlueprintCommands.blueprintNode())
                .then(ConstructionBlueprintCommands.constructionNode());
    }

    /**
     * Returns the number of rows printed, so an empty or failed listing gives 0.
     */
    private static int list(CommandSourceStack source, boolean all) {
        PrefabJobRuntime runtime = requireRuntime(source);
        if (runtime == null) {
            return 0;
        }
        // For a non-player source this is null, and `owner().equals(null)` is false, so such a
        // source sees rows only through the `all` branch.
        UUID actor = requester(source);
        List<JobView> views;
        try {
            // Reversing the Boolean order puts active rows first, then rows are sorted by id text.
            // For example active B, inactive A and active C come out as B, C, A.
            views = views(runtime).stream()
                    .filter(view -> all || view.owner().equals(actor))
                    .sorted(Comparator.comparing(JobView::active).reversed()
                            .thenComparing(view -> view.id().toString()))
                    .toList();
        } catch (IOException failure) {
            // A storage read failure ends the command before the header is sent, so the player
            // never gets a partial list.
            source.m_81352_(Component.m_237110_("command.goeticlegacy.prefab.job.read_failed",
                    failure.getMessage()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.goeticlegacy.prefab.job.list_header",
                views.size()), false);
        for (JobView view : views) {
            sendView(source, view);
        }
        return views.size();
    }

    /**
     * Looks up the id before checking access, so an unknown id and a job owned by someone else
     * give different messages.
     */
    private static int status(CommandSourceStack source, UUID id) {
        PrefabJobRuntime runtime = requireRuntime(source);
        if (runtime == null) {
            return 0;
        }
        try {
            // Ids are searched in build order (deployments, then retractions, then coordinator
            // jobs), so if an id were repeated the first match would win.
            JobView view = views(runtime).stream().filter(value -> value.id().equals(id))
                    .findFirst().orElse(null);
            if (view == null) {
                source.m_81352_(Component.m_237110_("command.goeticlegacy.prefab.job.unknown", id));
                return 0;
            }
            if (!mayAccess(source, view.owner())) {
                source.m_81352_(Component.m_237115_("command.goeticlegacy.prefab.job.not_owner"));
                return 0;
            }
            sendView(source, view);
            return 1;
        } catch (IOException failure) {
            source.m_81352_(Component.m_237110_("command.goeticlegacy.prefab.job.read_failed",
                    failure.getMessage()));
            return 0;
        }
    }

    /**
     * Ownership and permission rules are left to `runtime.stopJob`, which gets the player UUID
     * (null for non-players) and the `m_6761_(2)` result.
     */
    public static int stop(CommandSourceStack source, UUID id) {
        PrefabJobRuntime runtime = requireRuntime(source);
        if (runtime == null) {
            return 0;
        }
        try {
            PrefabJobRuntime.StopResult result = runtime.stopJob(requester(source), source.m_6761_(2), id);
            // `noWorldWrites` picks the clean message over the partial one. This message passes
            // `true` as its second argument, where the read-only output passes `false`.
            source.m_288197_(() -> Component.m_237110_(result.noWorldWrites()
                    ? "command.goeticlegacy.prefab.job.stopped_clean"
                    : "command.goeticlegacy.prefab.job.stopped_partial",
                    result.kind().name(), result.id()), true);
            return 1;
        } catch (IOException | IllegalStateException failure) {
            source.m_81352_(Component.m_237110_("command.goeticlegacy.prefab.job.stop_failed",
                    failure.getMessage()));
            return 0;
        }
    }

    @Nullable
    private static PrefabJobRuntime requireRuntime(CommandSourceStack source) {
        // Null when no runtime is active. The error is sent here, so callers only need to return
        // 0.
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            source.m_81352_(Component.m_237115_("command.goeticlegacy.prefab.runtime_unavailable"));
        }
        return runtime;
    }

    @Nullable
    private static UUID requester(CommandSourceStack source) {
        // Only a ServerPlayer entity yields an id. Console and other non-player sources get null.
        return source.m_81373_() instanceof ServerPlayer player ? player.m_20148_() : null;
    }

    private static boolean mayAccess(CommandSourceStack source, UUID owner) {
        UUID requester = requester(source);
        // Either `m_6761_(2)` holds or the caller's UUID equals the owner. A null requester never
        // matches an owner.
        return source.m_6761_(2) || owner.equals(requester);
    }

    /**
     * Rebuilds every row from the runtime on each call; nothing is cached between commands.
     */
    private static List<JobView> views(PrefabJobRuntime runtime) throws IOException {
        List<JobView> views = new ArrayList<>();
        for (DeploymentOperationRecord operation : runtime.operations().all()) {
            CompoundTag progress = runtime.deploymentProgress(operation.operationId());
            // For example Processed=120, Sealed=3, Tasks=5, IdleSeconds=0 gives "processed=120,
            // sealed=3/5, idle=0s".
            String detail = "processed=" + progress.m_128454_("Processed")
                    + ", sealed=" + progress.m_128451_("Sealed") + '/' + progress.m_128451_("Tasks")
                    + ", idle=" + progress.m_128454_("IdleSeconds") + 's';
            views.add(new JobView(operation.operationId(), "DEPLOYMENT", operation.actorId(),
                    operation.phase().name(), !operation.phase().terminal(),
                    operation.dimension().toString(), detail));
        }
        for (ManifestRetractionRecord retraction : runtime.manifestRetractions()) {
            // Detail looks like "task=2/4, cursor=17", and ", error=..." is added only when
            // `lastError` is not blank.
            views.add(new JobView(retraction.retractionId(), "RETRACTION", retraction.actorId(),
                    retraction.phase().name(), !retraction.phase().terminal(),
                    retraction.dimension().toString(), "task=" + retraction.taskIndex()
                    + '/' + retraction.taskCount() + ", cursor=" + retraction.cursor()
                    + (retraction.lastError().isBlank() ? "" : ", error=" + retraction.lastError())));
        }
        for (PrefabJobRecord job : runtime.coordinator().all()) {
            // Coordinator jobs count as active unless their phase is COMPLETED, FAILED or
            // CONFLICTED. This differs from the `terminal()` test used for the other two sources.
            boolean active = job.phase() != JobPhase.COMPLETED && job.phase() != JobPhase.FAILED
                    && job.phase() != JobPhase.CONFLICTED;
            // Unlike the other two sources, the kind comes from the job's own type name. Only the
            // first conflict's reason is shown.
            views.add(new JobView(job.jobId(), job.type().name(), job.actorId(), job.phase().name(),
                    active, job.dimension().toString(), "quarantine=" + job.quarantineCursor()
                    + ", cursor=" + job.cursor()
                    + (job.conflicts().isEmpty() ? "" : ", error=" + job.conflicts().get(0).reason())));
        }
        // Hands out an unmodifiable copy of the collected rows.
        return List.copyOf(views);
    }

    /**
     * The seven placeholders of the entry translation follow the record's field order.
     */
    private static void sendView(CommandSourceStack source, JobView view) {
        source.m_288197_(() -> Component.m_237110_("command.goeticlegacy.prefab.job.entry",
                view.id(), view.kind(), view.phase(), view.active(), view.owner(),
                view.dimension(), view.detail()), false);
    }

    /**
     * Flat display row shared by all three job sources, so sorting and printing need no per-source
     * code.
     */
    private record JobView(UUID id, String kind, UUID owner, String phase, boolean active,
                           String dimension, String detail) {}
}
