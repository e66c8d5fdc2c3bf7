/*
 * Keeps a fixed-UUID ADDITION modifier on the player's abyss spell school damage attribute while
 * an ocean scroll sits in the scroll curio slot. refresh runs at the end of every server player
 * tick. It re-adds the modifier when it is missing, when its value differs from the config or when
 * its operation is not ADDITION. It removes the modifier when the scroll is gone or
 * player.m_6084_() is false, and logout removes it as well.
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
public final class OceanScrollEffects {
    /**
     * A fixed UUID lets refresh and logout find and remove the exact modifier that was added.
     */
    public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a535");
    public static final double SPELL_DAMAGE_BONUS = 0.5;

    private OceanScrollEffects() {}

    public static boolean equipped(ServerPlayer player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll",
                        stack -> stack.m_41720_() instanceof OceanScrollItem)
                .isPresent();
    }

    public static void refresh(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("abyss").get());
        // Players without the abyss attribute are skipped entirely.
        if (attribute == null) return;
        if (player.m_6084_() && equipped(player)) {
            AttributeModifier current = attribute.m_22111_(SPELL_DAMAGE);
            // Rebuilds only on a mismatch, so a config change takes effect on the next tick
            // without the modifier being re-added on every tick.
            if (current == null || current.m_22218_() != Config.read(Config.SCROLLS.oceanSpellDamage)
                    || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
                // The old modifier is removed before a new one with the same UUID is added.
                attribute.m_22120_(SPELL_DAMAGE);
                attribute.m_22118_(new AttributeModifier(SPELL_DAMAGE, "ocean_scroll_abyss_spell_damage",
                        Config.read(Config.SCROLLS.oceanSpellDamage), AttributeModifier.Operation.ADDITION));
            }
        } else {
            attribute.m_22120_(SPELL_DAMAGE);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("abyss").get());
            if (attribute != null) attribute.m_22120_(SPELL_DAMAGE);
        }
    }
}
