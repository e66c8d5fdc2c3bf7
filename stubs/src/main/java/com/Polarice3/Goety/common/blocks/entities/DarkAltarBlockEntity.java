// Stand-in for the Goety mod's com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.blocks.entities;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DarkAltarBlockEntity extends PedestalBlockEntity {
    public RitualRecipe currentRitualRecipe;
    public UUID castingPlayerId;
    public Player castingPlayer;
    public int currentTime;
    public List<Ingredient> remainingAdditionalIngredients = new ArrayList<>();
    public List<ItemStack> consumedIngredients = new ArrayList<>();

    public DarkAltarBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public RitualRecipe getCurrentRitualRecipe() {
        return this.currentRitualRecipe;
    }

    public void startRitual(Player player, ItemStack activationItem, RitualRecipe recipe) {
        this.currentRitualRecipe = recipe;
        this.castingPlayer = player;
        this.castingPlayerId = player == null ? null : player.m_20148_();
        this.currentTime = 0;
        this.remainingAdditionalIngredients = new ArrayList<>(recipe.m_7527_());
        this.consumedIngredients = new ArrayList<>();
        recipe.getRitual().start(this.m_58904_(), this.m_58899_(), this, player, activationItem);
        this.markNetworkDirty();
    }

    /** Ends the running ritual: a finished one completes, anything else is interrupted. */
    public void stopRitual(boolean finished) {
        RitualRecipe recipe = this.currentRitualRecipe;
        if (recipe == null) {
            return;
        }
        ItemStack activation = this.itemStackHandler.map(handler -> handler.getStackInSlot(0)).orElse(ItemStack.f_41583_);
        if (finished) {
            recipe.getRitual().finish(this.m_58904_(), this.m_58899_(), this, this.castingPlayer, activation);
        } else {
            recipe.getRitual().interrupt(this.m_58904_(), this.m_58899_(), this, this.castingPlayer, activation);
        }
        this.clearRitual();
    }

    public void clearRitual() {
        this.currentRitualRecipe = null;
        this.castingPlayer = null;
        this.castingPlayerId = null;
        this.currentTime = 0;
        this.remainingAdditionalIngredients.clear();
        this.consumedIngredients.clear();
        this.markNetworkDirty();
    }
}
