/*
 * Drives one tower orb's beam attack. While idle it looks for the nearest legal target within 48
 * blocks at most every 80 ticks. It then holds a beam that follows the target for 60 ticks before
 * firing and 40 ticks of firing, dealing damage every 10 ticks. The fields keep this state between
 * tick calls, and trace shortens the beam at blocks and at the first legal entity in its path.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class PlayerTowerAttackChannel {
    /**
     * Current beam, or null when no attack is in progress.
     */
    private SageBeamService.Snapshot beam;
    private long nextAttempt;
    /**
     * Game time of the last damage pulse; it keeps two calls in one game tick from hitting twice.
     */
    private long lastPulse = -1;

    void tick(ServerLevel level, SageArcaneTowerNodeEntity orb, ServerPlayer owner,
            EncounterPrefabService.Snapshot tower, float strength) {
        long now = level.m_46467_();
        if (beam == null) {
            if (now < nextAttempt) {
                return;
            }
            // Set before the search, so a search that finds no target also waits 80 ticks.
            nextAttempt = now + 80;
            // Searches a box grown by 48 around the orb and picks the legal candidate closest to
            // it.
            var target = level.m_6443_(LivingEntity.class, orb.m_20191_().m_82400_(48),
                    entity -> legal(owner, orb, entity)).stream().min(Comparator
                    .comparingDouble(orb::m_20280_)).orElse(null);
            if (target == null) {
                return;
            }
            var direction = target.m_20191_().m_82399_().m_82546_(orb.displayCenter())
                    .m_82541_();
            beam = new SageBeamService.Snapshot(owner.m_20148_(), now, owner.m_20182_(),
                    orb.displayCenter(), direction, GeomancyCastContext.capture(
                    GeomancyCastContext.Source.LASER, GeomancyCastContext.Policy.NONE,
                    owner, SageCombatTuning.HIT_RULES), target.m_20148_(), now);
        }
        // The target is looked up again by id on each call; once it is gone or no longer legal,
        // the beam stops and the orb's attack display is cleared.
        var target = level.m_8791_(beam.target()) instanceof LivingEntity living ? living : null;
        if (!legal(owner, orb, target)) {
            stop(orb);
            return;
        }
        // For example, an action start of 1000 gives release 1060 and end 1100. Pulses land at
        // 1060, 1070, 1080 and 1090, and at 1100 the beam resets without clearing the orb display.
        long release = beam.actionStart() + 60;
        long end = release + 40;
        if (now >= end) {
            beam = null;
            return;
        }
        beam = beam.follow(orb.displayCenter(), target.m_20191_().m_82399_(), now);
        // Re-aiming can move the beam out of the allowed directions, which ends the attack.
        if (!SageTowerAttackGeometry.allowsDirection(beam.direction())) {
            stop(orb);
            return;
        }
        var path = trace(level, owner, orb, tower);
        orb.publishAttack(beam.actionStart(), release, end, path.start(), path.end());
        if (now >= release && (now - release) % 10 == 0 && now != lastPulse) {
            lastPulse = now;
            var current = trace(level, owner, orb, tower);
            // Damage needs a victim that is the same in both traces; the configured damage is
            // scaled by tower strength.
            if (current.victim() != null && current.victim() == path.victim()) {
                GeomancyDamage.hurt(current.victim(),
                        owner.m_269291_().m_269104_(orb, owner),
                        Config.read(Config.SPELLS.arcaneTowerAttackDamage).floatValue()
                                * strength, beam.context(), new CompoundTag());
            }
        }
    }

    /**
     * Returns a zero-length path with no victim when the area is not loaded or no prefab job
     * runtime is active.
     */
    private SageBeamService.Path trace(ServerLevel level, ServerPlayer owner,
            SageArcaneTowerNodeEntity orb, EncounterPrefabService.Snapshot tower) {
        var start = beam.origin();
        var far = start.m_82549_(beam.direction().m_82490_(48));
        var envelope = new AABB(start, far).m_82400_(0.33);
        if (!AxisCombatGeometry.loaded(level, envelope)) {
            return new SageBeamService.Path(start, start, null);
        }
        var runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            return new SageBeamService.Path(start, start, null);
        }
        double distance = 48;
        // the tower's own untouched blocks do not stop the beam
        BlockCollisions<VoxelShape> collisions = new BlockCollisions<>(level, orb, envelope,
                false, (position, shape) -> runtime.encounters().ownsUnmodifiedBlock(level,
                tower.request(), tower.operationId(), position)
                ? Shapes.m_83040_() : shape);
        // The nearest block face along the beam caps the distance, starting from the full 48.
        while (collisions.hasNext()) {
            for (var box : collisions.next().m_83299_()) {
                distance = Math.min(distance, SageBeamGeometry.entryDistance(start, far,
                        box, 0.32));
            }
        }
        LivingEntity victim = null;
        // A legal entity hit before that cap becomes the victim, and the nearest one wins.
        for (var entity : level.m_6443_(LivingEntity.class, envelope,
                candidate -> legal(owner, orb, candidate))) {
            double hit = SageBeamGeometry.entryDistance(start, far, entity.m_20191_(), 0.32);
            if (hit < distance) {
                distance = hit;
                victim = entity;
            }
        }
        return new SageBeamService.Path(start, start.m_82549_(beam.direction()
                .m_82490_(distance)), victim);
    }

    private boolean legal(ServerPlayer owner, SageArcaneTowerNodeEntity orb,
            LivingEntity target) {
        // Targets must be alive, in the orb's level, not the owner or an ally, and hostile by type
        // or by fighting the owner. They must also lie in an allowed direction within 48 blocks of
        // the orb (2304 = 48 squared).
        return target != null && target.m_6084_() && !target.m_5833_()
                && target.m_9236_() == orb.m_9236_() && target != owner
                && !MobUtil.areAllies(owner, target) && !orb.m_7307_(target)
                && !target.m_7307_(orb) && (target instanceof Enemy
                || target == owner.m_21188_() || target == owner.m_21214_()
                || target instanceof Mob mob && mob.m_5448_() == owner) &&
                SageTowerAttackGeometry.allowsDirection(target.m_20191_().m_82399_()
                        .m_82546_(orb.displayCenter())) && orb.displayCenter()
                .m_82557_(target.m_20191_().m_82399_()) <= 2304;
    }

    /**
     * Resets the beam and clears the orb's attack display; the next search may run as soon as
     * nextAttempt has passed.
     */
    void stop(SageArcaneTowerNodeEntity orb) {
        beam = null;
        orb.clearAttack();
    }
}
