/*
 * Summons up to two short-lived burning hoglins beside a player who uses the patriarch book, and
 * aims them at the entity the player is looking at. tryActivate picks that target once with
 * pickTarget and places each hoglin through PatriarchAssaultPlacement. It marks each hoglin in
 * persistent data with a tag and an absolute expiry time, and starts the book's cooldown only if
 * at least one hoglin entered the world. installGoals swaps in this mode's charge and targeting
 * goals. beforeAiStep and suppressExplosion act only on tagged hoglins, enforcing expiry, dropping
 * bad targets and blocking explosions once the owner is gone. validTarget is the shared targeting
 * rule for spawning, goals and those per-step checks.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ai.SummonTargetGoal;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.neutral.BurningHoglin;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public final class PatriarchBookAssault {
    public static final int COOLDOWN_TICKS = 400;
    public static final double TARGET_RANGE = 24.0D;
    public static final int LIFE_TICKS = 100;
    /**
     * Persistent-data key that marks a hoglin as one of these summons; isAssault reads it and the
     * hooks below ignore hoglins without it.
     */
    private static final String TAG = "GoeticLegacyPatriarchAssault";
    /**
     * Persistent-data key that holds the absolute game time at which the summon expires, rather
     * than a countdown.
     */
    private static final String EXPIRES = "GoeticLegacyPatriarchAssaultExpires";

    private PatriarchBookAssault() {
    }

    /**
     * Returns true only when at least one hoglin was added to the level; any earlier rejection
     * returns false with no cooldown and no message.
     */
    public static boolean tryActivate(ServerPlayer player, InteractionHand hand) {
        ItemStack used = player.m_21120_(hand);
        // The player instance must still be the one registered with the server
        if (!used.m_150930_(ModItems.PATRIARCH_BOOK.get()) || GuideBookPassiveToggleHandler.isPassiveDisabled(used)
                || PatriarchBookEffects.context(player).isEmpty()
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
                || player.m_36335_().m_41519_(used.m_41720_())) {
            return false;
        }
        // Config values are read on every activation, so a changed setting applies to the next
        // use.
        int cooldown = Config.read(Config.BOOKS.patriarchAssaultCooldownTicks);
        int lifetime = Config.read(Config.BOOKS.patriarchAssaultLifetimeTicks);
        ServerLevel level = player.m_284548_();
        // The target is chosen once and shared by both hoglins; it may be null, in which case they
        // spawn without a priority target.
        LivingEntity target = pickTarget(player);
        List<BurningHoglin> batch = new ArrayList<>(2);
        try {
            // One hoglin on each side of the player
            for (int i = 0; i < 2; ++i) {
                Vec3 side = i == 0 ? MobUtil.getLeftPos(player, 2.0D) : MobUtil.getRightPos(player, 2.0D);
                BurningHoglin hoglin = new BurningHoglin(ModEntityType.BURNING_HOGLIN.get(), level);
                // Stays false on every early continue or exception, so the inner finally discards
                // the unspawned entity.
                boolean admitted = false;
                try {
                    // Searches for footing between the player and the side point; an empty result
                    // means that side has no room and is skipped.
                    Optional<Vec3> feet = PatriarchAssaultPlacement.find(level, player.m_20182_(), side, hoglin);
                    if (feet.isEmpty()) {
                        continue;
                    }
                    hoglin.getPersistentData().m_128379_(TAG, true);
                    // For example, a game time of 10000 with a lifetime of 100 stores 10100, and
                    // beforeAiStep triggers lifeSpanDamage once the time reaches 10100.
                    hoglin.getPersistentData().m_128356_(EXPIRES, player.f_8924_.m_129783_().m_46467_() + lifetime);
                    hoglin.setTrueOwner(player);
                    hoglin.m_7678_(feet.get().f_82479_, feet.get().f_82480_, feet.get().f_82481_, player.m_146908_(), 0.0F);
                    // Fires Forge's finalize-spawn event so other handlers can cancel the summon,
                    // which the next check honours.
                    ForgeEventFactory.onFinalizeSpawn(hoglin, level, level.m_6436_(hoglin.m_20183_()),
                            MobSpawnType.MOB_SUMMONED, null, null);
                    if (hoglin.isSpawnCancelled()) {
                        continue;
                    }
                    // Starts the hoglin with no wind-up, not charging, with the limited life set
                    // and at full health.
                    hoglin.setWindUpTime(0);
                    hoglin.setCharging(false);
                    hoglin.setLimitedLife(lifetime);
                    hoglin.m_21153_(hoglin.m_21233_());
                    // The target is checked again from this hoglin's own position, because
                    // validTarget limits range from the hoglin and requires its owner to be set.
                    if (target != null && validTarget(hoglin, target)) {
                        hoglin.setPriorityTarget(target);
                    }
                    // A final placement check, then the level add; a hoglin that fails either, or
                    // is removed or dead right after joining, is discarded by the finally.
                    if (!PatriarchAssaultPlacement.clear(level, hoglin) || !level.m_7967_(hoglin)
                            || hoglin.m_213877_() || !hoglin.m_6084_()) {
                        continue;
                    }
                    batch.add(hoglin);
                    admitted = true;
                } finally {
                    // Discard any hoglin that did not make it into the world
                    if (!admitted) {
                        hoglin.m_146870_();
                    }
                }
            }
        } finally {
            // Placed in a finally so the cooldown still applies if an exception is thrown after
            // the first hoglin has joined the world.
            if (!batch.isEmpty()) {
                player.m_36335_().m_41524_(used.m_41720_(), cooldown);
            }
        }
        if (batch.isEmpty()) {
            PacketShowPrefabMessage.sendToPlayer(player,
                    Component.m_237115_("message.goeticlegacy.unholy_writ.no_space"), 1, 80);
        }
        return !batch.isEmpty();
    }

    /**
     * Rejects null, dead, removed or spectating targets, and targets in another level or more than
     * 32 blocks from the hoglin. It also rejects the owner itself, allies of the owner or the
     * hoglin, and any target when the hoglin's owner is not a live server player in the same
     * level.
     */
    static boolean validTarget(BurningHoglin hoglin, @Nullable LivingEntity target) {
        // 1024 is the squared distance of 32 blocks
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_5833_()
                || target.m_9236_() != hoglin.m_9236_() || hoglin.m_20280_(target) > 1024.0D
                || !(hoglin.getTrueOwner() instanceof ServerPlayer owner)
                || !owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != hoglin.m_9236_()
                || target == owner || MobUtil.areAllies(owner, target) || MobUtil.areAllies(hoglin, target)
                || !owner.m_6779_(target) || !hoglin.m_6779_(target)) {
            return false;
        }
        // Non-players pass at this point; a player target also needs the same three player checks
        // that pickTarget applies.
        return !(target instanceof Player other)
                || !other.m_7500_() && owner.m_7099_(other) && owner.f_8924_.m_129799_();
    }

    /**
     * Removes the hoglin's stock charge, follow-owner and summon-target goals, then adds the
     * assault charge goal at priority 0. It adds a summon-target goal whose range comes from
     * config at priority 1, and a priority-target goal at priority 0 that outranks the regular
     * targeting.
     */
    public static void installGoals(BurningHoglin hoglin, GoalSelector movement, GoalSelector targets) {
        movement.m_262460_(goal -> goal instanceof BurningHoglin.BHChargeGoal
                || goal instanceof Summoned.FollowOwnerGoal);
        movement.m_25352_(0, new PatriarchAssaultChargeGoal(hoglin));
        targets.m_262460_(goal -> goal instanceof SummonTargetGoal);
        targets.m_25352_(1, new SummonTargetGoal(hoglin) {
            @Override
            protected double m_7623_() {
                return Config.read(Config.BOOKS.patriarchAssaultTargetRange);
            }
        });
        // Keeps the hoglin on its priority target while that target stays valid and visible
        targets.m_25352_(0, new Goal() {
            {
                // Claims the TARGET flag so it competes with the other target goals rather than
                // running beside them.
                m_7021_(EnumSet.of(Flag.TARGET));
            }

            @Override
            public boolean m_8036_() {
                LivingEntity priority = hoglin.getPriorityTarget();
                return validTarget(hoglin, priority) && hoglin.m_142582_(priority);
            }

            @Override
            public boolean m_8045_() {
                // Keeps running under the same condition it started with, so it stops as soon as
                // the priority target becomes invalid or leaves sight.
                return m_8036_();
            }

            @Override
            public void m_8056_() {
                m_8037_();
            }

            @Override
            public void m_8037_() {
                hoglin.m_6710_(hoglin.getPriorityTarget());
            }

            @Override
            public void m_8041_() {
                // Clears all priority state. If the hoglin's current target differs from the old
                // priority target and is valid, it is reapplied so the hoglin keeps fighting it.
                LivingEntity previous = hoglin.getPriorityTarget();
                LivingEntity current = hoglin.m_5448_();
                hoglin.setPriorityTarget(null);
                hoglin.setPriorityTime(0);
                hoglin.setPriorityPos(null);
                if (current != previous && validTarget(hoglin, current)) {
                    hoglin.m_6710_(current);
                }
            }
        });
    }

    @Nullable
    private static LivingEntity pickTarget(ServerPlayer player) {
        // Nearest living entity along the player's look ray, which is cut short by blocks
        Vec3 eye = player.m_146892_();
        // The ray runs from the eye along the look vector for the configured target range.
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(Config.read(Config.BOOKS.patriarchAssaultTargetRange)));
        // Shortens the ray to the first block it hits, so entities behind a wall fall outside it.
        end = player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
        LivingEntity nearest = null;
        // Starts at the squared length of the clipped ray, so only entities hit closer than the
        // block hit can win.
        double distance = eye.m_82557_(end);
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(1.0D),
                entity -> entity != player && entity.m_6084_() && entity.m_6087_() && !entity.m_5833_())) {
            // Each candidate's box is inflated by its pick radius before the ray test.
            AABB box = candidate.m_20191_().m_82400_(candidate.m_6143_());
            Optional<Vec3> hit = box.m_82371_(eye, end);
            // Inside the box counts as distance 0, a ray hit counts as the squared distance to the
            // hit point, and a miss counts as infinity. For example, a hit 5 blocks away scores 25
            // and beats a block hit at 10 blocks, which scores 100.
            double candidateDistance = box.m_82390_(eye) ? 0.0D
                    : hit.isPresent() ? eye.m_82557_(hit.get()) : Double.POSITIVE_INFINITY;
            if (candidateDistance < distance) {
                nearest = candidate;
                distance = candidateDistance;
            }
        }
        // Only the nearest entity is considered; if it fails a check, no other candidate is tried.
        if (nearest == null || MobUtil.areAllies(player, nearest) || !player.m_6779_(nearest)
                || !player.m_142582_(nearest)) {
            return null;
        }
        if (nearest instanceof Player other && (other.m_7500_() || !player.m_7099_(other)
                || !player.f_8924_.m_129799_())) {
            return null;
        }
        return nearest;
    }

    /**
     * True only for hoglins that tryActivate tagged.
     */
    public static boolean isAssault(BurningHoglin hoglin) {
        return hoglin.getPersistentData().m_128471_(TAG);
    }

    /**
     * Runs only on the server for tagged hoglins that have not been removed.
     */
    public static void beforeAiStep(BurningHoglin hoglin) {
        if (hoglin.m_9236_().f_46443_ || !isAssault(hoglin) || hoglin.m_213877_()) {
            return;
        }
        long expires = hoglin.getPersistentData().m_128454_(EXPIRES);
        if (expires <= hoglin.m_20194_().m_129783_().m_46467_()) {
            hoglin.lifeSpanDamage();
        }
        // Drops a current target that no longer passes validTarget, for example one that moved
        // beyond 32 blocks.
        if (hoglin.m_5448_() != null && !validTarget(hoglin, hoglin.m_5448_())) {
            hoglin.m_6710_(null);
        }
        // Without a target the hoglin stops charging and halts navigation, unless it has a command
        // position or command entity to move toward.
        if (hoglin.m_5448_() == null) {
            hoglin.setCharging(false);
            if (hoglin.getCommandPos() == null && hoglin.getCommandPosEntity() == null) {
                hoglin.m_21573_().m_26573_();
            }
        }
    }

    /**
     * Returns true to suppress the explosion. Untagged hoglins are never suppressed, and removed
     * tagged ones always are. A tagged hoglin whose owner is a live server player in the same
     * level explodes normally; otherwise it is discarded on the server and its explosion
     * suppressed.
     */
    public static boolean suppressExplosion(BurningHoglin hoglin) {
        if (!isAssault(hoglin)) {
            return false;
        }
        if (hoglin.m_213877_()) {
            return true;
        }
        if (hoglin.getTrueOwner() instanceof ServerPlayer owner && owner.m_6084_() && !owner.m_213877_()
                && owner.m_9236_() == hoglin.m_9236_()) {
            return false;
        }
        if (!hoglin.m_9236_().f_46443_) {
            hoglin.m_146870_();
        }
        return true;
    }
}
