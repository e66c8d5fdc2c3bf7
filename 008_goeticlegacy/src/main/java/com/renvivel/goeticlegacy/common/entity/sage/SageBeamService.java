/*
 * Locks a beam aim from the Sage's staff onto one living target, then turns that aim toward the
 * target by at most two degrees per newer game time. It traces the beam against block collision
 * shapes and eligible living entities, and damages the first victim it reaches. Snapshot is an
 * immutable record: lock creates it, track returns a refreshed copy, trace turns it into a Path,
 * and pulse applies damage from that Path. The anchored variants check the beam against an
 * external emitter entity and use a 48-block range. pulseAnchored also re-traces the beam and
 * refuses to damage unless the new Path matches the one it was given.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;

import java.util.Iterator;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Laser snapshot tracking, tracing and damage replay. */
public final class SageBeamService {
	/**
	 * Half-thickness of the beam, used both as the clearance in entry-distance tests and to widen
	 * the search box around the beam segment.
	 */
	public static final double RADIUS = 0.32D;
	/**
	 * Default beam length for trace and pulse; the anchored methods pass 48 instead.
	 */
	public static final double RANGE = 40D;
	public static final float DAMAGE = 8F;

	/** Locked caster, target and aim of a laser. */
	public record Snapshot(UUID caster, long actionStart, Vec3 casterAnchor, Vec3 origin, Vec3 direction,
			GeomancyCastContext context, UUID target, long aimGameTime) {
		/**
		 * Copies every field but the target, including aimGameTime, so follow's once-per-tick
		 * limit is kept.
		 */
		public Snapshot withTarget(UUID target) { return new Snapshot(this.caster, this.actionStart, this.casterAnchor, this.origin, this.direction, this.context, target, this.aimGameTime); }
		/** Turns the aim at most two degrees toward the target for each newer game time. */
		public Snapshot follow(Vec3 currentOrigin, Vec3 targetCenter, long gameTime) {
			// A call at the same or an older game time returns this unchanged, so tracking twice
			// in one tick turns the aim only once.
			if (gameTime <= this.aimGameTime) return this;
			Vec3 desired = targetCenter.m_82546_(currentOrigin);
			// Example: if the target sits 5 degrees off the aim, the first tick closes 2 degrees,
			// the second closes 2 more, and the third closes the last degree.
			Vec3 next = AxisCombatGeometry.rotateTowards(this.direction, desired, Math.toRadians(2D));
			return new Snapshot(this.caster, this.actionStart, this.casterAnchor, currentOrigin, next, this.context, this.target, gameTime);
		}
	}
	public record Path(Vec3 start, Vec3 end, LivingEntity victim) {}

	private SageBeamService() {}

	/**
	 * Returns null unless a context is given, the target is valid and faced, the Sage is in this
	 * level and the current spell is a beam spell. Otherwise the direction is the unit vector from
	 * the staff's beam origin to the centre of the target's bounding box.
	 */
	public static Snapshot lock(ServerLevel level, SageEntity sage, LivingEntity target,
			GeomancyCastContext context) {
		if (context == null || !sage.isValidCastTarget(target)
				|| !sage.isFacingTarget(target) || sage.m_9236_() != level
				|| !SageCombatTuning.isBeam(sage.currentSpell())) return null;
		Vec3 origin = SageStaffOrigin.beam(sage);
		Vec3 desired = target.m_20191_().m_82399_().m_82546_(origin);
		// A target centre that coincides with the origin has no direction to normalize, so no
		// snapshot is made.
		if (desired.m_82556_() < 1.0E-8D) return null;
		return new Snapshot(sage.m_20148_(), sage.actionStartGameTime(), sage.m_20182_(), origin,
				desired.m_82541_(), context, target.m_20148_(), level.m_46467_());
	}
	/**
	 * Returns null unless the snapshot is still valid and the given target is the same live
	 * instance the level resolves for the stored UUID. The origin follows the staff. The caster
	 * anchor is reset to the Sage's current position, so valid's 4-block drift limit applies
	 * between consecutive track calls.
	 */
	public static Snapshot track(ServerLevel level, SageEntity sage, Snapshot snapshot,
			LivingEntity target) {
		if (!valid(level, sage, snapshot) || !sage.isValidCastTarget(target)
				|| !snapshot.target().equals(target.m_20148_())
				|| level.m_8791_(snapshot.target()) != target) return null;
		Snapshot followed = snapshot.follow(SageStaffOrigin.beam(sage),
				target.m_20191_().m_82399_(), level.m_46467_());
		return new Snapshot(followed.caster(), followed.actionStart(), sage.m_20182_(),
				followed.origin(), followed.direction(), followed.context(), followed.target(),
				followed.aimGameTime());
	}

	public static Path trace(ServerLevel level, SageEntity sage, Snapshot snapshot) {
		// An invalid snapshot yields a zero-length path at the Sage's feet with no victim.
		if (!valid(level, sage, snapshot)) return new Path(sage.m_20182_(), sage.m_20182_(), null);
		return traceReplay(level, sage, snapshot);
	}

	/**
	 * Skips the validity check; callers within the package must have validated the snapshot
	 * themselves.
	 */
	static Path traceReplay(ServerLevel level, SageEntity sage, Snapshot snapshot) {
		return traceReplay(level, sage, snapshot, null);
	}

	private static Path traceReplay(ServerLevel level, SageEntity sage, Snapshot snapshot,
			Predicate<BlockPos> ignoredBlocks) {
		return traceReplay(level, sage, snapshot, ignoredBlocks, RANGE);
	}

	private static Path traceReplay(ServerLevel level, SageEntity sage, Snapshot snapshot,
			Predicate<BlockPos> ignoredBlocks, double maximumRange) {
		Vec3 start = snapshot.origin();
		Vec3 nominal = start.m_82549_(snapshot.direction().m_82490_(maximumRange));
		// The box spans the whole nominal segment and is widened by the beam radius plus a small
		// margin, so it covers every block and entity the beam's width can touch.
		AABB search = new AABB(start, nominal).m_82400_(RADIUS + 0.01D);
		if (!AxisCombatGeometry.loaded(level, search))
			return new Path(start, start, null);
		// Starts at full range, so with nothing hit the path ends at the nominal end point.
		double beamLimit = maximumRange;
		// Ignored block positions collide as empty shapes.
		Iterator<VoxelShape> shapes = ignoredBlocks == null ? level.m_186434_(sage, search).iterator()
				: new BlockCollisions<VoxelShape>(level, sage, search, false,
						(pos, shape) -> ignoredBlocks.test(pos) ? Shapes.m_83040_() : shape);
		while (shapes.hasNext()) {
			VoxelShape shape = shapes.next();
			for (AABB box : shape.m_83299_()) beamLimit = Math.min(beamLimit,
					SageBeamGeometry.entryDistance(start, nominal, box, RADIUS));
		}
		LivingEntity victim = null;
		// When the locked target is a protection source, only that target may be hit; every other
		// entity lets the beam pass.
		boolean mechanismLock = level.m_8791_(snapshot.target()) instanceof LivingEntity locked
				&& sage.isProtectionSourceTarget(locked);
		for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search, entity -> sage.isValidCastTarget(entity)
				&& (!mechanismLock || snapshot.target().equals(entity.m_20148_()))
				&& AxisCombatGeometry.enemy(sage, entity))) {
			double hit = SageBeamGeometry.entryDistance(start, nominal, candidate.m_20191_(), RADIUS);
			// Blocks set the limit first, so an entity only wins if it is strictly nearer.
			// Example: a wall at 12 and a candidate at 8 give a victim at 8; a candidate at 15 is
			// ignored.
			if (hit < beamLimit) { beamLimit = hit; victim = candidate; }
		}
		return new Path(start, start.m_82549_(snapshot.direction().m_82490_(beamLimit)), victim);
	}

	public static boolean pulse(ServerLevel level, SageEntity sage, Snapshot snapshot, Path path) {
		// Uses a fresh receipt tag for each call.
		return pulse(level, sage, snapshot, path, new CompoundTag());
	}

	/**
	 * Fails when the snapshot is invalid or the path has no victim. The amount is chosen by the
	 * current spell: the configured ray array damage, the phase-two corruption damage, or
	 * otherwise the configured sage beam damage.
	 */
	static boolean pulse(ServerLevel level, SageEntity sage, Snapshot snapshot, Path path, CompoundTag receipt) {
		return valid(level, sage, snapshot) && path.victim() != null
				&& GeomancyDamage.hurt(path.victim(), sage.m_269291_().m_269104_(sage, sage), sage.currentSpell() == SageSpellId.SIXFOLD_RAY_ARRAY ? SageCombatTuning.configuredRayArrayDamage() : sage.currentSpell() == SageSpellId.CORRUPTION_RAY ? SageCombatTuning.configuredPhaseTwoCorruptionDamage() : Config.read(Config.ENTITIES.sageBeamDamage).floatValue(),
						snapshot.context(), receipt);
	}

	public static Path traceAnchored(ServerLevel level, SageEntity sage, Entity emitter,
			Snapshot snapshot) {
		return traceAnchored(level, sage, emitter, snapshot, null);
	}

	public static Path traceAnchored(ServerLevel level, SageEntity sage, Entity emitter,
			Snapshot snapshot, Predicate<BlockPos> ignoredBlocks) {
		// An invalid anchor yields a zero-length path at the emitter with no victim.
		if (!validAnchor(level, sage, emitter, snapshot))
			return new Path(emitter.m_20182_(), emitter.m_20182_(), null);
		return traceReplay(level, sage, snapshot, ignoredBlocks, 48D);
	}

	public static boolean pulseAnchored(ServerLevel level, SageEntity sage, Entity emitter,
			Snapshot snapshot, Path path, CompoundTag receipt) {
		return pulseAnchored(level, sage, emitter, snapshot, path, receipt, null);
	}

	public static boolean pulseAnchored(ServerLevel level, SageEntity sage, Entity emitter,
			Snapshot snapshot, Path path, CompoundTag receipt, Predicate<BlockPos> ignoredBlocks) {
		// The victim is checked again here because a Path may have been traced on an earlier tick.
		if (!validAnchor(level, sage, emitter, snapshot) || path.victim() == null
				|| !sage.isValidCastTarget(path.victim())
				|| !AxisCombatGeometry.enemy(sage, path.victim())) return false;
		Path current = traceReplay(level, sage, snapshot, ignoredBlocks, 48D);
		// Re-traces the beam and requires the same victim instance and endpoints within 1.0E-4
		// blocks (squared distance 1.0E-8). Any movement or new obstruction since the given Path
		// was traced therefore cancels the hit.
		if (current.victim() != path.victim() || !(current.start().m_82557_(path.start()) < 1.0E-8D)
				|| !(current.end().m_82557_(path.end()) < 1.0E-8D)) return false;
		return GeomancyDamage.hurt(path.victim(), sage.m_269291_().m_269104_(emitter, sage),
				Config.read(Config.ENTITIES.sageTowerAttackDamage).floatValue(),
				snapshot.context(), receipt);
	}

	/**
	 * Unlike valid, this check does not require a beam spell, a matching action start or the
	 * Sage's current cast target. It does require that the emitter is registered in this level,
	 * that the context is a laser cast with effect policy NONE, that the origin lies within 6
	 * blocks of the emitter (squared 36), and that the locked target resolves to a valid enemy.
	 */
	private static boolean validAnchor(ServerLevel level, SageEntity sage, Entity emitter,
			Snapshot snapshot) {
		return snapshot != null && emitter.m_9236_() == level && emitter.m_6084_()
				&& !emitter.m_213877_() && level.m_8791_(emitter.m_20148_()) == emitter
				&& sage.m_9236_() == level && sage.m_6084_()
				&& !sage.m_213877_() && !sage.m_21525_() && sage.isCombatPhase()
				&& sage.m_20148_().equals(snapshot.caster())
				&& snapshot.context() != null
				&& snapshot.context().spellSource() == GeomancyCastContext.Source.LASER
				&& snapshot.context().effectPolicy() == GeomancyCastContext.Policy.NONE
				&& Double.isFinite(snapshot.origin().m_82556_())
				&& snapshot.origin().m_82557_(emitter.m_20182_()) <= 36D
				&& Math.abs(snapshot.direction().m_82556_() - 1D) < 1.0E-5D
				&& level.m_8791_(snapshot.target()) instanceof LivingEntity target
				&& sage.isValidCastTarget(target) && AxisCombatGeometry.enemy(sage, target);
	}

	/**
	 * The action start must match, so a snapshot dies once the Sage begins a new action. The
	 * Sage's cast target must still be the stored UUID. The Sage may have drifted at most 4 blocks
	 * (squared 16) from the anchor, and the direction must stay a unit vector to within 1.0E-5.
	 */
	private static boolean valid(ServerLevel level, SageEntity sage, Snapshot snapshot) {
		return snapshot != null && sage.m_9236_() == level && sage.m_6084_() && !sage.m_213877_()
				&& !sage.m_21525_() && SageCombatTuning.isBeam(sage.currentSpell())
				&& sage.isCombatPhase()
				&& sage.m_20148_().equals(snapshot.caster())
				&& sage.actionStartGameTime() == snapshot.actionStart()
				&& sage.castTargetUuid().filter(snapshot.target()::equals).isPresent()
				&& snapshot.context() != null && Double.isFinite(snapshot.origin().m_82556_())
				&& snapshot.casterAnchor().m_82557_(sage.m_20182_()) <= 16D
				&& Math.abs(snapshot.direction().m_82556_() - 1D) < 1.0E-5D;
	}
}
