/*
 * Implements the knot scroll: while a KnotScrollItem sits in the goeticlegacy_scroll curio slot,
 * an additive modifier is kept on the necromancy spell-school damage multiplier attribute. That
 * modifier is refreshed at the end of each player tick and removed on logout and death. When the
 * item's correction is on, damage dealt by the wearer, or by a servant attributed to the wearer,
 * may on a configured chance weaken the target through AttributeReductionUtil, all under the one
 * WEAKEN_MODIFIER id. blocksPursuit exposes a separate per-stack pursuit flag.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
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
    public static final double SPELL_DAMAGE_BONUS = 0.75D;
    public static final UUID SPELL_MODIFIER = UUID.fromString(
        "1d4828ee-7508-4c3f-8db1-a4c63b6fc234"
    );
    public static final UUID WEAKEN_MODIFIER = UUID.fromString(
        "1d4828ee-7508-4c3f-8db1-a4c63b6fc235"
    );

    private KnotScrollEffects() {
    }

    public static Optional<ItemEffectContext> carrier(Player player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll",
            stack -> stack.m_41720_() instanceof KnotScrollItem);
    }

    /**
     * Unlike carrier, the stack filter also requires the pursuit flag, so a scroll in the slot
     * with that flag off does not count.
     */
    public static boolean blocksPursuit(Player player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll",
            stack -> stack.m_41720_() instanceof KnotScrollItem
                && KnotScrollItem.pursuitEnabled(stack)).isPresent();
    }

    public static void refresh(Player player) {
        if (player.m_9236_().f_46443_) return;
        var attribute = player.m_21051_(
            ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("necromancy").get()
        );
        if (attribute == null) return;
        if (carrier(player).isPresent()) {
            var current = attribute.m_22111_(SPELL_MODIFIER);
            // Rebuilt only when missing or when its amount or operation differs from config, so an
            // unchanged modifier is left in place each tick; the old one is removed first so the
            // same UUID can be reused.
            if (current == null
                || current.m_22218_() != Config.read(Config.SCROLLS.knotSpellDamage)
                || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
                attribute.m_22120_(SPELL_MODIFIER);
                attribute.m_22118_(new AttributeModifier(
                    SPELL_MODIFIER,
                    "goeticlegacy:knot_scroll/necromancy_spell_damage",
                    Config.read(Config.SCROLLS.knotSpellDamage),
                    AttributeModifier.Operation.ADDITION
                ));
            }
        } else {
            attribute.m_22120_(SPELL_MODIFIER);
        }
    }

    /**
     * Unlike refresh, this removes without the carrier or level check; logout and death use it.
     */
    private static void remove(Player player) {
        var attribute = player.m_21051_(
            ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("necromancy").get()
        );
        if (attribute != null) attribute.m_22120_(SPELL_MODIFIER);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) refresh(event.player);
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
        // Zero, negative and non-finite damage, thunder chains and dismissals never trigger
        // weakening.
        if (event.getEntity().m_9236_().f_46443_
            || event.getAmount() <= 0F
            || !Float.isFinite(event.getAmount())
            || ChainDamageSource.isThunderChain(event.getSource())
            || event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        Player owner;
        // A direct ServerPlayer attacker owns the hit. Otherwise the source must map to a servant
        // attack, and its owner is used with no further ownership check.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            owner = player;
        } else {
            var attack = ServantAttackAttribution.from(event.getSource());
            if (attack == null) return;
            owner = attack.owner();
        }
        // Skips targets in a different level, self-hits, and owners whose scroll is missing or has
        // the knot correction off.
        if (owner.m_9236_() != event.getEntity().m_9236_() || owner == event.getEntity()
            || carrier(owner).filter(context ->
                context.correctionEnabled(KnotScrollItem.CORRECTION)).isEmpty()) {
            return;
        }
        // One random float is drawn per eligible hit and compared with the configured chance, so a
        // chance of 0.25 weakens about one hit in four.
        if (owner.m_217043_().m_188501_()
            < Config.read(Config.SCROLLS.knotWeakeningChance).floatValue()) {
            applyWeakening(event.getEntity());
        }
    }

    /**
     * Four attributes use the ordinary step and cap. Attributes.f_22283_ and the max-health
     * attribute use the vital step and cap, and every reduction goes through the same
     * WEAKEN_MODIFIER id.
     */
    public static void applyWeakening(LivingEntity target) {
        for (Attribute attribute : new Attribute[] {
            Attributes.f_22281_,
            Attributes.f_22279_,
            Attributes.f_22284_,
            Attributes.f_22285_
        }) {
            AttributeReductionUtil.apply(
                target,
                attribute,
                Config.read(Config.SCROLLS.knotWeakeningStep).floatValue(),
                Config.read(Config.SCROLLS.knotWeakeningCap).floatValue(),
                WEAKEN_MODIFIER
            );
        }
        AttributeReductionUtil.apply(
            target,
            Attributes.f_22283_,
            Config.read(Config.SCROLLS.knotVitalWeakeningStep).floatValue(),
            Config.read(Config.SCROLLS.knotVitalWeakeningCap).floatValue(),
            WEAKEN_MODIFIER
        );
        float previousMax = target.m_21233_();
        float previousHealth = target.m_21223_();
        AttributeReductionUtil.apply(
            target,
            Attributes.f_22276_,
            Config.read(Config.SCROLLS.knotVitalWeakeningStep).floatValue(),
            Config.read(Config.SCROLLS.knotVitalWeakeningCap).floatValue(),
            WEAKEN_MODIFIER
        );
        // keep the health ratio when max health shrinks
        if (previousMax > 0F && target.m_21233_() < previousMax) {
            // If max health drops from 40 to 30 with 20 health, health becomes 20*30/40 = 15, and
            // the min keeps the result from going above the new max. Nothing changes when max did
            // not drop or was 0, which also avoids a division by zero.
            target.m_21153_(Math.min(
                target.m_21233_(),
                previousHealth * target.m_21233_() / previousMax
            ));
        }
    }
}
