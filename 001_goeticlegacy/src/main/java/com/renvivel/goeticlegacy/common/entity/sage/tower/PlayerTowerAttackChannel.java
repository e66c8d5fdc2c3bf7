/*
 * Drives one tower's attack beam through a cycle. With no beam, it searches at most every 80 ticks
 * for the nearest legal target within 48 blocks; it then tracks that target while the beam charges
 * for 60 ticks and fires for 40. Each tick re-aims the beam, traces it against blocks and
 * entities, and publishes the path on the orb. During the firing phase, every tenth tick deals 9
 * times strength damage to the traced victim. The beam is dropped early if the target stops being
 * legal or the aim leaves the allowed directions.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.sage.SageBeamGeometry;
import com.renvivel.goeticlegacy.common.entity.sage.SageBeamService;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class PlayerTowerAttackChannel {
	/**
	 * Current beam, or null while idle.
	 */
	private SageBeamService.Snapshot beam;
	/**
	 * Earliest level time for the next target search.
	 */
	private long nextAttempt;
	/**
	 * Level time of the last damage pulse, so two calls at the same time cannot hit twice.
	 */
	private long lastPulse = -1L;

	void tick(ServerLevel level, SageArcaneTowerNodeEntity orb, ServerPlayer owner, EncounterPrefabService.Snapshot tower, float strength) {
		long now = level.m_46467_();
		if (beam == null) {
			if (now < nextAttempt) {
				return;
			}
			// Set before the search, so a search that finds nothing also waits 80 ticks.
			nextAttempt = now + 80L;
			LivingEntity target = level.m_6443_(LivingEntity.class, orb.m_20191_().m_82400_(48.0D),
					candidate -> legal(owner, orb, candidate)).stream().min(Comparator.comparingDouble(orb::m_20280_)).orElse(null);
			if (target == null) {
				return;
			}
			Vec3 direction = target.m_20191_().m_82399_().m_82546_(orb.displayCenter()).m_82541_();
			beam = new SageBeamService.Snapshot(owner.m_20148_(), now, owner.m_20182_(), orb.displayCenter(), direction,
					GeomancyCastContext.capture(GeomancyCastContext.Source.LASER, GeomancyCastContext.Policy.NONE,
							owner, SageCombatTuning.HIT_RULES), target.m_20148_(), now);
		}
		// The target is looked up again by id on each tick; if it is gone or not living, it is
		// null and legal rejects it.
		LivingEntity target = level.m_8791_(beam.target()) instanceof LivingEntity living ? living : null;
		if (!legal(owner, orb, target)) {
			stop(orb);
			return;
		}
		// Timeline from actionStart: e.g. a start of 1000 releases at 1060 and ends at 1100, after
		// which the beam clears and the next search waits for nextAttempt.
		long release = beam.actionStart() + 60L;
		long end = release + 40L;
		if (now >= end) {
			beam = null;
			return;
		}
		beam = beam.follow(orb.displayCenter(), target.m_20191_().m_82399_(), now);
		if (!SageTowerAttackGeometry.allowsDirection(beam.direction())) {
			stop(orb);
			return;
		}
		SageBeamService.Path path = trace(level, owner, orb, tower);
		orb.publishAttack(beam.actionStart(), release, end, path.start(), path.end());
		// Pulses fall at release, +10, +20 and +30, four hits before end, and damage applies only
		// if a fresh trace hits the same victim as the published path.
		if (now >= release && (now - release) % 10L == 0L && now != lastPulse) {
			lastPulse = now;
			SageBeamService.Path current = trace(level, owner, orb, tower);
			if (current.victim() != null && current.victim() == path.victim()) {
				GeomancyDamage.hurt(current.victim(), owner.m_269291_().m_269104_(orb, owner),
						9.0F * strength, beam.context(), new CompoundTag());
			}
		}
	}

	/**
	 * Returns a zero-length path with no victim when the envelope is not loaded or no job runtime
	 * is active. Otherwise the distance starts at 48, shrinks to the nearest block entry, then to
	 * any legal entity hit before that, so blocks shield targets.
	 */
	private SageBeamService.Path trace(ServerLevel level, ServerPlayer owner, SageArcaneTowerNodeEntity orb,
			EncounterPrefabService.Snapshot tower) {
		Vec3 start = beam.origin();
		Vec3 far = start.m_82549_(beam.direction().m_82490_(48.0D));
		AABB envelope = new AABB(start, far).m_82400_(0.33D);
		if (!AxisCombatGeometry.loaded(level, envelope)) {
			return new SageBeamService.Path(start, start, null);
		}
		PrefabJobRuntime runtime = PrefabJobRuntime.active();
		if (runtime == null) {
			return new SageBeamService.Path(start, start, null);
		}
		double distance = 48.0D;
		// Blocks belonging to this tower's own unmodified prefab do not block the beam
		BlockCollisions<VoxelShape> collisions = new BlockCollisions<>(level, orb, envelope, false,
				(position, shape) -> runtime.encounters().ownsUnmodifiedBlock(level, tower.request(), tower.operationId(), position)
						? Shapes.m_83040_() : shape);
		while (collisions.hasNext()) {
			for (AABB box : collisions.next().m_83299_()) {
				distance = Math.min(distance, SageBeamGeometry.entryDistance(start, far, box, 0.32D));
			}
		}
		LivingEntity victim = null;
		for (LivingEntity candidate : level.m_6443_(LivingEntity.class, envelope,
				entity -> legal(owner, orb, entity))) {
			double hit = SageBeamGeometry.entryDistance(start, far, candidate.m_20191_(), 0.32D);
			if (hit < distance) {
				distance = hit;
				victim = candidate;
			}
		}
		return new SageBeamService.Path(start, start.m_82549_(beam.direction().m_82490_(distance)), victim);
	}

	/**
	 * A target must pass the liveness and level checks, must not be the owner or an ally of either
	 * side, and must be an Enemy, one of the owner's two linked entities, or a Mob whose m_5448_()
	 * is the owner; it must also lie in an allowed direction within 48 blocks.
	 */
	private boolean legal(ServerPlayer owner, SageArcaneTowerNodeEntity orb, LivingEntity target) {
		return target != null && target.m_6084_() && !target.m_5833_() && target.m_9236_() == orb.m_9236_()
				&& target != owner && !MobUtil.areAllies(owner, target) && !orb.m_7307_(target)
				&& !target.m_7307_(orb) && (target instanceof Enemy || target == owner.m_21188_()
				|| target == owner.m_21214_() || target instanceof Mob mob && mob.m_5448_() == owner)
				&& SageTowerAttackGeometry.allowsDirection(target.m_20191_().m_82399_().m_82546_(orb.displayCenter()))
				&& orb.displayCenter().m_82557_(target.m_20191_().m_82399_()) <= 48.0D * 48.0D;
	}

	/**
	 * Leaves nextAttempt unchanged, so a new search may start at once if that time has passed.
	 */
	void stop(SageArcaneTowerNodeEntity orb) {
		beam = null;
		orb.clearAttack();
	}
}
