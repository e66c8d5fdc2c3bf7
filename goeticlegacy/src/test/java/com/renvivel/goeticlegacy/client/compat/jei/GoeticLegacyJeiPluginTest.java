/*
 * Checks what the JEI plugin hands to recipe registration: the golden dice rules page, two anvil
 * recipes around the ominous crystal, and loot information pages whose chance text follows values
 * synced from the server. Registration records recipes by type and also serves as the ingredient
 * manager, wrapping ingredients in Typed and building anvil recipes as Anvil records so the test
 * can read their inputs back. LootJeiState holds the synced values across tests, so
 * forgetServerValues hands it null after each one.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.loot.LootChance;
import com.renvivel.goeticlegacy.loot.LootDisplaySnapshot;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GoeticLegacyJeiPluginTest {
    /**
     * Holds the raw ingredient; the test casts it back to ItemStack to see which item a page is
     * for.
     */
    private record Typed(Object ingredient) implements ITypedIngredient<Object> {
    }

    /**
     * Keeps the left and right inputs and the id; the outputs handed to the factory are not kept.
     */
    private record Anvil(List<ItemStack> left, List<ItemStack> right, ResourceLocation uid) implements IJeiAnvilRecipe {
    }

    /** JEI's side of recipe registration, keeping what the plugin hands it. */
    private static final class Registration implements IRecipeRegistration, IIngredientManager {
        final Map<RecipeType<?>, List<Object>> recipes = new HashMap<>();

        @Override
        public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
            // computeIfAbsent lets the plugin add one type several times, keeping all recipes in
            // call order, which the anvil check relies on.
            recipes.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(list);
        }

        @Override
        public void addIngredientInfo(ItemLike itemLike, Component... descriptionComponents) {
        }

        @Override
        public IIngredientManager getIngredientManager() {
            return this;
        }

        @Override
        public IVanillaRecipeFactory getVanillaRecipeFactory() {
            // The outputs argument is ignored, matching what Anvil keeps.
            return (left, right, outputs, uid) -> new Anvil(left, right, uid);
        }

        @Override
        public Collection<ItemStack> getAllItemStacks() {
            return List.of();
        }

        @Override
        public <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType) {
            return null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> ingredientType, V ingredient) {
            // Always present, so every ingredient the plugin asks for is wrapped.
            return Optional.of((ITypedIngredient<V>) new Typed(ingredient));
        }

        @Override
        public <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
        }

        @Override
        public <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
        }
    }

    @AfterEach
    void forgetServerValues() {
        LootJeiState.receive(null);
    }

    @Test
    void theRecipePagesListTheDiceRulesTheCrystalAnvilUsesAndLootChancesAsTheServerSetsThem() {
        TestGame.clientSetup();
        Registration registration = new Registration();
        new GoeticLegacyJeiPlugin().registerRecipes(registration);

        // The dice category gets exactly one recipe, the rules page.
        assertEquals(List.of(GoldenDiceUpgradeCategory.Page.RULES), registration.recipes.get(GoldenDiceUpgradeCategory.TYPE));
        // An ominous crystal forges a weapon on the anvil and water cleanses it again.
        List<Object> anvil = registration.recipes.get(RecipeTypes.ANVIL);
        // Checked in order, so the forging recipe must be added before the cleansing one.
        assertEquals(List.of(ModItems.OMINOUS_CRYSTAL.get(), Items.f_42447_),
                anvil.stream().map(recipe -> ((Anvil) recipe).right().get(0).m_41720_()).toList());
        // The forging recipe's left side is a list of weapons that must include this one item.
        assertTrue(((Anvil) anvil.get(0)).left().stream().anyMatch(weapon -> weapon.m_150930_(Items.f_42383_)));

        // Finds the wind book's treasure page by its translation key; orElseThrow fails if the
        // plugin did not register it.
        LootInformationRecipe windBook = registration.recipes.get(RecipeTypes.INFORMATION).stream()
                .filter(recipe -> recipe instanceof LootInformationRecipe info
                        && info.key().equals("jei.goeticlegacy.wind_book.description_treasure"))
                .map(LootInformationRecipe.class::cast).findFirst().orElseThrow();
        assertEquals(ModItems.WIND_BOOK.get(), ((ItemStack) ((Typed) windBook.getIngredients().get(0)).ingredient()).m_41720_());

        // The page reads the chance the server last synced, shown as a percentage.
        LootDisplaySnapshot local = LootDisplaySnapshot.capture();
        List<Double> chances = new ArrayList<>(local.chances());
        // Chances are indexed by LootChance ordinal; 0.0125 is expected to show as 1.25%.
        chances.set(LootChance.WIND_BOOK.ordinal(), 0.0125);
        LootJeiState.receive(new LootDisplaySnapshot(chances, local.chargeMin(), local.chargeMax(), local.wandWeights()));
        // The page was built before receive was called, yet its description shows the new value,
        // so it reads the state when asked, not when registered.
        Object[] arguments = ((TranslatableContents) ((Component) windBook.getDescription().get(0)).m_214077_()).m_237523_();
        assertEquals("1.25%", ((Component) arguments[0]).getString());
    }
}
