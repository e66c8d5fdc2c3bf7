/*
 * Gives a player wearing the Briar scroll curio, and that player's servants, a 20% max-health
 * multiplier and 1.5x incoming healing on the server. Each living tick of a player or servant
 * calls refresh, which resolves the beneficiary owner and adds or removes the health modifier.
 * When the scroll's correction is enabled, the same tick also heals at low health and periodically
 * buffs wild-affinity servants. Death and logout strip the modifier and clamp health back under
 * the lowered maximum.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ally.BlackBeast;
import com.Polarice3.Goety.utils.MathHelper;
import com.Polarice3.Goety.utils.MobUtil;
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
     * The fixed id lets refresh and remove find, test and delete the same max-health modifier
     * across ticks.
     */
    public static final UUID HEALTH_MODIFIER = UUID.fromString("aefca284-a037-46d4-bae4-7214e7fda1aa");

    private BriarScrollEffects() {
    }

    public static Optional<ItemEffectContext> carrier(final Player player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof BriarScrollItem);
    }

    /**
     * Returns the player whose scroll counts for this entity, or null. A player counts only for
     * itself; a servant counts only when its true owner is an available server player in the same
     * level and the helper confirms that player owns it.
     */
    public static ServerPlayer beneficiaryOwner(final LivingEntity entity) {
        if (entity instanceof ServerPlayer owner) {
            return ItemEffectQuery.available(owner) ? owner : null;
        }
        if (entity instanceof IServant servant && servant.getTrueOwner() instanceof ServerPlayer owner && owner.m_9236_() == entity.m_9236_()
                && ItemEffectQuery.available(owner) && GoetyServantHelper.isAnyServant(entity)
                && GoetyServantHelper.isOwnedByPlayer(entity, owner)) return owner;
        return null;
    }

    /**
     * The modifier is added only when it is missing, so a player with 20 max health goes to 24
     * once rather than stacking each tick. When inactive the modifier is removed and any health
     * above the new maximum is cut down, e.g. 24 health back to 20.
     */
    public static void refresh(final LivingEntity entity) {
        if (entity.m_9236_().f_46443_) return;
        AttributeInstance attribute = entity.m_21051_(Attributes.f_22276_);
        if (attribute == null) return;
        ServerPlayer owner = beneficiaryOwner(entity);
        boolean active = entity.m_6084_() && owner != null && carrier(owner).isPresent();
        if (active) {
            if (attribute.m_22111_(HEALTH_MODIFIER) == null) {
                attribute.m_22118_(new AttributeModifier(HEALTH_MODIFIER, "goeticlegacy:briar_scroll/max_health",
                        0.20D, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        } else if (attribute.m_22111_(HEALTH_MODIFIER) != null) {
            attribute.m_22120_(HEALTH_MODIFIER);
            if (entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
        }
    }

    @SubscribeEvent
    public static void tick(final LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !(entity instanceof Player || entity instanceof IServant)) return;
        refresh(entity);
        ServerPlayer owner = beneficiaryOwner(entity);
        // Everything below needs a living beneficiary whose carried scroll has the Briar
        // correction enabled.
        if (owner == null || !entity.m_6084_() || carrier(owner).filter(c -> c.correctionEnabled(BriarScrollItem.CORRECTION)).isEmpty()) return;
        // Timing follows the owner's tick count, so an owner and all its servants trigger on the
        // same ticks. Below a quarter of max health this heals every 10 ticks: an owner at 24 max
        // heals 0.72, a servant at 40 max heals 3.2.
        if (owner.f_19797_ % 10 == 0 && entity.m_21223_() < entity.m_21233_() * 0.25F) {
            entity.m_5634_(entity.m_21233_() * (entity == owner ? 0.03F : 0.08F));
        }
        // Only servants that match the wild affinity continue, and only every 40 owner ticks; the
        // owner itself stops here.
        if (entity == owner || owner.f_19797_ % 40 != 0 || !ServantAffinity.WILD.matches(entity)) return;
        entity.m_7292_(new MobEffectInstance(GoetyEffects.PHOTOSYNTHESIS.get(), 200, 3, true, false));
        // A black beast gets three extra short effects only when it is not in sunlight or the
        // level's m_46471_ check holds, and only once the level time reaches 50 days in ticks;
        // from 100 days each amplifier rises by one.
        if (entity instanceof BlackBeast beast && (!MobUtil.isInSunlightNoChance(beast) || beast.m_9236_().m_46471_())
                && beast.m_9236_().m_8044_() >= MathHelper.minecraftDayToTicks(50)) {
            boolean legendary = beast.m_9236_().m_8044_() >= MathHelper.minecraftDayToTicks(100);
            beast.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, legendary ? 3 : 2, true, false));
            beast.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, legendary ? 2 : 1, true, false));
            beast.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, legendary ? 2 : 1, true, false));
        }
    }

    /**
     * Lowest priority runs this after other listeners have set the amount, so the 1.5x applies to
     * the final value: a heal of 4 becomes 6. Zero, negative and non-finite amounts are left
     * unchanged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void heal(final LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || event.getAmount() <= 0.0F || !Float.isFinite(event.getAmount())) return;
        ServerPlayer owner = beneficiaryOwner(entity);
        if (owner != null && carrier(owner).isPresent()) event.setAmount(event.getAmount() * 1.5F);
    }

    @SubscribeEvent
    public static void death(final LivingDeathEvent event) {
        remove(event.getEntity());
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        remove(player);
        // The leaving player's servants are stripped as well, but only those the helper returns
        // that are IServant instances.
        for (var servant : GoetyServantHelper.getServants(player)) {
            if (servant instanceof IServant) remove(servant);
        }
    }

    private static void remove(final LivingEntity entity) {
        if (entity.m_9236_().f_46443_) return;
        AttributeInstance attribute = entity.m_21051_(Attributes.f_22276_);
        if (attribute != null && attribute.m_22111_(HEALTH_MODIFIER) != null) {
            attribute.m_22120_(HEALTH_MODIFIER);
            if (entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
        }
    }
}
