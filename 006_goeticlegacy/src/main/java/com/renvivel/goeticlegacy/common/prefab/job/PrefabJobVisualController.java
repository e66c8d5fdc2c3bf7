/*
 * Drives the visual and sound effects of a prefab job, keyed by job id. ensureStarted spawns
 * either a circle-and-sphere pair (deploy) or a retract entity (otherwise), plays opening sounds
 * and starts music for the acting player, then records a VisualState. Each tick call emits ambient
 * particles for every recorded state, and onProgress adds a burst whenever the Y of the latest
 * placed block changes. onCompleted or stop ends the job. An entry is only created by
 * ensureStarted and removed by onCompleted or stop, so progress and completion calls for an
 * unknown job do nothing, while stop still sweeps nearby entities and sends the music fade-out.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.Polarice3.Goety.client.particles.AbsorbTrailParticleOption;
import com.Polarice3.Goety.client.particles.AoEParticleOption;
import com.Polarice3.Goety.client.particles.ModParticleTypes;
import com.Polarice3.Goety.client.particles.RisingCircleParticleOption;
import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.entity.MagicCircleEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.RetractAnimationEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.StarSphereEntity;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.network.prefab.PacketStartJobMusic;
import com.renvivel.goeticlegacy.network.prefab.PacketStopJobMusic;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class PrefabJobVisualController {
    /**
     * Job id to its visual state; hasActive only checks membership here.
     */
    private final Map<UUID, VisualState> active = new HashMap<>();

    boolean hasActive(UUID jobId) {
        return active.containsKey(jobId);
    }

    /**
     * A second call for a job already in the map returns before anything is spawned or played;
     * deploy picks the build visuals over the retract ones.
     */
    void ensureStarted(ServerLevel level, PrefabJobRecord job, PlacementPlan plan, boolean deploy) {
        if (active.containsKey(job.jobId())) {
            return;
        }
        BoundingBox bounds = plan.bounds();
        // Block-centred midpoint of the bound pair: bounds 0 and 9 give 4.5, and +0.5 makes 5.0,
        // the middle of the 10-block span.
        double cx = (bounds.m_162395_() + bounds.m_162399_()) / 2.0 + 0.5;
        double cz = (bounds.m_162398_() + bounds.m_162401_()) / 2.0 + 0.5;
        // Sizes are inclusive block counts, so bounds 0 and 9 give 10.
        int width = bounds.m_162399_() - bounds.m_162395_() + 1;
        int height = bounds.m_162400_() - bounds.m_162396_() + 1;
        int depth = bounds.m_162401_() - bounds.m_162398_() + 1;
        // One estimate times the spawned entities, the AoE lifetime and the music choice.
        int totalTicks = estimatedTicks(plan.blocks().size(), job.executionProfile());
        // May be null if the actor isn't found; visuals still appear but sounds and music are
        // skipped.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(job.actorId());
        // layerY starts at the same value stored as minY, so onProgress bursts only once placement
        // reaches another Y. Radius is half the larger horizontal size plus 0.5: width 10 and
        // depth 6 give 5.5.
        VisualState state = new VisualState(deploy, bounds.m_162396_(), null, null, null, level.m_46472_(), cx,
                (bounds.m_162396_() + bounds.m_162400_()) / 2.0, cz, Math.max(width, depth) / 2.0F + 0.5F,
                bounds.m_162396_(), bounds.m_162400_());

        if (deploy) {
            MagicCircleEntity circle = new MagicCircleEntity((EntityType)ModEntities.MAGIC_CIRCLE.get(), level);
            circle.m_6034_(cx, (double)bounds.m_162396_(), cz);
            circle.setSize(width, depth);
            circle.setTotalJobTicks(totalTicks);
            level.m_7967_(circle);

            StarSphereEntity sphere = new StarSphereEntity((EntityType)ModEntities.STAR_SPHERE.get(), level);
            // Sphere radius is 1.5 times the largest of the three sizes (10, 4, 6 gives 15), and
            // the sphere sits half that radius above the lowest Y.
            float radius = (float)Math.max(width, Math.max(height, depth)) * 1.5F;
            sphere.m_6034_(cx, (double)bounds.m_162396_() + (double)radius * 0.5, cz);
            sphere.setRadius(radius);
            sphere.setTotalJobTicks(totalTicks);
            level.m_7967_(sphere);

            state.circle = circle;
            state.sphere = sphere;
            // The AoE lasts at least 80 ticks even when the job is shorter.
            level.m_8767_(new AoEParticleOption(0.5F, 0.06F * radius, radius, Math.max(80, totalTicks)), cx, (double)bounds.m_162396_() + 0.1, cz, 0, 0.0, 0.0, 0.0, 0.0);
            // Four god rays at 45, 135, 225 and 315 degrees on a ring at 80% of the state radius.
            double beamR = state.radius * 0.8;
            for (int i = 0; i < 4; i++) {
                double angle = Math.PI * (double)i / 2.0 + Math.PI / 4;
                level.m_8767_((SimpleParticleType)ModParticleTypes.GOD_RAY.get(), cx + Math.cos(angle) * beamR, (double)bounds.m_162396_(), cz + Math.sin(angle) * beamR, 1, 0.0, 0.0, 0.0, 0.0);
            }
        } else {
            RetractAnimationEntity retract = new RetractAnimationEntity((EntityType)ModEntities.RETRACT_ANIMATION.get(), level);
            // Retract radius is 1.2 times the largest size, and the entity is placed at the
            // vertical middle of the bounds.
            float radius = (float)Math.max(width, Math.max(height, depth)) * 1.2F;
            retract.m_6034_(cx, ((double)bounds.m_162396_() + (double)bounds.m_162400_()) / 2.0, cz);
            retract.setRadius(radius);
            retract.setTotalJobTicks(totalTicks);
            level.m_7967_(retract);
            retract.startImplosion();
            state.retract = retract;
            level.m_8767_(new ShockwaveParticleOption(0.6F, 0.15F, 0.9F, state.radius * 1.2F, 0.3F, 0, 35, true), cx, (double)bounds.m_162396_() + 0.1, cz, 0, 0.0, 0.0, 0.0, 0.0);
            // Six god rays every 60 degrees at the top Y, on the full state radius.
            for (int i = 0; i < 6; i++) {
                double angle = Math.PI * (double)i / 3.0;
                level.m_8767_((SimpleParticleType)ModParticleTypes.GOD_RAY.get(), cx + Math.cos(angle) * state.radius, (double)bounds.m_162400_(), cz + Math.sin(angle) * state.radius, 1, 0.0, 0.0, 0.0, 0.0);
            }
            // Fifteen smoke puffs at random angles, 20% to 100% of the radius out, at random
            // heights within the box.
            for (int i = 0; i < 15; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                double radial = state.radius * (0.2 + level.f_46441_.m_188500_() * 0.8);
                level.m_8767_(GoetyParticleHelper.createMagicSmoke(8934860, 2228292, 45, 0.3F, -0.03F), cx + Math.cos(angle) * radial, bounds.m_162396_() + level.f_46441_.m_188500_() * height, cz + Math.sin(angle) * radial, 0, 0.0, 0.0, 0.0, 0.0);
            }
        }
        // Stored only after everything is spawned, so hasActive turns true from here on.
        active.put(job.jobId(), state);
        if (player != null) {
            // Sounds play at the player's position, not at the job: rumble plus a loop for deploy,
            // a rift opening for retract.
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), deploy ? (SoundEvent)ModSounds.RUMBLE.get() : (SoundEvent)ModSounds.VOID_RIFT_OPEN.get(), SoundSource.BLOCKS, 1.2F, deploy ? 0.9F : 0.8F);
            if (deploy) {
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), (SoundEvent)ModSounds.VOID_TOUCHED_LOOP.get(), SoundSource.BLOCKS, 0.75F, 1.0F);
            }
            startMusic(player, totalTicks);
        }
    }

    /**
     * States whose dimension can't be resolved are skipped without advancing their tick count.
     */
    void tick(MinecraftServer server) {
        for (VisualState state : active.values()) {
            ServerLevel level = server.m_129880_(state.dimension);
            if (level == null) {
                continue;
            }
            state.ticks++;
            // Smoke on every second call: deploy emits 4 puffs from centre to full radius just
            // above minY, retract 3 puffs at 30% to 100% of the radius just above centreY.
            if (state.ticks % 2 == 0) {
                int particleCount = state.deploy ? 4 : 3;
                for (int i = 0; i < particleCount; i++) {
                    double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                    double radial = state.radius * (state.deploy ? level.f_46441_.m_188500_() : 0.3 + level.f_46441_.m_188500_() * 0.7);
                    double y = state.deploy ? (double)state.minY + level.f_46441_.m_188500_() * 0.5 : state.centerY + level.f_46441_.m_188500_() * 0.5;
                    level.m_8767_(GoetyParticleHelper.createMagicSmoke(state.deploy ? 13404415 : 10049023, state.deploy ? 5911203 : 2755157, state.deploy ? 40 : 35, state.deploy ? 0.3F : 0.25F, state.deploy ? -0.05F : -0.02F), state.centerX + Math.cos(angle) * radial, y, state.centerZ + Math.sin(angle) * radial, 0, 0.0, 0.0, 0.0, 0.0);
                }
            }
            // Retract only: two AbsorbTrail particles per call, started anywhere in the box column
            // and aimed at the centre.
            if (!state.deploy) {
                for (int i = 0; i < 2; i++) {
                    double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                    double radial = state.radius * level.f_46441_.m_188500_();
                    level.m_8767_(new AbsorbTrailParticleOption(new Vec3(state.centerX, state.centerY, state.centerZ), 10049023, 25), state.centerX + Math.cos(angle) * radial, state.minY + level.f_46441_.m_188500_() * (state.maxY - state.minY + 1), state.centerZ + Math.sin(angle) * radial, 0, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    /**
     * Ends a job without the completion effects, ending each tracked entity and then sweeping
     * matching entities near the job bounds, which also covers a job with no map entry.
     */
    void stop(ServerLevel level, PrefabJobRecord job) {
        VisualState state = active.remove(job.jobId());
        if (state != null) {
            if (state.circle != null) {
                state.circle.m_146870_();
            }
            if (state.sphere != null) {
                state.sphere.m_146870_();
            }
            if (state.retract != null) {
                state.retract.m_146870_();
            }
        }
        BoundingBox bounds = job.bounds();
        // Uses job bounds, not a plan; +1 on the maxima makes the box cover the last block, then
        // it is grown by 8 in every direction.
        AABB area = new AABB((double)bounds.m_162395_(), (double)bounds.m_162396_(), (double)bounds.m_162398_(), (double)bounds.m_162399_() + 1.0, (double)bounds.m_162400_() + 1.0, (double)bounds.m_162401_() + 1.0).m_82400_(8.0);
        level.m_45976_(MagicCircleEntity.class, area).forEach(Entity::m_146870_);
        level.m_45976_(StarSphereEntity.class, area).forEach(Entity::m_146870_);
        level.m_45976_(RetractAnimationEntity.class, area).forEach(Entity::m_146870_);
        // The fade-out is sent even when no state existed.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(job.actorId());
        if (player != null) {
            PacketStopJobMusic.sendFadeOut(player);
        }
    }

    /**
     * A burst needs both forward progress and a new layer; placed counts blocks, so the latest
     * block is at index placed-1, clamped to the last index (placed 25 on a 20-block plan reads
     * index 19).
     */
    void onProgress(ServerLevel level, PrefabJobRecord job, PlacementPlan plan, int previousPlaced, int placed, boolean deploy) {
        VisualState state = active.get(job.jobId());
        if (state == null || placed <= previousPlaced || placed <= 0 || plan.blocks().isEmpty()) {
            return;
        }
        int y = plan.blocks().get(Math.min(placed - 1, plan.blocks().size() - 1)).worldPos().m_123342_();
        // Several progress calls within one Y yield a single burst.
        if (y == state.layerY) {
            return;
        }
        state.layerY = y;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(job.actorId());
        if (player != null) {
            // Deploy plays louder and higher than retract, with a 50% chance of an extra smash at
            // pitch 0.8 to 1.0.
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), (SoundEvent)ModSounds.WALL_ERUPT.get(), SoundSource.BLOCKS, deploy ? 0.75F : 0.55F, deploy ? 1.0F : 0.7F);
            if (deploy && level.f_46441_.m_188501_() < 0.5F) {
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), (SoundEvent)ModSounds.OBSIDIAN_CLAYMORE_SMASH.get(), SoundSource.BLOCKS, 0.7F, 0.8F + level.f_46441_.m_188501_() * 0.2F);
            }
        }
        BoundingBox bounds = plan.bounds();
        // Shockwave and rising circle are centred on the plan bounds, 0.1 above the new layer; the
        // shockwave size is 0.6 times the larger of the two span values.
        level.m_8767_(new ShockwaveParticleOption(0.9F, 0.2F, 0.8F, 0.5F, (float)Math.max(bounds.m_71056_(), bounds.m_71058_()) * 0.6F, 0, 30, true), (bounds.m_162395_() + bounds.m_162399_()) / 2.0 + 0.5, (double)y + 0.1, (bounds.m_162398_() + bounds.m_162401_()) / 2.0 + 0.5, 0, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(new RisingCircleParticleOption(0), (bounds.m_162395_() + bounds.m_162399_()) / 2.0 + 0.5, (double)y + 0.1, (bounds.m_162398_() + bounds.m_162401_()) / 2.0 + 0.5, 0, 0.0, 0.0, 0.0, 0.0);
        // Retract adds 8 ash puffs at 30% to 100% of the radius around the layer.
        if (!deploy) {
            for (int i = 0; i < 8; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                double radial = state.radius * (0.3 + level.f_46441_.m_188500_() * 0.7);
                level.m_8767_(GoetyParticleHelper.createMagicAshSmoke(7812010, 2228292), state.centerX + Math.cos(angle) * radial, (double)y + level.f_46441_.m_188500_() * 0.3, state.centerZ + Math.sin(angle) * radial, 0, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Acts only while the job still has an entry, and removing it first makes a repeat call return
     * early. Circle and sphere get startShrink here rather than the call stop makes, and a retract
     * entity is left untouched.
     */
    void onCompleted(ServerLevel level, PrefabJobRecord job, boolean deploy) {
        VisualState state = active.remove(job.jobId());
        if (state == null) {
            return;
        }
        if (state.circle != null) {
            state.circle.startShrink();
        }
        if (state.sphere != null) {
            state.sphere.startShrink();
        }

        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(job.actorId());
        // Music fades before the finale: one thunder for deploy, four layered sounds for retract.
        if (player != null) {
            PacketStopJobMusic.sendFadeOut(player);
            if (deploy) {
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), (SoundEvent)ModSounds.THUNDER_STRIKE_FAST.get(), SoundSource.BLOCKS, 1.5F, 1.0F);
            } else {
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), (SoundEvent)ModSounds.APOSTLE_TELEPORT.get(), SoundSource.BLOCKS, 0.9F, 1.2F);
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), (SoundEvent)ModSounds.VOID_TOUCHED_DEACTIVATE.get(), SoundSource.BLOCKS, 0.7F, 0.9F);
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), (SoundEvent)ModSounds.SOUL_HEAL.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), (SoundEvent)ModSounds.THUNDER_STRIKE_FAST.get(), SoundSource.BLOCKS, 1.0F, 0.8F);
            }
        }

        BoundingBox bounds = job.bounds();
        double cx = (bounds.m_162395_() + bounds.m_162399_()) / 2.0 + 0.5;
        double cz = (bounds.m_162398_() + bounds.m_162401_()) / 2.0 + 0.5;
        // Same radius rule as ensureStarted, but taken from the job bounds.
        float radius = (float)Math.max(bounds.m_71056_(), bounds.m_71058_()) / 2.0F + 0.5F;
        level.m_8767_(new ShockwaveParticleOption(0.9F, 0.2F, 0.8F, 0.5F, (float)Math.max(bounds.m_71056_(), bounds.m_71058_()) * 1.5F, 0, 40, true), cx, (double)bounds.m_162396_() + 0.2, cz, 0, 0.0, 0.0, 0.0, 0.0);
        if (deploy) {
            level.m_8767_(GoetyParticleHelper.createSlam(0.9F, 0.2F, 0.8F, radius * 1.5F, 30), cx, (double)bounds.m_162396_() + 0.5, cz, 0, 0.0, 0.0, 0.0, 0.0);
            for (int i = 0; i < 30; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                // The square root spreads the 30 summon particles evenly over the disc's area
                // instead of bunching them at the centre.
                double distance = radius * Math.sqrt(level.f_46441_.m_188500_());
                level.m_8767_((SimpleParticleType)ModParticleTypes.SUMMON.get(), cx + Math.cos(angle) * distance, (double)bounds.m_162396_() + level.f_46441_.m_188500_() * 0.5, cz + Math.sin(angle) * distance, 1, 0.0, 0.4, 0.0, 0.1);
            }
            for (int i = 0; i < 20; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                double distance = radius * (0.3 + level.f_46441_.m_188500_() * 0.7);
                level.m_8767_((SimpleParticleType)ModParticleTypes.RISING_SPIRAL.get(), cx + Math.cos(angle) * distance, (double)bounds.m_162396_() + level.f_46441_.m_188500_() * (double)bounds.m_71057_(), cz + Math.sin(angle) * distance, 1, 0.0, 0.0, 0.0, 0.0);
            }
        } else {
            // The retract finale is centred at the vertical middle of the bounds.
            double centerY = ((double)bounds.m_162396_() + (double)bounds.m_162400_()) / 2.0;
            level.m_8767_(GoetyParticleHelper.createSphereExplode(0.6F, 0.12F, 0.9F, 0.25F, 25), cx, centerY, cz, 0, 0.0, 0.0, 0.0, 0.0);
            for (int i = 0; i < 15; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                double distance = radius * level.f_46441_.m_188500_();
                level.m_8767_((SimpleParticleType)ModParticleTypes.SOUL_EXPLODE.get(), cx + Math.cos(angle) * distance, centerY + level.f_46441_.m_188500_() * 0.3, cz + Math.sin(angle) * distance, 1, 0.0, 0.0, 0.0, 0.05);
            }
            for (int i = 0; i < 15; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                double distance = radius * (0.3 + level.f_46441_.m_188500_() * 0.7);
                level.m_8767_((SimpleParticleType)ModParticleTypes.RISING_SPIRAL.get(), cx + Math.cos(angle) * distance, centerY + level.f_46441_.m_188500_() * (double)bounds.m_71057_(), cz + Math.sin(angle) * distance, 1, 0.0, 0.0, 0.0, 0.0);
            }
            level.m_8767_((SimpleParticleType)ModParticleTypes.SUMMON.get(), cx, centerY, cz, 10, 0.5, 0.5, 0.5, 0.05);
        }
    }

    // Rough duration of a job in ticks, used to time the visuals and pick the music.
    private static int estimatedTicks(int blocks, JobExecutionProfile profile) {
        // Example: 1000 blocks with targetTicks 200 gives cycles 50 and base 20; multiplier 1.5
        // with a max of 64 gives perCycle 30, so 34 batches times processInterval 2 is 68 ticks.
        // The floor of 20 cycles wins when targetTicks is smaller.
        int targetTicks = Math.max(1, Config.PREFAB_CONFIG.targetJobTicks.get());
        int cycles = Math.max(20, Math.min(targetTicks, (int)Math.ceil((double)blocks / 20.0)));
        int base = Math.max(1, (int)Math.ceil((double)blocks / (double)cycles));
        int maxBlocksPerTick = Config.PREFAB_CONFIG.maxBlocksPerTick.get();
        // A negative multiplier means the configured per-tick maximum is used directly.
        int perCycle = profile.blockMultiplier() < 0.0F ? maxBlocksPerTick : Math.min(maxBlocksPerTick, (int)Math.ceil((double)base * (double)profile.blockMultiplier()));
        // A zero perCycle counts as 1, and the result is never below 60.
        return Math.max(60, (int)Math.ceil((double)blocks / (double)Math.max(1, perCycle)) * profile.processInterval());
    }

    private static void startMusic(ServerPlayer player, int totalTicks) {
        // 800 ticks or more loops one of two piano loops, 400 to 799 plays one solo once, and
        // shorter jobs roll 0 to play nothing, 1 for the flute, or otherwise the passage.
        if (totalTicks >= 800) {
            PacketStartJobMusic.sendLoop(player, ResourceLocation.fromNamespaceAndPath("goeticlegacy", player.m_217043_().m_188499_() ? "music_pianoloop_1" : "music_pianoloop_2"));
        } else if (totalTicks >= 400) {
            PacketStartJobMusic.sendOneShot(player, ResourceLocation.fromNamespaceAndPath("goeticlegacy", player.m_217043_().m_188499_() ? "music_pianosolo_1" : "music_pianosolo_2"));
        } else {
            int roll = player.m_217043_().m_188503_(3);
            if (roll != 0) {
                PacketStartJobMusic.sendOneShot(player, ResourceLocation.fromNamespaceAndPath("goeticlegacy", roll == 1 ? "music_whisper_flute" : "music_piano_passage"));
            }
        }
    }

    /**
     * deploy, dimension, centre, radius and Y range are fixed at start; the entity fields are
     * filled right after construction, layerY by onProgress and ticks by tick.
     */
    private static final class VisualState {
        final boolean deploy;
        /**
         * Y of the last layer that triggered a burst in onProgress.
         */
        int layerY;
        MagicCircleEntity circle;
        StarSphereEntity sphere;
        RetractAnimationEntity retract;
        final ResourceKey<Level> dimension;
        final double centerX;
        final double centerY;
        final double centerZ;
        final float radius;
        final int minY;
        final int maxY;
        /**
         * Counts tick calls that found the level; only its parity is used.
         */
        int ticks;

        VisualState(boolean deploy, int layerY, MagicCircleEntity circle, StarSphereEntity sphere,
                RetractAnimationEntity retract, ResourceKey<Level> dimension, double centerX, double centerY,
                double centerZ, float radius, int minY, int maxY) {
            this.deploy = deploy;
            this.layerY = layerY;
            this.circle = circle;
            this.sphere = sphere;
            this.retract = retract;
            this.dimension = dimension;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.radius = radius;
            this.minY = minY;
            this.maxY = maxY;
        }
    }
}
