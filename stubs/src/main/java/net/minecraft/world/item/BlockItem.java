// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (host type; only what the mod uses).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block m_40614_() {
        return this.block;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /**
     * Places the block the context asks for, loads the stack's BlockEntityTag into its block entity, runs the
     * block's placement hook and takes one item.
     */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = this.block.m_5573_(context);
        if (state == null || !state.m_60710_(level, pos)) return InteractionResult.FAIL;
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(state.m_60734_())) {
            m_40582_(level, player, pos, stack);
            placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        }
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * updateCustomBlockEntityTag: on a server, the stack's BlockEntityTag merged into the saved data of the block
     * entity at the position and loaded, if that changes it; a block entity only an op may set takes it from a
     * player who may use game-master blocks only.
     */
    public static boolean m_40582_(Level level, Player player, BlockPos pos, ItemStack stack) {
        CompoundTag tag = stack.m_41737_("BlockEntityTag");
        BlockEntity entity = level.m_7654_() == null || tag == null ? null : level.m_7702_(pos);
        if (entity == null || !level.f_46443_ && entity.m_6326_() && (player == null || !player.m_36337_())) return false;
        CompoundTag data = entity.m_187480_();
        CompoundTag before = data.m_6426_();
        data.m_128391_(tag);
        if (data.equals(before)) return false;
        entity.m_142466_(data);
        entity.m_6596_();
        return true;
    }
}
