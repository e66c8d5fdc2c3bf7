/*
 * Keeps a flat necromancy spell-damage modifier, keyed by the fixed SOURCE id, on server players
 * who wear an enabled nameless scroll. End-of-tick, login and dimension-change events call refresh
 * with allow set, which adds or corrects the modifier. Clone and logout call it with allow
 * cleared, which removes the modifier. Because refresh also runs every tick, removing the scroll
 * or changing the configured amount takes effect within one tick.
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
public final class NamelessSpellEffects {
    /**
     * The fixed id lets refresh find, compare and remove its own modifier without touching other
     * modifiers on the same attribute.
     */
    public static final UUID SOURCE = UUID.fromString("de9958ae-f70c-4eb9-a6c5-02b5ee683bd4");

    private NamelessSpellEffects() {}

    private static void refresh(ServerPlayer player, boolean allow) {
        AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS
                .get("necromancy").get());
        // Players who lack the necromancy damage attribute are skipped entirely.
        if (attribute == null) return;
        // Active requires allow, the m_6084_ check on the player, and a nameless scroll in the
        // scroll slot with its school item flag enabled; any failure leads to removal below.
        boolean active = allow && player.m_6084_() && ItemEffectQuery.curio(player, NamelessScrollItem.SLOT,
                        stack -> stack.m_41720_() instanceof NamelessScrollItem scroll
                                && scroll.schoolItemEnabled(stack))
                .isPresent();
        AttributeModifier current = attribute.m_22111_(SOURCE);
        // Comparing amount and operation avoids re-adding the modifier every tick; it is replaced
        // only when missing or stale, for example a stored 0.1 while config now says 0.15.
        if (!active) {
            attribute.m_22120_(SOURCE);
        } else if (current == null
                || current.m_22218_() != Config.read(Config.SCROLLS.namelessSpellDamage)
                || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
            // Replace a missing or outdated modifier with the configured one.
            attribute.m_22120_(SOURCE);
            attribute.m_22118_(new AttributeModifier(SOURCE, "nameless_scroll_necromancy_spell",
                    Config.read(Config.SCROLLS.namelessSpellDamage), AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) refresh(player, true);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player, true);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player, true);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Both the old and the new player lose the modifier here; the next tick re-adds it to the
        // new player if the scroll is still worn.
        if (event.getOriginal() instanceof ServerPlayer oldPlayer) refresh(oldPlayer, false);
        if (event.getEntity() instanceof ServerPlayer player) refresh(player, false);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player, false);
    }
}
