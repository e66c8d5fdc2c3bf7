/*
 * In the JEI ritual category, replaces the list given to each addItemStacks call in setRecipe, but
 * only for the goeticlegacy ritual/echo_upgrade recipe. That list becomes five READY prefab
 * blueprints, one per rarity. Every other recipe passes its list through unchanged. With require =
 * 0, a missing target does not fail loading.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.compat.jei.ModRitualCategory;
import com.llamalad7.mixinextras.sugar.Local;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = ModRitualCategory.class, remap = false)
public abstract class ModRitualCategoryEchoMixin {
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
    private List<ItemStack> goeticlegacy$showAscendingEchoResults(
            List<ItemStack> original,
            @Local(argsOnly = true) RitualRecipe recipe
    ) {
        // No recipe to identify, so JEI receives the original list.
        if (recipe == null) {
            return original;
        }
        // Both strings must match: "goeticlegacy" against the first part of m_6423_ and
        // "ritual/echo_upgrade" against the second.
        if (!"goeticlegacy".equals(recipe.m_6423_().m_135827_()) ||
                !"ritual/echo_upgrade".equals(recipe.m_6423_().m_135815_())) {
            return original;
        }

        List<ItemStack> results = new ArrayList<>();
        // The fixed order runs COMMON, UNCOMMON, RARE, EPIC, TRANSCENDENT, so the slot cycles
        // through the five results in that order.
        for (PrefabRarity rarity : new PrefabRarity[]{
                PrefabRarity.COMMON,
                PrefabRarity.UNCOMMON,
                PrefabRarity.RARE,
                PrefabRarity.EPIC,
                PrefabRarity.TRANSCENDENT
        }) {
            // Each stack is a fresh blueprint set to READY with one rarity.
            ItemStack stack = new ItemStack((ItemLike) ModItems.PREFAB_BLUEPRINT.get());
            PrefabBlueprintItem.setState(stack, PrefabBlueprintItem.BlueprintState.READY);
            PrefabBlueprintItem.setPrefabRarity(stack, rarity);
            // The name is the ready translation text, then " - ", then the rarity's display name,
            // for example "<ready text> - <EPIC name>".
            stack.m_41714_(Component.m_237115_("item.goeticlegacy.prefab_blueprint.ready")
                    .m_7220_(Component.m_237113_(" - "))
                    .m_7220_(rarity.getDisplayName()));
            results.add(stack);
        }
        return results;
    }
}
