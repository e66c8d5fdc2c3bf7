/*
 * Handles Hellfire damage for Patriarch book holders across three event stages. At HIGH on
 * LivingAttackEvent, fire-tagged hits that are not Hellfire are cancelled for players with a
 * Patriarch context. At HIGHEST on LivingDamageEvent, Hellfire hits on such players are scaled by
 * patriarchHellfireTaken. At LOWEST, Hellfire hits whose attacker's owner has the Patriarch
 * correction gain a share of the victim's max health, and then the whole amount is multiplied.
 * attack() and actor() trace the damage back to a player or servant and its owning player.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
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

/** Patriarch hellfire reduction and max-health Hellfire augmentation. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PatriarchFireDamage {
    public static final double MAX_HEALTH_ADDITION = 0.015;
    public static final double HELLFIRE_DEALT = 2.0;
    public static final double HELLFIRE_TAKEN = 0.5;

    private PatriarchFireDamage() {}

    /** True for non-dismissed Hellfire attack sources. */
    public static boolean hellfire(@Nullable DamageSource source) {
        // Null and dismissed sources are rejected before hellfireAttacks is asked.
        return source != null
                && !source.m_276093_(ModDamageSource.DISMISSED)
                && ModDamageSource.hellfireAttacks(source);
    }

    /**
     * Shared gate for all three handlers. It requires server side, a target that passes m_6084_
     * and fails m_213877_, a source that is present and not dismissed, a positive finite amount
     * (NaN fails isFinite), and no true damage being applied to the target.
     */
    private static boolean eligibleEvent(LivingEntity target, DamageSource source, float amount) {
        return !target.m_9236_().f_46443_
                && target.m_6084_()
                && !target.m_213877_()
                && source != null
                && !source.m_276093_(ModDamageSource.DISMISSED)
                && amount > 0 && Float.isFinite(amount)
                && !TrueDamageUtils.isApplyingTrueDamage(target);
    }

    /**
     * Cancelling at the attack stage stops the hit before any damage event for it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ordinaryFire(LivingAttackEvent event) {
        if (event.isCanceled() || !eligibleEvent(event.getEntity(), event.getSource(), event.getAmount())) return;
        // Hellfire is exempt even when it carries tag f_268745_, so it goes on to defendHellfire
        // instead of being blocked.
        if (event.getEntity() instanceof Player player
                && !hellfire(event.getSource())
                && event.getSource().m_269533_(DamageTypeTags.f_268745_)
                && PatriarchBookEffects.context(player).isPresent()) event.setCanceled(true);
    }

    /**
     * HIGHEST priority makes the reduction land before appendHellfire at LOWEST, which then sees
     * the reduced amount. With a taken factor of 0.5, 10 damage becomes 5.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void defendHellfire(LivingDamageEvent event) {
        if (event.isCanceled() || !eligibleEvent(event.getEntity(), event.getSource(), event.getAmount())
                || !hellfire(event.getSource())) return;
        if (event.getEntity() instanceof Player player && PatriarchBookEffects.context(player).isPresent())
            event.setAmount((float) (event.getAmount() * Config.read(Config.BOOKS.patriarchHellfireTaken)));
    }

    /**
     * Always writes the amount back. When the addition doesn't apply, withHellfireAddition returns
     * the current amount, so the write changes nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void appendHellfire(LivingDamageEvent event) {
        event.setAmount(withHellfireAddition(event));
    }

    /**
     * Returns the damage with the max-health Hellfire addition and multiplier applied,
     * or the unchanged amount when the addition does not apply.
     */
    public static float withHellfireAddition(LivingDamageEvent event) {
        if (event.isCanceled() || !eligibleEvent(event.getEntity(), event.getSource(), event.getAmount())
                || !hellfire(event.getSource())) return event.getAmount();
        // Sources that NightCubeSummonUtil says may not proc keep their amount.
        if (!NightCubeSummonUtil.canProc(event.getSource())) return event.getAmount();
        var attack = attack(event.getSource());
        // The owner must be in the same level object as the victim and must hold the Patriarch
        // correction.
        if (attack == null || attack.owner().m_9236_() != event.getEntity().m_9236_()
                || !PatriarchBookEffects.correction(attack.owner())) return event.getAmount();
        double maximum = event.getEntity().m_21233_();
        // A non-finite or non-positive max health would give a useless addition, so the amount is
        // kept.
        if (!Double.isFinite(maximum) || maximum <= 0) return event.getAmount();
        // Worked example: with max health 40 and a rate of 0.015, extra is 0.6. For a Patriarch
        // victim with a taken factor of 0.5, extra becomes 0.3. With base 5 and a multiplier of
        // 2.0, the result is (5 + 0.3) × 2 = 10.6.
        double extra = maximum * Config.read(Config.BOOKS.patriarchMaxHealthDamage);
        // Only the extra is reduced here, because defendHellfire already reduced the base for such
        // victims.
        if (event.getEntity() instanceof Player victim && PatriarchBookEffects.context(victim).isPresent())
            extra *= Config.read(Config.BOOKS.patriarchHellfireTaken);
        double amount = (event.getAmount() + extra) * Config.read(Config.BOOKS.patriarchHellfireMultiplier);
        // A non-finite result, or one too large for a float, falls back to the current amount
        // instead of becoming infinity.
        return Double.isFinite(amount) && amount <= Float.MAX_VALUE ? (float) amount : event.getAmount();
    }

    /**
     * Owner/attacker pair for Hellfire damage.
     *
     * @param attacker servant or player the attack is attributed to
     * @param owner    player owning the attacker
     */
    public record Attack(LivingEntity attacker, Player owner) {}

    /**
     * Resolves Hellfire through the direct entity, then the causing entity. Servant lookup
     * failure returns null.
     *
     * @param source damage source to resolve
     * @return attribution, or null for non-Hellfire, dismissed, or unresolved sources
     */
    @Nullable
    public static Attack attack(DamageSource source) {
        // Non-Hellfire and dismissed sources resolve to null.
        if (!hellfire(source)) return null;
        Entity direct = source.m_7640_();
        Entity cause = source.m_7639_();
        // The direct entity is checked first: a Hellfire through its owner, any other projectile
        // through m_19749_, and a non-player living entity as itself. A player as the direct
        // entity falls through to the cause.
        if (direct instanceof Hellfire hellfire) return actor(hellfire.getOwner());
        if (direct instanceof Projectile projectile) return actor(projectile.m_19749_());
        if (direct instanceof LivingEntity entity && !(entity instanceof Player)) return actor(entity);
        // For the cause, any living entity is accepted, players included, then Hellfire and
        // projectile causes. Nothing matching gives null.
        if (cause instanceof LivingEntity entity) return actor(entity);
        if (cause instanceof Hellfire hellfire) return actor(hellfire.getOwner());
        if (cause instanceof Projectile projectile) return actor(projectile.m_19749_());
        return null;
    }

    @Nullable
    private static Attack actor(@Nullable Entity entity) {
        // Null, non-living, client-side and m_213877_ entities give null.
        if (!(entity instanceof LivingEntity living) || living.m_9236_().f_46443_ || living.m_213877_()) return null;
        // A player is both its own attacker and its own owner.
        if (living instanceof Player player) return new Attack(player, player);
        ServantAttackAttribution servant = ServantAttackAttribution.of(living);
        // Any other entity counts only if ServantAttackAttribution resolves it. The attacker is
        // then taken from the attribution's servant().
        return servant == null ? null : new Attack(servant.servant(), servant.owner());
    }
}
