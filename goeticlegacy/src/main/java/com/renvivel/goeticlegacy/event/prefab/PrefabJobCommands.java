/*
 * Builds the Brigadier command tree under "prefab": a "job" branch that lists, inspects, pauses,
 * resumes and stops prefab jobs, plus blueprint and construction subtrees taken from
 * ConstructionBlueprintCommands. Each handler first gets the active PrefabJobRuntime, and if there
 * is none it reports an error and returns 0. Listing and status merge three record sources
 * (deployment operations, manifest retractions and coordinator jobs) into one JobView shape before
 * filtering by owner. Pause, resume and stop pass the requester UUID and the source's m_6761_(2)
 * result to the runtime, which decides access and throws on refusal.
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

public final class PrefabJobCommands {
    private PrefabJobCommands() {
    }

    /**
     * "list all" is only offered to sources that pass m_6761_(2). "interrupt" and "resume" share
     * suspend, differing only in the paused flag, and each id argument is parsed as a UUID.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("prefab")
                .then(Commands.m_82127_("job")
                        .then(Commands.m_82127_("list")
                                .executes(context -> list(context.getSource(), false))
                                .then(Commands.m_82127_("all").requires(source -> source.m_6761_(2))
                                        .executes(context -> list(context.getSource(), true))))
                        .then(Commands.m_82127_("status").then(Commands.m_82129_("id", UuidArgument.m_113850_())
                                .executes(context -> status(context.getSource(), UuidArgument.m_113853_(context, "id")))))
                        .then(Commands.m_82127_("interrupt").then(Commands.m_82129_("id", UuidArgument.m_113850_())
                                .executes(context -> suspend(context.getSource(), UuidArgument.m_113853_(context, "id"), true))))
                        .then(Commands.m_82127_("resume").then(Commands.m_82129_("id", UuidArgument.m_113850_())
                                .executes(context -> suspend(context.getSource(), UuidArgument.m_113853_(context, "id"), false))))
                        .then(Commands.m_82127_("stop").then(Commands.m_82129_("id", UuidArgument.m_113850_())
                                .executes(context -> stop(context.getSource(), UuidArgument.m_113853_(context, "id"))))))
                .then(ConstructionBlueprintCommands.blueprintNode())
                .then(ConstructionBlueprintCommands.constructionNode());
    }

    /**
     * Without includeOthers, only jobs whose owner equals the requester are kept, so a non-player
     * source, whose requester is null, sees an empty list. The returned count becomes the command
     * result.
     */
    private static int list(final CommandSourceStack source, final boolean includeOthers) {
        final PrefabJobRuntime runtime = requireRuntime(source);
        if (runtime == null) {
            return 0;
        }
        final UUID requester = requester(source);
        final List<JobView> jobs;
        try {
            // Boolean sorts false before true, so the reversed comparator puts active jobs first,
            // and ties are ordered by the id's string form. For example, an active job with id
            // "b…" lists before an inactive one with id "a…".
            jobs = views(runtime).stream()
                    .filter(view -> includeOthers || view.owner().equals(requester))
                    .sorted(Comparator.comparing(JobView::active).reversed()
                            .thenComparing(view -> view.id().toString()))
                    .toList();
        } catch (final IOException failure) {
            // views throws IOException while reading records, and the whole listing is abandoned
            // with only the failure message shown.
            source.m_81352_(Component.m_237110_("command.goeticlegacy.prefab.job.read_failed", failure.getMessage()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.goeticlegacy.prefab.job.list_header",
                jobs.size()), false);
        for (final JobView job : jobs) {
            sendView(source, job);
        }
        return jobs.size();
    }

    private static int status(final CommandSourceStack source, final UUID id) {
        final PrefabJobRuntime runtime = requireRuntime(source);
        if (runtime == null) {
            return 0;
        }
        try {
            // The first view with a matching id wins, searching deployments, then retractions,
            // then coordinator jobs.
            final JobView job = views(runtime).stream().filter(view -> view.id().equals(id)).findFirst().orElse(null);
            if (job == null) {
                source.m_81352_(Component.m_237110_("command.goeticlegacy.prefab.job.unknown", id));
                return 0;
            }
            // Existence is checked before ownership, so an unknown id gives the "unknown" error
            // even to a source that could not access it.
            if (!mayAccess(source, job.owner())) {
                source.m_81352_(Component.m_237115_("command.goeticlegacy.prefab.job.not_owner"));
                return 0;
            }
            sendView(source, job);
            return 1;
        } catch (final IOException failure) {
            source.m_81352_(Component.m_237110_("command.goeticlegacy.prefab.job.read_failed", failure.getMessage()));
            return 0;
        }
    }

    /**
     * Ownership and permission are not checked here; setJobPaused receives both and signals
     * refusal with IllegalStateException, whose message is shown as literal text.
     */
    private static int suspend(final CommandSourceStack source, final UUID id, final boolean paused) {
        final PrefabJobRuntime runtime = requireRuntime(source);
        if (runtime == null) {
            return 0;
        }
        try {
            runtime.setJobPaused(requester(source), source.m_6761_(2), id, paused);
            source.m_288197_(
                    () -> Component.m_237115_(paused ? "gui.goeticlegacy.prefab_tool.job_interrupted"
                            : "gui.goeticlegacy.prefab_tool.job_resumed"),
                    false);
            return 1;
        } catch (final IOException | IllegalStateException failure) {
            source.m_81352_(Component.m_237113_(failure.getMessage()));
            return 0;
        }
    }

    /**
     * Public, unlike the other handlers, so it can be called from outside this class. Its success
     * message passes true as the second argument, where the read-only handlers pass false.
     */
    public static int stop(final CommandSourceStack source, final UUID id) {
        final PrefabJobRuntime runtime = requireRuntime(source);
        if (runtime == null) {
            return 0;
        }
        try {
            final PrefabJobRuntime.StopResult stopped = runtime.stopJob(
                    requester(source), source.m_6761_(2), id);
            // noWorldWrites picks the "stopped_clean" key over "stopped_partial". Both keys get
            // the stopped kind's name and id as arguments.
            source.m_288197_(() -> Component.m_237110_(
                    stopped.noWorldWrites()
                            ? "command.goeticlegacy.prefab.job.stopped_clean"
                            : "command.goeticlegacy.prefab.job.stopped_partial",
                    stopped.kind().name(), stopped.id()),
                    true);
            return 1;
        } catch (final IOException | IllegalStateException failure) {
            source.m_81352_(Component.m_237110_("command.goeticlegacy.prefab.job.stop_failed", failure.getMessage()));
            return 0;
        }
    }

    @Nullable
    private static PrefabJobRuntime requireRuntime(final CommandSourceStack source) {
        // A null result means no runtime is currently available, and every caller must stop and
        // return 0 when it sees that.
        final PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            source.m_81352_(Component.m_237115_("command.goeticlegacy.prefab.runtime_unavailable"));
        }
        return runtime;
    }

    @Nullable
    private static UUID requester(final CommandSourceStack source) {
        // Only a ServerPlayer source yields a UUID. Any other source gets null, which never equals
        // a job owner.
        return source.m_81373_() instanceof ServerPlayer player ? player.m_20148_() : null;
    }

    /**
     * Passing m_6761_(2) grants access to any job, whatever its owner.
     */
    private static boolean mayAccess(final CommandSourceStack source, final UUID owner) {
        final UUID requester = requester(source);
        return source.m_6761_(2) || owner.equals(requester);
    }

    /**
     * Builds a fresh snapshot on every call: nothing is cached between commands, so each list or
     * status call rereads every record.
     */
    private static List<JobView> views(final PrefabJobRuntime runtime) throws IOException {
        final List<JobView> views = new ArrayList<>();
        for (final DeploymentOperationRecord operation : runtime.operations().all()) {
            final CompoundTag progress = runtime.deploymentProgress(operation.operationId());
            // Builds the detail string from the operation's progress tag, for example
            // "processed=120, sealed=3/5, idle=4s".
            final String detail = "processed=" + progress.m_128454_("Processed")
                    + ", sealed=" + progress.m_128451_("Sealed") + "/" + progress.m_128451_("Tasks")
                    + ", idle=" + progress.m_128454_("IdleSeconds") + "s";
            views.add(new JobView(operation.operationId(), "DEPLOYMENT", operation.actorId(),
                    operation.phase().name(), !operation.phase().terminal(),
                    operation.dimension().toString(), detail));
        }
        // A retraction is active while its phase is not terminal. Its lastError is appended only
        // when non-blank.
        for (final ManifestRetractionRecord retraction : runtime.manifestRetractions()) {
            views.add(new JobView(retraction.retractionId(), "RETRACTION", retraction.actorId(),
                    retraction.phase().name(), !retraction.phase().terminal(),
                    retraction.dimension().toString(),
                    "task=" + retraction.taskIndex() + "/" + retraction.taskCount()
                            + ", cursor=" + retraction.cursor()
                            + (retraction.lastError().isBlank() ? "" : ", error=" + retraction.lastError())));
        }
        for (final PrefabJobRecord job : runtime.coordinator().all()) {
            // Coordinator jobs count as active in every phase except COMPLETED, FAILED and
            // CONFLICTED, rather than using a terminal flag as the other two sources do.
            final boolean active = job.phase() != JobPhase.COMPLETED
                    && job.phase() != JobPhase.FAILED
                    && job.phase() != JobPhase.CONFLICTED;
            views.add(new JobView(job.jobId(), job.type().name(), job.actorId(), job.phase().name(),
                    active, job.dimension().toString(),
                    "quarantine=" + job.quarantineCursor() + ", cursor=" + job.cursor()
                            + (job.conflicts().isEmpty() ? "" : ", error=" + job.conflicts().get(0).reason())));
        }
        // List.copyOf returns an unmodifiable list, so callers can stream and sort it but not
        // change it.
        return List.copyOf(views);
    }

    private static void sendView(final CommandSourceStack source, final JobView job) {
        source.m_288197_(() -> Component.m_237110_(
                "command.goeticlegacy.prefab.job.entry", job.id(), job.kind(), job.phase(),
                job.active(), job.owner(), job.dimension(), job.detail()), false);
    }

    /**
     * kind is "DEPLOYMENT", "RETRACTION", or the coordinator job's type name. phase and dimension
     * are kept as strings so the three sources share one shape.
     */
    private record JobView(UUID id, String kind, UUID owner, String phase, boolean active,
            String dimension, String detail) {
    }
}
