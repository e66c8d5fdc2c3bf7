/*
 * Registers this mod's content with JEI. It adds item info pages, with loot chances read from
 * Config and shown as whole percentages, a wild biome brew guide category with its catalyst, two
 * anvil entries, and label decorators on Goety ritual categories. It also keeps JEI's ingredient
 * list in step with the blueprint stacks in the blueprint creative tab. When the runtime becomes
 * available, it installs a refresh hook in BlueprintJeiRefreshBridge; the hook runs at once and
 * again on each requestRefresh, and it is dropped when the runtime goes away.
 * publishedBlueprintIngredients carries state from one refresh to the next, so the previous set
 * can be withdrawn before the new one is added.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.compat.jei.biome.WildBiomeBrewGuide;
import com.renvivel.goeticlegacy.client.compat.jei.biome.WildBiomeBrewRecipeCategory;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModTabs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JeiPlugin
@SuppressWarnings("removal")
public class GoeticLegacyJeiPlugin implements IModPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger(GoeticLegacyJeiPlugin.class);
    /**
     * Identifier JEI uses for this plugin, returned from getPluginUid.
     */
    private static final ResourceLocation PLUGIN_UID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "jei_plugin");

    /**
     * Blueprint stacks handed to JEI by the last refresh, kept so they can be removed before the
     * next publish. It is empty before the first refresh and after the runtime becomes
     * unavailable.
     */
    private List<ItemStack> publishedBlueprintIngredients = List.of();

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_UID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // The lambda captures this runtime, so every later requestRefresh works against it.
        // install also runs the hook straight away, which performs the first publish.
        BlueprintJeiRefreshBridge.install(() -> refreshBlueprintIngredients(jeiRuntime));
    }

    @Override
    public void onRuntimeUnavailable() {
        // Resetting the hook first means a refresh request arriving now cannot reach a runtime
        // that no longer exists.
        BlueprintJeiRefreshBridge.clear();
        // Emptying the list makes the first refresh under a new runtime take the removed == 0 path
        // again, instead of trying to remove stacks from a runtime that never had them.
        this.publishedBlueprintIngredients = List.of();
    }

    private void refreshBlueprintIngredients(IJeiRuntime jeiRuntime) {
        IIngredientManager ingredients = jeiRuntime.getIngredientManager();
        // Keeps only PREFAB_BLUEPRINT stacks from the blueprint tab whose blueprint state is not
        // EMPTY. Stream.toList returns an unmodifiable list.
        List<ItemStack> current = ModTabs.BLUEPRINT_TAB.get().m_260957_().stream()
                .filter(stack -> stack.m_41720_() == ModItems.PREFAB_BLUEPRINT.get())
                .filter(stack -> PrefabBlueprintItem.getState(stack) != PrefabBlueprintItem.BlueprintState.EMPTY)
                .map(ItemStack::m_41777_)
                .toList();

        // The count is taken before removal and doubles as the first-publish test below. It is
        // zero when nothing was published before, and also when the last refresh found no
        // qualifying tab stacks.
        int removed = this.publishedBlueprintIngredients.size();
        if (!this.publishedBlueprintIngredients.isEmpty()) {
            // The old set comes out before anything is added, so a blueprint that changed or left
            // the tab does not stay listed in JEI.
            ingredients.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, this.publishedBlueprintIngredients);
        }

        // On the first publish, skip stacks JEI already knows about (and duplicates within the tab).
        List<ItemStack> toAdd;
        // Example: on the first refresh the tab yields A, B and A2, where JEI already knows B and
        // A2 has the same ingredient uid as A. B and A2 are rejected, so only A is added. Later
        // refreshes add every current stack without this check, because the whole previous set was
        // just removed.
        if (removed == 0) {
            IIngredientHelper<ItemStack> blueprintHelper = ingredients.getIngredientHelper(VanillaTypes.ITEM_STACK);
            // Seeded with the uid of every stack JEI holds, computed in the same
            // UidContext.Ingredient context as the tab stacks so the two compare like for like.
            Set<String> knownUids = new HashSet<>();
            for (ItemStack known : ingredients.getAllItemStacks()) {
                knownUids.add(blueprintHelper.getUniqueId(known, UidContext.Ingredient));
            }
            toAdd = new ArrayList<>();
            for (ItemStack stack : current) {
                // Set.add returns false for a uid already present, which rejects stacks JEI knew
                // and repeats within the tab. A new uid is recorded, so a later duplicate in the
                // tab is skipped.
                if (knownUids.add(blueprintHelper.getUniqueId(stack, UidContext.Ingredient))) {
                    toAdd.add(stack);
                }
            }
        } else {
            toAdd = current;
        }

        // Avoids calling JEI when there is nothing to add.
        if (!toAdd.isEmpty()) {
            ingredients.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, toAdd);
        }
        // Stores the whole filtered list, including stacks skipped on the first publish, so the
        // next refresh removes all of them.
        this.publishedBlueprintIngredients = current;
        // The three counts make it possible to see from the log how many stacks each refresh
        // swapped.
        LOGGER.info("[PrefabBlueprintSync] Refreshed JEI blueprint ingredients: tabItems={}, removed={}, added={}",
                current.size(), removed, toAdd.size());
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // This category serves WildBiomeBrewRecipeCategory.TYPE, which the guide recipe and the
        // catalyst below both refer to.
        registration.addRecipeCategories(new WildBiomeBrewRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // ── Wind Book ──
        double treasurePct = Config.WIND_BOOK.treasureChance.get() * 100.0;
        // Config holds a fraction that is scaled to a percentage and formatted with %.0f, which
        // rounds half up. For example, 0.125 gives 12.5 and shows as "13%".
        registration.addIngredientInfo(ModItems.WIND_BOOK.get(),
                Component.m_237110_("jei.goeticlegacy.wind_book.description_treasure", Component.m_237113_(String.format("%.0f%%", treasurePct)).m_130940_(ChatFormatting.BLACK)));

        // ── Wind Umbrella (shrine loot) ──
        double chance = Config.SHRINE_LOOT.windUmbrellaChance.get() * 100.0;
        registration.addIngredientInfo(ModItems.WIND_UMBRELLA.get(),
                Component.m_237110_("jei.goeticlegacy.wind_umbrella.description", Component.m_237113_(String.format("%.0f%%", chance)).m_130940_(ChatFormatting.BLACK)));

        // ── Gale Plume Fan (shrine loot) ──
        double supply = Config.SHRINE_LOOT.galePlumeFanSupplyChance.get() * 100.0;
        // Supply and treasure chances are passed as the first and second translation arguments, in
        // that order.
        double treasure = Config.SHRINE_LOOT.galePlumeFanTreasureChance.get() * 100.0;
        registration.addIngredientInfo(ModItems.GALE_PLUME_FAN.get(),
                Component.m_237110_("jei.goeticlegacy.gale_plume_fan.description", Component.m_237113_(String.format("%.0f%%", supply)).m_130940_(ChatFormatting.BLACK), Component.m_237113_(String.format("%.0f%%", treasure)).m_130940_(ChatFormatting.BLACK)));

        // ── Gale Charge (shrine loot) ──
        double galeCharge = Config.SHRINE_LOOT.galeChargeChance.get() * 100.0;
        int min = Config.SHRINE_LOOT.galeChargeMinCount.get();
        int max = Config.SHRINE_LOOT.galeChargeMaxCount.get();
        // Example: min 2 and max 4 gives "2-4", while min 3 and max 3 collapses to "3".
        String countRange = (min == max) ? String.valueOf(min) : min + "-" + max;
        registration.addIngredientInfo(ModItems.GALE_CHARGE.get(),
                Component.m_237110_("jei.goeticlegacy.gale_charge.description", Component.m_237113_(String.format("%.0f%%", galeCharge)).m_130940_(ChatFormatting.BLACK), Component.m_237113_(countRange).m_130940_(ChatFormatting.BLACK)));

        // ── Loot Items (Common string template) ──
        addLootInfo(registration, ModItems.SPIDER_SPECIMEN_BOOK.get(), "jei.goeticlegacy.spider_book.description", Config.SPIDER_SPECIMEN_BOOK.lootChance.get());
        addLootInfo(registration, ModItems.JADE_AMULET.get(), "jei.goeticlegacy.jade_amulet.description", Config.JADE_AMULET.lootChance.get());
        addLootInfo(registration, ModItems.SCULK_HEART.get(), "jei.goeticlegacy.sculk_heart.description", Config.SCULK_HEART.lootChance.get());

        // ── Geomancy Scroll ──
        registration.addIngredientInfo(ModItems.GEOMANCY_RESEARCH_SCROLL.get(),
                Component.m_237115_("jei.goeticlegacy.geomancy_scroll.description"));

        // ── Geomancy Core ──
        registration.addIngredientInfo(ModItems.GEOMANCY_CORE.get(),
                Component.m_237115_("jei.goeticlegacy.geomancy_core.description"));

        // ── Ominous Crystal ──
        registration.addIngredientInfo(ModItems.OMINOUS_CRYSTAL.get(),
                Component.m_237115_("jei.goeticlegacy.ominous_crystal.workbench_dye"),
                Component.m_237115_("jei.goeticlegacy.ominous_crystal.ritual_dye"),
                Component.m_237115_("jei.goeticlegacy.ominous_crystal.book_format"),
                Component.m_237115_("jei.goeticlegacy.ominous_crystal.extract_dye"),
                Component.m_237115_("jei.goeticlegacy.ominous_crystal.cleanse_hint"));

        // ── Bound Focus Bag ──
        registration.addIngredientInfo(ModItems.BOUND_FOCUS_BAG.get(),
                Component.m_237115_("jei.goeticlegacy.bound_focus_bag.desc1"),
                Component.m_237115_("jei.goeticlegacy.bound_focus_bag.desc2"),
                Component.m_237115_("jei.goeticlegacy.bound_focus_bag.desc3"));

        // ── Old World Echo ──
        double vanillaPct = Config.PREFAB_LOOT.vanillaChestChance.get() * 100.0;
        double goetyPct = Config.PREFAB_LOOT.goetyChestChance.get() * 100.0;
        double pouchPct = Config.PREFAB_LOOT.treasurePouchChance.get() * 100.0;
        // The three percentages are passed in vanilla chest, Goety chest, pouch order, without the
        // m_130940_ call the other entries apply.
        registration.addIngredientInfo(ModItems.PREFAB_BLUEPRINT.get(),
                Component.m_237115_("jei.goeticlegacy.old_world_echo.desc1"),
                Component.m_237110_("jei.goeticlegacy.old_world_echo.desc2", Component.m_237113_(String.format("%.0f%%", vanillaPct)), Component.m_237113_(String.format("%.0f%%", goetyPct)), Component.m_237113_(String.format("%.0f%%", pouchPct))));

        // ── Void-Shaping Staff ──
        registration.addIngredientInfo(ModItems.PREFAB_BUILDING_TOOL.get(),
                Component.m_237115_("jei.goeticlegacy.void_shaping_staff.desc1"),
                Component.m_237115_("jei.goeticlegacy.void_shaping_staff.desc2"));

        // ── Wild Biome Brew Guide ──
        ItemStack brew = WildBiomeBrewRecipeCategory.makeBiomeBrew();
        // Four fixed translated lines are shown on the single guide page, together with the brew
        // stack.
        List<Component> biomeLines = List.of(
                Component.m_237115_("jei.goeticlegacy.wild_biome_brew.line1"),
                Component.m_237115_("jei.goeticlegacy.wild_biome_brew.line2"),
                Component.m_237115_("jei.goeticlegacy.wild_biome_brew.line3"),
                Component.m_237115_("jei.goeticlegacy.wild_biome_brew.line4"));
        // One guide entry is registered under the same TYPE as the category added in
        // registerCategories, so that category shows exactly one page.
        registration.addRecipes(WildBiomeBrewRecipeCategory.TYPE,
                List.of(new WildBiomeBrewGuide(brew, biomeLines)));

        // ── Night Cube ──
        registration.addIngredientInfo(ModItems.NIGHT_CUBE.get(),
                Component.m_237115_("jei.goeticlegacy.night_cube.desc1"),
                Component.m_237115_("jei.goeticlegacy.night_cube.desc2"));

        // ── Personal Court Focus ──
        registration.addIngredientInfo(ModItems.PERSONAL_COURT_FOCUS.get(),
                Component.m_237115_("jei.goeticlegacy.personal_court_focus.desc1"),
                Component.m_237115_("jei.goeticlegacy.personal_court_focus.desc2"),
                Component.m_237115_("jei.goeticlegacy.personal_court_focus.desc3"));

        // ── Anvil Recipes (Ominous Crystal weapon forging & water cleansing) ──
        registration.addRecipes(RecipeTypes.ANVIL,
                OminousCrystalAnvilRecipeMaker.getRecipes(registration.getVanillaRecipeFactory()));
    }

    /**
     * Shared form for info pages that take a single percentage argument. The chance is a fraction:
     * 0.05 shows as "5%", and anything below 0.005 rounds down to "0%".
     */
    private static void addLootInfo(IRecipeRegistration registration, ItemLike item, String langKey, double chance) {
        double chancePct = chance * 100.0;
        registration.addIngredientInfo(item, Component.m_237110_(langKey,
                Component.m_237113_(String.format("%.0f%%", chancePct)).m_130940_(ChatFormatting.GOLD)));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Attaching the staff stack ties it to the brew guide category in JEI.
        registration.addRecipeCatalyst(new ItemStack(ModItems.WILD_BIOME_STAFF.get()), WildBiomeBrewRecipeCategory.TYPE);
    }

    /**
     * Registers decorators for ritual recipes: crystal ritual hints, court expand/upgrade and
     * blueprint reset labels, myriad awakening label, and substitute slot labels.
     */
    @Override
    public void registerAdvanced(IAdvancedRegistration registration) {
        // ── Ominous Crystal rituals: target each one individually ──
        String[][] crystalRituals = {
                {"goeticlegacy:ritual/ominous_crystal_dye", "jei.goeticlegacy.ominous_crystal.dye_hint"},
                {"goeticlegacy:ritual/ominous_crystal_extract", "jei.goeticlegacy.ominous_crystal.extract_hint"},
                {"goeticlegacy:ritual/ominous_crystal_cleanse", "jei.goeticlegacy.ominous_crystal.cleanse_hint"},
        };
        // Each crystal hint is attached to both the ritual_magic and the generic ritual
        // categories, so three rituals times two categories gives six decorators. A decorator
        // draws nothing on recipes whose id does not match.
        RecipeType<RitualRecipe>[] crystalCategories = new RecipeType[]{
                RecipeType.create("goety", "ritual_magic", RitualRecipe.class),
                RecipeType.create("goety", "ritual", RitualRecipe.class),
        };
        for (String[] entry : crystalRituals) {
            for (RecipeType<RitualRecipe> cat : crystalCategories) {
                registration.addRecipeCategoryDecorator(cat,
                        new SimpleRitualDecorator(ResourceLocation.parse(entry[0]), entry[1]));
            }
        }

        // ── Court rituals: geoturgy and generic ritual categories ──
        RecipeType<RitualRecipe>[] courtCategories = new RecipeType[]{
                RecipeType.create("goety", "ritual_geoturgy", RitualRecipe.class),
                RecipeType.create("goety", "ritual", RitualRecipe.class),
        };
        // Passing true lets ids in the goeticlegacy namespace such as
        // ritual/personal_court_expand_ plus a suffix show the same label as the base ritual.
        for (RecipeType<RitualRecipe> cat : courtCategories) {
            registration.addRecipeCategoryDecorator(cat,
                    new SimpleRitualDecorator(ResourceLocation.parse("goeticlegacy:ritual/personal_court_expand"), "jei.goeticlegacy.personal_court_expand.label", true));
        }
        for (RecipeType<RitualRecipe> cat : courtCategories) {
            registration.addRecipeCategoryDecorator(cat,
                    new SimpleRitualDecorator(ResourceLocation.parse("goeticlegacy:ritual/echo_upgrade"), "jei.goeticlegacy.echo_upgrade.label", true));
            // Unlike echo_upgrade, blueprint_reset has no variant flag, so only its exact id gets
            // the warning.
            registration.addRecipeCategoryDecorator(cat,
                    new SimpleRitualDecorator(ResourceLocation.parse("goeticlegacy:ritual/blueprint_reset"), "jei.goeticlegacy.blueprint_reset.warning"));
        }

        // ── Myriad awakening: necro ritual ──
        RecipeType<RitualRecipe>[] myriadCategories = new RecipeType[]{
                RecipeType.create("goety", "ritual_necroturgy", RitualRecipe.class),
                RecipeType.create("goety", "ritual", RitualRecipe.class),
        };
        // The myriad label uses exact id matching, on the necroturgy and generic ritual
        // categories.
        for (RecipeType<RitualRecipe> cat : myriadCategories) {
            registration.addRecipeCategoryDecorator(cat,
                    new SimpleRitualDecorator(ResourceLocation.parse("goeticlegacy:ritual/myriad_awakening"), "jei.goeticlegacy.myriad_awakening.label"));
        }

        // ── Substitute slot labels per ritual craft type ──
        String[][] rituals = {
                {"magic",        "book"},
                {"expert_nether","scroll"},
                {"end",          "spellstone"},
        };
        // Each row names a category suffix and a slot key. For example, {"end", "spellstone"}
        // attaches a decorator with key "spellstone" to goety:ritual_end.
        for (String[] entry : rituals) {
            String craftType    = entry[0];
            String slotTypeKey  = entry[1];
            registration.addRecipeCategoryDecorator(
                    RecipeType.create("goety", "ritual_" + craftType, RitualRecipe.class),
                    new SubstituteRitualDecorator(slotTypeKey));
        }
        // The generic ritual category gets a decorator with a null slot key rather than one taken
        // from the table.
        registration.addRecipeCategoryDecorator(
                RecipeType.create("goety", "ritual", RitualRecipe.class),
                new SubstituteRitualDecorator(null));
    }
}
