/*
 * Block item for a statue with a fixed StatueRole. On a server level, placement is refused where
 * CorePlacement reserves the target position and disallows decoration there. Stacks with
 * StatueCoreSource in BlockEntityTag are placed through CoreHandles with the role and stack to
 * one. Other stacks place and stack like any block item. The role also feeds the client item
 * extensions.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreHandles;
import com.renvivel.goeticlegacy.common.entity.statue.core.CorePlacement;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class StatueBlockItem extends BlockItem {
    /**
     * Set once in the constructor. It is passed to CoreHandles.place and to the client extensions
     * supplier.
     */
    private final StatueRole role;

    public StatueBlockItem(Block block, StatueRole role, Properties properties) {
        super(block, properties);
        this.role = role;
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        // This check runs only on a server level. On other levels it is skipped and the steps
        // below still run.
        if (context.m_43725_() instanceof ServerLevel serverLevel
                && CorePlacement.reserved(serverLevel, context.m_8083_())
                && !CorePlacement.allowsDecoration(serverLevel, context.m_8083_())) {
            return InteractionResult.FAIL;
        }
        // A null tag, or one without StatueCoreSource, means a plain statue placement.
        CompoundTag tag = context.m_43722_().m_41737_("BlockEntityTag");
        if (tag != null && tag.m_128441_("StatueCoreSource")) {
            // Core-sourced stacks skip the normal block placement entirely.
            return CoreHandles.place(context, this.role);
        }
        return super.m_40576_(context);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        CompoundTag tag = stack.m_41737_("BlockEntityTag");
        // Stacks holding core data report a maximum of 1. All others keep the inherited size.
        return tag != null && tag.m_128441_("StatueCoreSource") ? 1 : super.getMaxStackSize(stack);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        // The supplier reads the role field each time it is called.
        consumer.accept(ClientDistUtil.statueItemExtensions(() -> this.role));
    }
}
