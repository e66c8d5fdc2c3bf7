/*
 * Defines the mod's two creative tabs, a main tab and a blueprint tab. The main tab lists every
 * item registered in ModItems.ITEMS, then one brew from the Goety library carrying the biome
 * transmutation effect. The blueprint tab lists an untagged blueprint, then one ready blueprint
 * for each prefab template known to BlueprintTemplateCache, then single-use starter blueprints.
 * createBlueprintStack writes the shared tags and disables any template whose drop weight is zero
 * or less, so the starter loop has to turn that flag back off afterwards.
 */
package com.renvivel.goeticlegacy.registries;

import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import com.Polarice3.Goety.utils.BrewUtils;
import com.renvivel.goeticlegacy.common.brew.BiomeTransmutationBrewEffect;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "goeticlegacy");

    /**
     * The tab's icon is a fresh stack of NIGHT_CUBE, created lazily through a supplier so the item
     * has been registered before it is read.
     */
    public static final RegistryObject<CreativeModeTab> MAIN_TAB =
            TABS.register("goetic_legacy", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.goeticlegacy.goetic_legacy"))
                    .m_257737_(() -> ((Item) ModItems.NIGHT_CUBE.get()).m_7968_())
                    .m_257501_((params, output) -> {
                        // Entries whose isPresent() is false are skipped rather than passed to
                        // output, so an item that failed to register does not break the tab.
                        ModItems.ITEMS.getEntries().forEach(item -> {
                            if (item.isPresent()) {
                                output.m_246326_((ItemLike) item.get());
                            }
                        });

                        // The brew is added after all of the mod's own items, using Goety's
                        // GAS_BREW item as its base.
                        addTransmutationBrew(output, (Item) com.Polarice3.Goety.common.items.ModItems.GAS_BREW.get());
                    })
                    .m_257652_());

    /**
     * The icon stack carries State READY and Rarity COMMON but no TemplateName, unlike the stacks
     * built by createBlueprintStack.
     */
    public static final RegistryObject<CreativeModeTab> BLUEPRINT_TAB =
            TABS.register("blueprints", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.goeticlegacy.blueprints"))
                    .m_257737_(() -> {
                        ItemStack stack = new ItemStack((ItemLike) ModItems.PREFAB_BLUEPRINT.get());
                        CompoundTag tag = stack.m_41784_();
                        tag.m_128405_("State", PrefabBlueprintItem.BlueprintState.READY.getValue());
                        tag.m_128359_("Rarity", PrefabRarity.COMMON.getSerializedName());
                        return stack;
                    })
                    .m_257501_((params, output) -> {
                        // Random blueprint
                        ItemStack randomBlueprint = new ItemStack((ItemLike) ModItems.PREFAB_BLUEPRINT.get(), 1);
                        output.m_246342_(randomBlueprint);

                        // Available prefab blueprints; those without drop weight are disabled.
                        for (BlueprintTemplateCache.TemplateInfo info
                                : BlueprintTemplateCache.getAvailablePrefabs()) {
                            // This loop reads BlueprintTemplateCache only when the contents lambda
                            // is invoked, so templates loaded later appear the next time it runs.
                            ItemStack stack = createBlueprintStack(info);
                            output.m_246342_(stack);
                        }

                        // Starter blueprints, single-use and enabled
                        for (String starterName : BlueprintTemplateCache.getAvailableStarters()) {
                            // Starters are not in the prefab cache, so a TemplateInfo is built for
                            // each with rarity "initiate", sizes 0, 0, 0 and weight 0f.
                            String rarity = "initiate";
                            int sx = 0;
                            int sy = 0;
                            int sz = 0;
                            float weight = 0f;
                            // Because the weight is 0f, createBlueprintStack marks this stack
                            // disabled (0f <= 0f).
                            ItemStack stack = createBlueprintStack(
                                    new BlueprintTemplateCache.TemplateInfo(starterName, rarity, sx, sy, sz, weight)
                            );
                            PrefabBlueprintItem.setSourceType(stack, "starter");
                            PrefabBlueprintItem.setOneUse(stack, true);
                            // Undoes the disabled flag set above. Without this line every starter
                            // blueprint would appear disabled.
                            PrefabBlueprintItem.setDisabled(stack, false);
                            output.m_246342_(stack);
                        }
                    })
                    .m_257652_());

    /**
     * Every stack holds count 1 with State READY and the template's name, rarity and three sizes.
     * For example, a template with dropWeight 2.5f stays enabled, while one with 0f is disabled.
     */
    private static ItemStack createBlueprintStack(BlueprintTemplateCache.TemplateInfo info) {
        ItemStack stack = new ItemStack((ItemLike) ModItems.PREFAB_BLUEPRINT.get(), 1);
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_("State", PrefabBlueprintItem.BlueprintState.READY.getValue());
        tag.m_128359_("TemplateName", info.name());
        tag.m_128359_("Rarity", info.rarity());
        tag.m_128405_("SizeX", info.sizeX());
        tag.m_128405_("SizeY", info.sizeY());
        tag.m_128405_("SizeZ", info.sizeZ());
        // Negative weights are treated the same as zero, and a weight above zero leaves the
        // disabled flag untouched rather than clearing it.
        if (info.dropWeight() <= 0f) {
            PrefabBlueprintItem.setDisabled(stack, true);
        }
        return stack;
    }

    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }

    /**
     * Builds one brew stack with CustomBrew set to true, a fixed CustomPotionColor and, through
     * BrewUtils, an empty first effect list plus a single BiomeTransmutationBrewEffect as the
     * custom effects.
     */
    private static void addTransmutationBrew(CreativeModeTab.Output output, Item brewItem) {
        ItemStack brew = new ItemStack(brewItem);
        brew.m_41784_().m_128405_("CustomPotionColor", 0x88CC88);
        brew.m_41784_().m_128379_("CustomBrew", true);
        BrewUtils.setCustomEffects(
                brew,
                List.of(),
                List.of(new BrewEffectInstance(new BiomeTransmutationBrewEffect()))
        );
        // Added last, so it appears after every item from ModItems in the main tab.
        output.m_246342_(brew);
    }
}
