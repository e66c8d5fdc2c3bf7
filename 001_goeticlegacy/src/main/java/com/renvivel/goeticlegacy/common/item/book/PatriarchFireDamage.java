/*
 * Adjusts fire and hellfire damage through three Forge listeners whose priorities fix their order.
 * At HIGH on the attack event, a player with an active Patriarch book is spared fire-tagged damage
 * that is not hellfire. At HIGHEST on the damage event, hellfire against such a player is halved.
 * At LOWEST, withHellfireAddition adds a share of the target's max health when the attacking owner
 * has the correction, then doubles the total. attack and actor trace a hellfire source back to a
 * player owner, either directly or through a servant.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import javax.annotation.Nullable;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Patriarch hellfire handling. Players holding the book ignore ordinary fire and take half hellfire
 * damage. Hellfire attacks attributed to an owner with the correction enabled add 1.5% of the
 * target's max health and are then doubled.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PatriarchFireDamage {
    public static final double MAX_HEALTH_ADDITION = 0.015D;
    public static final double HELLFIRE_DEALT = 2.0D, HELLFIRE_TAKEN = 0.5D;
    private PatriarchFireDamage() {}

    public static boolean hellfire(@Nullable DamageSource source) {
        return source != null && !source.m_276093_(ModDamageSource.DISMISSED)
                && ModDamageSource.hellfireAttacks(source);
    }
    /**
     * Shared gate for all three listeners: a usable target, a non-null source not marked
     * DISMISSED, a positive finite amount, and no true-damage application in progress on the
     * target.
     */
    private static boolean eligibleEvent(LivingEntity target, DamageSource source, float amount) {
        return !target.m_9236_().f_46443_ && target.m_6084_() && !target.m_213877_() && source != null
                && !source.m_276093_(ModDamageSource.DISMISSED) && amount > 0.0F && Float.isFinite(amount)
                && !TrueDamageUtils.isApplyingTrueDamage(target);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ordinaryFire(LivingAttackEvent event) {
        if (event.isCanceled() || !eligibleEvent(event.getEntity(), event.getSource(), event.getAmount())) return;
        if (event.getEntity() instanceof Player owner && !hellfire(event.getSource())
                && event.getSource().m_269533_(DamageTypeTags.f_268745_) && PatriarchBookEffects.context(owner).isPresent())
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void defendHellfire(LivingDamageEvent event) {
        if (event.isCanceled() || !eligibleEvent(event.getEntity(), event.getSource(), event.getAmount())
                || !hellfire(event.getSource())) return;
        if (event.getEntity() instanceof Player owner && PatriarchBookEffects.context(owner).isPresent())
            event.setAmount((float) (event.getAmount() * HELLFIRE_TAKEN));
    }

    /**
     * Always writes the amount back, unchanged whenever withHellfireAddition declines.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void appendHellfire(LivingDamageEvent event) {
        event.setAmount(withHellfireAddition(event));
    }

    public static float withHellfireAddition(LivingDamageEvent event) {
        if (event.isCanceled() || !eligibleEvent(event.getEntity(), event.getSource(), event.getAmount())
                || !hellfire(event.getSource()) || !NightCubeSummonUtil.canProc(event.getSource()))
            return event.getAmount();
        Attack attack = attack(event.getSource());
        if (attack == null || attack.owner().m_9236_() != event.getEntity().m_9236_()
                || !PatriarchBookEffects.correction(attack.owner())) return event.getAmount();
        // Example: max health 40 gives an addition of 0.6, so 10 incoming becomes (10 + 0.6) × 2 =
        // 21.2. A book-holding player defender was already halved to 5 at HIGHEST and gets 0.3
        // here, ending at 10.6.
        double maxHealth = event.getEntity().m_21233_();
        if (!Double.isFinite(maxHealth) || maxHealth <= 0.0D) return event.getAmount();
        double addition = maxHealth * MAX_HEALTH_ADDITION;
        if (event.getEntity() instanceof Player defender && PatriarchBookEffects.context(defender).isPresent())
            addition *= HELLFIRE_TAKEN;
        double result = (event.getAmount() + addition) * HELLFIRE_DEALT;
        // A result that is not finite or exceeds the float range falls back to the unmodified
        // amount.
        return Double.isFinite(result) && result <= Float.MAX_VALUE ? (float) result : event.getAmount();
    }

    public record Attack(LivingEntity attacker, Player owner) {}

    /**
     * Direct-source checks come first, so a Hellfire or a projectile resolves to its owner. A
     * player as the direct source is skipped in favour of the cause. Non-hellfire sources give
     * null.
     */
    @Nullable public static Attack attack(DamageSource source) {
        if (!hellfire(source)) return null;
        Entity direct = source.m_7640_(), cause = source.m_7639_();
        if (direct instanceof Hellfire fire) return actor(fire.getOwner());
        if (direct instanceof Projectile projectile) return actor(projectile.m_19749_());
        if (direct instanceof LivingEntity living && !(living instanceof Player)) return actor(living);
        if (cause instanceof LivingEntity living) return actor(living);
        if (cause instanceof Hellfire fire) return actor(fire.getOwner());
        if (cause instanceof Projectile projectile) return actor(projectile.m_19749_());
        return null;
    }

    @Nullable private static Attack actor(@Nullable Entity entity) {
        // A player is its own owner; any other living entity counts only when
        // ServantAttackAttribution finds a servant and owner for it.
        if (!(entity instanceof LivingEntity living) || living.m_9236_().f_46443_ || living.m_213877_()) return null;
        if (living instanceof Player player) return new Attack(player, player);
        ServantAttackAttribution servant = ServantAttackAttribution.of(living);
        return servant == null ? null : new Attack(servant.servant(), servant.owner());
    }
}
