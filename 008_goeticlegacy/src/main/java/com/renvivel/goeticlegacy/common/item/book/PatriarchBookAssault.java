/*
 * Lets a player holding the Patriarch book summon two short-lived Burning Hoglins, one on each
 * side, which charge a target picked along the player's line of sight. tryActivate checks the
 * book, the cooldown and the player, picks the target with pickTarget, and places each hoglin
 * through PatriarchAssaultPlacement. It marks each hoglin with a persistent tag and an expiry game
 * time. isAssault reads that tag, and beforeAiStep and suppressExplosion return early for untagged
 * hoglins. validTarget is the one rule shared by spawning, the replacement goals,
 * PatriarchAssaultChargeGoal and the per-step cleanup.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.ForgeEventFactory;

/** Summons temporary Burning Hoglins from the Patriarch book to assault a chosen target. */
public final class PatriarchBookAssault {
    public static final int COOLDOWN_TICKS = 400;
    public static final double TARGET_RANGE = 24.0D;
    public static final int LIFE_TICKS = 100;

    /**
     * Persistent-data keys: TAG marks an assault hoglin, and EXPIRES holds the overworld game time
     * at which its life ends; beforeAiStep reads both back.
     */
    private static final String TAG = "GoeticLegacyPatriarchAssault";
    private static final String EXPIRES = "GoeticLegacyPatriarchAssaultExpires";

    private PatriarchBookAssault() {}

    public static boolean tryActivate(ServerPlayer player, InteractionHand hand) {
        ItemStack used = player.m_21120_(hand);
        if (!used.m_150930_(ModItems.PATRIARCH_BOOK.get())) return false;
        if (GuideBookPassiveToggleHandler.isPassiveDisabled(used)) return false;
        if (PatriarchBookEffects.context(player).isEmpty()) return false;
        // Stops if the server's player list maps this UUID to a different player object than the
        // one passed in, or if the book item is still cooling down.
        if (player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
                || player.m_36335_().m_41519_(used.m_41720_())) return false;
        int cooldown = Config.read(Config.BOOKS.patriarchAssaultCooldownTicks);
        int lifetime = Config.read(Config.BOOKS.patriarchAssaultLifetimeTicks);

        ServerLevel level = player.m_284548_();
        // Picked once before the loop, so both hoglins get the same target, or none when
        // pickTarget returns null.
        LivingEntity target = pickTarget(player);
        List<BurningHoglin> batch = new ArrayList<>(2);
        try {
        for (int i = 0; i < 2; i++) {
            // i = 0 uses the point 2 blocks to the player's left and i = 1 the point 2 blocks to
            // the right; each is only the first column the placement search tries.
            Vec3 side = i == 0 ? MobUtil.getLeftPos(player, 2.0D) : MobUtil.getRightPos(player, 2.0D);
            BurningHoglin hoglin = new BurningHoglin(ModEntityType.BURNING_HOGLIN.get(), level);
            boolean admitted = false;
            try {
                var feet = PatriarchAssaultPlacement.find(level, player.m_20182_(), side, hoglin);
                if (feet.isEmpty()) continue;

                hoglin.getPersistentData().m_128379_(TAG, true);
                // Expiry is absolute overworld game time: at game time 1000 with a lifetime of 100
                // it is 1100, the same clock beforeAiStep compares against.
                hoglin.getPersistentData().m_128356_(
                        EXPIRES, player.f_8924_.m_129783_().m_46467_() + lifetime);
                hoglin.setTrueOwner(player);
                hoglin.m_7678_(feet.get().f_82479_, feet.get().f_82480_, feet.get().f_82481_,
                        player.m_146908_(), 0.0F);
                ForgeEventFactory.onFinalizeSpawn(
                        hoglin, level, level.m_6436_(hoglin.m_20183_()),
                        MobSpawnType.MOB_SUMMONED, null, null);
                // A spawn cancelled during finalize is skipped, and the finally below discards the
                // hoglin.
                if (hoglin.isSpawnCancelled()) continue;

                hoglin.setWindUpTime(0);
                hoglin.setCharging(false);
                hoglin.setLimitedLife(lifetime);
                hoglin.m_21153_(hoglin.m_21233_());
                if (target != null && validTarget(hoglin, target))
                    hoglin.setPriorityTarget(target);
                // Final check that the body fits and stands on a block.
                if (!PatriarchAssaultPlacement.clear(level, hoglin)) continue;
                // Only hoglins that actually joined the level count towards the batch.
                if (level.m_7967_(hoglin) && !hoglin.m_213877_() && hoglin.m_6084_()) {
                    batch.add(hoglin);
                    admitted = true;
                }
            } finally {
                // Discards every hoglin that did not join the level, whether it was skipped by
                // continue, refused by the level, or an exception escaped.
                if (!admitted) hoglin.m_146870_();
            }
        }
        } finally {
            // The cooldown sits in a finally, so an exception on the second hoglin still costs the
            // cooldown once the first has joined; an empty batch costs nothing.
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
     * Valid means the target is alive, not removed and not a spectator, and is in the hoglin's
     * level within 32 blocks (1024 is the squared distance). The hoglin's owner must be a live
     * ServerPlayer in that level, must not be the target, must be allied with neither the target
     * nor the hoglin, and both owner and hoglin must be able to attack it.
     */
    static boolean validTarget(
            BurningHoglin hoglin, @Nullable LivingEntity target) {
        if (target == null || !target.m_6084_() || target.m_213877_()
                || target.m_5833_() || target.m_9236_() != hoglin.m_9236_()
                || hoglin.m_20280_(target) > 1024.0D
                || !(hoglin.getTrueOwner() instanceof ServerPlayer owner)
                || !owner.m_6084_() || owner.m_213877_()
                || owner.m_9236_() != hoglin.m_9236_()
                || target == owner
                || MobUtil.areAllies(owner, target)
                || MobUtil.areAllies(hoglin, target)
                || !owner.m_6779_(target)
                || !hoglin.m_6779_(target)) return false;
        // Players pass only when they are not in creative mode, the owner may harm them, and the
        // server allows PvP.
        return !(target instanceof Player other)
                || (!other.m_7500_() && owner.m_7099_(other)
                && owner.f_8924_.m_129799_());
    }

    /** Replaces the stock charge, follow and target goals with assault versions. */
    public static void installGoals(
            BurningHoglin hoglin,
            GoalSelector movement,
            GoalSelector targets) {
        // Removes the stock charge and follow-owner goals, so the assault charge at priority 0
        // takes their place.
        movement.m_262460_(goal ->
                goal instanceof BurningHoglin.BHChargeGoal
                        || goal instanceof Summoned.FollowOwnerGoal);
        movement.m_25352_(0, new PatriarchAssaultChargeGoal(hoglin));
        targets.m_262460_(goal -> goal instanceof SummonTargetGoal);
        targets.m_25352_(1, new SummonTargetGoal(hoglin) {
            @Override protected double m_7623_() {
                return Config.read(Config.BOOKS.patriarchAssaultTargetRange);
            }
        });
        // A priority-0 target goal: while the priority target set at spawn stays valid and in
        // sight, it keeps forcing that target ahead of the priority-1 search.
        targets.m_25352_(0, new Goal() {
            { this.m_7021_(EnumSet.of(Goal.Flag.TARGET)); }
            @Override public boolean m_8036_() {
                LivingEntity priority = hoglin.getPriorityTarget();
                return validTarget(hoglin, priority) && hoglin.m_142582_(priority);
            }
            @Override public boolean m_8045_() { return m_8036_(); }
            @Override public void m_8056_() { m_8037_(); }
            @Override public void m_8037_() {
                hoglin.m_6710_(hoglin.getPriorityTarget());
            }
            // On stop it clears all priority state, then keeps a different target the hoglin
            // picked up meanwhile, but only if that target is still valid.
            @Override public void m_8041_() {
                LivingEntity previous = hoglin.getPriorityTarget();
                LivingEntity current = hoglin.m_5448_();
                hoglin.setPriorityTarget(null);
                hoglin.setPriorityTime(0);
                hoglin.setPriorityPos(null);
                if (current != previous && validTarget(hoglin, current))
                    hoglin.m_6710_(current);
            }
        });
    }

    @Nullable
    private static LivingEntity pickTarget(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        // Casts from the eyes along the look vector for the configured range, then cuts the ray
        // short at the first block collider.
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F)
                .m_82490_(Config.read(Config.BOOKS.patriarchAssaultTargetRange)));
        end = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_82450_();
        LivingEntity nearest = null;
        // Starts at the squared distance to the ray end, so only entities nearer than the blocking
        // block can win.
        double distance = eye.m_82557_(end);
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(1.0D),
                entity -> entity != player && entity.m_6084_()
                        && entity.m_6087_() && !entity.m_5833_())) {
            AABB box = candidate.m_20191_().m_82400_(candidate.m_6143_());
            Optional<Vec3> hit = box.m_82371_(eye, end);
            // Each candidate's box is grown by its pick radius. An eye inside that box counts as
            // distance 0, a miss counts as infinity, and the smallest squared distance wins.
            double candidateDistance = box.m_82390_(eye) ? 0.0D
                    : hit.isPresent() ? eye.m_82557_(hit.get()) : Double.POSITIVE_INFINITY;
            if (candidateDistance < distance) {
                nearest = candidate;
                distance = candidateDistance;
            }
        }
        // Even the nearest hit returns null when it is an ally, cannot be attacked or seen, or is
        // a player protected by creative mode, by the player's harm rules or by PvP being off.
        return nearest == null || MobUtil.areAllies(player, nearest)
                || !player.m_6779_(nearest) || !player.m_142582_(nearest)
                || nearest instanceof Player other
                && (other.m_7500_() || !player.m_7099_(other)
                || !player.f_8924_.m_129799_()) ? null : nearest;
    }

    public static boolean isAssault(BurningHoglin hoglin) {
        return hoglin.getPersistentData().m_128471_(TAG);
    }

    public static void beforeAiStep(BurningHoglin hoglin) {
        if (hoglin.m_9236_().f_46443_ || !isAssault(hoglin) || hoglin.m_213877_()) return;
        long expires = hoglin.getPersistentData().m_128454_(EXPIRES);
        // Once the stored expiry has passed, lifeSpanDamage runs on every step until the hoglin is
        // gone.
        if (expires <= hoglin.m_20194_().m_129783_().m_46467_()) hoglin.lifeSpanDamage();
        // Drops a target that has become invalid. With no target, the hoglin stops charging and
        // halts its path unless it has a command position or entity.
        if (hoglin.m_5448_() != null && !validTarget(hoglin, hoglin.m_5448_()))
            hoglin.m_6710_(null);
        if (hoglin.m_5448_() == null) {
            hoglin.setCharging(false);
            if (hoglin.getCommandPos() == null && hoglin.getCommandPosEntity() == null)
                hoglin.m_21573_().m_26573_();
        }
    }

    public static boolean suppressExplosion(BurningHoglin hoglin) {
        // Returns true to suppress the explosion for a removed assault hoglin, and for one whose
        // owner is no longer a live ServerPlayer in the same level, which is also discarded on the
        // server.
        if (!isAssault(hoglin)) return false;
        if (hoglin.m_213877_()) return true;
        if (hoglin.getTrueOwner() instanceof ServerPlayer owner
                && owner.m_6084_() && !owner.m_213877_()
                && owner.m_9236_() == hoglin.m_9236_()) return false;
        if (!hoglin.m_9236_().f_46443_) hoglin.m_146870_();
        return true;
    }
}
