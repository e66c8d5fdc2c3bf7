// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity (host type; only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity that is an inventory, and the menu over it that a player opens. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** No lock is kept on the stand-in's containers, so anyone may open them. */
    public boolean m_7525_(Player player) {
        return true;
    }

    /** The menu for a player who may open the container, else none. */
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return m_7525_(player) ? createMenu(id, inventory) : null;
    }

    protected abstract AbstractContainerMenu createMenu(int id, Inventory inventory);

    /** The container's name (the stand-in keeps no custom names). */
    @Override
    public Component m_5446_() {
        return getDefaultName();
    }

    protected abstract Component getDefaultName();

    /** Still usable while this is the block entity at its position and the player is within 8 blocks. */
    @Override
    public boolean m_6542_(Player player) {
        if (f_58857_ == null || f_58857_.m_7702_(f_58858_) != this) return false;
        return player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0;
    }
}
