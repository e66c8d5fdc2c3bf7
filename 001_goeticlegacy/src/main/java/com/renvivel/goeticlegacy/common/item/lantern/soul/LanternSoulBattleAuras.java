/*
 * Gives area effects around a player for two lantern soul kinds. tick runs each aura only when
 * active confirms that the player passes the m_6084_ and m_5833_ checks, is the very object
 * registered for its m_20148_ value, and carries a lantern of that kind per
 * LanternSoulCarrierPolicy. CRONE curses nearby enemies every 20 f_19797_ counts. MINISTER, every
 * 40 counts, inspires the player and the player's own servants and applies f_19613_ to enemies.
 * enemy is the shared filter deciding who counts as hostile.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

public final class LanternSoulBattleAuras {
    private LanternSoulBattleAuras() {}

    /**
     * The lookup keyed by the player's own m_20148_ must return this same object by reference, so
     * a stale or replaced player instance never counts as active.
     */
    public static boolean active(ServerPlayer player, LanternSoulKind kind) {
        return player.m_6084_() && !player.m_5833_()
            && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
            && LanternSoulCarrierPolicy.active(player).stream()
                .anyMatch(source -> source.kind() == kind);
    }

    /**
     * Rejects in order: the player itself, failed m_6084_ or m_213877_ checks, a different m_9236_
     * value, m_7307_ in either direction, and MobUtil allies. Players then pass only if they are
     * not m_5833_, lack the f_35937_ flag and satisfy m_7099_. Any other entity passes only if it
     * implements Enemy, so a neutral mob is never hit.
     */
    public static boolean enemy(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.m_6084_() || target.m_213877_()
            || target.m_9236_() != player.m_9236_()
            || target.m_7307_(player) || player.m_7307_(target)) return false;
        if (MobUtil.areAllies(player, target)) return false;
        var owner = ServantAttackAttribution.of(target);
        // A servant attributed to this player is spared even when the ally checks above let it
        // through.
        if (owner != null && owner.owner() == player) return false;
        if (target instanceof ServerPlayer targetPlayer)
            return !targetPlayer.m_5833_()
                && !targetPlayer.m_150110_().f_35937_ && player.m_7099_(targetPlayer);
        return target instanceof Enemy;
    }

    public static void tick(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) {
            clear(player);
            return;
        }
        // The 36D bound is 6 squared, matching the 6D box growth. Each CURSED grant lasts 40,
        // twice the 20-count period, so a target that stays in range is cursed again before the
        // grant ends.
        if (player.f_19797_ % 20 == 0 && active(player, LanternSoulKind.CRONE)) {
            for (var target : player.m_9236_().m_6443_(LivingEntity.class,
        player.m_20191_().m_82400_(6D),
        entity -> player.m_20280_(entity) <= 36D && enemy(player, entity))) {
                LanternSoulHeresiarchEffects.supply(target, GoetyEffects.CURSED.get(), 40, 0, player);
            }
        }
        // Runs at counts 0, 40, 80 and so on. The 256D bound is 16 squared, matching the 16D box.
        if (player.f_19797_ % 40 == 0 && active(player, LanternSoulKind.MINISTER)) {
            LanternSoulHeresiarchEffects.supply(player, ModEffects.INSPIRATION.get(), 60, 1, player);
            for (var target : player.m_9236_().m_6443_(LivingEntity.class,
        player.m_20191_().m_82400_(16D),
        entity -> entity.m_6084_() && player.m_20280_(entity) <= 256D)) {
                // Only IServant targets are checked for attribution. Everything else goes straight
                // to the enemy test, and enemy already rejects this player's own servants.
                var owner = target instanceof IServant
                    ? ServantAttackAttribution.of(target) : null;
                if (owner != null && owner.owner() == player)
                    LanternSoulHeresiarchEffects.supply(target, ModEffects.INSPIRATION.get(), 60, 1, player);
                else if (enemy(player, target))
                    LanternSoulHeresiarchEffects.supply(target, MobEffects.f_19613_, 60, 1, player);
            }
        }
    }

    /**
     * tick calls this before returning when the player fails the m_6084_ or m_5833_ check, so the
     * key does not persist through that state.
     */
    public static void clear(ServerPlayer player) {
        player.getPersistentData().m_128473_("goeticlegacy:minister_combat_ticks");
    }
}
