package com.renvivel.goeticlegacy.common.prefab.job;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.particle.AbsorbTrailParticleOption;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockRetractAnimation;
import com.renvivel.goeticlegacy.registries.ModParticles;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class PrefabJobRuntime {

    /**
     * Plays retract visuals and sounds for plan blocks with indices in [fromCursor, toCursor).
     */
    private static void sendRetractVisuals(
        ServerLevel level,
        PlacementPlan plan,
        int fromCursor,
        int toCursor
    ) {
        // Clamps the cursor range into the block list, and `to` never drops below `from`, so a
        // reversed or out-of-range span sends nothing instead of throwing.
        int from = Math.max(0, Math.min(fromCursor, plan.blocks().size()));
        int to = Math.max(from, Math.min(toCursor, plan.blocks().size()));
        // The +0.5 on X and Z (not Y) targets block centres; bound values 0 and 4 give 2.5.
        double centerX = (plan.bounds().m_162395_() + plan.bounds().m_162399_()) / 2.0 + 0.5;
        double centerY = (plan.bounds().m_162396_() + plan.bounds().m_162400_()) / 2.0;
        double centerZ = (plan.bounds().m_162398_() + plan.bounds().m_162401_()) / 2.0 + 0.5;
        for (int i = from; i < to; i++) {
            PlannedBlock block = plan.blocks().get(i);

            sendNear(
                level,
                block.worldPos(),
                new PacketBlockRetractAnimation(
                    block.worldPos(),
                    Block.m_49956_(
                        block.state()
                    ),
                    8
                )
            );

            level.m_8767_(
                ModParticles.SUMMON.get(),

                block.worldPos().m_123341_() + 0.5,
                block.worldPos().m_123342_() + 0.5,
                block.worldPos().m_123343_() + 0.5,

                3,

                0.25,
                0.25,
                0.25,

                0.04
            );

            // Trail particle drawn from the block towards the centre of the plan's bounds
            level.m_8767_(
                new AbsorbTrailParticleOption(
                    new Vec3(
                        centerX,
                        centerY,
                        centerZ
                    ),
                    0x6600CC,
                    20
                ),

                block.worldPos().m_123341_() + 0.5,
                block.worldPos().m_123342_() + 0.5,
                block.worldPos().m_123343_() + 0.5,

                0,

                0.0,
                0.0,
                0.0,

                0.0
            );

            level.m_5594_(
                null,
                block.worldPos(),
                ModSounds.DIRT_DEBRIS.get(),
                SoundSource.BLOCKS,
                0.35F,
                0.7F + level.f_46441_.m_188501_() * 0.15F
            );

            // Roughly one block in four also gets a wind sound, alongside the debris sound every
            // block gets.
            if (level.f_46441_.m_188501_() < 0.25F) {
                level.m_5594_(
                    null,
                    block.worldPos(),
                    ModSounds.WIND.get(),
                    SoundSource.BLOCKS,
                    0.25F,
                    1.3F + level.f_46441_.m_188501_() * 0.3F
                );
            }
        }
    }

    private static void sendNear(
        ServerLevel level,
        BlockPos pos,
        Object packet
    ) {
        // Only players within 64 blocks of pos in this level receive the packet.
        PacketDistributor.PacketTarget target =
            PacketDistributor.NEAR.with(() ->
                new PacketDistributor.TargetPoint(
                    pos.m_123341_(),
                    pos.m_123342_(),
                    pos.m_123343_(),
                    64.0,
                    level.m_46472_()
                )
            );

        ModNetwork.INSTANCE.send(target, packet);
    }

    /**
     * Only these phases count as runnable; every other phase, including any added later, is
     * excluded.
     */
    private static boolean isRunnable(JobPhase phase) {
        return phase == JobPhase.PREPARED
            || phase == JobPhase.QUARANTINING
            || phase == JobPhase.QUARANTINED
            || phase == JobPhase.APPLYING
            || phase == JobPhase.COMMITTING;
    }

    private record DeployExecutionContext(PlacementPlan plan, List<BlockState> expectedSources) {
        private DeployExecutionContext {
            // Copies so later edits to the caller's list cannot change the context; List.copyOf
            // rejects a null list or null elements.
            expectedSources = List.copyOf(expectedSources);
        }
    }

    private record ManifestRetractionProgressWatch(
        long fingerprint,
        long lastProgressNanos,
        long lastWarningNanos,
        long lastProgressTick,
        String waitReason
    ) {
        ManifestRetractionProgressWatch(long fingerprint, long progress, long warning, long tick) {
            // Starts with an empty wait reason.
            this(fingerprint, progress, warning, tick, "");
        }
    }

    private record CaptureProgressWatch(long fingerprint, long lastProgressNanos, long lastWarningNanos, String waitReason) {
        CaptureProgressWatch(long fingerprint, long progress, long warning) {
            // Starts with an empty wait reason.
            this(fingerprint, progress, warning, "");
        }
    }

    /**
     * Pairs the started runtime with the coordinator's recovery report.
     */
    public record Started(PrefabJobRuntime runtime, PrefabJobCoordinator.RecoveryReport report) {
    }
}
