/*
 * Applies the golem scroll's defensive bonuses as named attribute modifiers and supplies damage
 * multipliers tied to Goety's BUFF effect. On each server player tick end, refresh looks for a
 * worn GolemScrollItem. While one is present it adds flat bonuses to Attributes.f_22284_ and
 * f_22285_, and when its CORRECTION flag is enabled it also adds multiplicative bonuses to both.
 * set keys each of the four modifiers by a UUID derived from its name, so refresh, clear and the
 * logout and clone handlers always address the same entries. ordinaryDamage, corrected and
 * buffDamageMultiplier are package helpers that GolemServantEffects reuses.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GolemScrollEffects {
    /**
     * Flat amounts added while the scroll is worn; GolemScrollItem prints the same constants in
     * its tooltip.
     */
    public static final double ARMOR_BONUS = 8;
    public static final double TOUGHNESS_BONUS = 6;
    /**
     * Correction key read by refresh and corrected; it gates both the multiplicative defence
     * bonuses and the damage multiplier.
     */
    public static final ResourceLocation CORRECTION =
            new ResourceLocation("goeticlegacy", "golem_scroll");

    private GolemScrollEffects() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Skips the START phase and client-side players.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        refresh(event.player);
    }

    public static void refresh(Player player) {
        Optional<ItemEffectContext> carrier = ItemEffectQuery.curio(player, "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof GolemScrollItem);
        boolean present = carrier.isPresent();
        // False when no scroll is worn, so the correction bonuses need the scroll itself. Passing
        // 0 for an absent bonus makes set remove that modifier, so the same calls both grant and
        // revoke.
        boolean corrected = carrier.map(value -> value.correctionEnabled(CORRECTION)).orElse(false);
        set(player, Attributes.f_22284_, "armor", present ? ARMOR_BONUS : 0.0,
                AttributeModifier.Operation.ADDITION);
        set(player, Attributes.f_22285_, "toughness", present ? TOUGHNESS_BONUS : 0.0,
                AttributeModifier.Operation.ADDITION);
        set(player, Attributes.f_22284_, "armor_correction", corrected ? 0.25 : 0.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        set(player, Attributes.f_22285_, "toughness_correction", corrected ? 0.2 : 0.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
    /**
     * Returns 1.0 unless the damage is ordinary, the attacker is the source's causing entity, and
     * the attacker's scroll correction is enabled; only then does the BUFF-based multiplier apply.
     */
    public static double playerDamageMultiplier(Player attacker, DamageSource source) {
        if (!ordinaryDamage(source)
                || source.m_7639_() != attacker
                || !corrected(attacker)) {
            return 1.0;
        }
        return buffDamageMultiplier(attacker);
    }

    static boolean corrected(Player owner) {
        return ItemEffectQuery.curio(owner, "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof GolemScrollItem)
                .map(value -> value.correctionEnabled(CORRECTION))
                .orElse(false);
    }

    /**
     * Null sources, Goety dismissal damage and thunder-chain damage are not ordinary, so callers
     * fall back to 1.0 for them.
     */
    static boolean ordinaryDamage(DamageSource source) {
        return source != null
                && !source.m_276093_(ModDamageSource.DISMISSED)
                && !ChainDamageSource.isThunderChain(source);
    }

    static double buffDamageMultiplier(LivingEntity attacker) {
        // Client-side, dead or removed attackers get the neutral multiplier.
        if (attacker.m_9236_().f_46443_ || !attacker.m_6084_() || attacker.m_213877_()) {
            return 1.0;
        }
        MobEffectInstance buff = attacker.m_21124_(GoetyEffects.BUFF.get());
        if (buff == null) {
            return 1.0;
        }
        // The amplifier is shifted by one and clamped to 1..10, computed in long so an amplifier
        // of Integer.MAX_VALUE cannot overflow. The result therefore ranges from 1.25 to 3.5;
        // amplifier 0 gives 1.25 and amplifier 3 gives 2.0.
        long amplifier = Math.min(10, Math.max(0, (long) buff.m_19564_() + 1));
        return 1.0 + 0.25 * amplifier;
    }

    private static void set(Player player, Attribute attribute, String suffix, double amount,
                            AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        // Stable modifier id derived from the modifier name.
        String name = "goeticlegacy:golem_scroll/" + suffix;
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        AttributeModifier previous = instance.m_22111_(id);
        // An unchanged amount and operation mean nothing to do, which keeps per-tick calls from
        // removing and re-adding modifiers.
        if (previous != null && previous.m_22218_() == amount
                && previous.m_22217_() == operation) {
            return;
        }
        if (previous != null) {
            instance.m_22120_(id);
        }
        // An amount of 0 only removes, so 0 serves as the "off" value for refresh and clear.
        if (amount != 0.0) {
            instance.m_22118_(new AttributeModifier(id, name, amount, operation));
        }
    }

    /**
     * Removes all four modifiers by setting each to 0.
     */
    public static void clear(Player player) {
        set(player, Attributes.f_22284_, "armor", 0.0, AttributeModifier.Operation.ADDITION);
        set(player, Attributes.f_22285_, "toughness", 0.0,
                AttributeModifier.Operation.ADDITION);
        set(player, Attributes.f_22284_, "armor_correction", 0.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        set(player, Attributes.f_22285_, "toughness_correction", 0.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Both the old and the new player entity are stripped; the next server tick's refresh
        // restores the bonuses if the scroll is still worn.
        clear(event.getOriginal());
        clear(event.getEntity());
    }
}
