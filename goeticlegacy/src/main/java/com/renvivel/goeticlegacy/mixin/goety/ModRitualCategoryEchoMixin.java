/*
 * Changes how the JEI ritual category displays one recipe, the echo upgrade ritual. It replaces
 * that recipe's item list with a READY prefab blueprint for each of five rarities. The recipe
 * being laid out is captured at the start of setRecipe and cleared at its return. The argument
 * modifier can only identify the recipe while setRecipe runs; at any other time it sees null and
 * leaves the lists alone.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.compat.jei.ModRitualCategory;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ModRitualCategory.class, remap = false)
public abstract class ModRitualCategoryEchoMixin {

    @Unique
    private RitualRecipe goeticlegacy$currentRecipe;

    /**
     * Storing the recipe per instance is what lets the argument hook, which only receives the
     * list, know which recipe is being built.
     */
    @Inject(method = "setRecipe", at = @At("HEAD"), remap = false)
    private void goeticlegacy$captureRecipe(IRecipeLayoutBuilder layout, RitualRecipe recipe, IFocusGroup focuses, CallbackInfo ci) {
        this.goeticlegacy$currentRecipe = recipe;
    }

    /**
     * Clearing the field on return keeps a stale recipe from affecting a later call.
     */
    @Inject(method = "setRecipe", at = @At("RETURN"), remap = false)
    private void goeticlegacy$clearRecipe(IRecipeLayoutBuilder layout, RitualRecipe recipe, IFocusGroup focuses, CallbackInfo ci) {
        this.goeticlegacy$currentRecipe = null;
    }

    /**
     * Because no ordinal is given, every addItemStacks call inside setRecipe for the matching
     * recipe receives the replacement list. require = 0 tolerates the target being absent.
     */
    @ModifyArg(
            method = "setRecipe",
            at = @At(
                    value = "INVOKE",
                    target = "Lmezz/jei/api/gui/builder/IRecipeSlotBuilder;addItemStacks(Ljava/util/List;)Lmezz/jei/api/gui/builder/IIngredientAcceptor;"
            ),
            index = 0,
            require = 0,
            remap = false
    )
    private List<ItemStack> goeticlegacy$showAscendingEchoResults(List<ItemStack> original) {
        RitualRecipe recipe = this.goeticlegacy$currentRecipe;
        if (recipe == null) return original;
        // Only a recipe whose identifier has namespace goeticlegacy and path ritual/echo_upgrade
        // is changed.
        if (!"goeticlegacy".equals(recipe.m_6423_().m_135827_()) ||
                !"ritual/echo_upgrade".equals(recipe.m_6423_().m_135815_())) {
            return original;
        }

        List<ItemStack> results = new ArrayList<>();
        // The order of this array fixes the cycling order in the display, from COMMON through
        // TRANSCENDENT. Each stack is a fresh READY blueprint, named with the ready key followed
        // by " - " and the rarity's display name.
        for (PrefabRarity rarity : new PrefabRarity[]{
                PrefabRarity.COMMON, PrefabRarity.UNCOMMON, PrefabRarity.RARE, PrefabRarity.EPIC, PrefabRarity.TRANSCENDENT}) {
            ItemStack stack = new ItemStack((ItemLike) ModItems.PREFAB_BLUEPRINT.get());
            PrefabBlueprintItem.setState(stack, PrefabBlueprintItem.BlueprintState.READY);
            PrefabBlueprintItem.setPrefabRarity(stack, rarity);
            stack.m_41714_(Component.m_237115_("item.goeticlegacy.prefab_blueprint.ready").m_7220_(Component.m_237113_(" - ")).m_7220_(rarity.getDisplayName()));
            results.add(stack);
        }
        return results;
    }
}
