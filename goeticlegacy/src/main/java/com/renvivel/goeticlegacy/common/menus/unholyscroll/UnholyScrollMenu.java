package com.renvivel.goeticlegacy.common.menus.unholyscroll;

import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollNbt;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * The spell and statistics tabs of the Unholy Scroll. The menu has no slots; it carries the
 * scroll stack the screen reads. On the server it is the player's own stack, on the client a copy
 * rebuilt from the NBT that PacketSyncScrollNbt sent under the key written into the open buffer.
 */
public class UnholyScrollMenu extends AbstractContainerMenu {
    private final ItemStack scrollStack;

    public UnholyScrollMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, PacketSyncScrollNbt.reconstructStack(buf.m_130259_()));
    }

    public UnholyScrollMenu(int id, Inventory inventory, ItemStack scrollStack) {
        super(ModMenus.UNHOLY_SCROLL_MENU.get(), id);
        this.scrollStack = scrollStack;
    }

    public ItemStack getScrollStack() {
        return scrollStack;
    }

    /** There are no slots, so nothing moves. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return stillHeld(player, scrollStack);
    }

    /**
     * True while the very stack the menu was opened for is still carried by the player: in the
     * inventory, in either hand or in an equipped curio slot. A stack that replaced it does not
     * count. The client works on a rebuilt copy and only checks that it is not empty.
     */
    static boolean stillHeld(Player player, ItemStack scrollStack) {
        if (scrollStack.m_41619_()) return false;
        if (player.m_9236_().f_46443_) return true;
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i) == scrollStack) return true;
        }
        return CuriosApi.getCuriosInventory(player).map(curios -> {
            for (int i = 0; i < curios.getEquippedCurios().getSlots(); i++) {
                if (curios.getEquippedCurios().getStackInSlot(i) == scrollStack) return true;
            }
            return false;
        }).orElse(false);
    }
}
