/*
 * Keeps a storm spell-school damage modifier on each living server player who wears the thunder
 * scroll, with its amount read from config. refresh runs at the end of every player tick. It
 * removes the modifier once the player dies or stops wearing the scroll, and a logout handler
 * removes it as well.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class ThunderScrollEffects {
    /**
     * Equal to the default of the thunderSpellDamage config value; the modifier and the tooltip
     * both read the config value itself.
     */
    public static final double SPELL_DAMAGE_BONUS = 0.50;

    /**
     * Fixed id of the storm damage modifier, so refresh and logout find and remove only this one.
     */
    public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a536");

    private ThunderScrollEffects() {}

    /**
     * Same slot lookup as the rampaging scroll, matching ThunderScrollItem instead.
     */
    public static boolean equipped(final ServerPlayer player) {
        return ItemEffectQuery.curio(
            player,
            "goeticlegacy_scroll",
            stack -> stack.m_41720_() instanceof ThunderScrollItem
        ).isPresent();
    }

    public static void refresh(final ServerPlayer player) {
        // Looks up the storm entry of the per-school damage attributes; a player without that
        // attribute is skipped.
        AttributeInstance attribute = player.m_21051_(
            ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("storm").get()
        );
        if (attribute == null) return;

        // A dead player loses the modifier; a later tick adds it back while alive and still
        // wearing the scroll.
        if (!player.m_6084_() || !equipped(player)) {
            attribute.m_22120_(SPELL_DAMAGE);
            return;
        }

        AttributeModifier current = attribute.m_22111_(SPELL_DAMAGE);
        // Exact comparison holds because both values are read from the same config value. Skipping
        // here avoids re-adding the modifier every tick; a changed config value rebuilds it.
        if (current != null
            && current.m_22218_() == Config.read(Config.SCROLLS.thunderSpellDamage)
            && current.m_22217_() == AttributeModifier.Operation.ADDITION)
            return;

        attribute.m_22120_(SPELL_DAMAGE);
        // The amount is the live config value, so a config of 0.5 yields a +0.5 ADDITION modifier.
        attribute.m_22118_(new AttributeModifier(
            SPELL_DAMAGE,
            "thunder_scroll_storm_spell_damage",
            Config.read(Config.SCROLLS.thunderSpellDamage),
            AttributeModifier.Operation.ADDITION
        ));
    }

    @SubscribeEvent
    public static void tick(final TickEvent.PlayerTickEvent event) {
        // Runs once per tick, only in the END phase and only for server players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // On logout, only this UUID's modifier is removed from the storm attribute.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AttributeInstance attribute = player.m_21051_(
            ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("storm").get()
        );
        if (attribute != null) attribute.m_22120_(SPELL_DAMAGE);
    }
}
