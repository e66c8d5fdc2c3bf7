/*
 * Applies the Rampaging scroll's effects from server-side Forge events. Each player tick
 * reconciles an additive modifier on the servant final-damage multiplier. Each living tick puts a
 * multiplicative armor penalty on the servants of an equipping owner and, with the correction
 * enabled, keeps a 40-tick leeching effect on a low-health owner or servant. Two weak-keyed
 * collections record what this class granted, so armor can be withdrawn after an unequip and only
 * its own leeching is cleared, leaving leeching from other sources in place. The hurt handler
 * scales outgoing damage by the attacker's missing health.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Rampaging scroll runtime: the additive {@link RampagingScrollItem#DAMAGE} modifier on
 *  {@link ModAttributes#SERVANT_FINAL_DAMAGE_MULTIPLIER} for equippers, an armor penalty on their owned
 *  servants, and the corrected-only low-health leeching ({@link #livingTick}) and missing-health damage
 *  bonus ({@link #hurt}). */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class RampagingScrollEffects {
    /**
     * Fixed id so the armor penalty is found and replaced rather than stacked; it differs from the
     * Nether scroll's ids.
     */
    public static final UUID ARMOR = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a522");
    /** Weak (GC-safe) record of entities THIS CLASS granted leeching, with the exact granted instance and its original expiry tick. */
    private static final Map<LivingEntity, LeechingLease> LEECHING = new WeakHashMap<>();
    /** Weak set of entities THIS CLASS granted the armor modifier to,
     *  so stale grants can be removed even after an unequip while still servant-tracked. */
    private static final Set<LivingEntity> ARMOR_GRANTED = Collections.newSetFromMap(new WeakHashMap<>());

    private RampagingScrollEffects() {
    }
    /**
     * Pins the exact effect instance this class added and the tick at which it should run out, so
     * later checks can tell it apart from leeching added or extended elsewhere.
     */
    private record LeechingLease(MobEffectInstance instance, long expiresAtTick) {
        boolean owns(LivingEntity entity, MobEffectInstance current) {
            // The lease counts as ours only while the live instance is the same object, at
            // amplifier 0, without the m_267577_ flag, with at most 40 ticks left and not past the
            // recorded expiry. For example, a grant at tick 1000 for 40 ticks records expiry 1040:
            // at tick 1030, 10 ticks left passes, while 40 ticks left after a refresh by another
            // source fails.
            return current != null && current == instance && current.m_19564_() == 0 && !current.m_267577_()
                    && current.m_19557_() <= 40
                    && current.m_19557_() <= expiresAtTick - entity.f_19797_;
        }
    }


    /**
     * True when the scroll curio slot holds a RampagingScrollItem, whatever the correction flag.
     */
    public static boolean equipped(ServerPlayer player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof RampagingScrollItem).isPresent();
    }

    /** Whether the equipped Rampaging scroll has its correction enabled for {@code player}. */
    public static boolean corrected(ServerPlayer player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof RampagingScrollItem)
                .map(context -> context.correctionEnabled(RampagingScrollItem.CORRECTION))
                .orElse(false);
    }

    public static void refresh(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
        if (attr == null) {
            return;
        }
        if (!equipped(player)) {
            attr.m_22120_(RampagingScrollItem.DAMAGE);
            return;
        }
        AttributeModifier current = attr.m_22111_(RampagingScrollItem.DAMAGE);
        // Same reconcile as in the Nether scroll's refresh: an unchanged ADDITION modifier at the
        // configured rampagingDamage stays, and anything else is removed and added again under the
        // DAMAGE id.
        if (current == null || current.m_22218_() != Config.<Double>read(Config.SCROLLS.rampagingDamage) || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
            attr.m_22120_(RampagingScrollItem.DAMAGE);
            attr.m_22118_(new AttributeModifier(RampagingScrollItem.DAMAGE, "rampaging_scroll_damage",
                    Config.<Double>read(Config.SCROLLS.rampagingDamage), AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        refresh(player);
    }

    /** Applies the servant armor penalty while the owner equips the scroll, and with the correction enabled
     *  keeps a short leeching effect on a low-health owner or servant. Only leeching granted by this class is
     *  re-applied (once it drops to 20 ticks or less) or cleared; foreign leeching is left alone. */
    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        // The isEmpty checks skip the weak-map lookups while nothing is tracked.
        boolean armorTracked = !ARMOR_GRANTED.isEmpty() && ARMOR_GRANTED.contains(entity);
        boolean leechTracked = !LEECHING.isEmpty() && LEECHING.containsKey(entity);
        // Skip entities that are neither players, tracked, nor possibly servants.
        if (!(entity instanceof ServerPlayer) && !armorTracked && !leechTracked
                && !GoetyServantHelper.isPossibleServant(entity)) {
            return;
        }
        // The servant armor penalty applies only on confirmed ownership.
        ServantAttackAttribution attribution = ServantAttackAttribution.of(entity);
        // A player controls its own leeching. An entity confirmed as a player's servant is
        // controlled by that owner instead, and only then counts as a servant for the armor
        // penalty.
        ServerPlayer controller = entity instanceof ServerPlayer owner ? owner : null;
        boolean servant = false;
        if (attribution != null && attribution.owner() instanceof ServerPlayer owner && GoetyServantHelper.isOwnedByPlayer(entity, owner)) {
            controller = owner;
            servant = true;
        }
        boolean entryActive = controller != null && equipped(controller);
        if (entryActive && servant) {
            AttributeInstance armour = entity.m_21051_(Attributes.f_22284_);
            if (armour != null) {
                AttributeModifier modifier = armour.m_22111_(ARMOR);
                // The penalty is negated and applied as MULTIPLY_TOTAL: with rampagingArmorPenalty
                // at 0.2 the amount is -0.2, and final armor is scaled by 0.8.
                double amount = -Config.<Double>read(Config.SCROLLS.rampagingArmorPenalty);
                if (modifier == null || modifier.m_22218_() != amount || modifier.m_22217_() != AttributeModifier.Operation.MULTIPLY_TOTAL) {
                    armour.m_22120_(ARMOR);
                    armour.m_22118_(new AttributeModifier(ARMOR, "rampaging_scroll_armor", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
                // Recorded even when the modifier already matched, so a later tick without an
                // equipped owner takes the removal branch.
                ARMOR_GRANTED.add(entity);
            }
        } else if (armorTracked) {
            // Only grants recorded by this class are withdrawn here; untracked entities are not
            // touched.
            ARMOR_GRANTED.remove(entity);
            AttributeInstance armour = entity.m_21051_(Attributes.f_22284_);
            if (armour != null) {
                armour.m_22120_(ARMOR);
            }
        }
        // Leeching needs an equipped, corrected controller and health below the configured
        // fraction: 6 of 20 health gives 0.3, which qualifies when rampagingLeechHealth is 0.5.
        // The max-health guard keeps the division from running on zero.
        if (!(entryActive && corrected(controller))
                || entity.m_21233_() <= 0.0F
                || entity.m_21223_() / entity.m_21233_() >= Config.<Double>read(Config.SCROLLS.rampagingLeechHealth)) {
            if (leechTracked) {
                clearLeeching(entity);
            }
            return;
        }
        MobEffectInstance leeching = entity.m_21124_(GoetyEffects.LEECHING.get());
        LeechingLease owned = LEECHING.get(entity);
        // A lease that no longer matches the live effect is dropped without removing that effect.
        if (owned != null && !owned.owns(entity, leeching)) {
            LEECHING.remove(entity);
            owned = null;
        }
        // Existing leeching is left alone if it is not ours or still has more than 20 ticks, so
        // other sources' effects are never overwritten and our own is only topped up near its end.
        if (leeching != null && (owned == null || leeching.m_19557_() > 20)) {
            if (owned == null && leechTracked) {
                LEECHING.remove(entity);
            }
            return;
        }
        // Adds a 40-tick, amplifier-0 leeching effect, then reads the effect back, because the
        // entity may keep its existing instance rather than this new object and the lease must
        // hold the one actually carried.
        entity.m_7292_(new MobEffectInstance(GoetyEffects.LEECHING.get(), 40, 0, false, false, true));
        MobEffectInstance granted = entity.m_21124_(GoetyEffects.LEECHING.get());
        if (granted != null) {
            // Expiry is the current tick count plus the granted duration, for example 1000 + 40 =
            // 1040.
            LEECHING.put(entity, new LeechingLease(granted, (long) entity.f_19797_ + granted.m_19557_()));
        }
    }

    /** Scales damage dealt by a corrected owner, or by that owner's servant, by the attacker's missing
     *  health fraction. */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Thunder-chain and dismissal damage are not scaled.
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F
                || !Float.isFinite(event.getAmount()) || ChainDamageSource.isThunderChain(event.getSource())
                || event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        ServerPlayer owner = event.getSource().m_7639_() instanceof ServerPlayer player ? player : null;
        LivingEntity attacker = owner;
        var servant = ServantAttackAttribution.from(event.getSource());
        // A confirmed servant hit replaces the direct-player attacker, so the servant's health,
        // not the owner's, sets the bonus.
        if (servant != null && servant.owner() instanceof ServerPlayer servantOwner && GoetyServantHelper.isOwnedByPlayer(servant.servant(), servantOwner)) {
            owner = servantOwner;
            attacker = servant.servant();
        }
        if (owner == null || attacker == null || !corrected(owner) || attacker.m_21233_() <= 0.0F) {
            return;
        }
        // The missing fraction is clamped to 0..1. An attacker at 5 of 20 health is missing 0.75,
        // so with rampagingMissingHealthDamage at 0.4 a 10-point hit becomes 10 × 1.3 = 13.
        float missing = Math.max(0.0F, Math.min(1.0F, 1.0F - attacker.m_21223_() / attacker.m_21233_()));
        event.setAmount((float) (event.getAmount() * (1.0 + missing * Config.<Double>read(Config.SCROLLS.rampagingMissingHealthDamage))));
    }

    private static void clearLeeching(LivingEntity entity) {
        if (LEECHING.isEmpty()) {
            return;
        }
        // Always removes the lease, but clears the effect only while the lease still owns it, so
        // leeching from other sources stays.
        LeechingLease owned = LEECHING.remove(entity);
        if (owned != null && owned.owns(entity, entity.m_21124_(GoetyEffects.LEECHING.get()))) {
            entity.m_21195_(GoetyEffects.LEECHING.get());
        }
    }

    /** Removes the armor penalty and any leeching granted by this class when an entity leaves the level. */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity entity && !entity.m_9236_().f_46443_) {
            if (!ARMOR_GRANTED.isEmpty()) {
                ARMOR_GRANTED.remove(entity);
            }
            // The armor modifier is removed by id whether or not the entity was tracked.
            AttributeInstance armour = entity.m_21051_(Attributes.f_22284_);
            if (armour != null) {
                armour.m_22120_(ARMOR);
            }
            clearLeeching(entity);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Strips the damage modifier on logout; refresh adds it again on the next tick while the
        // scroll is equipped.
        AttributeInstance attr = player.m_21051_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
        if (attr != null) {
            attr.m_22120_(RampagingScrollItem.DAMAGE);
        }
    }

    /** Clears granted leeching and all tracking state when the server stops. */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Iterates over a copy because clearLeeching removes entries from the map being walked;
        // the clears afterwards drop anything left.
        for (LivingEntity entity : List.copyOf(LEECHING.keySet())) {
            clearLeeching(entity);
        }
        LEECHING.clear();
        ARMOR_GRANTED.clear();
    }
}
