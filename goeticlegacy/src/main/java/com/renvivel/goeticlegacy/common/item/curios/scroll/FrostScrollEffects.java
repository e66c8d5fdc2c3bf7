/*
 * Keeps a spell-damage modifier on the frost school damage-multiplier attribute of a server player
 * who wears a frost scroll in a "goeticlegacy_scroll" curio slot. refresh runs at the end of each
 * player tick. It adds or updates the modifier from config while the player is alive and equipped,
 * and removes it otherwise. Logout removes it as well.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class FrostScrollEffects {
    public static final double SPELL_DAMAGE_BONUS = 0.5D;
    /**
     * Fixed id of the modifier, used for lookup, replacement and removal.
     */
    public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a537");

    private FrostScrollEffects() {
    }

    public static boolean equipped(ServerPlayer player) {
        return ItemEffectQuery.curio(
                player,
                "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof FrostScrollItem).isPresent();
    }

    /**
     * Players without the frost multiplier attribute are skipped.
     */
    public static void refresh(ServerPlayer player) {
        var instance = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("frost").get());
        if (instance == null) {
            return;
        }
        // A dead player, or one without the scroll, loses the bonus on the same tick.
        if (!player.m_6084_() || !equipped(player)) {
            instance.m_22120_(SPELL_DAMAGE);
            return;
        }
        var current = instance.m_22111_(SPELL_DAMAGE);
        // The modifier is rebuilt only when its amount or operation differs from the configured
        // ADDITION value, so a config change applies on the next tick.
        if (current == null
                || current.m_22218_() != Config.read(Config.SCROLLS.frostSpellDamage)
                || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
            instance.m_22120_(SPELL_DAMAGE);
            instance.m_22118_(new AttributeModifier(
                    SPELL_DAMAGE,
                    "frost_scroll_frost_spell_damage",
                    Config.read(Config.SCROLLS.frostSpellDamage),
                    AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clears the bonus when the player leaves, since tick refreshes stop for them.
            var instance = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("frost").get());
            if (instance != null) {
                instance.m_22120_(SPELL_DAMAGE);
            }
        }
    }
}
