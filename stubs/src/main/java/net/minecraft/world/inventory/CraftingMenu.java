// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu (host type; the crafting table's 3x3 grid and its result).
package net.minecraft.world.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CraftingTableBlock;

/** Slot order as in the game: 0 the result, 1-9 the grid, 10-36 the main inventory, 37-45 the hotbar. */
public class CraftingMenu extends AbstractContainerMenu {
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player player;
    /** The table's level and position (none on the client). */
    private final Level level;
    private final BlockPos pos;

    /** The client's menu. */
    public CraftingMenu(int id, Inventory inventory) {
        this(id, inventory, null, null);
    }

    public CraftingMenu(int id, Inventory inventory, Level level, BlockPos pos) {
        super(MenuType.CRAFTING, id);
        this.player = inventory.f_35978_;
        this.level = level;
        this.pos = pos;
        m_38897_(new ResultSlot(craftSlots, resultSlots, 0, 124, 35));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) m_38897_(new Slot(craftSlots, col + row * 3, 30 + col * 18, 17 + row * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
    }

    /** When the grid changes, the server looks up its crafting recipe and puts the recipe's result in the result slot. */
    @Override
    public void m_6199_(Container container) {
        if (level != null) {
            ItemStack result = level.m_7465_().m_44015_(RecipeType.f_44107_, craftSlots, level)
                    .map(recipe -> recipe.m_5874_(craftSlots, level.m_9598_())).orElse(ItemStack.f_41583_);
            resultSlots.m_6836_(0, result);
        }
        super.m_6199_(container);
    }

    /** Shift-click: the result and the grid into the inventory, hotbar end first; the main inventory and the hotbar into each other. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved;
        if (index >= 10 && index < 37) moved = m_38903_(stack, 37, 46, false);
        else if (index >= 37) moved = m_38903_(stack, 10, 37, false);
        else moved = m_38903_(stack, 10, 46, index == 0);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        slot.m_142406_(player, original);
        return original;
    }

    /** The table is still there and within eight blocks of the player (always on the client). */
    @Override
    public boolean m_6875_(Player player) {
        return level == null || level.m_8055_(pos).m_60734_() instanceof CraftingTableBlock
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    /** Closed on the server: the grid's items go back to the player. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (level != null) m_150411_(player, craftSlots);
    }
}
