/*
 * Grants extra slots in the player's "goeticlegacy_scroll" curio slot type while a forbidden
 * scroll is worn there, using a transient slot modifier keyed by SLOT_SOURCE. refresh picks the
 * count from config: the corrected amount when CORRECTION is enabled on the scroll, the base
 * amount otherwise, and 0 without the scroll. setCapacity then applies that count. refresh runs at
 * the end of each player tick and again on clone, login and respawn.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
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
    /**
     * Checked on the scroll's effect context to choose between the corrected and base slot counts.
     */
    public static final ResourceLocation CORRECTION =
            new ResourceLocation("goeticlegacy", "forbidden_scroll");
    /**
     * Fixed id of the slot modifier, so it can be found, compared and replaced instead of added
     * again.
     */
    public static final UUID SLOT_SOURCE = UUID.fromString("5d75bc97-bd28-43f6-9733-9f6b3fd9972e");

    private ForbiddenScrollEffects() {
    }

    /**
     * Client-side, dead, removed and spectating players return early, so their capacity stays as
     * last set.
     */
    public static void refresh(Player player) {
        if (player.m_9236_().f_46443_ || !player.m_6084_()
                || player.m_213877_() || player.m_5833_()) {
            return;
        }
        int extraSlots = ItemEffectQuery.curio(
                player,
                "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof ForbiddenScrollItem)
                .map(carrier -> carrier.correctionEnabled(CORRECTION)
                        ? Config.read(Config.SCROLLS.forbiddenCorrectedExtraSlots)
                        : Config.read(Config.SCROLLS.forbiddenExtraSlots))
                .orElse(0);
        setCapacity(player, extraSlots);
    }

    private static void setCapacity(Player player, int extraSlots) {
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(inventory ->
                inventory.getStacksHandler("goeticlegacy_scroll").ifPresent(stacks -> {
                    // Drop any cached copy so only the transient modifier below applies.
                    stacks.getCachedModifiers().removeIf(modifier -> SLOT_SOURCE.equals(modifier.m_22209_()));
                    // When the count has not changed, this returns early and leaves the slot
                    // handler alone on most ticks.
                    AttributeModifier current = stacks.getModifiers().get(SLOT_SOURCE);
                    if (current != null && current.m_22218_() == extraSlots) {
                        return;
                    }
                    if (current != null) {
                        stacks.removeModifier(SLOT_SOURCE);
                    }
                    // A count of zero or less leaves no modifier, so the slot type drops back to
                    // its base size.
                    if (extraSlots > 0) {
                        stacks.addTransientModifier(new AttributeModifier(
                                SLOT_SOURCE,
                                "goeticlegacy.forbidden_scroll.capacity",
                                extraSlots,
                                AttributeModifier.Operation.ADDITION));
                    }
                }));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is used, so the check runs once per tick instead of twice.
        if (event.phase == TickEvent.Phase.END) {
            refresh(event.player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clone(PlayerEvent.Clone event) {
        refresh(event.getEntity());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        refresh(event.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        refresh(event.getEntity());
    }
}
