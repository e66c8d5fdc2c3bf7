/*
 * Applies the rampaging scroll's server-side effects for a player who wears it in the
 * "goeticlegacy_scroll" curio slot. The player gets a 0.6 servant damage bonus, and that player's
 * servants lose 60% of their armor. When the item context reports the correction enabled, two more
 * effects apply: a short leeching effect kept topped up below 20% health, and hit damage scaled by
 * the attacker's missing health. Per-tick handlers reconcile the attribute modifiers by UUID. The
 * LEECHING map records which leeching effects were applied here, so the leave, logout and
 * server-stop handlers strip only those.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.List;
import java.util.Map;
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

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class RampagingScrollEffects {
    /**
     * Fixed id of the armor modifier put on servants, so livingTick and leave can find, compare
     * and remove it without touching other armor modifiers.
     */
    public static final UUID ARMOR = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a522");
    /**
     * Maps each entity to the lease for the leeching effect livingTick gave it. The weak keys let
     * an entity that is referenced nowhere else drop out without an explicit clear.
     */
    private static final Map<LivingEntity, LeechingLease> LEECHING = new WeakHashMap<>();

    private RampagingScrollEffects() {}

    /**
     * True when a RampagingScrollItem sits in the scroll curio slot; this alone gates the damage
     * and armor modifiers.
     */
    public static boolean equipped(final ServerPlayer player) {
        return ItemEffectQuery.curio(
            player,
            "goeticlegacy_scroll",
            stack -> stack.m_41720_() instanceof RampagingScrollItem
        ).isPresent();
    }

    /**
     * Narrower than equipped: the found item context must also report the correction enabled for
     * CORRECTION. Only this gates leeching and the missing-health damage bonus.
     */
    public static boolean corrected(final ServerPlayer player) {
        return ItemEffectQuery.curio(
            player,
            "goeticlegacy_scroll",
            stack -> stack.m_41720_() instanceof RampagingScrollItem
        ).map(context -> context.correctionEnabled(RampagingScrollItem.CORRECTION)).orElse(false);
    }

    /**
     * Keeps exactly one 0.6 ADDITION modifier under DAMAGE while the scroll is worn, and removes
     * it otherwise. A matching modifier is left in place, so repeated calls every tick do no
     * remove and add churn. Any other amount or operation under the same id is replaced.
     */
    public static void refresh(final ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
        if (attribute == null) return;

        if (!equipped(player)) {
            attribute.m_22120_(RampagingScrollItem.DAMAGE);
            return;
        }
        AttributeModifier current = attribute.m_22111_(RampagingScrollItem.DAMAGE);
        if (current != null
            && current.m_22218_() == 0.6
            && current.m_22217_() == AttributeModifier.Operation.ADDITION) return;
        attribute.m_22120_(RampagingScrollItem.DAMAGE);
        attribute.m_22118_(new AttributeModifier(
            RampagingScrollItem.DAMAGE,
            "rampaging_scroll_damage",
            0.6,
            AttributeModifier.Operation.ADDITION
        ));
    }

    @SubscribeEvent
    public static void playerTick(final TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase and only for server players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void livingTick(final LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        ServantAttackAttribution attack = ServantAttackAttribution.of(entity);
        // A player wearing the scroll is its own owner, but only as a non-servant, so it gets
        // leeching but not the armor cut.
        ServerPlayer owner = entity instanceof ServerPlayer player ? player : null;
        boolean servant = false;
        // A servant counts only if its attribution names a server player who also owns it
        // according to GoetyServantHelper; the owner's scroll then decides.
        if (attack != null
            && attack.owner() instanceof ServerPlayer servantOwner
            && GoetyServantHelper.isOwnedByPlayer(entity, servantOwner)) {
            owner = servantOwner;
            servant = true;
        }
        // An entity that is neither a player nor an attributed servant has no owner, so each tick
        // it loses the armor modifier and any lease-held leeching.
        boolean active = owner != null && equipped(owner);

        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        // MULTIPLY_TOTAL with -0.6 scales final armor by 0.4, so a servant with 10 armor ends with
        // 4.
        if (active && servant) {
            if (armor != null) {
                AttributeModifier previous = armor.m_22111_(ARMOR);
                if (previous == null
                    || previous.m_22218_() != -0.6
                    || previous.m_22217_() != AttributeModifier.Operation.MULTIPLY_TOTAL) {
                    armor.m_22120_(ARMOR);
                    armor.m_22118_(new AttributeModifier(
                        ARMOR,
                        "rampaging_scroll_armor",
                        -0.6,
                        AttributeModifier.Operation.MULTIPLY_TOTAL
                    ));
                }
            }
        } else if (armor != null) {
            // Every entity that is not an active servant, including the wearer, loses the
            // modifier, so unequipping restores servant armor on their next tick.
            armor.m_22120_(ARMOR);
        }

        // Below 20% health, keep a short leeching effect topped up
        if (active && corrected(owner) && !(entity.m_21233_() <= 0.0F)
            && !(entity.m_21223_() / entity.m_21233_() >= 0.2F)) {
            MobEffectInstance current = entity.m_21124_(GoetyEffects.LEECHING.get());
            LeechingLease owned = LEECHING.get(entity);
            // Drops the lease when the current effect is no longer the recorded one, or has grown
            // past amplifier 0, 40 ticks or the lease's remaining ticks.
            if (owned != null && !owned.owns(entity, current)) {
                LEECHING.remove(entity);
                owned = null;
            }
            // A leeching effect without a lease came from elsewhere and is left alone; an owned
            // one is left alone while it has more than 20 ticks to run.
            if (current != null && (owned == null || current.m_19557_() > 20)) {
                if (owned == null) {
                    LEECHING.remove(entity);
                }
            } else {
                // Grants 40 ticks at amplifier 0, without particles but with its icon.
                entity.m_7292_(new MobEffectInstance(GoetyEffects.LEECHING.get(), 40, 0, false, false, true));
                // Re-reads the effect because the instance stored on the entity is what later owns
                // checks compare by identity. For example, at tickCount 500 a 40-tick effect
                // leases until tick 540, and it is renewed once 20 or fewer ticks remain.
                current = entity.m_21124_(GoetyEffects.LEECHING.get());
                if (current != null) {
                    LEECHING.put(entity, new LeechingLease(current, (long) entity.f_19797_ + current.m_19557_()));
                }
            }
            // Returning here skips clearLeeching, which would otherwise strip the effect just
            // granted.
            return;
        }
        clearLeeching(entity);
    }

    @SubscribeEvent
    public static void hurt(final LivingHurtEvent event) {
        // Skips client-side events, zero, negative or non-finite amounts, thunder-chain hits and
        // dismissal damage.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getAmount() <= 0.0F || !Float.isFinite(event.getAmount())) return;
        if (ChainDamageSource.isThunderChain(event.getSource())) return;
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;

        // A hit dealt directly by a server player uses that player both for the correction check
        // and for the health ratio.
        ServerPlayer player = event.getSource().m_7639_() instanceof ServerPlayer direct ? direct : null;
        LivingEntity attacker = player;
        ServantAttackAttribution attack = ServantAttackAttribution.from(event.getSource());
        // For a servant's hit, the owner's scroll decides, but the servant's own health sets the
        // bonus.
        if (attack != null
            && attack.owner() instanceof ServerPlayer servantOwner
            && GoetyServantHelper.isOwnedByPlayer(attack.servant(), servantOwner)) {
            player = servantOwner;
            attacker = attack.servant();
        }
        if (player == null || attacker == null || !corrected(player) || attacker.m_21233_() <= 0.0F) return;

        // Damage grows with the attacker's missing health
        float missing = Math.max(0.0F, Math.min(1.0F, 1.0F - attacker.m_21223_() / attacker.m_21233_()));
        // With the attacker at 5 of 20 health, missing is 0.75, so a 10-point hit becomes 17.5.
        // The clamp keeps the factor between 1 and 2.
        event.setAmount(event.getAmount() * (1.0F + missing));
    }

    /**
     * Removes the effect only while the lease still owns it, so a leeching effect from another
     * source survives.
     */
    private static void clearLeeching(final LivingEntity entity) {
        LeechingLease owned = LEECHING.remove(entity);
        if (owned != null
            && owned.owns(entity, entity.m_21124_(GoetyEffects.LEECHING.get()))) {
            entity.m_21195_(GoetyEffects.LEECHING.get());
        }
    }

    @SubscribeEvent
    public static void leave(final EntityLeaveLevelEvent event) {
        // Stripping the armor modifier and the lease when an entity leaves the level keeps neither
        // tied to an entity that is gone.
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.m_9236_().f_46443_) return;
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        if (armor != null) armor.m_22120_(ARMOR);
        clearLeeching(entity);
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout removes only the player's damage modifier; the player's lease is cleared by
        // leave.
        if (event.getEntity() instanceof ServerPlayer player) {
            AttributeInstance attr = player.m_21051_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
            if (attr != null) {
                attr.m_22120_(RampagingScrollItem.DAMAGE);
            }
        }
    }

    @SubscribeEvent
    public static void stop(final ServerStoppedEvent event) {
        // Iterates a copy because clearLeeching removes map entries during the loop.
        for (LivingEntity entity : List.copyOf(LEECHING.keySet())) {
            clearLeeching(entity);
        }
        LEECHING.clear();
    }

    // Marks a leeching effect applied here, so only that one is ever removed
    private record LeechingLease(MobEffectInstance instance, long expiresAtTick) {
        /**
         * Ownership needs the very same instance, amplifier 0, a finite duration of at most 40 and
         * no more than the ticks left until expiresAtTick. For example, with expiry 540 and
         * tickCount 530, the duration must be 10 or less.
         */
        boolean owns(final LivingEntity entity, final MobEffectInstance current) {
            return current != null
                && current == this.instance
                && current.m_19564_() == 0
                && !current.m_267577_()
                && current.m_19557_() <= 40
                && current.m_19557_() <= this.expiresAtTick - entity.f_19797_;
        }
    }
}
