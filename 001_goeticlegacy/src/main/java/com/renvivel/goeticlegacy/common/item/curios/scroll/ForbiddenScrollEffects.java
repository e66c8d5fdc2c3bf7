/*
 * Grows the player's scroll curio slot while a Forbidden scroll is worn: one extra slot normally,
 * two when its correction is enabled, and none without the scroll. Refresh runs at the end of each
 * player tick and on clone, login and respawn. It writes the result through a transient slot
 * modifier with a fixed id.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class ForbiddenScrollEffects {
    public static final ResourceLocation CORRECTION =
            new ResourceLocation("goeticlegacy", "forbidden_scroll");
    public static final UUID SLOT_SOURCE = UUID.fromString("5d75bc97-bd28-43f6-9733-9f6b3fd9972e");

    private ForbiddenScrollEffects() {
    }

    public static void refresh(final Player player) {
        // Players on the client side, dead, removed or spectating are skipped, so their current
        // capacity modifier stays as it is.
        if (player.m_9236_().f_46443_ || !player.m_6084_() || player.m_213877_() || player.m_5833_()) return;
        int amount = ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof ForbiddenScrollItem)
                .map(carrier -> carrier.correctionEnabled(CORRECTION) ? 2 : 1)
                .orElse(0);
        setCapacity(player, amount);
    }

    private static void setCapacity(final Player player, final int amount) {
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(inventory -> inventory.getStacksHandler("goeticlegacy_scroll").ifPresent(slots -> {
            // Drop cached copies of this modifier so it is not re-applied from the cache
            slots.getCachedModifiers().removeIf(modifier -> SLOT_SOURCE.equals(modifier.m_22209_()));
            AttributeModifier current = slots.getModifiers().get(SLOT_SOURCE);
            // An unchanged amount returns early so the slot modifier is not rebuilt every tick.
            // Otherwise the old modifier is removed and, when the amount is 0, none is added back;
            // going from 2 to 0, for example, just drops the bonus.
            if (current != null && current.m_22218_() == amount) return;
            if (current != null) slots.removeModifier(SLOT_SOURCE);
            if (amount > 0) {
                slots.addTransientModifier(new AttributeModifier(SLOT_SOURCE, "goeticlegacy.forbidden_scroll.capacity",
                        amount, AttributeModifier.Operation.ADDITION));
            }
        }));
    }

    @SubscribeEvent
    public static void tick(final TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) refresh(event.player);
    }

    /**
     * Lowest priority lets other clone handlers finish before the new player's capacity is
     * recomputed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clone(final PlayerEvent.Clone event) {
        refresh(event.getEntity());
    }

    @SubscribeEvent
    public static void login(final PlayerEvent.PlayerLoggedInEvent event) {
        refresh(event.getEntity());
    }

    @SubscribeEvent
    public static void respawn(final PlayerEvent.PlayerRespawnEvent event) {
        refresh(event.getEntity());
    }
}
