/*
 * Locks, steers, traces and damages the Sage's beam spells on the server. A cast starts with lock,
 * which stores the caster, action start, staff origin, unit aim direction, target and game time in
 * an immutable Snapshot. Each tick, track re-checks that snapshot and lets follow turn it toward
 * the target. trace and traceAnchored turn a snapshot into a Path cut off at the nearest block or
 * enemy, and pulse or pulseAnchored spend that Path as damage through GeomancyDamage. Every entry
 * that takes a snapshot checks it against the live Sage first, so a stale one gives null, an empty
 * path or no damage.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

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

/** Server-side beam tracing and damage for the Sage. */
public final class SageBeamService {
    /**
     * Half-width of the beam tube, passed to entryDistance for both block boxes and entity boxes;
     * the 0.33 envelope inflation in traceReplay is just wider so the broad query covers the whole
     * tube.
     */
    public static final double RADIUS = 0.32D;
    /**
     * Reach in blocks for Sage-cast traces; anchored emitters trace 48 blocks instead.
     */
    public static final double RANGE = 40D;
    /**
     * Damage for beam spells other than SIXFOLD_RAY_ARRAY (12) and CORRUPTION_RAY (9), chosen in
     * pulse.
     */
    public static final float DAMAGE = 8F;

    private SageBeamService() { }

    /**
     * casterAnchor is where the Sage stood when the snapshot was last refreshed, and valid rejects
     * it once the Sage is more than 4 blocks away; aimGameTime is the tick of the last aim update
     * and is used by follow.
     */
    public record Snapshot(UUID caster, long actionStart, Vec3 casterAnchor, Vec3 origin,
            Vec3 direction, GeomancyCastContext context, UUID target, long aimGameTime) {
        /**
         * Only the target changes; aimGameTime is kept, so the next follow call still turns on a
         * new tick.
         */
        public Snapshot withTarget(UUID nextTarget) {
            return new Snapshot(caster, actionStart, casterAnchor, origin, direction, context,
                    nextTarget, aimGameTime);
        }

        /**
         * Turns the beam at most once per game tick: with aimGameTime 100, a call at now 100
         * returns this unchanged, and a call at now 101 rotates the beam and stores 101.
         */
        public Snapshot follow(Vec3 currentOrigin, Vec3 targetCenter, long now) {
            if (now <= aimGameTime) return this;
            Vec3 aim = targetCenter.m_82546_(currentOrigin);
            // rotateTowards gets a 2-degree limit, given in radians, for how far the stored
            // direction may swing toward the target centre in one step.
            Vec3 next = AxisCombatGeometry.rotateTowards(direction, aim,
                    Math.toRadians(2.0D));
            return new Snapshot(caster, actionStart, casterAnchor, currentOrigin, next, context,
                    target, now);
        }
    }

    /**
     * A Path whose end equals its start and whose victim is null means nothing was traced.
     */
    public record Path(Vec3 start, Vec3 end, LivingEntity victim) { }

    /**
     * Returns null unless the context is present, the target is valid and in front of the Sage,
     * the levels match and the current spell is a beam; the aim runs from the staff origin to the
     * centre of the target's bounding box.
     */
    public static Snapshot lock(ServerLevel level, SageEntity sage, LivingEntity target,
            GeomancyCastContext context) {
        if (context == null || !sage.isValidCastTarget(target) || !sage.isFacingTarget(target)
                || sage.m_9236_() != level || !SageCombatTuning.isBeam(sage.currentSpell())) return null;
        Vec3 origin = SageStaffOrigin.beam(sage);
        Vec3 aim = target.m_20191_().m_82399_().m_82546_(origin);
        // A target centre within 1e-4 blocks of the staff origin (squared length under 1e-8) gives
        // no direction that can be normalized.
        if (aim.m_82556_() < 1.0E-8D) return null;
        // Storing the current game time as aimGameTime stops follow from turning the beam again in
        // this same tick.
        return new Snapshot(sage.m_20148_(), sage.actionStartGameTime(), sage.m_20182_(), origin,
                aim.m_82541_(), context, target.m_20148_(), level.m_46467_());
    }

    /**
     * Returns null if the snapshot is invalid, if the target's UUID differs from the locked one,
     * or if the level resolves that UUID to a different entity instance.
     */
    public static Snapshot track(ServerLevel level, SageEntity sage, Snapshot snapshot,
            LivingEntity target) {
        if (!valid(level, sage, snapshot) || !sage.isValidCastTarget(target)
                || !snapshot.target().equals(target.m_20148_())
                || level.m_8791_(snapshot.target()) != target) return null;
        Snapshot aimed = snapshot.follow(SageStaffOrigin.beam(sage),
                target.m_20191_().m_82399_(), level.m_46467_());
        // Replaces casterAnchor with the Sage's current position, so the 4-block drift check in
        // valid is measured from the last tracked tick, not from the lock point.
        return new Snapshot(aimed.caster(), aimed.actionStart(), sage.m_20182_(),
                aimed.origin(), aimed.direction(), aimed.context(), aimed.target(),
                aimed.aimGameTime());
    }

    public static Path trace(ServerLevel level, SageEntity sage, Snapshot snapshot) {
        // An invalid snapshot yields a zero-length path at the Sage's position.
        if (!valid(level, sage, snapshot)) return new Path(sage.m_20182_(), sage.m_20182_(), null);
        return traceReplay(level, sage, snapshot);
    }

    static Path traceReplay(ServerLevel level, SageEntity sage, Snapshot snapshot) {
        return traceReplay(level, sage, snapshot, null);
    }

    private static Path traceReplay(ServerLevel level, SageEntity sage, Snapshot snapshot,
            Predicate<BlockPos> ignoredBlocks) {
        return traceReplay(level, sage, snapshot, ignoredBlocks, RANGE);
    }

    private static Path traceReplay(ServerLevel level, SageEntity sage, Snapshot snapshot,
            Predicate<BlockPos> ignoredBlocks, double range) {
        Vec3 start = snapshot.origin();
        Vec3 far = start.m_82549_(snapshot.direction().m_82490_(range));
        // Broad-phase box around the whole segment, used both for the block collision query and
        // for the entity query.
        AABB envelope = new AABB(start, far).m_82400_(0.33D);
        // If any part of the envelope is not loaded, the beam is cut to zero length with no
        // victim.
        if (!AxisCombatGeometry.loaded(level, envelope)) return new Path(start, start, null);

        // Starts at full range and only shrinks, so the result is the nearest block or entity
        // entry along the ray.
        double distance = range;
        // Ignored block positions collide as empty shapes.
        Iterator<VoxelShape> blocks = ignoredBlocks == null
                ? level.m_186434_(sage, envelope).iterator()
                : new BlockCollisions<VoxelShape>(level, sage, envelope, false, (position, collisionShape) ->
                        ignoredBlocks.test(position) ? Shapes.m_83040_() : collisionShape);
        while (blocks.hasNext()) {
            VoxelShape shape = blocks.next();
            for (AABB box : shape.m_83299_()) {
                distance = Math.min(distance, SageBeamGeometry.entryDistance(
                        start, far, box, RADIUS));
            }
        }
        LivingEntity victim = null;
        // When the locked target is a protection source, only that entity can be the victim; other
        // entities in the path are skipped, though blocks still stop the beam.
        boolean mechanismLock = level.m_8791_(snapshot.target()) instanceof LivingEntity locked
                && sage.isProtectionSourceTarget(locked);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, envelope,
                entity -> sage.isValidCastTarget(entity)
                        && (!mechanismLock || snapshot.target().equals(entity.m_20148_()))
                        && AxisCombatGeometry.enemy(sage, entity))) {
            double hit = SageBeamGeometry.entryDistance(start, far,
                    candidate.m_20191_(), RADIUS);
            // The strict comparison means a block and an entity at the same distance leave the
            // block as the stopper, with no victim.
            if (hit < distance) {
                distance = hit;
                victim = candidate;
            }
        }
        // The end lies at the cut distance along the stored direction, not at the victim's centre.
        return new Path(start, start.m_82549_(snapshot.direction().m_82490_(distance)), victim);
    }

    public static boolean pulse(ServerLevel level, SageEntity sage, Snapshot snapshot, Path path) {
        // A fresh receipt is created on every call and discarded afterwards.
        return pulse(level, sage, snapshot, path, new CompoundTag());
    }

    static boolean pulse(ServerLevel level, SageEntity sage, Snapshot snapshot, Path path,
            CompoundTag receipt) {
        // Returns true only when the snapshot is valid, there is a victim and GeomancyDamage.hurt
        // succeeds; the damage is 12 for SIXFOLD_RAY_ARRAY, 9 for CORRUPTION_RAY and DAMAGE
        // otherwise.
        return valid(level, sage, snapshot) && path.victim() != null && GeomancyDamage.hurt(
                path.victim(), sage.m_269291_().m_269104_(sage, sage),
                sage.currentSpell() == SageSpellId.SIXFOLD_RAY_ARRAY
                        ? 12.0F
                        : sage.currentSpell() == SageSpellId.CORRUPTION_RAY
                                ? 9.0F : DAMAGE,
                snapshot.context(), receipt);
    }

    /** Traces the beam for an emitter entity; an invalid anchor yields an empty path at the emitter. */
    public static Path traceAnchored(ServerLevel level, SageEntity sage, Entity emitter,
            Snapshot snapshot) {
        return traceAnchored(level, sage, emitter, snapshot, null);
    }

    public static Path traceAnchored(ServerLevel level, SageEntity sage, Entity emitter,
            Snapshot snapshot, Predicate<BlockPos> ignoredBlocks) {
        // Anchored traces reach 48 blocks, and an invalid anchor returns an empty path at the
        // emitter instead of at the Sage.
        return validAnchor(level, sage, emitter, snapshot)
                ? traceReplay(level, sage, snapshot, ignoredBlocks, 48.0D)
                : new Path(emitter.m_20182_(), emitter.m_20182_(), null);
    }

    public static boolean pulseAnchored(ServerLevel level, SageEntity sage, Entity emitter,
            Snapshot snapshot, Path confirmedTarget, CompoundTag receipt) {
        return pulseAnchored(level, sage, emitter, snapshot, confirmedTarget, receipt, null);
    }

    public static boolean pulseAnchored(ServerLevel level, SageEntity sage, Entity emitter,
            Snapshot snapshot, Path confirmedTarget, CompoundTag receipt,
            Predicate<BlockPos> ignoredBlocks) {
        // The confirmed victim must still be a valid enemy before any re-trace is attempted.
        if (!validAnchor(level, sage, emitter, snapshot) || confirmedTarget.victim() == null
                || !sage.isValidCastTarget(confirmedTarget.victim())
                || !AxisCombatGeometry.enemy(sage, confirmedTarget.victim())) return false;
        // The beam is traced again now, and damage lands only if it gives the same victim and both
        // ends within 1e-4 blocks of the confirmed path, so a target that moved or a new
        // obstruction cancels the hit.
        Path current = traceReplay(level, sage, snapshot, ignoredBlocks, 48.0D);
        return current.victim() == confirmedTarget.victim()
                && current.start().m_82557_(confirmedTarget.start()) < 1.0E-8D
                && current.end().m_82557_(confirmedTarget.end()) < 1.0E-8D
                // Damage is sourced from the emitter, attributed to the Sage.
                && GeomancyDamage.hurt(confirmedTarget.victim(),
                sage.m_269291_().m_269104_(emitter, sage),
                9.0F, snapshot.context(), receipt);
    }

    /**
     * Unlike valid, this check ignores the action start, casterAnchor, current spell and cast
     * target. Instead it requires a live emitter that is registered in the level, an origin within
     * 6 blocks of it (36 squared), a LASER source with a NONE policy, and a locked target that is
     * still a valid enemy.
     */
    private static boolean validAnchor(ServerLevel level, SageEntity sage, Entity emitter,
            Snapshot snapshot) {
        return snapshot != null && emitter.m_9236_() == level && emitter.m_6084_()
                && !emitter.m_213877_() && level.m_8791_(emitter.m_20148_()) == emitter
                && sage.m_9236_() == level && sage.m_6084_() && !sage.m_213877_()
                && !sage.m_21525_() && sage.isCombatPhase()
                && sage.m_20148_().equals(snapshot.caster()) && snapshot.context() != null
                && snapshot.context().spellSource() == GeomancyCastContext.Source.LASER
                && snapshot.context().effectPolicy() == GeomancyCastContext.Policy.NONE
                && Double.isFinite(snapshot.origin().m_82556_())
                && snapshot.origin().m_82557_(emitter.m_20182_())
                        <= 36.0D
                && Math.abs(snapshot.direction().m_82556_() - 1.0D) < 1.0E-5D
                && level.m_8791_(snapshot.target()) instanceof LivingEntity target
                && sage.isValidCastTarget(target) && AxisCombatGeometry.enemy(sage, target);
    }

    private static boolean valid(ServerLevel level, SageEntity sage, Snapshot snapshot) {
        // The 16 limit is a squared distance, so the Sage may drift at most 4 blocks from
        // casterAnchor; the actionStart and castTargetUuid checks tie the snapshot to the exact
        // cast that created it.
        return snapshot != null && sage.m_9236_() == level && sage.m_6084_()
                && !sage.m_213877_() && !sage.m_21525_()
                && SageCombatTuning.isBeam(sage.currentSpell()) && sage.isCombatPhase()
                && sage.m_20148_().equals(snapshot.caster())
                && sage.actionStartGameTime() == snapshot.actionStart()
                && sage.castTargetUuid().filter(snapshot.target()::equals).isPresent()
                && snapshot.context() != null && Double.isFinite(snapshot.origin().m_82556_())
                && snapshot.casterAnchor().m_82557_(sage.m_20182_()) <= 16D
                // Direction must be a unit vector up to rounding error.
                && Math.abs(snapshot.direction().m_82556_() - 1.0D) < 1.0E-5D;
    }
}
