/*
 * Turns the loaded recipes into one card per usable ingredient option of each qualifying night
 * cube ritual. read sorts every recipe by id, skips anything that is not a strictly matching
 * RitualRecipe, and copies each non-empty option with its count set to 1. Each card gets a key
 * built from the recipe, the ingredient position, the item and its tag. Card formats its own title
 * and quantity, with a separate wording for blueprint items in the READY state.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.tutorial;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRecipes;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.registries.ForgeRegistries;

/** Builds tutorial cards from the night cube sacrifice rituals, sorted by recipe id. */
public final class NightCubeTutorialRecipes {
    /**
     * id is the unique per-option key from read, recipeId is the plain recipe id, and
     * qualification is the extra text shown after the count.
     */
    public record Card(String id, String recipeId, ItemStack stack, int count,
                       Component qualification) {
        private boolean inscribedEcho() {
            return stack.m_41720_() instanceof PrefabBlueprintItem
                    && PrefabBlueprintItem.getState(stack) == PrefabBlueprintItem.BlueprintState.READY;
        }

        /**
         * READY blueprints are titled by their prefab rarity; every other stack uses its own name.
         */
        public Component title() {
            return inscribedEcho()
                    ? Component.m_237110_("nightcube.tutorial.echo",
                    PrefabBlueprintItem.getPrefabRarity(stack).getDisplayName()) : stack.m_41786_();
        }

        public Component quantity() {
            if (inscribedEcho()) return Component.m_237113_("x" + count);
            // The qualification is appended after " · " only when its text is non-empty, so a
            // plain card reads just ×1.
            return Component.m_237113_("×" + count).m_7220_(qualification.getString().isEmpty()
                    ? Component.m_237119_()
                    : Component.m_237113_(" · ").m_7220_(qualification));
        }
    }

    private NightCubeTutorialRecipes() { }

    public static List<Card> read(RecipeManager manager) {
        List<Card> result = new ArrayList<>();
        for (Recipe<?> raw : manager.m_44051_().stream()
                .sorted(Comparator.comparing(recipe -> recipe.m_6423_().toString())).toList()) {
            if (!(raw instanceof RitualRecipe recipe)) continue;
            // A recipe qualifies only with positive duration and soul cost, the necroturgy craft
            // type, forbidden research, no sacrifice, conversion or summoning, exactly one
            // night_cube activation item, and exactly one ingredient with exactly one option.
            if (!NightCubeSacrificeRecipes.FACTORY.equals(recipe.getRitualType())
                    || recipe.getDuration() <= 0 || recipe.getSoulCost() <= 0
                    || !"necroturgy".equals(recipe.getCraftType())
                    || !"forbidden".equals(recipe.getResearch())
                    || recipe.requiresSacrifice() || recipe.isConversion()
                    || recipe.isSummoning()
                    || recipe.getActivationItem().m_43908_().length != 1
                    || !ResourceLocation.fromNamespaceAndPath("goeticlegacy", "night_cube")
                    .equals(ForgeRegistries.ITEMS.getKey(
                            recipe.getActivationItem().m_43908_()[0].m_41720_()))
                    || recipe.m_7527_().size() != 1
                    || recipe.m_7527_().get(0).m_43908_().length != 1) continue;
            int position = 0;
            for (Ingredient ingredient : recipe.m_7527_()) {
                ItemStack[] options = ingredient.m_43908_();
                for (ItemStack option : options) {
                    if (option.m_41619_()) continue;
                    ItemStack stack = option.m_41777_();
                    stack.m_41764_(1);
                    // Key layout is recipe id/position/item key/tag, for example
                    // ns:recipe/0/ns:item/ with an empty last part when the stack has no tag.
                    String key = recipe.m_6423_() + "/" + position + "/"
                            + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + "/"
                            + (stack.m_41782_() ? stack.m_41783_() : "");
                    Component quality = options.length > 1
                            ? Component.m_237115_("nightcube.tutorial.alternative")
                            : Component.m_237119_();
                    if (stack.m_41720_() instanceof PrefabBlueprintItem
                            && PrefabBlueprintItem.getState(stack)
                            == PrefabBlueprintItem.BlueprintState.READY) {
                        // READY blueprints replace the qualification with READY plus the rarity
                        // name.
                        quality = Component.m_237113_("READY · ").m_7220_(
                                PrefabBlueprintItem.getPrefabRarity(stack).getDisplayName());
                    }
                    result.add(new Card(key, recipe.m_6423_().toString(), stack, 1, quality));
                }
                ++position;
            }
        }
        // Returned as an unmodifiable list, so callers cannot change the cards.
        return List.copyOf(result);
    }
}
