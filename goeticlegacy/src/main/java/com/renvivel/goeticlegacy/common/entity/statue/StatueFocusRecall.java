/*
 * Moves a player's own statue servants of one chosen kind back near that player, on the server.
 * recall scans every entity in the level and keeps the statues that pass selected and matches. It
 * then asks landing for a free spot on rings around the player. For a mounted rider the horse is
 * moved and the rider is set on top of it. A statue with no clear spot stays where it is, and each
 * moved entity ends with zero velocity.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.sage.GroundPortalSummonPlanner;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class StatueFocusRecall {

    public enum Kind {
        GUARDS,
        CAVALRY,
        GOLEM

    }

    private StatueFocusRecall() {
    }

    public static void recall(ServerLevel level, Player player, Kind kind) {
        for (Entity entity : level.m_8583_()) {
            // GUARDS and GOLEM split the non-cavalry statues by golem role, and CAVALRY takes
            // every cavalry statue whatever its role, so each statue matches exactly one kind.
            if (!(entity instanceof StatueEntity statue) || !selected(player, statue) || !matches(statue, kind)) {
                continue;
            }
            // The body is the entity that actually gets moved; when it is not the statue itself,
            // the statue is placed on top of it after the move.
            Mob body = statue.playerMovementBody();
            // A mounted rider moves together with its own selected horse; any other statue is skipped while riding.
            if (statue instanceof SageCavalryEntity rider && !rider.singleBody() && !rider.isDismounted()) {
                // The horse must be that body, carry this rider, match the rider's stored mount id
                // and pass selected itself; if any check fails, the pair is not moved.
                if (!(body instanceof SageCavalryHorseEntity horse) || horse.m_146895_() != rider
                        || !horse.m_20148_().equals(rider.mountId()) || !selected(player, horse)) {
                    continue;
                }
            } else if (statue.m_20159_()) {
                continue;
            }
            Vec3 landing = landing(level, player, statue, body);
            if (landing == null) {
                continue;
            }
            // Any pending player-ordered movement is cancelled before the position changes.
            statue.cancelPlayerMovement();
            body.m_7678_(landing.f_82479_, landing.f_82480_, landing.f_82481_, body.m_146908_(), body.m_146909_());
            body.m_20256_(Vec3.f_82478_);
            // The rider goes to seat height: landing y plus the horse's passenger offset plus the
            // rider's riding offset. For example, 64.01 + 1.4 + (-0.35) = 65.06, the same spot the
            // joined box was tested at.
            if (body != statue) {
                statue.m_7678_(
                        landing.f_82479_,
                        landing.f_82480_ + body.m_6048_() + statue.m_6049_(),
                        landing.f_82481_,
                        statue.m_146908_(),
                        statue.m_146909_()
                );
                statue.m_20256_(Vec3.f_82478_);
            }
        }
    }

    private static boolean matches(StatueEntity statue, Kind kind) {
        return switch (kind) {
            case GUARDS -> !(statue instanceof SageCavalryEntity) && statue.role() != StatueRole.GOLEM;
            case CAVALRY -> statue instanceof SageCavalryEntity;
            case GOLEM -> !(statue instanceof SageCavalryEntity) && statue.role() == StatueRole.GOLEM;
        };
    }

    /**
     * Passes only an alive, unremoved entity that is not marked by CoreGuards, is in the player's
     * level, has the player as true owner and is not grounded for that player; any non-IOwned
     * entity fails.
     */
    private static boolean selected(Player player, LivingEntity entity) {
        return !CoreGuards.marked(entity) && entity.m_6084_() && !entity.m_213877_()
                && entity.m_9236_() == player.m_9236_() && entity instanceof IOwned owned
                && owned.getTrueOwner() == player && !SEHelper.isGrounded(player, entity);
    }

    /**
     * Tries up to 32 spots: radius 2, 4, 6 and then 8 blocks, each ring at eight 45 degree steps
     * starting on the player's +x side. The first spot that passes wins, and null means none did.
     */
    private static Vec3 landing(ServerLevel level, Player player, StatueEntity rider, Mob body) {
        if (body == rider) {
            // A lone statue is tested through a throwaway entity of its type, loaded with the
            // statue's saved data, so the real statue is untouched; a cavalry copy has its pair
            // cleared.
            Entity candidate = body.m_6095_().m_20615_(level);
            if (!(candidate instanceof Mob probe)) {
                return null;
            }
            try {
                probe.m_20258_(body.m_20240_(new CompoundTag()));
                if (probe instanceof SageCavalryEntity cavalry) {
                    cavalry.clearPair();
                }
                for (int radius = 2; radius <= 8; radius += 2) {
                    for (int step = 0; step < 8; step++) {
                        double angle = Math.PI * step / 4.0;
                        Optional<Vec3> result = StatueFocusPlacement.ground(
                                level,
                                player.m_20182_().m_82520_(Math.cos(angle) * radius, 0.0,
                                        Math.sin(angle) * radius),
                                probe
                        );
                        if (result.isPresent()) {
                            return result.get();
                        }
                    }
                }
                return null;
            } finally {
                // The copy is discarded on every path, including a found spot or an exception.
                probe.m_146870_();
            }
        }
        for (int radius = 2; radius <= 8; radius += 2) {
            for (int step = 0; step < 8; step++) {
                double angle = Math.PI * step / 4.0;
                double x = player.m_20185_() + Math.cos(angle) * radius;
                double z = player.m_20189_() + Math.sin(angle) * radius;
                if (!level.m_46805_(BlockPos.m_274561_(x, player.m_20186_(), z))) {
                    continue;
                }
                // The floor must be found within 3 blocks of the player's height, and it is raised
                // 0.01 just below.
                Vec3 floor = GroundPortalSummonPlanner.groundNear(level, x, z, player.m_20186_(), 3.0);
                if (floor == null) {
                    continue;
                }
                Vec3 position = floor.m_82520_(0.0, 0.01, 0.0);
                // The body's box is shifted to the new spot. For a mounted pair it is joined with
                // the rider's box at seat height, so the whole stack is tested.
                AABB bodyBox = body.m_20191_().m_82383_(position.m_82546_(body.m_20182_()));
                AABB full = bodyBox;
                if (body != rider) {
                    Vec3 riderPosition = position.m_82520_(0.0,
                            body.m_6048_() + rider.m_6049_(), 0.0
                    );
                    full = full.m_82367_(rider.m_20191_().m_82383_(
                            riderPosition.m_82546_(rider.m_20182_())));
                }
                // Needs a loaded box inside the world border with no liquid, no block collision
                // and no other living non-spectator entity within 0.15 blocks.
                if (AxisCombatGeometry.loaded(level, full)
                        && level.m_6857_().m_61935_(full)
                        && !level.m_46855_(full)
                        && !level.m_186434_(body, full).iterator().hasNext()
                        && level.m_6443_(LivingEntity.class, full.m_82400_(0.15),
                        living -> living != body && living != rider
                                && living.m_6084_() && !living.m_5833_()).isEmpty()) {
                    return position;
                }
            }
        }
        return null;
    }
}
