/*
 * Keeps a +0.5 ADDITION modifier on the player's necromancy spell school damage multiplier. It
 * applies while the player is alive and a NamelessScrollItem with its school toggle enabled is in
 * the scroll curio slot. Login, dimension change and each end-of-tick re-check the conditions and
 * add or remove the modifier. Clone and logout always strip it, leaving later ticks to restore it
 * on the current player if the scroll still qualifies.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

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
public final class NamelessSpellEffects {
    /**
     * Fixed id so the modifier can be found, replaced and removed across calls.
     */
    public static final UUID SOURCE = UUID.fromString("de9958ae-f70c-4eb9-a6c5-02b5ee683bd4");

    private NamelessSpellEffects() {
    }

    // When allow is false the modifier is always removed (clone, logout).
    private static void refresh(ServerPlayer player, boolean allow) {
        AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS
                .get("necromancy")
                .get());
        if (attribute == null) {
            return;
        }
        // A dead player fails this check, so the bonus is removed on death.
        boolean active = allow
                && player.m_6084_()
                && ItemEffectQuery.curio(
                player,
                "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof NamelessScrollItem scroll
                        && scroll.schoolItemEnabled(stack)
        ).isPresent();
        AttributeModifier current = attribute.m_22111_(SOURCE);
        // The modifier is replaced only when missing or not exactly 0.5 ADDITION. Removal comes
        // first because the attribute refuses a second modifier with the same id.
        if (!active) {
            attribute.m_22120_(SOURCE);
        } else if (current == null
                || current.m_22218_() != 0.5D
                || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
            attribute.m_22120_(SOURCE);
            attribute.m_22118_(new AttributeModifier(
                    SOURCE,
                    "nameless_scroll_necromancy_spell",
                    0.5D,
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Strips the modifier from both the old player and its replacement; the new player's tick
        // events add it back if the scroll qualifies.
        if (event.getOriginal() instanceof ServerPlayer oldPlayer) {
            refresh(oldPlayer, false);
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            refresh(player, false);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            refresh(player, false);
        }
    }
}
