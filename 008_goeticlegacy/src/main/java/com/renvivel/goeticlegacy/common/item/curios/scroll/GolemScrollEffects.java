/*
 * Applies the golem scroll's armor and toughness bonuses as four UUID-keyed attribute modifiers,
 * and supplies a damage multiplier based on the attacker's Goety BUFF effect. Each player tick
 * end, when the level check passes, calls refresh. It sets flat armor and toughness while a
 * GolemScrollItem is in the goeticlegacy_scroll slot, and adds multiply-total corrections too when
 * the golem_scroll correction is on. set is the only writer: it derives each modifier's UUID from
 * its name, leaves a matching modifier alone, and otherwise replaces or removes it. Logout and
 * player cloning clear all four.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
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
    public static final double ARMOR_BONUS = 8D;
    public static final double TOUGHNESS_BONUS = 6D;
    public static final ResourceLocation CORRECTION = new ResourceLocation(
        "goeticlegacy", "golem_scroll"
    );

    private GolemScrollEffects() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        refresh(event.player);
    }

    public static void refresh(Player player) {
        var scroll = ItemEffectQuery.curio(player, "goeticlegacy_scroll",
            stack -> stack.m_41720_() instanceof GolemScrollItem
        );
        boolean owned = scroll.isPresent();
        boolean corrected =
            scroll.map(s -> s.correctionEnabled(CORRECTION)).orElse(false);
        set(player, Attributes.f_22284_, "armor",
            owned ? Config.read(Config.SCROLLS.golemArmor) : 0D,
            AttributeModifier.Operation.ADDITION);
        set(player, Attributes.f_22285_, "toughness",
            owned ? Config.read(Config.SCROLLS.golemToughness) : 0D,
            AttributeModifier.Operation.ADDITION);
        set(player, Attributes.f_22284_, "armor_correction",
            corrected ? Config.read(Config.SCROLLS.golemCorrectedArmor) : 0D,
            AttributeModifier.Operation.MULTIPLY_TOTAL);
        set(player, Attributes.f_22285_, "toughness_correction",
            corrected ? Config.read(Config.SCROLLS.golemCorrectedToughness) : 0D,
            AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    /**
     * Only the attacker's own ordinary hits count. The causing entity must be this player, the
     * damage must not be a dismissal or a thunder chain, and the golem correction must be on;
     * anything else returns a neutral 1.
     */
    public static double playerDamageMultiplier(Player attacker, DamageSource source) {
        if (ordinaryDamage(source) && source.m_7639_() == attacker
            && corrected(attacker)) return buffDamageMultiplier(attacker);
        return 1D;
    }

    static boolean corrected(Player owner) {
        return ItemEffectQuery.curio(owner, "goeticlegacy_scroll",
            stack -> stack.m_41720_() instanceof GolemScrollItem
        ).map(scroll -> scroll.correctionEnabled(CORRECTION)).orElse(false);
    }

    static boolean ordinaryDamage(DamageSource source) {
        return source != null
            && !source.m_276093_(ModDamageSource.DISMISSED)
            && !ChainDamageSource.isThunderChain(source);
    }

    /**
     * Returns 1 when the attacker fails the level and entity-state checks or has no BUFF effect.
     * Otherwise levels are the amplifier plus one, floored at 0 and capped at the configured
     * maximum, and each level adds the per-level damage. With amplifier 2, cap 5 and 0.1 per
     * level, that is 3 levels and 1.3.
     */
    static double buffDamageMultiplier(LivingEntity attacker) {
        if (attacker.m_9236_().f_46443_ || !attacker.m_6084_() || attacker.m_213877_()) {
            return 1D;
        }
        var buff = attacker.m_21124_(GoetyEffects.BUFF.get());
        if (buff == null) return 1D;
        long levels = Math.min(
            Config.read(Config.SCROLLS.golemMaxBuffLevels),
            Math.max(0L, (long) buff.m_19564_() + 1L)
        );
        return 1D + levels * Config.read(Config.SCROLLS.golemDamagePerBuffLevel);
    }

    private static void set(Player player, Attribute attribute, String suffix,
                            double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        String name = "goeticlegacy:golem_scroll/" + suffix;
        // nameUUIDFromBytes is deterministic, so the same suffix always yields the same id across
        // ticks and restarts, which lets set find and replace its own modifier.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        var existing = instance.m_22111_(id);
        if (existing != null
            && existing.m_22218_() == amount
            && existing.m_22217_() == operation) {
            return;
        }
        if (existing != null) instance.m_22120_(id);
        // A zero amount means no modifier at all, so passing 0 is how a bonus is switched off.
        if (amount != 0D) instance.m_22118_(
            new AttributeModifier(id, name, amount, operation)
        );
    }

    public static void clear(Player player) {
        set(player, Attributes.f_22284_, "armor", 0D, AttributeModifier.Operation.ADDITION);
        set(player, Attributes.f_22285_, "toughness", 0D,
            AttributeModifier.Operation.ADDITION);
        set(player, Attributes.f_22284_, "armor_correction", 0D,
            AttributeModifier.Operation.MULTIPLY_TOTAL);
        set(player, Attributes.f_22285_, "toughness_correction", 0D,
            AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Both the old and the new player are cleared, and a later refresh rebuilds the bonuses if
        // the scroll is still in the slot.
        clear(event.getOriginal());
        clear(event.getEntity());
    }
}
