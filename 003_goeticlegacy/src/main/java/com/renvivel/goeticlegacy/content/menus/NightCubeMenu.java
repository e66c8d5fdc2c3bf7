/*
 * A container menu for a cube item: three cube slots backed by the item's handler come first, then
 * 27 main inventory slots and 9 hotbar slots. The handler is read from the stack when the menu is
 * built. It is written back into that same stack in m_6877_, only when the level flag is not set.
 * Until that point, changes made in the cube slots live only in the handler. Shift-clicks in
 * m_7648_ move stacks between the two groups. m_6875_ holds only while the player returns this
 * very stack object from m_21205_ or m_21206_.
 */
package com.renvivel.goeticlegacy.content.menus;

import com.renvivel.goeticlegacy.content.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.registries.ModMenus;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeItemHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class NightCubeMenu extends AbstractContainerMenu {
    private final NightCubeItemHandler handler;
    private final ItemStack cubeStack;
    private final Player player;

    public NightCubeMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        // The buffer is not read; the cube stack comes from the player through m_21205_ instead.
        this(id, playerInv, playerInv.f_35978_.m_21205_());
    }

    public NightCubeMenu(int id, Inventory playerInv, ItemStack stack) {
        super(ModMenus.NIGHT_CUBE_MENU.get(), id);
        this.player = playerInv.f_35978_;
        this.cubeStack = stack;
        this.handler = NightCubeItem.getHandler(stack);

        // Slot order matters: indices 0 to 2 are the cube slots, and m_7648_ treats any index of 3
        // or more as the player's inventory.
        m_38897_(new NightCubeHandlerSlot(handler, 0, 80, 22, NightCubeHandlerSlot.CubeSlotType.SPELLSTONE, player));
        m_38897_(new NightCubeHandlerSlot(handler, 1, 99, 60, NightCubeHandlerSlot.CubeSlotType.SCROLL, player));
        m_38897_(new NightCubeHandlerSlot(handler, 2, 61, 60, NightCubeHandlerSlot.CubeSlotType.BOOK, player));

        addPlayerInventory(playerInv);
    }

    @Override
    public void m_6877_(Player pPlayer) {
        super.m_6877_(pPlayer);
        // The handler is saved into the cube only when the level's f_46443_ flag is false.
        if (!pPlayer.m_9236_().f_46443_) {
            NightCubeItem.saveHandler(cubeStack, handler);
        }
    }

    private void addPlayerInventory(Inventory inv) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9 to 35 form the grid; e.g. row 1, column 2 gives index 2 + 9
                // + 9 = 20, drawn at x 8 + 36 = 44 and y 84 + 18 = 102.
                m_38897_(new Slot(inv, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0 to 8 sit in one row at y 142.
            m_38897_(new Slot(inv, column, 8 + column * 18, 142));
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index >= 3) {
            // From the player inventory into the first free cube slot that accepts the item
            boolean moved = false;
            // Each cube slot is tried on its own with a one-slot range and only if it is empty and
            // accepts the stack, so an item never lands in a slot of another role.
            for (int i = 0; i < 3; i++) {
                Slot target = f_38839_.get(i);
                if (!target.m_6657_() && target.m_5857_(stack)) {
                    if (m_38903_(stack, i, i + 1, false)) {
                        moved = true;
                        break;
                    }
                }
            }
            // An item that no cube slot takes stays where it was, and the empty stack is returned.
            if (!moved) {
                return ItemStack.f_41583_;
            }
        } else {
            // The copy is taken before the move because the move changes stack; the copy keeps the
            // full item for the removal dispatch.
            ItemStack beforeMove = stack.m_41777_();
            // Cube items go to the player slots, from index 3 through the last slot.
            if (!m_38903_(stack, 3, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
            // Removal effects are dispatched only when m_5776_ is false, once per successful move
            // out of the cube.
            if (!player.m_9236_().m_5776_()) {
                NightCubeContentHandler.dispatchRemovedStack(player, beforeMove);
            }
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // Returns the stack as it was before any part of it moved.
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_21205_() == cubeStack || player.m_21206_() == cubeStack;
    }

    public ItemStack getCubeStack() {
        return cubeStack;
    }

    public NightCubeTooltip getCubeTooltip() {
        // A cube stack whose item is not a NightCubeItem yields an empty tooltip rather than
        // failing.
        if (cubeStack.m_41720_() instanceof NightCubeItem nightCubeItem) {
            return nightCubeItem.collectTooltip(player, cubeStack, handler);
        }
        return new NightCubeTooltip();
    }
}
