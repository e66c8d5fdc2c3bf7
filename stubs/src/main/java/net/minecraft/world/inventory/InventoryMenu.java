// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu (host type; the player's own inventory screen with its 2x2 crafting grid, only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Slot order as in the game: 0 crafting result, 1-4 crafting grid, 5-8 armor (head first), 9-35 main inventory,
 * 36-44 hotbar, 45 offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        m_38897_(new ResultSlot(craftSlots, resultSlots, 0, 154, 28));
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) m_38897_(new Slot(craftSlots, col + row * 2, 98 + col * 18, 18 + row * 18));
        }
        for (int i = 0; i < 4; i++) m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    /** When the crafting grid changes, the server looks up its crafting recipe and puts the recipe's result in the result slot. */
    @Override
    public void m_6199_(Container container) {
        Level level = this.owner.m_9236_();
        if (!level.f_46443_) {
            ItemStack result = level.m_7465_().m_44015_(RecipeType.f_44107_, this.craftSlots, level)
                    .map(recipe -> recipe.m_5874_(this.craftSlots, level.m_9598_()))
                    .orElse(ItemStack.f_41583_);
            this.resultSlots.m_6836_(0, result);
        }
        super.m_6199_(container);
    }

    /** Shift-click between the main inventory (9-35) and the hotbar (36-44); other slots go to the inventory. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved;
        if (index >= 9 && index < 36) moved = m_38903_(stack, 36, 45, false);
        else if (index >= 36 && index < 45) moved = m_38903_(stack, 9, 36, false);
        else moved = m_38903_(stack, 9, 45, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        slot.m_142406_(player, stack);
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** Closing the inventory gives the crafting grid's items back to the player (on the server) and empties the result. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        this.resultSlots.m_6211_();
        if (!player.m_9236_().f_46443_) m_150411_(player, this.craftSlots);
    }
}
