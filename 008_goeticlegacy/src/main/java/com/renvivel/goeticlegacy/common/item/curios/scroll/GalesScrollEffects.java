/*
 * Applies the Gales scroll's effects for server players: a wind spell-school damage modifier kept
 * on the player's attribute, and extra hurt damage that scales with the height gap between
 * attacker and target. At the end of each player tick, refresh adds, replaces or removes the
 * modifier under the SPELL_DAMAGE UUID, depending on whether the player is alive and wears the
 * scroll in the scroll curio slot. Logout strips that modifier. On hurt, resolve turns a damage
 * source into an Attack that pairs the hitting entity with its owning server player, valid checks
 * it against the target, and the owner's scroll must have its correction enabled before damage
 * rises. The chain lightning handler reuses resolve, valid and Attack.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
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
    public static final double SPELL_DAMAGE_BONUS = 0.5;
    /**
     * A fixed UUID lets refresh and logout find and remove exactly this modifier on the wind
     * attribute, no matter when it was added.
     */
    public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a534");

    private GalesScrollEffects() {
    }

    /**
     * True when a GalesScrollItem stack sits in the scroll curio slot; only the presence of the
     * query result matters here.
     */
    public static boolean equipped(ServerPlayer player) {
        return ItemEffectQuery.curio(
                player,
                "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof GalesScrollItem
        ).isPresent();
    }

    /**
     * Safe to call every tick: the modifier is rewritten only when it is missing or its amount or
     * operation no longer matches the configured gales spell damage, so a config change takes
     * effect on the next tick.
     */
    public static void refresh(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(
                ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("wind").get()
        );
        // A player without the wind multiplier attribute has nothing to manage.
        if (attribute == null) return;
        // A dead player, or one without the scroll, loses the bonus at once.
        if (!player.m_6084_() || !equipped(player)) {
            attribute.m_22120_(SPELL_DAMAGE);
            return;
        }
        AttributeModifier current = attribute.m_22111_(SPELL_DAMAGE);
        // Checking amount and operation, not just presence, lets a changed config replace a stale
        // modifier; for example, config 0.3 against a stored 0.2 causes a remove and re-add.
        if (current == null
                || current.m_22218_() != Config.read(Config.SCROLLS.galesSpellDamage)
                || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
            // Removal comes first because the attribute instance will not take a second modifier
            // with the same UUID.
            attribute.m_22120_(SPELL_DAMAGE);
            attribute.m_22118_(new AttributeModifier(
                    SPELL_DAMAGE,
                    "gales_scroll_wind_spell_damage",
                    Config.read(Config.SCROLLS.galesSpellDamage),
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server-side players updates the modifier; client player copies are
        // skipped.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        refresh(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Strips the modifier on logout; if the scroll is still worn after rejoining, refresh adds
        // it back on the next tick.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AttributeInstance attribute = player.m_21051_(
                ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("wind").get()
        );
        if (attribute != null) attribute.m_22120_(SPELL_DAMAGE);
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Skips client levels, zero, negative or non-finite damage, dismissal damage, and the
        // thunder chain's own hits, so chain damage is never scaled by height.
        if (event.getEntity().m_9236_().f_46443_
                || event.getAmount() <= 0
                || !Float.isFinite(event.getAmount())
                || event.getSource().m_276093_(ModDamageSource.DISMISSED)
                || ChainDamageSource.isThunderChain(event.getSource())) {
            return;
        }
        Attack attack = resolve(event.getSource());
        if (!valid(attack, event.getEntity())) {
            return;
        }
        // The owner must wear the Gales scroll with CORRECTION enabled; an empty result after the
        // filter ends handling.
        if (ItemEffectQuery.curio(
                        attack.owner(),
                        "goeticlegacy_scroll",
                        stack -> stack.m_41720_() instanceof GalesScrollItem
                ).filter(context -> context.correctionEnabled(GalesScrollItem.CORRECTION))
                .isEmpty()) {
            return;
        }
        // The gap uses the attacker's Y, so for a servant attack it is the servant's height, not
        // the player's.
        double difference = Math.abs(attack.attacker().m_20186_() - event.getEntity().m_20186_());
        if (!Double.isFinite(difference)) {
            return;
        }
        // The bonus grows linearly with height and is capped; for example, with 10 blocks per
        // bonus and a max of 0.5, a 7-block gap gives 0.7, capped to 0.5 for ×1.5, while a 3-block
        // gap gives ×1.3.
        double bonus = Math.min(
                difference / Config.read(Config.SCROLLS.galesHeightPerBonus),
                Config.read(Config.SCROLLS.galesMaxHeightBonus)
        );
        event.setAmount((float) (event.getAmount() * (1 + bonus)));
    }

    /**
     * Fails on null, on a removed attacker, or when the attacker or the owner is in a different
     * level from the target.
     */
    static boolean valid(@Nullable Attack attack, LivingEntity target) {
        return attack != null
                && !attack.attacker().m_213877_()
                && attack.attacker().m_9236_() == target.m_9236_()
                && attack.owner().m_9236_() == target.m_9236_();
    }

    @Nullable
    static Attack resolve(DamageSource source) {
        Entity explicit = source.m_7639_();
        if (explicit instanceof ServerPlayer player) return new Attack(player, player);

        ServantAttackAttribution servant = ServantAttackAttribution.from(source);
        if (servant != null && servant.owner() instanceof ServerPlayer player) {
            return new Attack(servant.servant(), player);
        }
        // A living causing entity that is not a player and not a player's servant cannot be
        // attributed, so the projectile lookup is skipped.
        if (explicit instanceof LivingEntity) return null;

        // With no causing entity, the direct entity is tried as the projectile.
        Entity carrier = explicit != null ? explicit : source.m_7640_();
        if (carrier instanceof Projectile projectile) {
            // A runtime exception during the owner lookup is treated as no attribution.
            try {
                if (projectile.m_19749_() instanceof ServerPlayer player) {
                    return new Attack(player, player);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * attacker is the entity that landed the hit (the player or a servant); owner is the player
     * whose curios decide whether effects apply.
     */
    record Attack(LivingEntity attacker, ServerPlayer owner) {
    }
}
