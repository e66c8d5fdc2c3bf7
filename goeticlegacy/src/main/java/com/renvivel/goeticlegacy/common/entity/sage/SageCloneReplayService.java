/*
 * Runs the sage's clone projections. Each live clone is tracked by UUID in the sage's
 * cloneProjections set, which owned() prunes on every read. In phase one a released basic attack
 * only leaves afterimages. In phase two it spawns a three-clone ring when none are alive, then
 * queues a replay spec on each clone. When a clone later runs replay, it re-fires the same spell
 * from its own staff position toward the aim captured at release, as a beam, a boss projectile or
 * a meteor.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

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

public final class SageCloneReplayService {
    private SageCloneReplayService() {
    }

    /**
     * Finds projections by owner UUID alone, so it also covers clones missing from a sage's
     * tracked set. Matches are gathered first and m_146870_ runs only after the loop over the
     * level's entities has finished.
     */
    public static void dismissOwned(ServerLevel level, UUID ownerId) {
        List<SageProjectionEntity> projections = new ArrayList<>(SageCloneTuning.PHASE_TWO_PROJECTION_COUNT);
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof SageProjectionEntity projection && projection.ownerId().filter(ownerId::equals).isPresent()) {
                projections.add(projection);
            }
        }
        projections.forEach(Entity::m_146870_);
    }

    /**
     * Cleans the sage's tracked UUID set in place as it reads it. An id is dropped when it no
     * longer resolves, resolves to something other than a projection, fails m_6084_, or belongs to
     * a different owner. The survivors are returned, so callers always get clones that were still
     * valid at the time of the call.
     */
    static List<SageProjectionEntity> owned(SageEntity sage) {
        if (!(sage.m_9236_() instanceof ServerLevel server)) {
            return List.of();
        }
        List<SageProjectionEntity> result = new ArrayList<>(SageCloneTuning.PHASE_TWO_PROJECTION_COUNT);
        sage.cloneProjections().removeIf(id -> {
            Entity found = server.m_8791_(id);
            if (!(found instanceof SageProjectionEntity projection) || !projection.m_6084_() || projection.ownerId().filter(sage.m_20148_()::equals).isEmpty()) {
                return true;
            }
            result.add(projection);
            return false;
        });
        return result;
    }

    static void followOwner(SageEntity sage) {
        for (SageProjectionEntity projection : owned(sage)) {
            projection.followOwner(sage);
        }
    }

    public static void onBasicAttackReleased(SageEntity sage, @Nullable LivingEntity target, SageSpellId spell,
                                             @Nullable SageCombatTuning.BasicRole role, boolean smackBurst,
                                             GeomancyCastContext context) {
        // Any failed precondition silently drops the attack: a client level, a sage failing
        // m_6084_ or passing m_21525_, an invalid target, or a spell that is not a basic attack.
        if (!(sage.m_9236_() instanceof ServerLevel level) || !sage.m_6084_() || sage.m_21525_()
                || !sage.isValidCombatTarget(target) || !SageCombatTuning.isBasicAttack(spell)) {
            return;
        }
        if (sage.currentPhase() == SagePhase.PHASE_ONE) {
            sage.emitCloneAfterimage(sage.currentAction(), SageCloneTuning.AFTERIMAGE_COUNT, SageCloneTuning.AFTERIMAGE_LIFETIME_TICKS);
            return;
        }
        // Phase-two replays need a cast context to carry into the spec, so without one no clones
        // are spawned or fed.
        if (sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER || context == null) {
            return;
        }
        // The formation is spawned before the burst and role checks below. A smack burst or a
        // role-less shot therefore still brings the clones out, but queues nothing for them.
        List<SageProjectionEntity> projections = owned(sage);
        if (projections.isEmpty()) {
            projections = spawnFormation(level, sage);
        }
        if (smackBurst || spell == SageSpellId.BASIC_SHOT && role == null) {
            return;
        }
        // The switch only runs for BASIC_SHOT, and a shot with a null role has already returned,
        // so role is non-null here. MOTHER maps to SHELL, CHILD to SHELL2 and MISSILE to MISSILE.
        AxisCombatData.ProjectileRole projectileRole = spell != SageSpellId.BASIC_SHOT
                ? AxisCombatData.ProjectileRole.NONE
                : switch (role) {
                    case MOTHER -> AxisCombatData.ProjectileRole.SHELL;
                    case CHILD -> AxisCombatData.ProjectileRole.SHELL2;
                    case MISSILE -> AxisCombatData.ProjectileRole.MISSILE;
                };
        Vec3 origin = SageStaffOrigin.current(sage);
        // Meteors lead the target at speed 1.8 and other basic spells at 1.25, matching the meteor
        // velocity set in replay. The corruption ray instead aims straight at a point of the
        // target's box.
        double speed = spell == SageSpellId.BASIC_METEOR ? 1.8 : 1.25;
        Vec3 aim = spell == SageSpellId.BASIC_CORRUPTION_RAY
                ? target.m_20191_().m_82399_()
                : SageProjectileAim.basic(origin, target, speed);
        // One aim point is computed from the sage's own staff and shared by every clone, so the
        // clones converge on the sage's target from their ring positions.
        long now = level.m_46467_();
        for (SageProjectionEntity projection : projections) {
            // Replays start one tick from now, so a clone that expires by then is skipped rather
            // than given a spec that could never run.
            if (projection.expireAt() <= now + 1) {
                continue;
            }
            // Each spec copies the clone's own expiry, hit budget, damage scale and session epoch,
            // which ties the replay to that clone's current session.
            projection.queueReplay(new SageCloneActionSpec(sage.m_20148_(), target.m_20148_(),
                    sage.currentPhase(), sage.currentAction(), spell, projectileRole,
                    sage.actionStartGameTime(), now + 1, projection.expireAt(),
                    projection.hitBudget(), projection.damageScale(), projection.sessionEpoch(), aim, context));
        }
    }

    /**
     * Places PHASE_TWO_PROJECTION_COUNT clones evenly on a ring around the sage. All clones share
     * one new session number and one expiry 600 ticks ahead.
     */
    private static List<SageProjectionEntity> spawnFormation(ServerLevel level, SageEntity sage) {
        int session = sage.nextCloneSession();
        long expireAt = level.m_46467_() + SageCloneTuning.PROJECTION_LIFETIME_TICKS;
        for (int i = 0; i < SageCloneTuning.PHASE_TWO_PROJECTION_COUNT; i++) {
            // The ring starts at the sage's f_20883_ angle and steps 360°/3 = 120° per clone, so
            // clone 1 sits at f_20883_ + 120°, 4.5 blocks away in x/z.
            double angle = Math.toRadians(sage.f_20883_)
                    + Math.PI * 2.0 * i / SageCloneTuning.PHASE_TWO_PROJECTION_COUNT;
            Vec3 offset = new Vec3(Math.cos(angle), 0.0, Math.sin(angle)).m_82490_(SageCloneTuning.PROJECTION_RING_RADIUS);
            SageProjectionEntity projection = ModEntities.SAGE_PROJECTION.get().m_20615_(level);
            if (projection == null) {
                continue;
            }
            projection.bind(sage, offset, expireAt, session);
            // A clone is tracked only if it could follow its owner and the level accepted it.
            // Rejected or null clones simply leave a gap in the ring.
            if (projection.followOwner(sage) && level.m_7967_(projection)) {
                sage.cloneProjections().add(projection.m_20148_());
            }
        }
        // The result is re-read through owned() so it holds only registered, valid clones. It can
        // therefore hold fewer than three clones, or none.
        return owned(sage);
    }

    /**
     * Moves the projection's current box so that its position lands on feet, then tests that box.
     * It must lie vertically between m_141937_ and m_151558_, be loaded according to
     * AxisCombatGeometry, sit inside m_6857_, and pass the m_45756_ and m_46855_ checks.
     */
    static boolean safe(ServerLevel level, SageProjectionEntity projection, Vec3 feet) {
        AABB box = projection.m_20191_().m_82383_(feet.m_82546_(projection.m_20182_()));
        return box.f_82289_ >= level.m_141937_() && box.f_82292_ < level.m_151558_()
                && AxisCombatGeometry.loaded(level, box)
                && level.m_6857_().m_61935_(box)
                && level.m_45756_(projection, box)
                && !level.m_46855_(box);
    }

    static Vec3 replayOrigin(SageProjectionEntity projection, SageCloneActionSpec spec) {
        return replayOrigin(projection.m_20182_(), projection.f_20883_, spec);
    }

    /**
     * The staff point is taken at the release tick of the spell's timing for the recorded action.
     * This overload lets a caller test a position and yaw other than the clone's current ones.
     */
    static Vec3 replayOrigin(Vec3 feet, float bodyYaw, SageCloneActionSpec spec) {
        return SageStaffOrigin.atAction(feet, bodyYaw, spec.action(),
                SageCombatTuning.timing(spec.spell(), true).release());
    }

    /**
     * Returns true only when something was actually launched. A missing or non-living target, a
     * target the owner rejects, or a failed spawn all give false.
     */
    static boolean replay(SageProjectionEntity projection, SageEntity owner, SageCloneActionSpec spec) {
        if (!(projection.m_9236_() instanceof ServerLevel level)
                || !(level.m_8791_(spec.targetId()) instanceof LivingEntity target)
                || !owner.isValidCombatTarget(target)) {
            return false;
        }
        Vec3 spawn = replayOrigin(projection, spec);
        Vec3 direction = spec.aim().m_82546_(spawn);
        // The squared length must be finite and at least 1e-8, which is 1e-4 blocks, so
        // normalising below never divides by zero.
        if (!Double.isFinite(direction.m_82556_()) || direction.m_82556_() < 1.0E-8) {
            return false;
        }
        if (spec.spell() == SageSpellId.BASIC_CORRUPTION_RAY) {
            return projection.startBeam(owner, spec, spawn, direction.m_82541_());
        }
        if (spec.spell() == SageSpellId.BASIC_SHOT) {
            // Base shot damage 15 is multiplied by the clone's scale. At PROJECTION_DAMAGE_SCALE
            // 0.5 that gives 7.5.
            return AxisBossProjectiles.launch(level, owner, spec.projectileRole(), spawn, direction, target,
                    spec.context(), 15.0F * spec.damageScale(), 2.0F, 1.25, 100) != null;
        }
        // A 0.25-inflated box around the spawn point must be loaded, inside m_6857_ and pass
        // m_45772_ before a meteor is created.
        AABB box = new AABB(spawn, spawn).m_82400_(0.25);
        if (!AxisCombatGeometry.loaded(level, box) || !level.m_6857_().m_61935_(box) || !level.m_45772_(box)) {
            return false;
        }
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(level);
        if (meteor == null) {
            return false;
        }
        meteor.m_5602_(owner);
        // The owner UUID is stored in persistent data and the cast context is written into the
        // same data, so both stay with the meteor as NBT.
        meteor.getPersistentData().m_128362_("AxisSageMeteorOwner", owner.m_20148_());
        meteor.configure(11.0F * spec.damageScale());
        meteor.configureCombat(2, 1.5, 0, 0, null);
        meteor.enableTierTwoPercentDamage(spec.damageScale());
        meteor.configureLifetime(100);
        spec.context().write(meteor.getPersistentData());
        meteor.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        // Meteors fly along the normalised direction at 1.8, the same speed used to lead the
        // target when the aim was computed.
        meteor.m_20256_(direction.m_82541_().m_82490_(1.8));
        return level.m_7967_(meteor);
    }
}
