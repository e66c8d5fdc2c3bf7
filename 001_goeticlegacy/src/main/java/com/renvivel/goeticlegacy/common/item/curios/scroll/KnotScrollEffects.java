/*
 * Ties a necromancy spell-damage bonus and an on-hit weakening to a KnotScrollItem worn in the
 * NamelessScrollItem.SLOT curio slot. At the end of every player tick, refresh adds the
 * SPELL_MODIFIER bonus while carrier finds the scroll and removes it otherwise. Logout and death
 * strip the bonus through remove. Hurt events are traced back to a player, either directly or
 * through ServantAttackAttribution. When that owner's scroll has CORRECTION enabled,
 * applyWeakening may lower several of the victim's attributes, all under the shared
 * WEAKEN_MODIFIER UUID.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.AttributeReductionUtil;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class KnotScrollEffects {
    /**
     * Added as a flat ADDITION amount to the necromancy entry of the spell-school multipliers.
     * KnotScrollItem's tooltip also reads it, so both show this one value.
     */
    public static final double SPELL_DAMAGE_BONUS = 0.75D;
    /**
     * A fixed UUID lets refresh find the exact modifier it placed, skip adding it again, and
     * remove it later.
     */
    public static final UUID SPELL_MODIFIER =
        UUID.fromString("1d4828ee-7508-4c3f-8db1-a4c63b6fc234");

    /**
     * One UUID for every attribute reduced in applyWeakening, passed to AttributeReductionUtil on
     * each call.
     */
    public static final UUID WEAKEN_MODIFIER =
        UUID.fromString("1d4828ee-7508-4c3f-8db1-a4c63b6fc235");

    private KnotScrollEffects() {
    }

    /**
     * Looks only in the scroll curio slot, so a KnotScrollItem held anywhere else gives no effect.
     * Callers treat an empty Optional as not carrying.
     */
    public static Optional<ItemEffectContext> carrier(Player player) {
        return ItemEffectQuery.curio(player, NamelessScrollItem.SLOT,
            itemStack -> itemStack.m_41720_() instanceof KnotScrollItem);
    }

    /**
     * Unlike carrier, this also requires pursuitEnabled on the stack, so a scroll toggled off by
     * use yields false here.
     */
    public static boolean blocksPursuit(Player player) {
        return ItemEffectQuery.curio(player, NamelessScrollItem.SLOT,
            itemStack -> itemStack.m_41720_() instanceof KnotScrollItem
                && KnotScrollItem.pursuitEnabled(itemStack)).isPresent();
    }

    /**
     * Can be called repeatedly. With the scroll present it adds the modifier only when the
     * m_22111_ lookup finds none; without it, it removes by UUID. KnotScrollItem.onUnequip relies
     * on this.
     */
    public static void refresh(Player player) {
        // Nothing changes while the f_46443_ flag of the player's m_9236_() is set.
        if (player.m_9236_().f_46443_) {
            return;
        }
        AttributeInstance attribute = player.m_21051_(ModAttributes
            .SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("necromancy").get());

        // A player without the necromancy multiplier attribute gets no bonus and no error.
        if (attribute == null) {
            return;
        }

        if (carrier(player).isPresent()) {
            if (attribute.m_22111_(SPELL_MODIFIER) == null) {
                attribute.m_22118_(new AttributeModifier(
                    SPELL_MODIFIER,
                    "goeticlegacy:knot_scroll/necromancy_spell_damage",
                    SPELL_DAMAGE_BONUS,
                    AttributeModifier.Operation.ADDITION));
            }
            return;
        }

        attribute.m_22120_(SPELL_MODIFIER);
    }

    /**
     * Unlike refresh, this removes the modifier without consulting carrier or the f_46443_ flag.
     * It serves the logout and death paths.
     */
    private static void remove(Player player) {
        AttributeInstance attribute = player.m_21051_(
            ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("necromancy")
                .get());
        if (attribute != null) {
            attribute.m_22120_(SPELL_MODIFIER);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs refresh, so the check happens once per player tick rather than
        // twice.
        if (event.phase == TickEvent.Phase.END) {
            refresh(event.player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        remove(event.getEntity());
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().f_46443_
            && event.getEntity() instanceof Player player) {
            remove(player);
        }
    }

    @SubscribeEvent
    public static void hit(LivingHurtEvent event) {
        // Zero, negative, infinite and NaN amounts, thunder chain damage and DISMISSED damage
        // never lead to weakening.
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F
            || !Float.isFinite(event.getAmount())
            || ChainDamageSource.isThunderChain(event.getSource())
            || event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }

        Player owner;
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            owner = player;
        } else {
            // A non-player source counts only when ServantAttackAttribution maps it to an owner; a
            // null result ends the handler.
            ServantAttackAttribution attack =
                ServantAttackAttribution.from(event.getSource());
            if (attack == null) {
                return;
            }
            owner = attack.owner();
        }

        // The owner and victim must share m_9236_(), and the owner cannot be the victim. The
        // owner's carried scroll must also report CORRECTION enabled through its
        // ItemEffectContext.
        if (owner.m_9236_() != event.getEntity().m_9236_()
            || owner == event.getEntity()
            || carrier(owner).filter(context -> context.correctionEnabled(
                KnotScrollItem.CORRECTION)).isEmpty()) {
            return;
        }

        // Weakening happens only when owner.m_217043_().m_188501_() returns a value below 0.60F.
        if (owner.m_217043_().m_188501_() < 0.60F) {
            applyWeakening(event.getEntity());
        }
    }

    public static void applyWeakening(LivingEntity target) {
        // Every call passes the same WEAKEN_MODIFIER. The f_22283_ and f_22276_ calls below pass
        // 0.005F and 0.06F, half the 0.01F and 0.12F used for the four attributes in this loop.
        for (Attribute attribute : new Attribute[] {
            Attributes.f_22281_, Attributes.f_22279_,
            Attributes.f_22284_, Attributes.f_22285_
        }) {
            AttributeReductionUtil.apply(target, attribute, 0.01F, 0.12F,
                WEAKEN_MODIFIER);
        }

        AttributeReductionUtil.apply(target, Attributes.f_22283_, 0.005F,
            0.06F, WEAKEN_MODIFIER);

        // Both values are read before the reduction so the ratio can be restored afterwards.
        float previousMax = target.m_21233_();
        float previousHealth = target.m_21223_();
        AttributeReductionUtil.apply(target, Attributes.f_22276_, 0.005F,
            0.06F, WEAKEN_MODIFIER);

        // Keep the health fraction when the maximum health shrinks
        if (previousMax > 0.0F && target.m_21233_() < previousMax) {
            // Example: m_21233_ falls from 20 to 18.8 while m_21223_ was 15, so m_21153_ receives
            // min(18.8, 15 * 18.8 / 20) = 14.1. The previousMax > 0 guard prevents a division by
            // zero.
            target.m_21153_(Math.min(target.m_21233_(),
                previousHealth * target.m_21233_() / previousMax));
        }
    }
}
