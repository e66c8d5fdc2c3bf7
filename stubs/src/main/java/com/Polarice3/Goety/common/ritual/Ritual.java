// Stand-in for the Goety mod's com.Polarice3.Goety.common.ritual.Ritual (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.ItemStackHandler;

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

    public void update(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activationItem, int time,
                       int totalTime) {
    }

    /**
     * Takes the offerings from the pedestals over the ritual: the k-th of n once the altar's time
     * reaches second k * duration / n; false when an offering that is due lies on no pedestal.
     */
    public boolean consumeAdditionalIngredients(Level world, BlockPos pos, Player player, List<Ingredient> remainingAdditionalIngredients,
                                                int duration, List<ItemStack> consumedIngredients) {
        if (!(world.m_7702_(pos) instanceof DarkAltarBlockEntity altar)) {
            return false;
        }
        int total = this.recipe.m_7527_().size();
        while (!remainingAdditionalIngredients.isEmpty()
                && altar.currentTime >= (total - remainingAdditionalIngredients.size()) * duration / total) {
            Ingredient next = remainingAdditionalIngredients.get(0);
            ItemStackHandler offering = this.getPedestals(world, pos).stream()
                    .map(pedestal -> pedestal.itemStackHandler.orElse(null))
                    .filter(handler -> handler != null && next.test(handler.getStackInSlot(0)))
                    .findFirst().orElse(null);
            if (offering == null) {
                return false;
            }
            consumedIngredients.add(offering.extractItem(0, 1, false));
            remainingAdditionalIngredients.remove(0);
        }
        return true;
    }

    public void finish(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activationItem) {
    }

    /** An interrupted ritual drops the item on the altar. */
    public void interrupt(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activationItem) {
        altar.itemStackHandler.ifPresent(handler -> Containers.m_18992_(world, pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D,
                pos.m_123343_() + 0.5D, handler.extractItem(0, handler.getStackInSlot(0).m_41613_(), false)));
    }
}
