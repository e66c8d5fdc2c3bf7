/*
 * Runs two periodic auras for players carrying active lantern souls. With a crone soul, every 20
 * ticks enemies within the configured radius get a 40-tick curse. With a minister soul, every 40
 * ticks the player and their own servants get inspiration, and enemies in range get another
 * effect. enemy decides who counts as hostile for both auras.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

public final class LanternSoulBattleAuras {
    private LanternSoulBattleAuras() {
    }

    public static boolean active(ServerPlayer player, LanternSoulKind kind) {
        // Also requires the player list to map this UUID to this exact instance, so a stale player
        // object runs no aura.
        return player.m_6084_() && !player.m_5833_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && LanternSoulCarrierPolicy.active(player).stream().anyMatch(soul -> soul.kind() == kind);
    }

    public static boolean enemy(ServerPlayer player, LivingEntity target) {
        // Excludes the player, dead or removed targets, targets in another level, and targets
        // allied in either direction or by MobUtil.
        if (target == player || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != player.m_9236_() || target.m_7307_(player) || player.m_7307_(target)
                || MobUtil.areAllies(player, target)) {
            return false;
        }
        ServantAttackAttribution owned = ServantAttackAttribution.of(target);
        if (owned != null && owned.owner() == player) {
            return false;
        }
        // Another player is an enemy only if not a spectator, not flagged in the checked ability,
        // and allowed by the player-versus-player check. Non-players qualify only when they
        // implement Enemy.
        return target instanceof ServerPlayer other
                ? !other.m_5833_() && !other.m_150110_().f_35937_ && player.m_7099_(other)
                : target instanceof Enemy;
    }

    public static void tick(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) {
            clear(player);
            return;
        }
        if (player.f_19797_ % 20 == 0 && active(player, LanternSoulKind.CRONE)) {
            // The box query is a cube, and the squared-distance filter trims it to a sphere of the
            // configured radius.
            for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(Config.read(Config.LANTERN_SOULS.croneCurseRadius)),
                    entity -> player.m_20280_(entity)
                            <= Math.pow(Config.read(Config.LANTERN_SOULS.croneCurseRadius), 2.0)
                            && enemy(player, entity))) {
                // A 40-tick curse reapplied every 20 ticks stays unbroken while the target remains
                // in range.
                LanternSoulHeresiarchEffects.supply(target, GoetyEffects.CURSED.get(), 40, 0, player);
            }
        }
        // On multiples of 40 ticks, both auras run in the same call.
        if (player.f_19797_ % 40 != 0 || !active(player, LanternSoulKind.MINISTER)) {
            return;
        }
        // The player receives inspiration at amplifier 1 for 60 ticks, refreshed every 40.
        LanternSoulHeresiarchEffects.supply(player, ModEffects.INSPIRATION.get(), 60, 1, player);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(Config.read(Config.LANTERN_SOULS.ministerAuraRadius)),
                entity -> entity.m_6084_() && player.m_20280_(entity)
                        <= Math.pow(Config.read(Config.LANTERN_SOULS.ministerAuraRadius), 2.0))) {
            // Own servants are inspired, enemies in range get the debuff instead.
            ServantAttackAttribution owner = target instanceof IServant ? ServantAttackAttribution.of(target) : null;
            // An owned servant is inspired without the enemy check, and only IServant targets are
            // looked up for ownership.
            if (owner != null && owner.owner() == player) {
                LanternSoulHeresiarchEffects.supply(target, ModEffects.INSPIRATION.get(), 60, 1, player);
            } else if (enemy(player, target)) {
                LanternSoulHeresiarchEffects.supply(target, MobEffects.f_19613_, 60, 1, player);
            }
        }
    }

    /**
     * tick calls this whenever the player is dead or a spectator, removing the minister combat
     * tick entry from persistent data.
     */
    public static void clear(ServerPlayer player) {
        player.getPersistentData().m_128473_("goeticlegacy:minister_combat_ticks");
    }
}
