/*
 * Runs one orb's beam attack, one server tick at a time. tick first checks that the encounter
 * snapshot is available, is in ATTACK mode, belongs to this owner and that the orb is a matching
 * ORB. Any failure calls stop, which drops the beam and the orb's published attack. With no beam,
 * tick tries at most every 80 ticks to aim at the owner's current target. A beam then charges for
 * 60 ticks, fires for 40 and pulses every 10 ticks from release.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.renvivel.goeticlegacy.common.entity.sage.SageBeamService;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class SageTowerAttackChannel {

	/**
	 * Null while idle. Follow replaces it each tick, and it is nulled when it expires or on stop.
	 */
	private SageBeamService.Snapshot beam;
	private long nextAttempt;
	private long lastPulse = -1;

	void tick(ServerLevel level, SageArcaneTowerNodeEntity orb, SageEntity owner) {
		PrefabJobRuntime runtime = PrefabJobRuntime.active();
		EncounterPrefabService prefabs = runtime == null ? null : runtime.encounters();
		EncounterPrefabService.Snapshot tower = prefabs == null || orb.towerId() == null
				? null : prefabs.snapshot(orb.towerId());
		if (tower == null
				|| !tower.available()
				|| !"ATTACK".equals(tower.request().mode())
				|| !owner.m_20148_().equals(tower.request().ownerId())
				|| orb.role() != SageArcaneTowerNodeEntity.Role.ORB
				|| !orb.matchesEncounter(
						tower.request(), tower.coreEntityId(), false, tower.orb())) {
			stop(orb);
			return;
		}
		long now = level.m_46467_();
		if (beam == null) {
			if (now < nextAttempt) return;
			// The throttle is set before the target checks, so a failed attempt also waits the
			// full 80 ticks.
			nextAttempt = now + 80L;
			LivingEntity target = owner.m_5448_();
			if (!legal(owner, orb, target)) return;
			Vec3 aim = target.m_20191_().m_82399_().m_82546_(orb.displayCenter());
			// A zero-length aim cannot be normalized into a direction.
			if (aim.m_82556_() < 1.0E-8) return;
			beam = new SageBeamService.Snapshot(owner.m_20148_(), now, owner.m_20182_(),
					orb.displayCenter(), aim.m_82541_(),
					GeomancyCastContext.capture(GeomancyCastContext.Source.LASER,
							GeomancyCastContext.Policy.NONE, owner, SageCombatTuning.HIT_RULES),
					target.m_20148_(), now);
			// Resetting this lets the new beam's first pulse fire even if an earlier beam pulsed
			// on the same tick value.
			lastPulse = -1L;
		}
		LivingEntity target = level.m_8791_(beam.target()) instanceof LivingEntity living
				? living : null;
		if (!legal(owner, orb, target)) {
			stop(orb);
			return;
		}
		// Example: a beam started at tick 1000 releases at 1060 and ends at 1100. It pulses at
		// 1060, 1070, 1080 and 1090.
		long release = beam.actionStart() + 60L;
		long end = release + 40L;
		// An expiring beam leaves nextAttempt at start+80, which has already passed, so a new beam
		// can start on the next tick.
		if (now >= end) {
			beam = null;
			return;
		}
		beam = beam.follow(orb.displayCenter(), target.m_20191_().m_82399_(), now);
		// Following the target can swing the beam past the downward limit, so the direction is
		// checked again.
		if (!SageTowerAttackGeometry.allowsDirection(beam.direction())) {
			stop(orb);
			return;
		}
		// Tower blocks this operation placed and that are still unmodified are passed to the trace
		// and pulse as ignored blocks.
		Predicate<BlockPos> ignoredBlocks = position -> prefabs.ownsUnmodifiedBlock(
				level, tower.request(), tower.operationId(), position);
		SageBeamService.Path path = SageBeamService.traceAnchored(
				level, owner, orb, beam, ignoredBlocks);
		orb.publishAttack(beam.actionStart(), release, end, path.start(), path.end());
		// The lastPulse guard keeps a second tick call within the same game tick from pulsing
		// twice.
		if (now >= release && (now - release) % 10L == 0L && lastPulse != now) {
			lastPulse = now;
			SageBeamService.pulseAnchored(level, owner, orb, beam, path,
					new CompoundTag(), ignoredBlocks);
		}
	}

	/**
	 * The target must exist, be a valid cast target and be in the orb's level. It must be allied
	 * neither way, lie within the allowed downward angle and be no more than 48 blocks away (2304
	 * = 48²).
	 */
	private static boolean legal(SageEntity owner, SageArcaneTowerNodeEntity orb,
			LivingEntity target) {
		return target != null
				&& owner.isValidCastTarget(target)
				&& target.m_9236_() == orb.m_9236_()
				&& !owner.m_7307_(target)
				&& !target.m_7307_(owner)
				&& SageTowerAttackGeometry.allowsDirection(
						target.m_20191_().m_82399_().m_82546_(orb.displayCenter()))
				&& orb.displayCenter().m_82557_(target.m_20191_().m_82399_())
						<= 2304.0;
	}

	void stop(SageArcaneTowerNodeEntity orb) {
		beam = null;
		orb.clearAttack();
	}
}
