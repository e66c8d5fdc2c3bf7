// Stand-in for Minecraft's net.minecraft.world.level.block.entity.LecternBlockEntity (host type; only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A lectern and the book lying on it. */
public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.f_41583_;

    public LecternBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack m_59566_() {
        return book;
    }
}
