// Stand-in for Minecraft's net.minecraft.world.level.block.CraftingTableBlock (host type; a right-click opens the 3x3 crafting menu).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CraftingTableBlock extends Block {
    private static final Component CONTAINER_TITLE = Component.m_237115_("container.crafting");

    public CraftingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** On the server the player opens the table's crafting menu. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Unlike the game's table, this awards no interact-with-crafting-table statistic.
        player.m_5893_(m_7246_(state, level, pos));
        return InteractionResult.CONSUME;
    }

    /** getMenuProvider: the crafting menu at the position. */
    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        return new SimpleMenuProvider((id, inventory, player) -> new CraftingMenu(id, inventory, level, pos), CONTAINER_TITLE);
    }
}
