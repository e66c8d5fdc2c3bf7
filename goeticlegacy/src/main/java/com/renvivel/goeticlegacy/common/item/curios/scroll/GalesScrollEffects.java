/*
 * Applies the Gales scroll's two bonuses for players wearing GalesScrollItem in the scroll slot. A
 * per-tick refresh keeps a fixed wind spell damage modifier on the player only while they are
 * alive and equipped, and logout removes it. The hurt handler scales damage by the height gap
 * between attacker and victim. It uses resolve to trace direct player hits, servant hits and
 * player-fired projectiles back to an owning player, and valid to require that both share the
 * victim's level. The chain lightning handler reuses resolve, valid and Attack.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GalesScrollEffects {
    public static final double SPELL_DAMAGE_BONUS = 0.5D;
    /**
     * A fixed UUID lets the modifier be found and replaced rather than stacked again each tick.
     */
    public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a534");

    private GalesScrollEffects() {
    }

    public static boolean equipped(ServerPlayer player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof GalesScrollItem)
            .isPresent();
    }

    /**
     * Removes the modifier when the player is dead or not wearing the scroll. Otherwise it keeps
     * an existing modifier with the same amount and operation and rebuilds it only when either
     * differs. Players lacking the wind multiplier attribute are skipped.
     */
    public static void refresh(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("wind").get());
        if (attribute == null) {
            return;
        }
        if (!player.m_6084_() || !equipped(player)) {
            attribute.m_22120_(SPELL_DAMAGE);
            return;
        }

        AttributeModifier current = attribute.m_22111_(SPELL_DAMAGE);
        if (current != null
            && current.m_22218_() == SPELL_DAMAGE_BONUS
            && current.m_22217_() == AttributeModifier.Operation.ADDITION) {
            return;
        }
        attribute.m_22120_(SPELL_DAMAGE);
        attribute.m_22118_(new AttributeModifier(
            SPELL_DAMAGE,
            "gales_scroll_wind_spell_damage",
            SPELL_DAMAGE_BONUS,
            AttributeModifier.Operation.ADDITION
        ));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // END phase and server players only, so refresh runs once per player per tick.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AttributeInstance attribute = player.m_21051_(
                ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("wind").get()
            );
            if (attribute != null) {
                // If the player returns still wearing the scroll, the next tick refresh adds the
                // modifier again.
                attribute.m_22120_(SPELL_DAMAGE);
            }
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Skips client side, non-positive or non-finite damage, dismissed damage, and
        // thunder-chain hits, so chain hops are not scaled by height again.
        if (
            event.getEntity().m_9236_().f_46443_
                || event.getAmount() <= 0
                || !Float.isFinite(event.getAmount())
                || event.getSource().m_276093_(ModDamageSource.DISMISSED)
                || ChainDamageSource.isThunderChain(event.getSource())
        ) {
            return;
        }

        Attack attack = resolve(event.getSource());
        if (!valid(attack, event.getEntity())) {
            return;
        }
        // The owning player, not the servant, must wear the scroll with its CORRECTION enabled.
        if (ItemEffectQuery.curio(attack.owner(), "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof GalesScrollItem)
            .filter(context -> context.correctionEnabled(GalesScrollItem.CORRECTION))
            .isEmpty()) {
            return;
        }

        // Bonus grows with the height difference, capped at +200%.
        double difference = Math.abs(attack.attacker().m_20186_() - event.getEntity().m_20186_());
        if (!Double.isFinite(difference)) {
            return;
        }
        // Every 12 blocks of height gap adds 100%: a 6 block gap gives x1.5, and 24 blocks or more
        // gives x3.
        event.setAmount((float)(event.getAmount() * (1 + Math.min(difference / 12, 2))));
    }

    /**
     * Accepts null. Fails if the attacker has been removed, or if either the attacker or the owner
     * is in a different level from the target.
     */
    static boolean valid(@Nullable Attack attack, LivingEntity target) {
        return attack != null
            && !attack.attacker().m_213877_()
            && attack.attacker().m_9236_() == target.m_9236_()
            && attack.owner().m_9236_() == target.m_9236_();
    }

    @Nullable
    static Attack resolve(DamageSource source) {
        // Order matters. A causing entity that is a server player attacks for itself; next,
        // servant attribution with a player owner is tried; any other living causer then yields
        // null. Otherwise the causer, or failing that the direct entity, counts only if it is a
        // projectile owned by a server player.
        Entity explicit = source.m_7639_();
        if (explicit instanceof ServerPlayer player) {
            return new Attack(player, player);
        }
        ServantAttackAttribution servant = ServantAttackAttribution.from(source);
        if (servant != null && servant.owner() instanceof ServerPlayer player) {
            return new Attack(servant.servant(), player);
        }
        // Checked after servant attribution, so a non-player mob counts only when attributed as a
        // player's servant.
        if (explicit instanceof LivingEntity) {
            return null;
        }
        Entity carrier = explicit != null ? explicit : source.m_7640_();
        if (carrier instanceof Projectile projectile) {
            try {
                // An owner lookup that throws is treated as no attack.
                return projectile.m_19749_() instanceof ServerPlayer player ? new Attack(player, player) : null;
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * attacker is the entity that struck (the player or a servant); owner is the player whose
     * curios decide whether effects apply.
     */
    record Attack(LivingEntity attacker, ServerPlayer owner) {
    }
}
