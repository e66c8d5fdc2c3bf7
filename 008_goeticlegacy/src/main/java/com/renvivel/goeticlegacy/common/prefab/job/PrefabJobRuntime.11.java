package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.network.ModNetwork;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

public final class PrefabJobRuntime {
    // Sends the packet to every client within 64 blocks of the given position in the level's dimension.
    private static void sendNear(ServerLevel level, BlockPos center, Object packet) {
        PacketDistributor.PacketTarget target = PacketDistributor.NEAR
                .with(() -> new PacketDistributor.TargetPoint(
                        center.m_123341_(),
                        center.m_123342_(),
                        center.m_123343_(),
                        64.0D,
                        level.m_46472_()));
        ModNetwork.INSTANCE.send(target, packet);
    }

    // Phases in which a job still has work left to run.
    private static boolean isRunnable(JobPhase phase) {
        // Phases not listed here, including any later added to JobPhase, count as not runnable.
        return phase == JobPhase.PREPARED
                || phase == JobPhase.QUARANTINING
                || phase == JobPhase.QUARANTINED
                || phase == JobPhase.APPLYING
                || phase == JobPhase.COMMITTING;
    }

    // The expected source states are copied into an immutable list.
    private record DeployExecutionContext(
            PlacementPlan plan,
            List<BlockState> expectedSources) {
        private DeployExecutionContext {
            // List.copyOf throws NullPointerException for a null list or any null element, so
            // every expected source state must be non-null.
            expectedSources = List.copyOf(expectedSources);
        }
    }

    private record ManifestRetractionProgressWatch(
            long fingerprint,
            long lastProgressNanos,
            long lastWarningNanos,
            long lastProgressTick,
            String waitReason) {
        ManifestRetractionProgressWatch(
                long fingerprint,
                long lastProgressNanos,
                long lastWarningNanos,
                long lastProgressTick) {
            // Without a given reason, the wait reason is an empty string, never null.
            this(fingerprint, lastProgressNanos, lastWarningNanos, lastProgressTick, "");
        }
    }

    private record CaptureProgressWatch(long fingerprint, long lastProgressNanos, long lastWarningNanos,
                                        String waitReason) {
        /**
         * recordedAtNanos becomes lastProgressNanos and warnedAtNanos becomes lastWarningNanos;
         * the wait reason starts empty.
         */
        CaptureProgressWatch(long fingerprint, long recordedAtNanos, long warnedAtNanos) {
            this(fingerprint, recordedAtNanos, warnedAtNanos, "");
        }
    }

    public record Started(PrefabJobRuntime runtime, PrefabJobCoordinator.RecoveryReport report) {
    }
}
