/*
 * Registers the mod's crafting recipe serializers in Forge's recipe serializer registry, so recipe
 * data whose type is goeticlegacy plus one of these names resolves to the matching serializer. The
 * crystal dye and golden dice convert types supply their own Serializer classes, so the fields
 * they read and sync are defined in those classes. The other five use
 * SimpleCraftingRecipeSerializer, which builds each recipe from only its id and crafting category,
 * so all matching and result logic lives in the recipe class itself. register must be handed the
 * mod event bus so the entries exist when the registry event fires.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.cards.DoomCardCopyRecipe;
import com.renvivel.goeticlegacy.common.cards.DoomCardMergeRecipe;
import com.renvivel.goeticlegacy.common.recipe.BoundFocusBagAttachRecipe;
import com.renvivel.goeticlegacy.common.recipe.BoundFocusBagDetachRecipe;
import com.renvivel.goeticlegacy.common.recipe.EnigmaticAmuletUpgradeRecipe;
import com.renvivel.goeticlegacy.common.recipe.GoldenDiceConvertRecipe;
import com.renvivel.goeticlegacy.common.recipe.OminousCrystalDyeRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "goeticlegacy");

    /**
     * The string names here form the path of the recipe type id, so renaming one breaks every
     * recipe file that refers to it.
     */
    public static final RegistryObject<RecipeSerializer<OminousCrystalDyeRecipe>> CRYSTAL_DYE = RECIPE_SERIALIZERS.register(
            "crystal_dye",
            OminousCrystalDyeRecipe.Serializer::new);

    /**
     * The factory is a constructor reference taking id and category; a recipe of this type carries
     * no ingredients or result in its data.
     */
    public static final RegistryObject<RecipeSerializer<EnigmaticAmuletUpgradeRecipe>> ENIGMATIC_AMULET_UPGRADE = RECIPE_SERIALIZERS.register(
            "enigmatic_amulet_upgrade",
            () -> new SimpleCraftingRecipeSerializer<>(EnigmaticAmuletUpgradeRecipe::new));

    public static final RegistryObject<RecipeSerializer<GoldenDiceConvertRecipe>> GOLDEN_DICE_CONVERT = RECIPE_SERIALIZERS.register(
            "golden_dice_convert",
            GoldenDiceConvertRecipe.Serializer::new);

    public static final RegistryObject<RecipeSerializer<DoomCardCopyRecipe>> DOOM_CARD_COPY = RECIPE_SERIALIZERS.register(
            "doom_card_copy",
            () -> new SimpleCraftingRecipeSerializer<>(DoomCardCopyRecipe::new));

    public static final RegistryObject<RecipeSerializer<DoomCardMergeRecipe>> DOOM_CARD_MERGE = RECIPE_SERIALIZERS.register(
            "doom_card_merge",
            () -> new SimpleCraftingRecipeSerializer<>(DoomCardMergeRecipe::new));

    public static final RegistryObject<RecipeSerializer<BoundFocusBagAttachRecipe>> BOUND_FOCUS_BAG_ATTACH = RECIPE_SERIALIZERS.register(
            "bound_focus_bag_attach",
            () -> new SimpleCraftingRecipeSerializer<>(BoundFocusBagAttachRecipe::new));

    public static final RegistryObject<RecipeSerializer<BoundFocusBagDetachRecipe>> BOUND_FOCUS_BAG_DETACH = RECIPE_SERIALIZERS.register(
            "bound_focus_bag_detach",
            () -> new SimpleCraftingRecipeSerializer<>(BoundFocusBagDetachRecipe::new));

    /**
     * The RegistryObject fields stay unresolved until this has run and the registry event has
     * fired, so calling get() on them earlier fails.
     */
    public static void register(IEventBus eventBus) {
        RECIPE_SERIALIZERS.register(eventBus);
    }
}
