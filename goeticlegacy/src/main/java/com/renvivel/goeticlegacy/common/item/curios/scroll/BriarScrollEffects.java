/*
 * Applies briar scroll benefits, on the server, to a player wearing the scroll and to that
 * player's Goety servants. beneficiaryOwner maps an entity to the player whose scroll counts, and
 * carrier finds the scroll in that player's scroll curio slot. Each tick, refresh keeps one
 * max-health multiplier, keyed by HEALTH_MODIFIER, in step with config. The tick handler then adds
 * low-health healing, photosynthesis for wild servants and day-gated buffs for black beasts, while
 * the heal handler scales incoming healing. Death and logout strip the multiplier and clamp health
 * to the new maximum.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ally.BlackBeast;
import com.Polarice3.Goety.utils.MathHelper;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.ServantAffinity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class BriarScrollEffects {
    /**
     * A fixed id lets refresh and remove find and replace the same modifier instead of stacking a
     * new one on every tick.
     */
    public static final UUID HEALTH_MODIFIER = UUID.fromString("aefca284-a037-46d4-bae4-7214e7fda1aa");

    private BriarScrollEffects() {
    }

    /**
     * Empty when the player has no briar scroll in a "goeticlegacy_scroll" curio slot or when
     * ItemEffectQuery finds no match.
     */
    public static Optional<ItemEffectContext> carrier(Player player) {
        return ItemEffectQuery.curio(
                player,
                "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof BriarScrollItem);
    }

    /**
     * The player itself counts only when ItemEffectQuery.available passes. A servant counts only
     * when its true owner is a server player in the same level who passes that check, and
     * GoetyServantHelper confirms both the servant and the ownership. Any other case gives null.
     */
    public static ServerPlayer beneficiaryOwner(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return ItemEffectQuery.available(player) ? player : null;
        }
        if (entity instanceof IServant servant
                && servant.getTrueOwner() instanceof ServerPlayer owner
                && owner.m_9236_() == entity.m_9236_()
                && ItemEffectQuery.available(owner)
                && GoetyServantHelper.isAnyServant(entity)
                && GoetyServantHelper.isOwnedByPlayer(entity, owner)) {
            return owner;
        }
        return null;
    }

    /**
     * Adds the multiplier while the beneficiary is alive and carries the scroll, and takes it away
     * otherwise. This runs on the server only, and it skips entities that have no max-health
     * attribute.
     */
    public static void refresh(LivingEntity entity) {
        if (entity.m_9236_().f_46443_) {
            return;
        }
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health == null) {
            return;
        }
        ServerPlayer owner = beneficiaryOwner(entity);
        boolean preserveCurrentHealth = entity.m_6084_() && owner != null && carrier(owner).isPresent();
        if (preserveCurrentHealth) {
            double target = Config.read(Config.SCROLLS.briarMaxHealth);
            AttributeModifier current = health.m_22111_(HEALTH_MODIFIER);
            // The modifier is rebuilt only when its amount or operation differs from config, so an
            // unchanged setting costs one lookup per tick.
            if (current == null || current.m_22218_() != target
                    || current.m_22217_() != AttributeModifier.Operation.MULTIPLY_TOTAL) {
                if (current != null) {
                    health.m_22120_(HEALTH_MODIFIER);
                }
                // MULTIPLY_TOTAL scales by one plus the amount, so a target of 0.5 turns 20 max
                // health into 30. A target of 0 would change nothing, so no modifier is added.
                if (target != 0.0D) {
                    health.m_22118_(new AttributeModifier(
                            HEALTH_MODIFIER,
                            "goeticlegacy:briar_scroll/max_health",
                            target,
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
                // Lowering the config from 0.5 to 0.25 cuts a max of 30 to 25, so current health
                // of 30 is clamped to 25.
                if (entity.m_21223_() > entity.m_21233_()) {
                    entity.m_21153_(entity.m_21233_());
                }
            }
        } else if (health.m_22111_(HEALTH_MODIFIER) != null) {
            health.m_22120_(HEALTH_MODIFIER);
            if (entity.m_21223_() > entity.m_21233_()) {
                entity.m_21153_(entity.m_21233_());
            }
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Only players and IServant mobs can be beneficiaries, so all other mobs return before any
        // lookup.
        if (entity.m_9236_().f_46443_
                || !(entity instanceof Player || entity instanceof IServant)) {
            return;
        }
        // refresh only checks that the scroll is present, so the health multiplier applies even
        // when the correction is disabled.
        refresh(entity);
        ServerPlayer owner = beneficiaryOwner(entity);
        // The remaining effects need a live beneficiary whose scroll has
        // BriarScrollItem.CORRECTION enabled.
        if (owner == null || !entity.m_6084_()
                || carrier(owner)
                        .filter(carrier -> carrier.correctionEnabled(BriarScrollItem.CORRECTION))
                        .isEmpty()) {
            return;
        }
        // Timing uses the owner's tick count, so servants act on the same ticks as their owner.
        // Every 10 ticks it heals an entity below the threshold: with max 40 and threshold 0.3,
        // health under 12 qualifies, and a fraction of 0.1 heals 4.
        if (owner.f_19797_ % 10 == 0
                && entity.m_21223_() < entity.m_21233_()
                        * Config.read(Config.SCROLLS.briarLowHealthThreshold).floatValue()) {
            entity.m_5634_(entity.m_21233_() * Config.read(entity == owner
                    ? Config.SCROLLS.briarPlayerHealFraction
                    : Config.SCROLLS.briarServantHealFraction).floatValue());
        }

        // Only servants matching ServantAffinity.WILD get the rest, every 40 ticks. The owner
        // itself is excluded.
        if (entity == owner || owner.f_19797_ % 40 != 0
                || !ServantAffinity.WILD.matches(entity)) {
            return;
        }
        // The 200-tick duration is renewed every 40 ticks, so the effect stays active without
        // gaps. It is ambient, with particles hidden.
        entity.m_7292_(new MobEffectInstance(
                GoetyEffects.PHOTOSYNTHESIS.get(),
                200,
                Config.read(Config.SCROLLS.briarPhotosynthesisAmplifier),
                true,
                false));
        // Black beasts qualify when they are out of direct sunlight or it is raining, and only
        // once day time reaches briarBeastFirstDay converted to ticks.
        if (entity instanceof BlackBeast beast
                && (!MobUtil.isInSunlightNoChance(beast) || beast.m_9236_().m_46471_())
                && beast.m_9236_().m_8044_() >= MathHelper.minecraftDayToTicks(
                        Config.read(Config.SCROLLS.briarBeastFirstDay))) {
            // Past briarBeastHighDay the higher amplifiers apply. The 40-tick durations match the
            // 40-tick cadence, so the buffs lapse soon after the conditions stop holding.
            boolean greatBeast = beast.m_9236_().m_8044_() >= MathHelper.minecraftDayToTicks(
                    Config.read(Config.SCROLLS.briarBeastHighDay));
            beast.m_7292_(new MobEffectInstance(
                    MobEffects.f_19600_,
                    40,
                    Config.read(greatBeast
                            ? Config.SCROLLS.briarBeastHighStrengthAmplifier
                            : Config.SCROLLS.briarBeastStrengthAmplifier),
                    true,
                    false));
            beast.m_7292_(new MobEffectInstance(
                    MobEffects.f_19606_,
                    40,
                    Config.read(greatBeast
                            ? Config.SCROLLS.briarBeastHighResistanceAmplifier
                            : Config.SCROLLS.briarBeastResistanceAmplifier),
                    true,
                    false));
            beast.m_7292_(new MobEffectInstance(
                    MobEffects.f_19605_,
                    40,
                    Config.read(greatBeast
                            ? Config.SCROLLS.briarBeastHighRegenerationAmplifier
                            : Config.SCROLLS.briarBeastRegenerationAmplifier),
                    true,
                    false));
        }
    }

    /**
     * Lowest priority lets this multiply the amount after other listeners have changed it. Amounts
     * that are zero, negative or not finite are left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void heal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !entity.m_6084_()
                || event.getAmount() <= 0.0F
                || !Float.isFinite(event.getAmount())) {
            return;
        }
        ServerPlayer owner = beneficiaryOwner(entity);
        if (owner != null && carrier(owner).isPresent()) {
            event.setAmount(event.getAmount()
                    * Config.read(Config.SCROLLS.briarHealingMultiplier).floatValue());
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // A dead entity loses the multiplier at once, before the next refresh could do it.
        remove(event.getEntity());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        remove(player);
        // Servants lose the multiplier too, because it came from the leaving player's scroll.
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            if (servant instanceof IServant) {
                remove(servant);
            }
        }
    }

    /**
     * Removes the multiplier on the server and clamps health to the lowered maximum. It does
     * nothing when the modifier is absent.
     */
    private static void remove(LivingEntity entity) {
        if (entity.m_9236_().f_46443_) {
            return;
        }
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health != null && health.m_22111_(HEALTH_MODIFIER) != null) {
            health.m_22120_(HEALTH_MODIFIER);
            if (entity.m_21223_() > entity.m_21233_()) {
                entity.m_21153_(entity.m_21233_());
            }
        }
    }
}
