/*
 * When a server player dies while Enigmatic Legacy is loaded, checks whether they hold this
 * addon's jade or marble amulet. If so, it calls
 * EnigmaticLegacyHelper.registerAddonAmuletForVessel for that player. The search covers the main
 * inventory first and then every curios stack handler, stopping at the first match.
 */
package com.renvivel.goeticlegacy.event.common.enigmaticlegacy;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EnigmaticAmuletVesselHandler {

    private EnigmaticAmuletVesselHandler() {
    }

    /**
     * Runs at normal priority and reaches the helper only when all three early checks pass.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!EnigmaticLegacyHelper.isLoaded()) return;
        if (!hasAddonAmulet(player)) return;
        EnigmaticLegacyHelper.registerAddonAmuletForVessel(player);
    }

    /**
     * Main inventory slots are checked before any curios slot, and the first match returns true. A
     * player with no curios inventory is judged on the main inventory alone.
     */
    private static boolean hasAddonAmulet(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (isAddonAmulet(player.m_150109_().m_8020_(i))) return true;
        }
        Optional<ICuriosItemHandler> handler = CuriosApi.getCuriosInventory(player).resolve();
        if (handler.isPresent()) {
            for (ICurioStacksHandler stacks : handler.get().getCurios().values()) {
                IDynamicStackHandler cosmeticStacks = stacks.getStacks();
                for (int i = 0; i < cosmeticStacks.getSlots(); i++) {
                    if (isAddonAmulet(cosmeticStacks.getStackInSlot(i))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches on the item only, so the stack's tag and count play no part.
     */
    private static boolean isAddonAmulet(ItemStack stack) {
        return stack.m_150930_(ModItems.ENIGMATIC_AMULET_JADE.get()) || stack.m_150930_(ModItems.ENIGMATIC_AMULET_MARBLE.get());
    }
}
