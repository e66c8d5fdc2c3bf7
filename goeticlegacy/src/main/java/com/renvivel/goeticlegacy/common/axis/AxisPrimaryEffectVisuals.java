/*
 * Turns each AxisEffectEvent into server-side particles and sounds, choosing one helper per effect
 * kind. Every helper reads the event's level, phase and list of Vec3 nodes. The quake handler
 * decorates every node, turret aiming draws a dust line from the first node to the second, and the
 * other helpers use only the first node. The two dust options are fixed colours shared by all
 * effects. Each helper checks the node count before using the nodes, so an event with too few
 * nodes produces nothing.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.init.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Plays particles and sounds for axis effect events.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisPrimaryEffectVisuals {
    /**
     * Purple dust of size 1.05, used as the main colour for quake, stone split, deploy, aim and
     * end bursts.
     */
    private static final DustParticleOptions AMETHYST =
            new DustParticleOptions(new Vector3f(0.58F, 0.36F, 0.86F), 1.05F);
    /**
     * Smaller, pale dust of size 0.8, used as the accent colour; the quake adds it only on phase
     * 2.
     */
    private static final DustParticleOptions PALE_CYAN =
            new DustParticleOptions(new Vector3f(0.82F, 0.97F, 1.0F), 0.8F);

    private AxisPrimaryEffectVisuals() {
    }

    @SubscribeEvent
    public static void onAxisEffect(AxisEffectEvent event) {
        // A kind without a case here emits nothing.
        switch (event.kind) {
            case QUAKE_STEP -> {
                quake(event);
            }
            case STONE_SPLIT -> {
                stone_split(event);
            }
            case TURRET_DEPLOY -> {
                turret_deploy(event);
            }
            case TURRET_AIM -> {
                turret_aim(event);
            }
            case TURRET_FIRE -> {
                turret_fire(event);
            }
            case TURRET_END -> {
                turret_end(event);
            }
        }
    }

    /**
     * Scales particle counts and sound with event.phase, which the quake wave sets to 0, 1 or 2
     * for its three hits on the same step.
     */
    private static void quake(AxisEffectEvent event) {
        var level = event.level;
        // each ground node — block fragments and dust
        for (var node : event.nodes) {
            // Samples the block just under the node's surface height, where the node stands.
            var foot = BlockPos.m_274561_(node.f_82479_, node.f_82480_ - 0.05, node.f_82481_);
            var ground = level.m_8055_(foot);
            if (!ground.m_60795_()) {
                // Block fragments only appear when that block passes the m_60795_ check as false.
                // The count and speed grow with phase: at phase 2 that is 5 + 2*3 = 11 particles
                // at speed 0.16 + 0.10 = 0.26.
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                        node.f_82479_, node.f_82480_ + 0.08, node.f_82481_,
                        5 + event.phase * 3, 0.34, 0.08, 0.34, 0.16 + event.phase * 0.05);
            }
            level.m_8767_(AMETHYST,
                    node.f_82479_, node.f_82480_ + 0.12, node.f_82481_,
                    2 + event.phase, 0.38, 0.04, 0.38, 0.02);
            // The final, strongest echo adds the pale dust layer.
            if (event.phase == 2) {
                level.m_8767_(PALE_CYAN,
                        node.f_82479_, node.f_82480_ + 0.18, node.f_82481_,
                        2, 0.42, 0.06, 0.42, 0.015);
            }
        }

        // One sound per event instead of one per node, so seven lanes don't stack seven sounds.
        if (!event.nodes.isEmpty()) {
            // Middle element of the list, for example index 3 of 7 nodes, so the sound comes from
            // the centre of the wave.
            var center = event.nodes.get(event.nodes.size() / 2);
            // Louder and lower as the phase rises: volume 0.55 at phase 0 and 0.85 at phase 2,
            // with the base pitch dropping from 0.82 to 0.68 before the random term.
            level.m_5594_(null, BlockPos.m_274446_(center), ModSounds.DIRT_DEBRIS.get(),
                    SoundSource.PLAYERS, 0.55F + event.phase * 0.15F,
                    0.82F - event.phase * 0.07F + level.f_46441_.m_188501_() * 0.12F);
            // The phase-2 echo layers a second, heavier sound on top.
            if (event.phase == 2) {
                level.m_5594_(null, BlockPos.m_274446_(center), ModSounds.WALL_ERUPT.get(),
                        SoundSource.PLAYERS, 0.8F, 0.72F + level.f_46441_.m_188501_() * 0.08F);
            }
        }
    }

    /**
     * Bursts both dusts at the first node. Phase 1 selects the lower 0.78 sound pitch; any other
     * phase gives 1.02.
     */
    private static void stone_split(AxisEffectEvent event) {
        if (event.nodes.isEmpty()) return;
        var center = event.nodes.get(0);
        event.level.m_8767_(AMETHYST,
                center.f_82479_, center.f_82480_, center.f_82481_,
                22, 0.20, 0.20, 0.20, 0.11);
        event.level.m_8767_(PALE_CYAN,
                center.f_82479_, center.f_82480_, center.f_82481_,
                10, 0.12, 0.12, 0.12, 0.18);
        event.level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_144242_,
                SoundSource.PLAYERS, 1.15F, event.phase == 1 ? 0.78F : 1.02F);
    }

    /**
     * The dust ring sits 0.25 above the node, and the sound pitch rises by 0.08 per phase.
     */
    private static void turret_deploy(AxisEffectEvent event) {
        if (event.nodes.isEmpty()) return;
        var p = event.nodes.get(0);
        event.level.m_8767_(AMETHYST,
                p.f_82479_, p.f_82480_ + 0.25, p.f_82481_,
                18, 0.48, 0.12, 0.48, 0.025);
        event.level.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_144106_,
                SoundSource.PLAYERS, 0.80F, 0.82F + event.phase * 0.08F);
    }

    private static void turret_aim(AxisEffectEvent event) {
        // Needs an origin and an aim point, so it skips events with fewer than two nodes.
        if (event.nodes.size() < 2) return;
        line(event.level, event.nodes.get(0), event.nodes.get(1), AMETHYST, 14);
        var eye = event.nodes.get(0);
        event.level.m_8767_(PALE_CYAN,
                eye.f_82479_, eye.f_82480_, eye.f_82481_, 6, 0.16, 0.16, 0.16, 0.02);
        event.level.m_5594_(null, BlockPos.m_274446_(eye), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.60F, 1.25F);
    }

    /**
     * A short, fast pale burst and a high-pitched sound at the first node.
     */
    private static void turret_fire(AxisEffectEvent event) {
        if (event.nodes.isEmpty()) return;
        var p = event.nodes.get(0);
        event.level.m_8767_(PALE_CYAN,
                p.f_82479_, p.f_82480_, p.f_82481_, 14, 0.18, 0.18, 0.18, 0.14);
        event.level.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_11928_,
                SoundSource.PLAYERS, 0.65F, 1.35F);
    }

    /**
     * The largest burst of all the effects: 42 purple and 20 pale particles, spread about 0.9
     * around a point 0.4 above the node.
     */
    private static void turret_end(AxisEffectEvent event) {
        if (event.nodes.isEmpty()) return;
        var p = event.nodes.get(0);
        event.level.m_8767_(AMETHYST,
                p.f_82479_, p.f_82480_ + 0.40, p.f_82481_,
                42, 0.90, 0.70, 0.90, 0.16);
        event.level.m_8767_(PALE_CYAN,
                p.f_82479_, p.f_82480_ + 0.40, p.f_82481_,
                20, 0.65, 0.55, 0.65, 0.21);
        event.level.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.10F, 0.72F);
    }

    /**
     * Places one stationary particle at each fraction i/points from a to b. Starting at i = 1
     * leaves a itself empty and ends exactly on b: with 14 points the spacing is one fourteenth of
     * the segment.
     */
    private static void line(ServerLevel level, Vec3 a, Vec3 b, DustParticleOptions dust,
                             int points) {
        for (int i = 1; i <= points; i++) {
            var p = a.m_165921_(b, (double) i / points);
            level.m_8767_(dust, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
    }
}
