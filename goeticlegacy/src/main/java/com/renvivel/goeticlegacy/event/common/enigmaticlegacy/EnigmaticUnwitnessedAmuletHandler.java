/*
 * On each living tick of a server player while Enigmatic Legacy is loaded, rolls once for every
 * main-inventory slot holding Legacy's unwitnessed amulet. A winning roll replaces that slot with
 * this addon's jade or marble amulet, inscribed with the player's name.
 */
package com.renvivel.goeticlegacy.event.common.enigmaticlegacy;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EnigmaticUnwitnessedAmuletHandler {

    private static final ResourceLocation UNWITNESSED_AMULET = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "unwitnessed_amulet");
    /**
     * Rolls run from 0 to 19: 0 gives jade, 1 gives marble, and 2 to 19 leave the slot unchanged,
     * so each slot has a 2 in 20 chance per tick to change.
     */
    private static final int ROLL_RANGE = 20;

    private EnigmaticUnwitnessedAmuletHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!EnigmaticLegacyHelper.isLoaded()) return;
        Item unwitnessed = ForgeRegistries.ITEMS.getValue(UNWITNESSED_AMULET);
        // The item is looked up on every tick, and nothing happens when the lookup returns null or
        // the Items.f_41852_ value.
        if (unwitnessed == null || unwitnessed == Items.f_41852_) return;

        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_() || !stack.m_150930_(unwitnessed)) continue;
            // One roll in ROLL_RANGE each turns the unwitnessed amulet into a jade or marble amulet
            int roll = player.m_217043_().m_188503_(ROLL_RANGE);
            Item reward = roll == 0
                    ? ModItems.ENIGMATIC_AMULET_JADE.get()
                    : roll == 1 ? ModItems.ENIGMATIC_AMULET_MARBLE.get() : null;
            // Without a reward the stack stays as it is and the loop moves to the next slot.
            if (reward == null) continue;

            ItemStack amulet = new ItemStack(reward);
            amulet.m_41784_().m_128359_("Inscription", player.m_36316_().getName());
            // The new single amulet takes over the whole slot.
            inventory.m_6836_(i, amulet);
        }
    }
}
