/*
 * A slot over an item handler that records a cube slot category and the player; its overrides
 * refuse every stack, report a limit of one, return ItemStack.f_41583_ from m_6201_ for any amount
 * and return false from m_8010_ for any player.
 */
package com.renvivel.goeticlegacy.common.nightcube.menu;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

public class NightCubeHandlerSlot extends SlotItemHandler {
    /**
     * Category tag that a menu can read back through getSlotType; none of the slot's own overrides
     * depend on it.
     */
    public enum CubeSlotType {
        SPELLSTONE, SCROLL, BOOK
    }

    private final CubeSlotType type;
    protected final Player player;

    public NightCubeHandlerSlot(
            IItemHandler handler,
            int index,
            int x,
            int y,
            CubeSlotType type,
            Player player,
            NightCubeMenu menu
    ) {
        super(handler, index, x, y);
        this.type = type;
        this.player = player;
    }

    public CubeSlotType getSlotType() {
        return type;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }

    @Override
    public int m_6641_() {
        return 1;
    }

    @Override
    public ItemStack m_6201_(int amount) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_8010_(Player player) {
        return false;
    }
}
