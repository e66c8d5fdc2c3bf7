/*
 * Teleports the player's own statues of one kind (guards, cavalry or golems) to open ground near
 * the player. recall walks every entity in the level and keeps statues that pass both the
 * ownership filter and the kind filter. A mounted rider moves only together with its own horse,
 * and the pair is placed as one. For each statue, landing searches rings around the player for a
 * spot where the whole body fits. A statue with no free spot stays where it is.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.sage.GroundPortalSummonPlanner;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class StatueFocusRecall {
    private StatueFocusRecall() {
    }

    public enum Kind {
        GUARDS,
        CAVALRY,
        GOLEM
    }

    /**
     * A cavalry rider that is still mounted qualifies only when several things hold. Its movement
     * body must be a horse whose first passenger is that rider. The horse's UUID must match the
     * rider's stored mount id. The horse must also pass the ownership filter. Any other statue
     * that is riding something is skipped.
     */
    public static void recall(ServerLevel level, Player player, Kind kind) {
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof StatueEntity statue)
                    || !selected(player, statue) || !matches(statue, kind)) continue;
            Mob body = statue.playerMovementBody();
            if (statue instanceof SageCavalryEntity rider && !rider.isDismounted()) {
                if (!(body instanceof SageCavalryHorseEntity horse)
                        || horse.m_146895_() != rider
                        || !horse.m_20148_().equals(rider.mountId())
                        || !selected(player, horse)) continue;
            } else if (statue.m_20159_()) {
                continue;
            }
            Vec3 landing = landing(level, player, statue, body);
            if (landing == null) continue;
            // Movement is cancelled before the teleport, and velocity is zeroed after it. This
            // stops the statue continuing its old path from the new spot.
            statue.cancelPlayerMovement();
            body.m_7678_(landing.f_82479_, landing.f_82480_, landing.f_82481_, body.m_146908_(), body.m_146909_());
            body.m_20256_(Vec3.f_82478_);
            if (body != statue) {
                // Move the rider together with its horse.
                statue.m_7678_(landing.f_82479_, landing.f_82480_ + body.m_6048_() + statue.m_6049_(),
                        landing.f_82481_, statue.m_146908_(), statue.m_146909_());
                statue.m_20256_(Vec3.f_82478_);
            }
        }
    }

    /**
     * CAVALRY takes every cavalry rider whatever its role. GUARDS and GOLEM exclude cavalry and
     * split the rest on the golem role.
     */
    private static boolean matches(StatueEntity statue, Kind kind) {
        return switch (kind) {
            case GUARDS -> !(statue instanceof SageCavalryEntity)
                    && statue.role() != StatueRole.GOLEM;
            case CAVALRY -> statue instanceof SageCavalryEntity;
            case GOLEM -> !(statue instanceof SageCavalryEntity)
                    && statue.role() == StatueRole.GOLEM;
        };
    }

    /**
     * An entity is recalled only when it is alive and not removed, in the player's level, and
     * owned by this exact player. It also must not be marked as a core guard or be grounded for
     * this player.
     */
    private static boolean selected(Player player, LivingEntity entity) {
        return !CoreGuards.marked(entity)
                && entity.m_6084_()
                && !entity.m_213877_()
                && entity.m_9236_() == player.m_9236_()
                && entity instanceof IOwned owned
                && owned.getTrueOwner() == player
                && !SEHelper.isGrounded(player, entity);
    }

    /**
     * Candidates lie on rings of radius 2, 4, 6 and 8, with 8 slots each 45 degrees apart, so 32
     * in all. The first one that fits wins. For example, radius 4 slot 2 gives an angle of pi/2,
     * so the point is the player's position plus 4 on z. The floor is looked up within 3 blocks of
     * the player's height. It is lifted 0.01 so the box does not touch the ground.
     */
    private static Vec3 landing(ServerLevel level, Player player, StatueEntity rider, Mob body) {
        for (int radius = 2; radius <= 8; radius += 2) {
            for (int slot = 0; slot < 8; slot++) {
                double angle = Math.PI * slot / 4.0D;
                double x = player.m_20185_() + Math.cos(angle) * radius;
                double z = player.m_20189_() + Math.sin(angle) * radius;
                if (!level.m_46805_(BlockPos.m_274561_(x, player.m_20186_(), z))) continue;
                Vec3 floor = GroundPortalSummonPlanner.groundNear(level, x, z,
                        player.m_20186_(), 3.0D);
                if (floor == null) continue;
                Vec3 body0 = floor.m_82520_(0.0D, 0.01D, 0.0D);
                AABB full = body.m_20191_()
                        .m_82383_(body0.m_82546_(body.m_20182_()));
                // For a mounted rider, the rider's box at passenger height is merged into the test
                // box. This means both bodies must fit.
                if (body != rider) {
                    Vec3 rider0 = body0.m_82520_(0.0D,
                            body.m_6048_() + rider.m_6049_(), 0.0D);
                    full = full.m_82367_(rider.m_20191_()
                            .m_82383_(rider0.m_82546_(rider.m_20182_())));
                }
                // The spot fits when the box is loaded and inside the world border. It must also
                // contain no liquid and no block collisions. Finally, no other living,
                // non-spectator entity may be within 0.15 of it.
                if (AxisCombatGeometry.loaded(level, full)
                        && level.m_6857_().m_61935_(full)
                        && !level.m_46855_(full)
                        && !level.m_186434_(body, full).iterator().hasNext()
                        && level.m_6443_(LivingEntity.class,
                                full.m_82400_(0.15D),
                                living -> living != body && living != rider
                                        && living.m_6084_() && !living.m_5833_()).isEmpty()) {
                    return body0;
                }
            }
        }
        return null;
    }
}
