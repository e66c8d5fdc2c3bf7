// Stand-in for Minecraft's net.minecraft.world.inventory.ResultSlot (host type; the crafting result slot: taking the result uses up the grid).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;

    public ResultSlot(CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }

    /**
     * The taken result is crafted by the player (the item's own step, then Forge's crafted event);
     * one of each grid stack is used up, and what the recipe leaves behind stays in its slot, or
     * goes to the inventory (dropped when full) where the slot still holds something else.
     */
    @Override
    public void m_142406_(Player player, ItemStack stack) {
        Level level = player.m_9236_();
        stack.onCraftedBy(level, player, stack.m_41613_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, stack, this.craftSlots));
        NonNullList<ItemStack> remaining = level.m_7465_().getRemainingItemsFor(RecipeType.f_44107_, this.craftSlots, level);
        for (int i = 0; i < remaining.size(); i++) {
            ItemStack inGrid = this.craftSlots.m_8020_(i);
            ItemStack left = remaining.get(i);
            if (!inGrid.m_41619_()) {
                this.craftSlots.m_7407_(i, 1);
                inGrid = this.craftSlots.m_8020_(i);
            }
            if (left.m_41619_()) continue;
            if (inGrid.m_41619_()) {
                this.craftSlots.m_6836_(i, left);
            } else if (ItemStack.isSameItemSameTags(inGrid, left)) {
                left.m_41769_(inGrid.m_41613_());
                this.craftSlots.m_6836_(i, left);
            } else if (!player.m_150109_().m_36054_(left)) {
                player.m_36176_(left, false);
            }
        }
    }
}
