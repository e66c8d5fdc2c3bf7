// Stand-in for the Goety mod's ritual of the goety:craft ritual type (other mod; only what this add-on's recipes use).
package com.Polarice3.Goety.common.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A ritual that crafts an item: when it finishes, the recipe's result takes the activation item's place on the altar. */
public class CraftItemRitual extends Ritual {
    public CraftItemRitual(RitualRecipe recipe) {
        super(recipe);
    }

    @Override
    public void finish(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activationItem) {
        super.finish(world, pos, altar, player, activationItem);
        altar.itemStackHandler.ifPresent(handler -> handler.setStackInSlot(0, this.recipe.m_8043_(world.m_9598_()).m_41777_()));
    }
}
