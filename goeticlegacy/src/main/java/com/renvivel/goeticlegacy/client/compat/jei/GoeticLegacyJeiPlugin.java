/*
 * Connects the mod to JEI by adding three custom categories, information and loot pages,
 * display-only crafting, anvil and card recipes, catalysts and labels on Goety's ritual
 * categories, all built during JEI's registration callbacks. Once the runtime exists, it hides
 * Golden Dice upgrade rituals. It also installs a callback through BlueprintJeiRefreshBridge that
 * republishes non-empty prefab blueprint stacks from the blueprint tab as JEI ingredients. The
 * only instance state is the last published blueprint list, which each refresh reads and replaces
 * and which is reset when the runtime goes away. The amulet upgrade pages appear only when
 * Enigmatic Legacy is loaded, and they also depend on an optional addon's setting that is read by
 * reflection.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.renvivel.goeticlegacy.client.compat.jei.biome.WildBiomeBrewGuide;
import com.renvivel.goeticlegacy.client.compat.jei.biome.WildBiomeBrewRecipeCategory;
import com.renvivel.goeticlegacy.common.cards.DoomCardData;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceRitual;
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
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JeiPlugin
public class GoeticLegacyJeiPlugin implements IModPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger(GoeticLegacyJeiPlugin.class);

    /**
     * JEI uses this id to identify the plugin, so it must stay the same across registrations.
     */
    private static final ResourceLocation PLUGIN_UID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "jei_plugin");

    /**
     * Refers to a category owned by another mod by rebuilding its uid and recipe class. Recipes go
     * into it only when the enigmaticaddons mod is loaded and its hidden-recipe setting allows
     * display.
     */
    private static final RecipeType<CraftingRecipe> ENIGMATIC_HIDDEN_CRAFTING = RecipeType.create(
            "enigmaticlegacy",
            "hidden_crafting",
            CraftingRecipe.class);

    /**
     * This holds the blueprint stacks this plugin last added to JEI. The next refresh removes
     * exactly these before adding the new set. An empty list marks the first publish for the
     * current runtime.
     */
    private List<ItemStack> publishedBlueprintIngredients = List.of();

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_UID;
    }

    /**
     * The lambda captures this runtime, so the bridge can trigger blueprint refreshes later
     * without holding its own runtime reference.
     */
    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        BlueprintJeiRefreshBridge.install(() -> this.refreshBlueprintIngredients(jeiRuntime));
        hideDynamicUpgradeRecipes(jeiRuntime);
    }

    /**
     * Clearing the bridge stops refreshes against a runtime that no longer exists. Resetting the
     * snapshot makes the first refresh in the next runtime take the deduplicating path again.
     */
    @Override
    public void onRuntimeUnavailable() {
        BlueprintJeiRefreshBridge.clear();
        this.publishedBlueprintIngredients = List.of();
    }

    /** Hides the Golden Dice upgrade rituals (all except the wash ritual) from every
     *  ritual recipe category; they are shown on the Golden Dice upgrade page instead. */
    private static void hideDynamicUpgradeRecipes(IJeiRuntime jeiRuntime) {
        IRecipeManager manager = jeiRuntime.getRecipeManager();
        // The category uids are collected into a list first, so all lookups finish before any
        // recipes are hidden. getRecipeType returns a type only for uids registered with
        // RitualRecipe as the recipe class, so other categories are skipped.
        manager.createRecipeCategoryLookup().get()
                .map(c -> c.getRecipeType().getUid())
                .toList()
                .forEach(uid -> manager.getRecipeType(uid, RitualRecipe.class).ifPresent(type -> {
                    // The wash ritual stays visible. Every other ritual whose getRitual() is a
                    // GoldenDiceRitual is collected for hiding in this category.
                    List<RitualRecipe> upgrades = manager.createRecipeLookup(type).get()
                            .filter(r -> r.getRitual() instanceof GoldenDiceRitual dice
                                    && !dice.isWash())
                            .toList();
                    if (!upgrades.isEmpty()) {
                        manager.hideRecipes(type, upgrades);
                    }
                }));
    }

    /**
     * Rebuilds the JEI ingredient set for blueprints: it reads the blueprint tab, removes the
     * previous snapshot, adds the current stacks and records them as the new snapshot. The bridge
     * callback installed in onRuntimeAvailable calls it.
     */
    private void refreshBlueprintIngredients(IJeiRuntime jeiRuntime) {
        IIngredientManager ingredients = jeiRuntime.getIngredientManager();
        // Only tab entries whose m_41720_ value is the prefab blueprint item and whose state is
        // not EMPTY are kept. Each one is passed through m_41777_ before it is stored.
        List<ItemStack> current = ModTabs.BLUEPRINT_TAB.get().m_260957_().stream()
                .filter(stack -> stack.m_41720_() == ModItems.PREFAB_BLUEPRINT.get())
                .filter(stack -> PrefabBlueprintItem.getState(stack) != PrefabBlueprintItem.BlueprintState.EMPTY)
                .map(ItemStack::m_41777_)
                .toList();


        // Taken before removal, this count shows whether an earlier snapshot exists and is also
        // reported in the log line.
        int removed = this.publishedBlueprintIngredients.size();
        if (!this.publishedBlueprintIngredients.isEmpty()) {
            // Drop the previously published snapshot before publishing the current one.
            ingredients.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, this.publishedBlueprintIngredients);
        }

        List<ItemStack> toAdd;
        // JEI may already list some blueprint stacks, so the first publish skips any uid it knows.
        // knownUids.add also returns false for a repeated uid inside current, so if two tab stacks
        // share a uid, only the first is added.
        if (removed == 0) {
            // First publish: only add stacks whose uid JEI does not already know.
            IIngredientHelper<ItemStack> helper = ingredients.getIngredientHelper(VanillaTypes.ITEM_STACK);
            Set<String> knownUids = new HashSet<>();
            for (ItemStack known : ingredients.getAllItemStacks()) {
                knownUids.add(helper.getUniqueId(known, UidContext.Ingredient));
            }
            toAdd = new ArrayList<>();
            for (ItemStack stack : current) {
                String uid = helper.getUniqueId(stack, UidContext.Ingredient);
                if (knownUids.add(uid)) {
                    toAdd.add(stack);
                }
            }
        } else {
            // Later refreshes have just removed their own previous snapshot, so every current
            // stack is added back without a uid check.
            toAdd = current;
        }
        // When every stack was filtered out or the tab had none, the add call is skipped.
        if (!toAdd.isEmpty()) {
            ingredients.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, toAdd);
        }
        // The full current list becomes the snapshot, not just toAdd, so the next refresh removes
        // all of it.
        this.publishedBlueprintIngredients = current;
        LOGGER.info("[PrefabBlueprintSync] Refreshed JEI blueprint ingredients: tabItems={}, removed={}, added={}",
                current.size(), removed, toAdd.size());
    }

    /**
     * These three categories own GoldenDiceUpgradeCategory.TYPE, DoomCardMergeCategory.TYPE and
     * WildBiomeBrewRecipeCategory.TYPE, which registerRecipes and registerRecipeCatalysts use
     * below. All three get the same GUI helper.
     */
    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(
                new GoldenDiceUpgradeCategory(registration.getJeiHelpers().getGuiHelper()),
                new DoomCardMergeCategory(registration.getJeiHelpers().getGuiHelper()),
                new WildBiomeBrewRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // The Golden Dice category gets one display object, the RULES page, and not one entry per
        // ritual.
        registration.addRecipes(
                GoldenDiceUpgradeCategory.TYPE,
                List.of(GoldenDiceUpgradeCategory.Page.RULES));

        // Each lootInfo call gives a key suffix and a function from the loot snapshot to
        // positional format arguments. The array order must match the placeholders of the
        // translation key.
        lootInfo(registration, List.of(new ItemStack(ModItems.WIND_BOOK.get())),
                "wind_book.description_treasure",
                values -> new Object[] { lootPercent(values.chance(LootChance.WIND_BOOK)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.WIND_UMBRELLA.get())),
                "wind_umbrella.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.WIND_UMBRELLA)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.GALE_PLUME_FAN.get())),
                "gale_plume_fan.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.FAN_SUPPLY)),
                        lootPercent(values.chance(LootChance.FAN_TREASURE)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.SOARING_FOCUS.get())),
                "soaring_focus.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.SOARING_SUPPLY)),
                        lootPercent(values.chance(LootChance.SOARING_SUPPLY)),
                        lootPercent(values.chance(LootChance.SOARING_TREASURE)) });
        // The second argument is the drop count as text: "3" when the minimum and maximum are both
        // 3, or "2-4" when the minimum is 2 and the maximum is 4. It uses the same black style as
        // the percentages.
        lootInfo(registration, List.of(new ItemStack(ModItems.GALE_CHARGE.get())),
                "gale_charge.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.GALE_CHARGE)),
                        Component.m_237113_(values.chargeMin() == values.chargeMax()
                                ? Integer.toString(values.chargeMin())
                                : values.chargeMin() + "-" + values.chargeMax()).m_130940_(ChatFormatting.BLACK) });
        lootInfo(registration, List.of(new ItemStack(ModItems.SPIDER_SPECIMEN_BOOK.get())),
                "spider_book.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.SPIDER_BOOK)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.JADE_AMULET.get())),
                "jade_amulet.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.JADE_AMULET)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.SCULK_HEART.get())),
                "sculk_heart.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.SCULK_HEART)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.GEOMANCY_RESEARCH_SCROLL.get())),
                "geomancy_scroll.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.GEOMANCY)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.LOST_BOOK.get())),
                "the_amethyst_fragments.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.AMETHYST)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.GOLDEN_LIBRARY.get())),
                "golden_book.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.GOLDEN_BOOK)) });

        lootInfo(registration, List.of(new ItemStack(ModItems.TEARS_END.get())),
                "tears_end.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.TEARS_END)),
                        lootPercent(values.chance(LootChance.TEARS_END_TREASURE)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.NIHIL_APPLE.get())),
                "nihil_apple.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.NIHIL_APPLE)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.NIHIL_BOTTLE.get())),
                "nihil_bottle.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.NIHIL_BOTTLE)),
                        lootPercent(values.chance(LootChance.NIHIL_BOTTLE_TERMINAL)) });
        lootInfo(registration, List.of(new ItemStack(ModItems.GODFATHER_BOOK.get())),
                "ill_will.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.ILL_WILL)) });
        // A plain information page with no loot figures, so addIngredientInfo is used here instead
        // of lootInfo.
        registration.addIngredientInfo(ModItems.NIHIL_BREATH.get(),
                Component.m_237115_("jei.goeticlegacy.nihil_breath.description"));

        // Three enchanted books at WAND_POWER levels 1, 2 and 3 share one information page. The
        // three arguments are the wand chances for those same levels, in that order.
        List<ItemStack> wandPowerBooks = new ArrayList<>();
        for (int level = 1; level <= 3; level++) {
            wandPowerBooks.add(EnchantedBookItem.m_41161_(
                    new EnchantmentInstance(ModEnchantments.WAND_POWER.get(), level)));
        }
        lootInfo(registration, wandPowerBooks, "wand_power.description",
                values -> new Object[] {
                        lootPercent(values.wandChance(1)),
                        lootPercent(values.wandChance(2)),
                        lootPercent(values.wandChance(3)) });
        registration.addIngredientInfo(ModItems.GEOMANCY_CORE.get(),
                Component.m_237115_("jei.goeticlegacy.geomancy_core.description"));

        // Each Component becomes its own paragraph on the item's information page, in the order
        // listed.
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

        // The blueprint's loot page takes three chances, for the ordinary, Goety and pouch
        // sources, in that order.
        lootInfo(registration, List.of(new ItemStack(ModItems.PREFAB_BLUEPRINT.get())),
                "old_world_echo.loot_description",
                values -> new Object[] { lootPercent(values.chance(LootChance.ECHO_ORDINARY)),
                        lootPercent(values.chance(LootChance.ECHO_GOETY)),
                        lootPercent(values.chance(LootChance.ECHO_POUCH)) });
        registration.addIngredientInfo(ModItems.CONSTRUCTION_BLUEPRINT.get(),
                Component.m_237115_("jei.goeticlegacy.construction_blueprint.desc1"),
                Component.m_237115_("jei.goeticlegacy.construction_blueprint.desc2"),
                Component.m_237115_("jei.goeticlegacy.construction_blueprint.desc3"));
        registration.addIngredientInfo(ModItems.PREFAB_BUILDING_TOOL.get(),
                Component.m_237115_("jei.goeticlegacy.void_shaping_staff.desc1"),
                Component.m_237115_("jei.goeticlegacy.void_shaping_staff.desc2"),
                Component.m_237115_("jei.goeticlegacy.void_shaping_staff.desc3"));

        // Wild biome brew guide page with its four explanation lines.
        ItemStack brew = WildBiomeBrewRecipeCategory.makeBiomeBrew();
        // The whole brew guide is one display: a single brew stack with four translated lines,
        // shown in the custom wild biome brew category.
        registration.addRecipes(WildBiomeBrewRecipeCategory.TYPE, List.of(
                new WildBiomeBrewGuide(brew, List.of(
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

        // OminousCrystalAnvilRecipeMaker builds the anvil displays through JEI's vanilla recipe
        // factory, and they go into JEI's standard anvil category.
        registration.addRecipes(
                RecipeTypes.ANVIL,
                OminousCrystalAnvilRecipeMaker.getRecipes(registration.getVanillaRecipeFactory()));

        // This returns without registering anything unless Enigmatic Legacy is loaded.
        addEnigmaticAmuletUpgradeRecipes(registration);

        addCardJeiEntries(registration);
    }

    /**
     * Card entries:
     *
     *   1. Golden Card drop sources — loot information rows.
     *   2. Doom Card description — info page.
     *   3. A crafting recipe display copying a Doom Card.
     *   4. Doom Card merge displays, one per tier step.
     */
    private static void addCardJeiEntries(IRecipeRegistration registration) {
        // --- (1) Where each Golden Card drops ---
        lootInfo(registration, List.of(
                        new ItemStack(ModItems.GOLDEN_CARD_REALITY.get()),
                        new ItemStack(ModItems.GOLDEN_CARD_DREAM.get()),
                        new ItemStack(ModItems.GOLDEN_CARD_ETERNITY.get())),
                "golden_cards.description",
                values -> new Object[] { lootPercent(values.chance(LootChance.CRONE_GOLDEN_CARD)),
                        lootPercent(values.chance(LootChance.SHACK_TREASURE_GOLDEN_CARD)),
                        lootPercent(values.chance(LootChance.SHACK_LOOT_GOLDEN_CARD)) });

        // --- (2) Doom Card description ---
        registration.addIngredientInfo(ModItems.DOOM_CARD.get(),
                Component.m_237115_("jei.goeticlegacy.doom_card.description"));

        // --- (3) Shapeless copy recipe: Doom Card + 2x f_42516_ + 2x Doom Bottle = Doom Card ---
        List<CraftingRecipe> cardRecipes = new ArrayList<>();
        // The list holds five inputs, and since the recipe is shapeless their order does not
        // matter. The recipe only feeds JEI's crafting display and is not added to the game's
        // recipe set.
        NonNullList<Ingredient> copyInputs = NonNullList.m_122779_();
        copyInputs.add(Ingredient.m_43929_(ModItems.DOOM_CARD.get()));
        copyInputs.add(Ingredient.m_43929_(Items.f_42516_));
        copyInputs.add(Ingredient.m_43929_(Items.f_42516_));
        copyInputs.add(Ingredient.m_43929_(ModItems.DOOM_BOTTLE.get()));
        copyInputs.add(Ingredient.m_43929_(ModItems.DOOM_BOTTLE.get()));
        cardRecipes.add(new ShapelessRecipe(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "doom_card_copy_jei"),
                "",
                CraftingBookCategory.MISC,
                new ItemStack(ModItems.DOOM_CARD.get()),
                copyInputs));
        registration.addRecipes(RecipeTypes.CRAFTING, cardRecipes);

        // --- (4) Merge displays in DoomCardMergeCategory, using sample illager servants ---
        List<String> sampleServants = resolveSampleIllagerServantIds();
        // Each display shows one step from tier t to t+1, using the same servant samples on both
        // sides.
        List<DoomCardMergeCategory.Display> mergeDisplays = new ArrayList<>();
        int maxTier = DoomCardData.maxTier();
        // Tiers run from 1 up to maxTier - 1, because the top tier has no next step. For example,
        // a maxTier of 4 gives the steps 1→2, 2→3 and 3→4.
        for (int fromTier = 1; fromTier < maxTier; fromTier++) {
            int bottleCost = DoomCardData.mergeBottleCost(fromTier);
            // 2 cards + N bottles must fit on a 3x3 grid (max 9 slots).
            if (2 + bottleCost > 9) {
                continue;
            }
            // The input and output lists are parallel, so index i in both refers to the same
            // servant type at the lower and higher tier.
            List<ItemStack> sampleInputs = new ArrayList<>(sampleServants.size());
            List<ItemStack> sampleOutputs = new ArrayList<>(sampleServants.size());
            for (String id : sampleServants) {
                sampleInputs.add(makeSampleDoomCard(id, fromTier));
                sampleOutputs.add(makeSampleDoomCard(id, fromTier + 1));
            }
            mergeDisplays.add(new DoomCardMergeCategory.Display(
                    fromTier, fromTier + 1, bottleCost, sampleInputs, sampleOutputs));
        }
        registration.addRecipes(DoomCardMergeCategory.TYPE, mergeDisplays);
    }

    /**
     * Registry ids of four Goety servant types, used as sample subjects on the merge pages. Types
     * without a registry key are skipped.
     */
    private static List<String> resolveSampleIllagerServantIds() {
        List<String> ids = new ArrayList<>();
        for (EntityType<? extends AbstractIllagerServant> type : List.of(
                ModEntityType.VINDICATOR_SERVANT.get(),
                ModEntityType.PILLAGER_SERVANT.get(),
                ModEntityType.EVOKER_SERVANT.get(),
                ModEntityType.NEOLLAGER.get())) {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (key != null) {
                ids.add(key.toString());
            }
        }
        // The fallback id keeps at least one sample, so the merge displays never have empty input
        // or output lists.
        if (ids.isEmpty()) {
            ids.add("goety:vindicator_servant");
        }
        return ids;
    }

    /**
     * Builds a Doom Card that looks like it holds the given entity type at the given tier. The
     * captured data is written under the "GoeticDoomCard" key of the m_41784_ tag, with an empty
     * CompoundTag as the entity data.
     */
    private static ItemStack makeSampleDoomCard(String entityTypeId, int tier) {
        ItemStack stack = new ItemStack(ModItems.DOOM_CARD.get());
        stack.m_41784_().m_128365_("GoeticDoomCard",
                DoomCardData.writeCapturedTag(entityTypeId, new CompoundTag(), tier, false));
        return stack;
    }

    /**
     * Shows the amulet upgrade as two shaped 3x3 recipes, one per amulet variant. The output and
     * grid come from a preview instance of the real upgrade recipe.
     */
    private static void addEnigmaticAmuletUpgradeRecipes(IRecipeRegistration registration) {
        if (!EnigmaticLegacyHelper.isLoaded()) {
            return;
        }

        EnigmaticAmuletUpgradeRecipe preview = new EnigmaticAmuletUpgradeRecipe(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "enigmatic_amulet_upgrade_jei"),
                CraftingBookCategory.MISC);
        // The result is read with a null argument. If m_41619_ holds for it, nothing is
        // registered.
        ItemStack result = preview.m_8043_(null);
        if (result.m_41619_()) {
            return;
        }
        // Both variants copy this grid and differ only in the amulet placed in slot 4.
        NonNullList<Ingredient> ingredients = preview.m_7527_();
        List<CraftingRecipe> recipes = List.of(
                makeAmuletUpgradeJeiRecipe("jade", ModItems.ENIGMATIC_AMULET_JADE.get(), ingredients, result),
                makeAmuletUpgradeJeiRecipe("marble", ModItems.ENIGMATIC_AMULET_MARBLE.get(), ingredients, result));
        // With enigmaticaddons loaded, the recipes go only into its hidden crafting category, and
        // only if its setting allows that. With the setting off, no amulet pages appear at all.
        // Without the addon, they go into JEI's standard crafting category.
        if (ModList.get().isLoaded("enigmaticaddons")) {
            if (isAddonHiddenRecipeJeiEnabled()) {
                registration.addRecipes(ENIGMATIC_HIDDEN_CRAFTING, recipes);
            }
        } else {
            registration.addRecipes(RecipeTypes.CRAFTING, recipes);
        }
    }

    /**
     * The template must have at least five entries, or set(4) throws. The ShapedRecipe is declared
     * 3x3, so a nine-entry grid is expected.
     */
    private static CraftingRecipe makeAmuletUpgradeJeiRecipe(String variant, Item amulet,
            NonNullList<Ingredient> template, ItemStack result) {
        // A fresh list sized like the template and prefilled with Ingredient.f_43901_ is written
        // instead of the template, so the shared template is not changed by either variant.
        NonNullList<Ingredient> ingredients = NonNullList.m_122780_(template.size(), Ingredient.f_43901_);
        for (int i = 0; i < template.size(); i++) {
            ingredients.set(i, template.get(i));
        }
        // Slot 4 is the centre of a 3x3 grid read row by row: row 1, column 1, counting from zero.
        ingredients.set(4, Ingredient.m_43929_(amulet));
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                "enigmatic_amulet_upgrade_" + variant + "_jei");
        return new ShapedRecipe(id, "", CraftingBookCategory.MISC, 3, 3, ingredients, result.m_41777_());
    }

    /**
     * Reads the addon's HiddenRecipeJEIDisplay setting by reflection. A missing parameter object
     * or a reflection failure counts as enabled. Otherwise only a getValue() result equal to
     * Boolean.TRUE counts as enabled, and false, null or a non-Boolean gives false.
     */
    private static boolean isAddonHiddenRecipeJeiEnabled() {
        try {
            Class<?> handler = Class.forName("auviotre.enigmatic.addon.handlers.OmniconfigAddonHandler");
            // get(null) reads a static field, so the field must be static. If it is an instance
            // field, the call fails and is handled by the catch below.
            Object parameter = handler.getField("HiddenRecipeJEIDisplay").get(null);
            if (parameter == null) {
                return true;
            }
            Object value = parameter.getClass().getMethod("getValue").invoke(parameter);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.warn("Could not read Enigmatic Addons' hidden recipe JEI setting; keeping the amulet recipes visible", exception);
            return true;
        }
    }

    /**
     * Builds one information page covering every given stack. The translation key is
     * "jei.goeticlegacy." plus the suffix. The argument function is handed to
     * LootInformationRecipe and is not called here.
     */
    private static void lootInfo(
            IRecipeRegistration registration,
            List<ItemStack> stacks,
            String key,
            Function<LootDisplaySnapshot, Object[]> arguments) {
        List<ITypedIngredient<?>> ingredients = new ArrayList<>();
        for (ItemStack stack : stacks) {
            // A stack for which JEI cannot create a typed ingredient is dropped from the page
            // instead of failing the registration.
            registration.getIngredientManager()
                    .createTypedIngredient(VanillaTypes.ITEM_STACK, stack)
                    .ifPresent(ingredients::add);
        }
        registration.addRecipes(
                RecipeTypes.INFORMATION,
                List.of(new LootInformationRecipe(ingredients, "jei.goeticlegacy." + key, arguments)));
    }

    /**
     * Turns a 0..1 chance into a percentage text. For example, 0.0125 moves to 1.25, is scaled to
     * 1.250000, is stripped back to 1.25 and becomes "1.25%". A value like 0.123456789 rounds half
     * up to "12.345679%".
     */
    private static Component lootPercent(double chance) {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 gives "10%"
        // and not a long binary expansion. toPlainString keeps 0.5 as "50%" instead of the "5E+1"
        // form that stripTrailingZeros would otherwise produce.
        return Component.m_237113_(BigDecimal.valueOf(chance)
                .movePointRight(2)
                .setScale(6, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString() + "%")
                .m_130940_(ChatFormatting.BLACK);
    }

    /**
     * Each catalyst item is shown as the way to reach one custom category's recipes. The
     * categories are the ones registered in registerCategories.
     */
    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.DARK_ALTAR.get()),
                GoldenDiceUpgradeCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(Items.f_41960_), DoomCardMergeCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModItems.WILD_BIOME_STAFF.get()),
                WildBiomeBrewRecipeCategory.TYPE);
    }

    /**
     * The generic RecipeType<RitualRecipe> arrays below are created as raw RecipeType[], and these
     * warning suppressions cover that.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void registerAdvanced(IAdvancedRegistration registration) {
        // Ominous crystal ritual hints on Goety's ritual categories.
        String[][] crystalRituals = {
                {"goeticlegacy:ritual/ominous_crystal_dye", "jei.goeticlegacy.ominous_crystal.dye_hint"},
                {"goeticlegacy:ritual/ominous_crystal_extract", "jei.goeticlegacy.ominous_crystal.extract_hint"},
                {"goeticlegacy:ritual/ominous_crystal_cleanse", "jei.goeticlegacy.ominous_crystal.cleanse_hint"},
        };
        // Category types are rebuilt from Goety's uids. The generic "ritual" category appears in
        // every array here, so it receives every label added in this method.
        RecipeType<RitualRecipe>[] crystalCategories = new RecipeType[] {
                RecipeType.create("goety", "ritual_magic", RitualRecipe.class),
                RecipeType.create("goety", "ritual", RitualRecipe.class),
        };
        // Each crystal ritual id and key pair is attached to both categories, which gives 3 × 2 =
        // 6 decorators. The decorator is matched to its ritual by the parsed id.
        for (String[] entry : crystalRituals) {
            for (RecipeType<RitualRecipe> cat : crystalCategories) {
                registration.addRecipeCategoryDecorator(cat,
                        new SimpleRitualDecorator(ResourceLocation.parse(entry[0]), entry[1]));
            }
        }

        // Sage arena chart and personal court expansion on Goety's geoturgy categories.
        RecipeType<RitualRecipe>[] courtCategories = new RecipeType[] {
                RecipeType.create("goety", "ritual_geoturgy", RitualRecipe.class),
                RecipeType.create("goety", "ritual", RitualRecipe.class),
        };
        // The personal court label passes true as a third argument, while the chart label uses the
        // two-argument constructor.
        for (RecipeType<RitualRecipe> cat : courtCategories) {
            registration.addRecipeCategoryDecorator(cat,
                    new SimpleRitualDecorator(
                            ResourceLocation.parse("goeticlegacy:ritual/sage_arena_chart"),
                            "jei.goeticlegacy.sage_arena_chart.label"));
            registration.addRecipeCategoryDecorator(cat,
                    new SimpleRitualDecorator(
                            ResourceLocation.parse("goeticlegacy:ritual/personal_court_expand"),
                            "jei.goeticlegacy.personal_court_expand.label", true));
        }
        // Echo upgrade + reset warning.
        for (RecipeType<RitualRecipe> cat : courtCategories) {
            // The echo upgrade and blueprint reset labels go on the same two categories as the
            // court labels. Only the echo label passes true.
            registration.addRecipeCategoryDecorator(cat,
                    new SimpleRitualDecorator(
                            ResourceLocation.parse("goeticlegacy:ritual/echo_upgrade"),
                            "jei.goeticlegacy.echo_upgrade.label", true));
            registration.addRecipeCategoryDecorator(cat,
                    new SimpleRitualDecorator(
                            ResourceLocation.parse("goeticlegacy:ritual/blueprint_reset"),
                            "jei.goeticlegacy.blueprint_reset.warning"));
        }
        // Myriad awakening ritual.
        RecipeType<RitualRecipe>[] myriadCategories = new RecipeType[] {
                RecipeType.create("goety", "ritual_necroturgy", RitualRecipe.class),
                RecipeType.create("goety", "ritual", RitualRecipe.class),
        };
        // The myriad awakening label goes on the necroturgy category and the generic ritual
        // category.
        for (RecipeType<RitualRecipe> cat : myriadCategories) {
            registration.addRecipeCategoryDecorator(cat,
                    new SimpleRitualDecorator(
                            ResourceLocation.parse("goeticlegacy:ritual/myriad_awakening"),
                            "jei.goeticlegacy.myriad_awakening.label"));
        }

        // Golden card flip rituals, labelled on the same categories as the crystal rituals.
        ResourceLocation[] goldenFlipRituals = new ResourceLocation[] {
                ResourceLocation.parse("goeticlegacy:ritual/cards/flip_reality"),
                ResourceLocation.parse("goeticlegacy:ritual/cards/flip_dream"),
                ResourceLocation.parse("goeticlegacy:ritual/cards/flip_eternity"),
        };
        // The crystal category array is reused here, so each of the three flip rituals gets the
        // shared flip label on both categories, which gives 6 decorators.
        for (RecipeType<RitualRecipe> cat : crystalCategories) {
            for (ResourceLocation flipId : goldenFlipRituals) {
                registration.addRecipeCategoryDecorator(cat,
                        new SimpleRitualDecorator(flipId, "jei.goeticlegacy.golden_card_flip.label"));
            }
        }
    }
}
