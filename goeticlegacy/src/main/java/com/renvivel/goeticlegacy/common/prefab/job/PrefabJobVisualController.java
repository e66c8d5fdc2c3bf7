/*
 * Drives the server-side effects that run alongside a prefab job, whether it is placing blocks
 * (deployment) or removing them (retraction). ensureStarted spawns the animation entities, emits
 * the opening particles and sounds, starts the actor's music and records a VisualState under the
 * job id. tick replays ambient particles for every recorded state, and onProgress fires layer
 * effects when placement reaches a new Y. The job ends through either onCompleted, which shrinks
 * the deployment entities, or stop, which discards them. Both drop the state and fade the music
 * out.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.particle.AbsorbTrailParticleOption;
import com.renvivel.goeticlegacy.common.particle.AoEParticleOption;
import com.renvivel.goeticlegacy.common.particle.MagicAshSmokeParticleOption;
import com.renvivel.goeticlegacy.common.particle.MagicSmokeParticleOption;
import com.renvivel.goeticlegacy.common.particle.RisingCircleParticleOption;
import com.renvivel.goeticlegacy.common.particle.ShockwaveParticleOption;
import com.renvivel.goeticlegacy.common.particle.SlamParticleOption;
import com.renvivel.goeticlegacy.common.particle.SphereExplodeParticleOption;
import com.renvivel.goeticlegacy.common.prefab.entity.MagicCircleEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.RetractAnimationEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.StarSphereEntity;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.network.prefab.PacketStartJobMusic;
import com.renvivel.goeticlegacy.network.prefab.PacketStopJobMusic;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class PrefabJobVisualController {
	/**
	 * Per-job effect state keyed by job id; an entry exists from ensureStarted until onCompleted
	 * or stop removes it.
	 */
	private final Map<UUID, VisualState> active = new HashMap<>();

	boolean hasActive(UUID id) {
		return active.containsKey(id);
	}

	/**
	 * Does nothing if the job already has state, so repeated calls never spawn duplicate entities.
	 */
	void ensureStarted(ServerLevel level, PrefabJobRecord job, PlacementPlan plan, boolean deployment) {
		if (active.containsKey(job.jobId())) {
			return;
		}
		BoundingBox bb = plan.bounds();
		// Each center averages two bound coordinates and adds 0.5; bounds 0..9 give 5.0 + 0.5 =
		// 5.5, and the size along that axis is 9 - 0 + 1 = 10.
		double centerX = (bb.m_162395_() + bb.m_162399_()) / 2D + 0.5D;
		double centerZ = (bb.m_162398_() + bb.m_162401_()) / 2D + 0.5D;
		int sizeX = bb.m_162399_() - bb.m_162395_() + 1;
		int sizeY = bb.m_162400_() - bb.m_162396_() + 1;
		int sizeZ = bb.m_162401_() - bb.m_162398_() + 1;
		int ticks = estimatedTicks(plan.blocks().size(), job.executionProfile());
		// The actor may be absent (null), in which case the entities and particles still appear
		// but no sound or music plays.
		ServerPlayer actor = level.m_7654_().m_6846_().m_11259_(job.actorId());
		// The ambient radius is half the wider horizontal size plus 0.5, so a 10x4x6 box gives
		// 5.5. layerY starts at the lowest bound Y, which means onProgress ignores a first layer
		// at that height.
		VisualState state = new VisualState(deployment, bb.m_162396_(), null, null, null,
				level.m_46472_(), centerX, (bb.m_162396_() + bb.m_162400_()) / 2D, centerZ,
				Math.max(sizeX, sizeZ) / 2F + 0.5F, bb.m_162396_(), bb.m_162400_());
		if (deployment) {
			MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
			circle.m_6034_(centerX, bb.m_162396_(), centerZ);
			circle.setSize(sizeX, sizeZ);
			circle.setTotalJobTicks(ticks);
			level.m_7967_(circle);
			StarSphereEntity sphere = new StarSphereEntity(ModEntities.STAR_SPHERE.get(), level);
			// For a 10x4x6 box the sphere radius is 10 * 1.5 = 15, and its center is raised 7.5
			// above the bottom.
			float radius = Math.max(sizeX, Math.max(sizeY, sizeZ)) * 1.5F;
			sphere.m_6034_(centerX, bb.m_162396_() + radius * 0.5D, centerZ);
			sphere.setRadius(radius);
			sphere.setTotalJobTicks(ticks);
			level.m_7967_(sphere);
			state.circle = circle;
			state.sphere = sphere;
			level.m_8767_(new AoEParticleOption(0.5F, 0.06F * radius, radius, Math.max(80, ticks)),
					centerX, bb.m_162396_() + 0.1D, centerZ, 0, 0, 0, 0, 0);
			double rayDistance = state.radius * 0.8D;
			// Four rays sit on the diagonals at 45, 135, 225 and 315 degrees, at 80% of the
			// ambient radius (4.4 for radius 5.5).
			for (int i = 0; i < 4; i++) {
				double angle = i * Math.PI / 2D + Math.PI / 4D;
				level.m_8767_(ModParticles.GOD_RAY.get(), centerX + Math.cos(angle) * rayDistance, bb.m_162396_(),
						centerZ + Math.sin(angle) * rayDistance, 1, 0, 0, 0, 0);
			}
		} else {
			RetractAnimationEntity retract = new RetractAnimationEntity(ModEntities.RETRACT_ANIMATION.get(), level);
			float radius = Math.max(sizeX, Math.max(sizeY, sizeZ)) * 1.2F;
			retract.m_6034_(centerX, (bb.m_162396_() + bb.m_162400_()) / 2D, centerZ);
			retract.setRadius(radius);
			retract.setTotalJobTicks(ticks);
			level.m_7967_(retract);
			// Starts the implosion after the entity has been added to the level.
			retract.startImplosion();
			state.retract = retract;
			level.m_8767_(new ShockwaveParticleOption(0.6F, 0.15F, 0.9F, state.radius * 1.2F, 0.3F, 0, 35, true),
					centerX, bb.m_162396_() + 0.1D, centerZ, 0, 0, 0, 0, 0);
			// Six rays are spaced 60 degrees apart on the ambient radius at the top of the box,
			// and fifteen smoke puffs scatter between 20% and 100% of that radius through the full
			// height.
			for (int i = 0; i < 6; i++) {
				double angle = i * Math.PI / 3D;
				level.m_8767_(ModParticles.GOD_RAY.get(), centerX + Math.cos(angle) * state.radius,
						bb.m_162400_(), centerZ + Math.sin(angle) * state.radius, 1, 0, 0, 0, 0);
			}
			for (int i = 0; i < 15; i++) {
				double angle = level.f_46441_.m_188500_() * Math.PI * 2D;
				double radial = state.radius * (0.2D + level.f_46441_.m_188500_() * 0.8D);
				level.m_8767_(new MagicSmokeParticleOption(0x8855CC, 0x220044, 45, 0.3F, -0.03F),
						centerX + Math.cos(angle) * radial,
						bb.m_162396_() + level.f_46441_.m_188500_() * sizeY,
						centerZ + Math.sin(angle) * radial, 0, 0, 0, 0, 0);
			}
		}
		// Stored only after all spawning is done, so tick and onProgress never see a half-built
		// state.
		active.put(job.jobId(), state);
		if (actor != null) {
			level.m_6263_(null, actor.m_20185_(), actor.m_20188_(), actor.m_20189_(),
					deployment ? ModSounds.RUMBLE.get() : ModSounds.VOID_RIFT_OPEN.get(), SoundSource.BLOCKS,
					1.2F, deployment ? 0.9F : 0.8F);
			if (deployment) {
				level.m_6263_(null, actor.m_20185_(), actor.m_20188_(), actor.m_20189_(),
						ModSounds.VOID_TOUCHED_LOOP.get(), SoundSource.BLOCKS, 0.75F, 1F);
			}
			// The music length is chosen from the same tick estimate that was given to the
			// entities.
			startMusic(actor, ticks);
		}
	}

	/**
	 * Skips states whose dimension returns no level. Their tick counter does not advance while
	 * skipped.
	 */
	void tick(MinecraftServer server) {
		for (VisualState state : active.values()) {
			ServerLevel level = server.m_129880_(state.dimension);
			if (level == null) {
				continue;
			}
			state.ticks++;
			// Smoke runs on even ticks only: four puffs at the bottom for deployment, or three at
			// the center height for retraction.
			if (state.ticks % 2 == 0) {
				int count = state.deploy ? 4 : 3;
				for (int i = 0; i < count; i++) {
					double angle = level.f_46441_.m_188500_() * Math.PI * 2D;
					double distribution = state.deploy
							? level.f_46441_.m_188500_()
							: 0.3D + level.f_46441_.m_188500_() * 0.7D;
					double radial = state.radius * distribution;
					level.m_8767_(new MagicSmokeParticleOption(state.deploy ? 0xCC88FF : 0x9955FF,
									state.deploy ? 0x5A32A3 : 0x2A0A55, state.deploy ? 40 : 35,
									state.deploy ? 0.3F : 0.25F, state.deploy ? -0.05F : -0.02F),
							state.centerX + Math.cos(angle) * radial,
							state.deploy
									? state.minY + level.f_46441_.m_188500_() * 0.5D
									: state.centerY + level.f_46441_.m_188500_() * 0.5D,
							state.centerZ + Math.sin(angle) * radial, 0, 0, 0, 0, 0);
				}
			}
			// Every tick, retraction also sends two trail particles that each carry the box center
			// as a target point. They start at random spots within the full height span, which is
			// max - min + 1 blocks.
			if (!state.deploy) {
				for (int i = 0; i < 2; i++) {
					double angle = level.f_46441_.m_188500_() * Math.PI * 2D;
					double radial = state.radius * level.f_46441_.m_188500_();
					level.m_8767_(new AbsorbTrailParticleOption(new Vec3(state.centerX, state.centerY, state.centerZ),
									0x9955FF, 25),
							state.centerX + Math.cos(angle) * radial,
							state.minY + level.f_46441_.m_188500_() * (state.maxY - state.minY + 1),
							state.centerZ + Math.sin(angle) * radial, 0, 0, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Discards the entities held in the state, then sweeps the area for any remaining circle,
	 * sphere or retract entities, so leftovers with no tracked state are cleared as well.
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
		BoundingBox bb = job.bounds();
		// Adding 1 to the max corner covers the whole last block, and the box is then grown by 8
		// in every direction to catch entities placed above or beside it, such as the raised
		// sphere.
		AABB area = new AABB(bb.m_162395_(), bb.m_162396_(), bb.m_162398_(), bb.m_162399_() + 1.0D,
				bb.m_162400_() + 1.0D, bb.m_162401_() + 1.0D).m_82400_(8.0D);
		level.m_45976_(MagicCircleEntity.class, area).forEach(Entity::m_146870_);
		level.m_45976_(StarSphereEntity.class, area).forEach(Entity::m_146870_);
		level.m_45976_(RetractAnimationEntity.class, area).forEach(Entity::m_146870_);
		ServerPlayer actor = level.m_7654_().m_6846_().m_11259_(job.actorId());
		if (actor != null) {
			// Music is faded out even when no state was found, so it works for a job that was
			// never started here.
			PacketStopJobMusic.sendFadeOut(actor);
		}
	}

	/**
	 * before and after are counts of placed blocks. Returns early on no state, no advance, a
	 * non-positive count or an empty plan.
	 */
	void onProgress(ServerLevel level, PrefabJobRecord job, PlacementPlan plan, int before, int after,
			boolean deployment) {
		VisualState state = active.get(job.jobId());
		if (state == null || after <= before || after <= 0 || plan.blocks().isEmpty()) {
			return;
		}
		// Reads the Y of the last placed block, clamping the index to the list end; after = 12
		// gives index 11.
		int y = (plan.blocks().get(Math.min(after - 1, plan.blocks().size() - 1))).worldPos()
				.m_123342_();
		// Effects fire only when the layer changes, so a batch that stays on the same Y stays
		// silent.
		if (y == state.layerY) {
			return;
		}
		state.layerY = y;
		ServerPlayer actor = level.m_7654_().m_6846_().m_11259_(job.actorId());
		if (actor != null) {
			level.m_6263_(null, actor.m_20185_(), actor.m_20188_(), actor.m_20189_(),
					ModSounds.WALL_ERUPT.get(), SoundSource.BLOCKS, deployment ? 0.75F : 0.55F,
					deployment ? 1F : 0.7F);
			// During deployment, the extra smash sound has about a 50% chance per new layer.
			if (deployment && level.f_46441_.m_188501_() < 0.5F) {
				level.m_6263_(null, actor.m_20185_(), actor.m_20188_(), actor.m_20189_(),
						ModSounds.OBSIDIAN_CLAYMORE_SMASH.get(), SoundSource.BLOCKS, 0.7F,
						0.8F + level.f_46441_.m_188501_() * 0.2F);
			}
		}
		BoundingBox bb = plan.bounds();
		// The shockwave and rising circle are centered on the plan's bounds at the new layer
		// height.
		level.m_8767_(new ShockwaveParticleOption(0.9F, 0.2F, 0.8F, 0.5F,
				Math.max(bb.m_71056_(), bb.m_71058_()) * 0.6F, 0, 30, true),
				(bb.m_162395_() + bb.m_162399_()) / 2D + 0.5D, y + 0.1D,
				(bb.m_162398_() + bb.m_162401_()) / 2D + 0.5D, 0, 0, 0, 0, 0);
		level.m_8767_(new RisingCircleParticleOption(0),
				(bb.m_162395_() + bb.m_162399_()) / 2D + 0.5D, y + 0.1D,
				(bb.m_162398_() + bb.m_162401_()) / 2D + 0.5D, 0, 0, 0, 0, 0);
		// Retraction adds eight ash puffs between 30% and 100% of the ambient radius just above
		// the layer.
		if (!deployment) {
			for (int i = 0; i < 8; i++) {
				double angle = level.f_46441_.m_188500_() * Math.PI * 2D;
				double radial = state.radius * (0.3D + level.f_46441_.m_188500_() * 0.7D);
				level.m_8767_(new MagicAshSmokeParticleOption(0x7733AA, 0x220044),
						state.centerX + Math.cos(angle) * radial, y + level.f_46441_.m_188500_() * 0.3D,
						state.centerZ + Math.sin(angle) * radial, 0, 0, 0, 0, 0);
			}
		}
	}

	/**
	 * Only jobs with recorded state get completion effects. The circle and sphere are told to
	 * shrink rather than being discarded here.
	 */
	void onCompleted(ServerLevel level, PrefabJobRecord job, boolean deployment) {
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
		ServerPlayer actor = level.m_7654_().m_6846_().m_11259_(job.actorId());
		if (actor != null) {
			PacketStopJobMusic.sendFadeOut(actor);
			if (deployment) {
				level.m_6263_(null, actor.m_20185_(), actor.m_20188_(), actor.m_20189_(),
						ModSounds.THUNDER_STRIKE_FAST.get(), SoundSource.BLOCKS, 1.5F, 1F);
			} else {
				level.m_6263_(null, actor.m_20185_(), actor.m_20188_(), actor.m_20189_(),
						ModSounds.APOSTLE_TELEPORT.get(), SoundSource.BLOCKS, 0.9F, 1.2F);
				level.m_6263_(null, actor.m_20185_(), actor.m_20188_(), actor.m_20189_(),
						ModSounds.VOID_TOUCHED_DEACTIVATE.get(), SoundSource.BLOCKS, 0.7F, 0.9F);
				level.m_6263_(null, actor.m_20185_(), actor.m_20188_(), actor.m_20189_(),
						ModSounds.SOUL_HEAL.get(), SoundSource.PLAYERS, 0.8F, 1F);
				level.m_6263_(null, actor.m_20185_(), actor.m_20188_(), actor.m_20189_(),
						ModSounds.THUNDER_STRIKE_FAST.get(), SoundSource.BLOCKS, 1F, 0.8F);
			}
		}
		BoundingBox bb = job.bounds();
		double centerX = (bb.m_162395_() + bb.m_162399_()) / 2D + 0.5D;
		double centerZ = (bb.m_162398_() + bb.m_162401_()) / 2D + 0.5D;
		// The radius is recomputed from the job's bounds as half the wider horizontal size plus
		// 0.5.
		float radius = Math.max(bb.m_71056_(), bb.m_71058_()) / 2F + 0.5F;
		level.m_8767_(new ShockwaveParticleOption(0.9F, 0.2F, 0.8F, 0.5F,
				Math.max(bb.m_71056_(), bb.m_71058_()) * 1.5F, 0, 40, true),
				centerX, bb.m_162396_() + 0.2D, centerZ, 0, 0, 0, 0, 0);
		if (deployment) {
			level.m_8767_(new SlamParticleOption(0.9F, 0.2F, 0.8F, radius * 1.5F, 30),
					centerX, bb.m_162396_() + 0.5D, centerZ, 0, 0, 0, 0, 0);
			for (int i = 0; i < 30; i++) {
				double angle = level.f_46441_.m_188500_() * Math.PI * 2D;
				// Taking the square root of the random value spreads the summon particles evenly
				// over the disc's area instead of bunching them at the center.
				double distance = radius * Math.sqrt(level.f_46441_.m_188500_());
				level.m_8767_(ModParticles.SUMMON.get(), centerX + Math.cos(angle) * distance,
						bb.m_162396_() + level.f_46441_.m_188500_() * 0.5D,
						centerZ + Math.sin(angle) * distance, 1, 0, 0.4D, 0, 0.1D);
			}
			for (int i = 0; i < 20; i++) {
				double angle = level.f_46441_.m_188500_() * Math.PI * 2D;
				double distance = radius * (0.3D + level.f_46441_.m_188500_() * 0.7D);
				level.m_8767_(ModParticles.RISING_SPIRAL.get(), centerX + Math.cos(angle) * distance,
						bb.m_162396_() + level.f_46441_.m_188500_() * bb.m_71057_(),
						centerZ + Math.sin(angle) * distance, 1, 0, 0, 0, 0);
			}
		} else {
			// Retraction bursts from the vertical center instead of the bottom of the box.
			double centerY = (bb.m_162396_() + bb.m_162400_()) / 2D;
			level.m_8767_(new SphereExplodeParticleOption(0.6F, 0.12F, 0.9F, 0.25F, 25),
					centerX, centerY, centerZ, 0, 0, 0, 0, 0);
			for (int i = 0; i < 15; i++) {
				double angle = level.f_46441_.m_188500_() * Math.PI * 2D;
				double distance = radius * level.f_46441_.m_188500_();
				level.m_8767_(ModParticles.SOUL_EXPLODE.get(), centerX + Math.cos(angle) * distance,
						centerY + level.f_46441_.m_188500_() * 0.3D, centerZ + Math.sin(angle) * distance,
						1, 0, 0, 0, 0.05D);
			}
			for (int i = 0; i < 15; i++) {
				double angle = level.f_46441_.m_188500_() * Math.PI * 2D;
				double distance = radius * (0.3D + level.f_46441_.m_188500_() * 0.7D);
				level.m_8767_(ModParticles.RISING_SPIRAL.get(), centerX + Math.cos(angle) * distance,
						centerY + level.f_46441_.m_188500_() * bb.m_71057_(),
						centerZ + Math.sin(angle) * distance, 1, 0, 0, 0, 0);
			}
			level.m_8767_(ModParticles.SUMMON.get(), centerX, centerY, centerZ, 10, 0.5D, 0.5D, 0.5D, 0.05D);
		}
	}

	/**
	 * Estimates the job length for the animations and music. With 1000 blocks and a target of 200:
	 * the interval is max(20, min(200, 50)) = 50 and blocks per interval is 20. A multiplier of
	 * 1.0 keeps 20, capped by the per-tick limit, giving ceil(1000 / 20) = 50 times the profile's
	 * process interval, with a floor of 60. A negative multiplier uses the per-tick limit
	 * directly.
	 */
	private static int estimatedTicks(int blockCount, JobExecutionProfile profile) {
		int targetTicks = Math.max(1, Config.read(Config.PREFAB_CONFIG.targetJobTicks));
		int processIntervalTicks = Math.max(20, Math.min(targetTicks, (int) Math.ceil(blockCount / 20.0D)));
		int blocksPerInterval = Math.max(1, (int) Math.ceil(blockCount / (double) processIntervalTicks));
		int maxBlocksPerTick = Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick);
		int adjustedBlocks = profile.blockMultiplier() < 0.0F ? maxBlocksPerTick
				: Math.min(maxBlocksPerTick, (int) Math.ceil(blocksPerInterval * profile.blockMultiplier()));
		return Math.max(60, (int) Math.ceil(blockCount / (double) Math.max(1, adjustedBlocks))
				* profile.processInterval());
	}

	/**
	 * At 800 or more ticks one of two loops plays. From 400 to 799 one of two solos plays once.
	 * Below 400 the roll of 0 to 2 plays nothing on 0, the flute on 1 and the passage on 2.
	 */
	private static void startMusic(ServerPlayer actor, int ticks) {
		if (ticks >= 800) {
			PacketStartJobMusic.sendLoop(actor, ResourceLocation.fromNamespaceAndPath("goeticlegacy",
					actor.m_217043_().m_188499_() ? "music_pianoloop_1" : "music_pianoloop_2"));
		} else if (ticks >= 400) {
			PacketStartJobMusic.sendOneShot(actor, ResourceLocation.fromNamespaceAndPath("goeticlegacy",
					actor.m_217043_().m_188499_() ? "music_pianosolo_1" : "music_pianosolo_2"));
		} else {
			int roll = actor.m_217043_().m_188503_(3);
			if (roll != 0) {
				PacketStartJobMusic.sendOneShot(actor, ResourceLocation.fromNamespaceAndPath("goeticlegacy",
						roll == 1 ? "music_whisper_flute" : "music_piano_passage"));
			}
		}
	}

	/**
	 * Per-job data kept between calls. circle and sphere are set only for deployment, and retract
	 * is set only for retraction.
	 */
	private static final class VisualState {
		final boolean deploy;
		/**
		 * The last layer Y that fired effects, which onProgress updates.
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
		 * Counts only ticks on which the dimension's level was found, and drives the even-tick
		 * smoke cadence.
		 */
		int ticks;

		VisualState(boolean deploy, int layerY, MagicCircleEntity circle, StarSphereEntity sphere,
				RetractAnimationEntity retract, ResourceKey<Level> dimension, double centerX,
				double centerY, double centerZ, float radius, int minY, int maxY) {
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
