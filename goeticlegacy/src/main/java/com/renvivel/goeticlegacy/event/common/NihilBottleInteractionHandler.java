/*
 * Lets a player use a Nihil Bottle on a living entity by forwarding both Forge entity-interaction
 * events to the bottle item's living-entity interaction method. When that method's result consumes
 * the action, the event is cancelled with that result so the normal interaction doesn't follow;
 * otherwise the event goes on unchanged.
 */
package com.renvivel.goeticlegacy.event.common;

import com.renvivel.goeticlegacy.common.item.NihilBottleItem;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NihilBottleInteractionHandler {
    private NihilBottleInteractionHandler() {}

    /**
     * Both the general and the position-specific interaction events route here, so the bottle is
     * tried whichever of them fires.
     */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        feed(event, event.getTarget());
    }

    @SubscribeEvent
    public static void interactSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        feed(event, event.getTarget());
    }

    /** Route entity interactions with a Nihil Bottle through its living-entity interaction hook. */
    private static void feed(PlayerInteractEvent event, Entity target) {
        ItemStack stack = event.getItemStack();
        // Targets that aren't a LivingEntity, and held stacks whose item isn't a NihilBottleItem,
        // are left untouched.
        if (!(target instanceof LivingEntity living)
                || !(stack.m_41720_() instanceof NihilBottleItem item)) {
            return;
        }
        InteractionResult result = item.m_6880_(stack, event.getEntity(), living, event.getHand());
        if (result.m_19077_()) {
            event.setCancellationResult(result);
            event.setCanceled(true);
        }
    }
}
