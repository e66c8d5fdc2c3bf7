/*
 * Registers this mod's JEI content: a wild-biome brew guide category with its staff catalyst,
 * information pages for loot items whose percentages come from a LootDisplaySnapshot when the page
 * is shown, descriptive pages, anvil recipes, preview crafting recipes for the amulet upgrade, and
 * labels on specific Goety ritual recipes. Once JEI's runtime is available, a refresh callback is
 * handed to BlueprintJeiRefreshBridge. Each run of that callback swaps the blueprint stacks
 * published earlier for the current non-empty ones from the blueprint tab. The published list is
 * the plugin's only non-final field, and it is reset when the runtime goes away.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.client.compat.jei.biome.WildBiomeBrewGuide;
import com.renvivel.goeticlegacy.client.compat.jei.biome.WildBiomeBrewRecipeCategory;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.recipe.EnigmaticAmuletUpgradeRecipe;
import com.renvivel.goeticlegacy.loot.LootChance;
import com.renvivel.goeticlegacy.loot.LootDisplaySnapshot;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModTabs;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JeiPlugin
public class GoeticLegacyJeiPlugin implements IModPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger(GoeticLegacyJeiPlugin.class);
    private static final ResourceLocation PLUGIN_UID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "jei_plugin");
    /**
     * Built here from its namespace and path rather than taken from the other mod's API, so it
     * only has to match the id of the category registered for it.
     */
    private static final RecipeType<CraftingRecipe> ENIGMATIC_HIDDEN_CRAFTING =
            RecipeType.create("enigmaticlegacy", "hidden_crafting", CraftingRecipe.class);

    /**
     * Blueprint stacks recorded by the last refresh, kept so the next refresh can remove exactly
     * them; empty before the first refresh and again after the runtime becomes unavailable.
     */
    private List<ItemStack> publishedBlueprintIngredients = List.of();

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_UID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // The callback captures this runtime; nothing is published here, only when the bridge runs
        // the callback.
        BlueprintJeiRefreshBridge.install(() -> refreshBlueprintIngredients(jeiRuntime));
    }

    @Override
    public void onRuntimeUnavailable() {
        // Dropping the callback and forgetting the published stacks makes the next runtime start
        // on the first-refresh path, with nothing to remove.
        BlueprintJeiRefreshBridge.clear();
        publishedBlueprintIngredients = List.of();
    }

    /**
     * Rebuilds the blueprint stacks shown in JEI from the blueprint tab: it keeps stacks of the
     * PREFAB_BLUEPRINT item whose state is not EMPTY, passes each through m_41777_, removes the
     * list published last time, then adds the new one. Example: with 4 stacks published earlier
     * and 5 in the tab now, it logs removed=4, added=5.
     */
    private void refreshBlueprintIngredients(IJeiRuntime jeiRuntime) {
        IIngredientManager ingredients = jeiRuntime.getIngredientManager();
        List<ItemStack> current = ModTabs.BLUEPRINT_TAB.get().m_260957_().stream()
                .filter(stack -> stack.m_41720_() == ModItems.PREFAB_BLUEPRINT.get())
                .filter(stack -> PrefabBlueprintItem.getState(stack)
                        != PrefabBlueprintItem.BlueprintState.EMPTY)
                .map(ItemStack::m_41777_)
                .toList();

        int removed = publishedBlueprintIngredients.size();
        if (!publishedBlueprintIngredients.isEmpty()) {
            ingredients.removeIngredientsAtRuntime(
                    VanillaTypes.ITEM_STACK, publishedBlueprintIngredients);
        }

        List<ItemStack> toAdd;
        if (removed == 0) {
            // Nothing published yet: add only stacks JEI does not already index.
            IIngredientHelper<ItemStack> helper =
                    ingredients.getIngredientHelper(VanillaTypes.ITEM_STACK);
            // Ids use the Ingredient context so they compare directly with the ids computed for
            // the tab stacks below.
            Set<String> knownUids = new HashSet<>();
            for (ItemStack known : ingredients.getAllItemStacks()) {
                knownUids.add(helper.getUniqueId(known, UidContext.Ingredient));
            }
            toAdd = new ArrayList<>();
            for (ItemStack stack : current) {
                // Set.add returns false for an id already present, so this also drops a tab stack
                // that repeats an earlier one; two stacks with the same id yield one addition.
                if (knownUids.add(helper.getUniqueId(stack, UidContext.Ingredient))) {
                    toAdd.add(stack);
                }
            }
        } else {
            // The old stacks were just removed, so every current stack is added back without
            // filtering.
            toAdd = current;
        }

        if (!toAdd.isEmpty()) {
            ingredients.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, toAdd);
        }
        // Records the full current list, not toAdd, and the next refresh removes this whole list.
        publishedBlueprintIngredients = current;
        LOGGER.info(
                "[PrefabBlueprintSync] Refreshed JEI blueprint ingredients: tabItems={}, "
                + "removed={}, added={}",
                current.size(),
                removed,
                toAdd.size());
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // JEI calls this before registerRecipes, which adds WildBiomeBrewGuide entries under this
        // category's TYPE.
        registration.addRecipeCategories(new WildBiomeBrewRecipeCategory(
                registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Each lootInfo call yields one information page; the lambda's array fills the
        // translation's placeholders in order, so the array order decides which placeholder gets
        // which value.
        lootInfo(registration, List.of(new ItemStack(ModItems.WIND_BOOK.get())),
                "wind_book.description_treasure",
                v -> new Object[] {lootPercent(v.chance(LootChance.WIND_BOOK))});
        lootInfo(registration, List.of(new ItemStack(ModItems.WIND_UMBRELLA.get())),
                "wind_umbrella.description",
                v -> new Object[] {lootPercent(v.chance(LootChance.WIND_UMBRELLA))});
        lootInfo(registration, List.of(new ItemStack(ModItems.GALE_PLUME_FAN.get())),
                "gale_plume_fan.description", v -> new Object[] {
                        lootPercent(v.chance(LootChance.FAN_SUPPLY)),
                        lootPercent(v.chance(LootChance.FAN_TREASURE))});
        // SOARING_SUPPLY is passed twice, so the first two placeholders show the same percentage.
        lootInfo(registration, List.of(new ItemStack(ModItems.SOARING_FOCUS.get())),
                "soaring_focus.description", v -> new Object[] {
                        lootPercent(v.chance(LootChance.SOARING_SUPPLY)),
                        lootPercent(v.chance(LootChance.SOARING_SUPPLY)),
                        lootPercent(v.chance(LootChance.SOARING_TREASURE))});
        // The charge count is one number when min equals max and a range otherwise: min 2, max 2
        // gives "2"; min 1, max 3 gives "1-3". It is styled black like the percentages.
        lootInfo(registration, List.of(new ItemStack(ModItems.GALE_CHARGE.get())),
                "gale_charge.description", v -> new Object[] {
                        lootPercent(v.chance(LootChance.GALE_CHARGE)),
                        Component.m_237113_(v.chargeMin() == v.chargeMax()
                                ? Integer.toString(v.chargeMin())
                                : v.chargeMin() + "-" + v.chargeMax())
                                .m_130940_(ChatFormatting.BLACK)});
        lootInfo(registration, List.of(new ItemStack(ModItems.SPIDER_SPECIMEN_BOOK.get())),
                "spider_book.description",
                v -> new Object[] {lootPercent(v.chance(LootChance.SPIDER_BOOK))});
        lootInfo(registration, List.of(new ItemStack(ModItems.JADE_AMULET.get())),
                "jade_amulet.description",
                v -> new Object[] {lootPercent(v.chance(LootChance.JADE_AMULET))});
        lootInfo(registration, List.of(new ItemStack(ModItems.SCULK_HEART.get())),
                "sculk_heart.description",
                v -> new Object[] {lootPercent(v.chance(LootChance.SCULK_HEART))});
        lootInfo(registration, List.of(new ItemStack(ModItems.GEOMANCY_RESEARCH_SCROLL.get())),
                "geomancy_scroll.description",
                v -> new Object[] {lootPercent(v.chance(LootChance.GEOMANCY))});
        lootInfo(registration, List.of(new ItemStack(ModItems.LOST_BOOK.get())),
                "the_amethyst_fragments.description",
                v -> new Object[] {lootPercent(v.chance(LootChance.AMETHYST))});
        lootInfo(registration, List.of(new ItemStack(ModItems.GOLDEN_LIBRARY.get())),
                "golden_book.description",
                v -> new Object[] {lootPercent(v.chance(LootChance.GOLDEN_BOOK))});
        lootInfo(registration, List.of(new ItemStack(ModItems.TEARS_END.get())),
                "tears_end.description", v -> new Object[] {
                        lootPercent(v.chance(LootChance.TEARS_END)),
                        lootPercent(v.chance(LootChance.TEARS_END_TREASURE))});
        lootInfo(registration, List.of(new ItemStack(ModItems.VOID_APPLE.get())),
                "void_apple.description",
                v -> new Object[] {lootPercent(v.chance(LootChance.VOID_APPLE))});
        // Unlike the lootInfo pages, these percentages are fixed at registration and not read from
        // the snapshot: 0.02 and 0.05 render as "2%" and "5%".
        registration.addIngredientInfo(ModItems.VOID_BOTTLE.get(), Component.m_237110_(
                "jei.goeticlegacy.void_bottle.description",
                new Object[] {lootPercent(0.02), lootPercent(0.05)}));
        lootInfo(registration, List.of(new ItemStack(ModItems.GODFATHER_BOOK.get())),
                "ill_will.description",
                v -> new Object[] {lootPercent(v.chance(LootChance.ILL_WILL))});
        // One enchanted book per WAND_POWER level from 1 to 3. All three share a single
        // information page whose arguments are the chances for levels 1, 2 and 3, in that order.
        List<ItemStack> wandPowerBooks = new ArrayList<>();
        for (int level = 1; level <= 3; level++) {
            wandPowerBooks.add(EnchantedBookItem.m_41161_(new EnchantmentInstance(
                    ModEnchantments.WAND_POWER.get(), level)));
        }
        lootInfo(registration, wandPowerBooks, "wand_power.description",
                v -> new Object[] {
                        lootPercent(v.wandChance(1)), lootPercent(v.wandChance(2)),
                        lootPercent(v.wandChance(3))});
        registration.addIngredientInfo(ModItems.GEOMANCY_CORE.get(), Component.m_237115_(
                "jei.goeticlegacy.geomancy_core.description"));
        registration.addIngredientInfo(ModItems.OMINOUS_CRYSTAL.get(),
                Component.m_237115_("jei.goeticlegacy.ominous_crystal.workbench_dye"),
                Component.m_237115_("jei.goeticlegacy.ominous_crystal.ritual_dye"),
                Component.m_237115_("jei.goeticlegacy.ominous_crystal.book_format"),
                Component.m_237115_("jei.goeticlegacy.ominous_crystal.extract_dye"),
                Component.m_237115_("jei.goeticlegacy.ominous_crystal.cleanse_hint"));
        registration.addIngredientInfo(ModItems.BOUND_FOCUS_BAG.get(),
                Component.m_237115_("jei.goeticlegacy.bound_focus_bag.desc1"),
                Component.m_237115_("jei.goeticlegacy.bound_focus_bag.desc2"),
                Component.m_237115_("jei.goeticlegacy.bound_focus_bag.desc3"));
        lootInfo(registration, List.of(new ItemStack(ModItems.PREFAB_BLUEPRINT.get())),
                "old_world_echo.loot_description", v -> new Object[] {
                        lootPercent(v.chance(LootChance.ECHO_ORDINARY)),
                        lootPercent(v.chance(LootChance.ECHO_GOETY)),
                        lootPercent(v.chance(LootChance.ECHO_POUCH))});
        registration.addIngredientInfo(ModItems.CONSTRUCTION_BLUEPRINT.get(),
                Component.m_237115_("jei.goeticlegacy.construction_blueprint.desc1"),
                Component.m_237115_("jei.goeticlegacy.construction_blueprint.desc2"),
                Component.m_237115_("jei.goeticlegacy.construction_blueprint.desc3"));
        registration.addIngredientInfo(ModItems.PREFAB_BUILDING_TOOL.get(),
                Component.m_237115_("jei.goeticlegacy.void_shaping_staff.desc1"),
                Component.m_237115_("jei.goeticlegacy.void_shaping_staff.desc2"),
                Component.m_237115_("jei.goeticlegacy.void_shaping_staff.desc3"));
        ItemStack brew = WildBiomeBrewRecipeCategory.makeBiomeBrew();
        registration.addRecipes(WildBiomeBrewRecipeCategory.TYPE, List.of(new WildBiomeBrewGuide(
                brew, List.of(
                Component.m_237115_("jei.goeticlegacy.wild_biome_brew.line1"),
                Component.m_237115_("jei.goeticlegacy.wild_biome_brew.line2"),
                Component.m_237115_("jei.goeticlegacy.wild_biome_brew.line3"),
                Component.m_237115_("jei.goeticlegacy.wild_biome_brew.line4")))));
        registration.addIngredientInfo(ModItems.NIGHT_CUBE.get(),
                Component.m_237115_("jei.goeticlegacy.night_cube.desc1"),
                Component.m_237115_("jei.goeticlegacy.night_cube.desc2"));
        registration.addIngredientInfo(ModItems.PERSONAL_COURT_FOCUS.get(),
                Component.m_237115_("jei.goeticlegacy.personal_court_focus.desc1"),
                Component.m_237115_("jei.goeticlegacy.personal_court_focus.desc2"),
                Component.m_237115_("jei.goeticlegacy.personal_court_focus.desc3"));
        // Anvil recipes come from OminousCrystalAnvilRecipeMaker, built with JEI's vanilla recipe
        // factory.
        registration.addRecipes(RecipeTypes.ANVIL,
                OminousCrystalAnvilRecipeMaker.getRecipes(registration.getVanillaRecipeFactory()));
        addEnigmaticAmuletUpgradeRecipes(registration);
    }

    /**
     * Adds preview crafting recipes for the amulet upgrade, one per amulet variant, using a single
     * EnigmaticAmuletUpgradeRecipe as a template. Nothing is added if the helper reports Enigmatic
     * Legacy absent, or if the template's m_8043_ result (called with null) fails the m_41619_
     * check. With enigmaticaddons loaded, the recipes go only to the hidden-crafting type, and
     * only if that mod's setting allows it. Otherwise they go to the vanilla crafting type, so
     * they never appear in both.
     */
    private static void addEnigmaticAmuletUpgradeRecipes(IRecipeRegistration registration) {
        if (!EnigmaticLegacyHelper.isLoaded()) {
            return;
        }
        EnigmaticAmuletUpgradeRecipe preview = new EnigmaticAmuletUpgradeRecipe(
                ResourceLocation.fromNamespaceAndPath(
                        "goeticlegacy", "enigmatic_amulet_upgrade_jei"),
                CraftingBookCategory.MISC);
        ItemStack result = preview.m_8043_(null);
        if (result.m_41619_()) {
            return;
        }
        // Both variants share this template; each copy below replaces only its centre slot.
        NonNullList<Ingredient> ingredients = preview.m_7527_();
        List<CraftingRecipe> recipes = List.of(
                makeAmuletUpgradeJeiRecipe("jade", ModItems.ENIGMATIC_AMULET_JADE.get(),
                        ingredients, result),
                makeAmuletUpgradeJeiRecipe("marble", ModItems.ENIGMATIC_AMULET_MARBLE.get(),
                        ingredients, result));
        if (ModList.get().isLoaded("enigmaticaddons")) {
            if (isAddonHiddenRecipeJeiEnabled()) {
                registration.addRecipes(ENIGMATIC_HIDDEN_CRAFTING, recipes);
            }
        } else {
            registration.addRecipes(RecipeTypes.CRAFTING, recipes);
        }
    }

    /**
     * Copies the template into a new list of the same size, pre-filled with Ingredient.f_43901_,
     * so the shared template stays unchanged, then puts the amulet in slot 4. The list is read as
     * a 3 by 3 grid, so slot 4 is row 1, column 1 (1 * 3 + 1), the centre. A template with fewer
     * than 5 entries would make set(4) throw. The variant goes into the id path, so "jade" gives
     * enigmatic_amulet_upgrade_jade_jei, keeping the two ids distinct.
     */
    private static CraftingRecipe makeAmuletUpgradeJeiRecipe(String variant, Item amulet,
                                                             NonNullList<Ingredient> template, ItemStack result) {
        NonNullList<Ingredient> ingredients =
                NonNullList.m_122780_(template.size(), Ingredient.f_43901_);
        for (int slot = 0; slot < template.size(); slot++) {
            ingredients.set(slot, template.get(slot));
        }
        // The centre slot of the 3x3 grid holds the amulet variant.
        ingredients.set(4, Ingredient.m_43929_(amulet));
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "enigmatic_amulet_upgrade_" + variant + "_jei");
        return new ShapedRecipe(id, "", CraftingBookCategory.MISC, 3, 3, ingredients,
                result.m_41777_());
    }

    /**
     * Reads Enigmatic Addons' HiddenRecipeJEIDisplay option by reflection, so there is no
     * compile-time reference to that mod here. A null field counts as enabled. Otherwise getValue
     * is invoked, and only Boolean.TRUE enables, so false, null or any non-Boolean value disables.
     * A missing class, field or method, an access failure or a linkage error is logged and treated
     * as enabled.
     */
    private static boolean isAddonHiddenRecipeJeiEnabled() {
        try {
            Class<?> handler =
                    Class.forName("auviotre.enigmatic.addon.handlers.OmniconfigAddonHandler");
            Object parameter = handler.getField("HiddenRecipeJEIDisplay").get(null);
            if (parameter == null) {
                return true;
            }
            Object value = parameter.getClass().getMethod("getValue").invoke(parameter);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.warn("Could not read Enigmatic Addons' hidden recipe JEI setting; keeping the "
                    + "amulet recipes visible", exception);
            return true;
        }
    }

    /**
     * Turns the stacks into typed ingredients, silently skipping any the manager cannot create,
     * and registers one INFORMATION recipe for all of them. The key gets the jei.goeticlegacy.
     * prefix, so "jade_amulet.description" becomes "jei.goeticlegacy.jade_amulet.description". The
     * arguments function is stored, not called, so percentages are computed each time the page
     * text is built.
     */
    private static void lootInfo(IRecipeRegistration registration, List<ItemStack> stacks,
            String key, Function<LootDisplaySnapshot, Object[]> arguments) {
        List<ITypedIngredient<?>> ingredients = new ArrayList<>();
        for (ItemStack stack : stacks) {
            registration.getIngredientManager()
                    .createTypedIngredient(VanillaTypes.ITEM_STACK, stack)
                    .ifPresent(ingredients::add);
        }
        registration.addRecipes(RecipeTypes.INFORMATION, List.of(
                new LootInformationRecipe(ingredients, "jei.goeticlegacy." + key, arguments)));
    }

    /**
     * Formats a chance given as a fraction: BigDecimal.valueOf starts from the double's decimal
     * string, the point moves two places right, the value is rounded half-up to 6 decimals and
     * trailing zeros are stripped. For example, 0.02 gives "2%" and 0.0123456789 gives
     * "1.234568%". 1.0 gives "100%" because toPlainString avoids the 1E+2 form that
     * stripTrailingZeros produces.
     */
    private static Component lootPercent(double chance) {
        return Component.m_237113_(BigDecimal.valueOf(chance).movePointRight(2)
                        .setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                        + "%")
                .m_130940_(ChatFormatting.BLACK);
    }

    @Override
    public void registerRecipeCatalysts(
            IRecipeCatalystRegistration registration) {
        // Lists the wild biome staff as the catalyst for the brew guide category, so looking up
        // the staff's uses in JEI leads there.
        registration.addRecipeCatalyst(
                new ItemStack(ModItems.WILD_BIOME_STAFF.get()),
                WildBiomeBrewRecipeCategory.TYPE);
    }

    /**
     * Attaches SimpleRitualDecorator labels to specific ritual recipes by id. Each id is
     * registered both in a type-specific Goety ritual category and in goety:ritual, so the
     * decorator is bound under both category ids. The crystal set alone gives 3 ids times 2
     * categories, 6 decorators.
     */
    @Override
    public void registerAdvanced(IAdvancedRegistration registration) {
        // Each row pairs a ritual recipe id with the translation key shown on it.
        String[][] crystalRituals = {
                {"goeticlegacy:ritual/ominous_crystal_dye",
                        "jei.goeticlegacy.ominous_crystal.dye_hint"},
                {"goeticlegacy:ritual/ominous_crystal_extract",
                        "jei.goeticlegacy.ominous_crystal.extract_hint"},
                {"goeticlegacy:ritual/ominous_crystal_cleanse",
                        "jei.goeticlegacy.ominous_crystal.cleanse_hint"}
        };
        RecipeType<RitualRecipe>[] crystalCategories = new RecipeType[] {
                RecipeType.create("goety", "ritual_magic", RitualRecipe.class),
                RecipeType.create("goety", "ritual", RitualRecipe.class)};
        for (String[] entry : crystalRituals) {
            for (RecipeType<RitualRecipe> cat : crystalCategories) {
                registration.addRecipeCategoryDecorator(cat, new SimpleRitualDecorator(
                        ResourceLocation.parse(entry[0]), entry[1]));
            }
        }
        RecipeType<RitualRecipe>[] courtCategories = new RecipeType[] {
                RecipeType.create("goety", "ritual_geoturgy", RitualRecipe.class),
                RecipeType.create("goety", "ritual", RitualRecipe.class)};
        for (RecipeType<RitualRecipe> cat : courtCategories) {
            registration.addRecipeCategoryDecorator(cat, new SimpleRitualDecorator(
                    ResourceLocation.parse("goeticlegacy:ritual/sage_arena_chart"),
                    "jei.goeticlegacy.sage_arena_chart.label"));
            registration.addRecipeCategoryDecorator(cat, new SimpleRitualDecorator(
                    ResourceLocation.parse("goeticlegacy:ritual/personal_court_expand"),
                    "jei.goeticlegacy.personal_court_expand.label", true));
        }
        // echo_upgrade and blueprint_reset use the same geoturgy and generic ritual categories as
        // the court rituals.
        for (RecipeType<RitualRecipe> cat : courtCategories) {
            registration.addRecipeCategoryDecorator(cat, new SimpleRitualDecorator(
                    ResourceLocation.parse("goeticlegacy:ritual/echo_upgrade"),
                    "jei.goeticlegacy.echo_upgrade.label", true));
            registration.addRecipeCategoryDecorator(cat, new SimpleRitualDecorator(
                    ResourceLocation.parse("goeticlegacy:ritual/blueprint_reset"),
                    "jei.goeticlegacy.blueprint_reset.warning"));
        }
        RecipeType<RitualRecipe>[] myriadCategories = new RecipeType[] {
                RecipeType.create("goety", "ritual_necroturgy", RitualRecipe.class),
                RecipeType.create("goety", "ritual", RitualRecipe.class)};
        for (RecipeType<RitualRecipe> cat : myriadCategories) {
            registration.addRecipeCategoryDecorator(cat, new SimpleRitualDecorator(
                    ResourceLocation.parse("goeticlegacy:ritual/myriad_awakening"),
                    "jei.goeticlegacy.myriad_awakening.label"));
        }
    }
}
