// Stand-in for the Goety mod's com.Polarice3.Goety.common.ritual.Ritual (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public class Ritual {
    public static final int RANGE = 8;
    public static final int PEDESTAL_RANGE = 8;
    protected final RitualRecipe recipe;

    public Ritual(RitualRecipe recipe) {
        this.recipe = recipe;
    }

    public RitualRecipe getRecipe() {
        return this.recipe;
    }

    /** The pedestals within PEDESTAL_RANGE of the altar, nearest layers first. */
    public List<PedestalBlockEntity> getPedestals(Level world, BlockPos pos) {
        List<PedestalBlockEntity> pedestals = new ArrayList<>();
        for (int y = 0; y <= PEDESTAL_RANGE; ++y) {
            for (int dy : y == 0 ? new int[]{0} : new int[]{-y, y}) {
                for (int x = -PEDESTAL_RANGE; x <= PEDESTAL_RANGE; ++x) {
                    for (int z = -PEDESTAL_RANGE; z <= PEDESTAL_RANGE; ++z) {
                        if ((x != 0 || dy != 0 || z != 0)
                                && world.m_7702_(pos.m_7918_(x, dy, z)) instanceof PedestalBlockEntity pedestal
                                && !(pedestal instanceof DarkAltarBlockEntity)) {
                            pedestals.add(pedestal);
                        }
                    }
                }
            }
        }
        return pedestals;
    }

    public boolean identify(Level world, BlockPos pos, Player player, ItemStack activationItem) {
        return this.recipe.getActivationItem().test(activationItem);
    }

    public boolean isValid(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activationItem,
                           List<Ingredient> remainingAdditionalIngredients) {
        return remainingAdditionalIngredients.isEmpty();
    }

    public void start(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activationItem) {
    }

    public void update(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activationItem, int time) {
    }

    public void finish(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activationItem) {
        altar.clearRitual();
    }

    public void interrupt(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activationItem) {
        altar.clearRitual();
    }
}
