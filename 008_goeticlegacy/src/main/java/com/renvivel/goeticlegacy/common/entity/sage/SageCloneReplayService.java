/*
 * Manages the Sage's clone projections: a ring of projection entities spawned around it and
 * tracked by UUID in the Sage's cloneProjections set. When a basic attack is released in phase
 * one, the Sage only emits an afterimage. In phase two, the formation is spawned if none survives,
 * and each projection is queued a SageCloneActionSpec that starts on the next tick. Each
 * projection later executes that spec through replay, which fires a beam, a boss projectile or a
 * meteor from the projection's own staff position.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisBossProjectiles;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Owns clone formation and action-keyed replay. */
public final class SageCloneReplayService {
	private SageCloneReplayService() {}
	/** Discards every clone projection linked to the given owner. */
	public static void dismissOwned(ServerLevel level, UUID ownerId) {
		List<SageProjectionEntity> projections = new ArrayList<>(3);
		for (Entity entity : level.m_8583_())
			if (entity instanceof SageProjectionEntity projection && projection.ownerId()
					.filter(ownerId::equals).isPresent()) projections.add(projection);
		// Discards only after the scan, so the level's entity iteration is not changed mid-loop.
		projections.forEach(Entity::m_146870_);
	}
	/**
	 * Prunes the Sage's UUID set as a side effect, dropping every ID that no longer resolves to a
	 * live projection owned by this Sage. Survivors are returned in set order, and a non-server
	 * level yields an empty list.
	 */
	static List<SageProjectionEntity> owned(SageEntity sage) {
		if (!(sage.m_9236_() instanceof ServerLevel server)) return List.of();
		List<SageProjectionEntity> result = new ArrayList<>(3);
		sage.cloneProjections().removeIf(id -> {
			Entity found = server.m_8791_(id);
			if (found instanceof SageProjectionEntity projection && projection.m_6084_()
					&& projection.ownerId().filter(sage.m_20148_()::equals).isPresent()) {
				result.add(projection); return false;
			}
			return true;
		});
		return result;
	}
	static void followOwner(SageEntity sage) {
		for (SageProjectionEntity projection : owned(sage)) projection.followOwner(sage);
	}
	public static void onBasicAttackReleased(SageEntity sage, @Nullable LivingEntity target,
			SageSpellId spell, @Nullable SageCombatTuning.BasicRole role,
			boolean smackBurst, GeomancyCastContext context) {
		if (!(sage.m_9236_() instanceof ServerLevel level) || !sage.m_6084_() || sage.m_21525_()
				|| !sage.isValidCombatTarget(target) || !SageCombatTuning.isBasicAttack(spell)) return;
		if (sage.currentPhase() == SagePhase.PHASE_ONE) {
			sage.emitCloneAfterimage(sage.currentAction(), 6, 400);
			return;
		}
		if (sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER || context == null) return;
		List<SageProjectionEntity> projections = owned(sage);
		if (projections.isEmpty()) projections = spawnFormation(level, sage);
		// Smack bursts and basic shots without a role still ensure the formation exists but queue
		// nothing; this return also guarantees the switch below never sees a null role.
		if (smackBurst || spell == SageSpellId.BASIC_SHOT && role == null) return;
		AxisCombatData.ProjectileRole projectileRole = spell != SageSpellId.BASIC_SHOT ? AxisCombatData.ProjectileRole.NONE : switch (role) {
			case MOTHER -> AxisCombatData.ProjectileRole.SHELL;
			case CHILD -> AxisCombatData.ProjectileRole.SHELL2;
			case MISSILE -> AxisCombatData.ProjectileRole.MISSILE;
		};
		Vec3 origin = SageStaffOrigin.current(sage);
		// These speeds match the launch speeds used by replay: 1.8 for the meteor velocity and
		// 1.25 for the shot launch.
		double speed = spell == SageSpellId.BASIC_METEOR ? 1.8D : 1.25D;
		// The corruption ray aims straight at the target's current box centre, while the other
		// spells use a predicted aim for their projectile speed.
		Vec3 aim = spell == SageSpellId.BASIC_CORRUPTION_RAY
				? target.m_20191_().m_82399_()
				: SageProjectileAim.basic(origin, target, speed);
		// Replays begin on the next tick, so a projection that expires at or before then is
		// skipped.
		long replayStart = level.m_46467_() + 1L;
		for (SageProjectionEntity projection : projections) {
			if (projection.expireAt() <= replayStart) continue;
			projection.queueReplay(new SageCloneActionSpec(sage.m_20148_(), target.m_20148_(),
					sage.currentPhase(), sage.currentAction(), spell, projectileRole,
					sage.actionStartGameTime(), replayStart, projection.expireAt(),
					projection.hitBudget(), projection.damageScale(), projection.sessionEpoch(),
					aim, context));
		}
	}
	/**
	 * Places count projections evenly around the Sage at 4.5 blocks, starting at its body yaw.
	 * Example: with a count of 3 they sit at the yaw plus 0, 120 and 240 degrees. All of them
	 * share one session and expire 600 ticks from now. A projection that fails to be created,
	 * placed or added is skipped, and the result is re-read through owned.
	 */
	private static List<SageProjectionEntity> spawnFormation(ServerLevel level, SageEntity sage) {
		int session = sage.nextCloneSession();
		long expireAt = level.m_46467_() + 600L;
		double facing = Math.toRadians(sage.f_20883_);
		int count = Config.read(Config.ENTITIES.sageProjectionCount);
		for (int i = 0; i < count; i++) {
			double angle = facing + Math.PI * 2D * i / count;
			Vec3 offset = new Vec3(Math.cos(angle), 0D, Math.sin(angle)).m_82490_(4.5D);
			SageProjectionEntity projection = ModEntities.SAGE_PROJECTION.get().m_20615_(level);
			if (projection == null) continue;
			projection.bind(sage, offset, expireAt, session);
			if (!projection.followOwner(sage)) continue;
			if (level.m_7967_(projection)) sage.cloneProjections().add(projection.m_20148_());
		}
		return owned(sage);
	}
	/**
	 * The projection's box is shifted to the given feet position and must lie within build height,
	 * be loaded, stay inside the world border, be free of collisions and contain no liquid.
	 */
	static boolean safe(ServerLevel level, SageProjectionEntity projection, Vec3 feet) {
		AABB box = projection.m_20191_().m_82383_(feet.m_82546_(projection.m_20182_()));
		return box.f_82289_ >= level.m_141937_() && box.f_82292_ < level.m_151558_()
				&& AxisCombatGeometry.loaded(level, box)
				&& level.m_6857_().m_61935_(box)
				&& level.m_45756_(projection, box) && !level.m_46855_(box);
	}
	static Vec3 replayOrigin(SageProjectionEntity projection, SageCloneActionSpec spec) {
		return replayOrigin(projection.m_20182_(), projection.f_20883_, spec);
	}
	/**
	 * The staff position is evaluated at the release point of the spell's clone timing, so the
	 * shot leaves from where the projection's staff is at release.
	 */
	static Vec3 replayOrigin(Vec3 feet, float bodyYaw, SageCloneActionSpec spec) {
		return SageStaffOrigin.atAction(feet, bodyYaw, spec.action(),
				SageCombatTuning.timing(spec.spell(), true).release());
	}
	/**
	 * Fails when the target no longer resolves or is no longer a valid combat target, or when the
	 * aim vector is zero or non-finite. A corruption ray starts a beam on the projection, and a
	 * basic shot launches a boss projectile with damage scaled by the spec. Any other spell spawns
	 * a meteor.
	 */
	static boolean replay(SageProjectionEntity projection, SageEntity owner, SageCloneActionSpec spec) {
		if (!(projection.m_9236_() instanceof ServerLevel level)
				|| !(level.m_8791_(spec.targetId()) instanceof LivingEntity target)
				|| !owner.isValidCombatTarget(target)) return false;
		Vec3 spawn = replayOrigin(projection, spec);
		Vec3 desired = spec.aim().m_82546_(spawn);
		if (!Double.isFinite(desired.m_82556_()) || desired.m_82556_() < 1.0E-8D) return false;
		if (spec.spell() == SageSpellId.BASIC_CORRUPTION_RAY)
			return projection.startBeam(owner, spec, spawn, desired.m_82541_());
		if (spec.spell() == SageSpellId.BASIC_SHOT)
			return AxisBossProjectiles.launch(level, owner, spec.projectileRole(), spawn,
					desired, target, spec.context(),
					SageCombatTuning.configuredPhaseTwoBasicDamage() * spec.damageScale(),
					2.0F, 1.25D, 100) != null;
		// The meteor needs a small loaded, in-border and unobstructed volume around its spawn
		// point, or nothing is spawned.
		AABB volume = new AABB(spawn, spawn).m_82400_(0.25D);
		if (!AxisCombatGeometry.loaded(level, volume)
				|| !level.m_6857_().m_61935_(volume)
				|| !level.m_45772_(volume)) return false;
		MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(level);
		if (meteor == null) return false;
		meteor.m_5602_(owner);
		meteor.getPersistentData().m_128362_("AxisSageMeteorOwner", owner.m_20148_());
		meteor.configure(SageCombatTuning.configuredPhaseTwoMeteorDamage() * spec.damageScale());
		meteor.configureCombat(2, 1.5D, 0, 0, null);
		meteor.enableTierTwoPercentDamage(spec.damageScale());
		meteor.configureLifetime(100);
		// Writes the cast context into the meteor's persistent data, next to the owner UUID stored
		// above.
		spec.context().write(meteor.getPersistentData());
		meteor.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
		meteor.m_20256_(desired.m_82541_().m_82490_(1.8D));
		return level.m_7967_(meteor);
	}
}
