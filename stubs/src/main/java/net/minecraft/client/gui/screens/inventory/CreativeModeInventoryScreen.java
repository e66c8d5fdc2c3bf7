// Stand-in for net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab f_98507_;
    /** The screen's scroll position over the item list (0 = top); the mod resets it by reflection. */
    private float f_98508_;

    public CreativeModeInventoryScreen(ItemPickerMenu menu, Inventory inventory) {
        super(menu, inventory, Component.m_237119_());
    }

    private void selectTab(CreativeModeTab tab) {
        f_98507_ = tab;
    }

    /** The creative item list: all items of the tab, shown five rows at a time from the scroll row. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        public final NonNullList<ItemStack> f_98639_ = NonNullList.m_122779_();
        public final NonNullList<ItemStack> items = f_98639_;
        private int firstRow;

        public ItemPickerMenu(Player player) {
            super(null, 0);
        }

        public boolean canScroll() {
            return items.size() > 45;
        }

        public void m_98642_(float position) {
            int hiddenRows = (items.size() + 8) / 9 - 5;
            this.firstRow = Math.max(0, (int) (position * hiddenRows + 0.5D));
        }

        public void scrollTo(float position) {
            m_98642_(position);
        }

        public boolean m_6875_(Player player) {
            return true;
        }

        public ItemStack m_7648_(Player player, int index) {
            return ItemStack.f_41583_;
        }
    }
}
