/*
 * Registers three creative-mode tabs under the goeticlegacy namespace and fills each one when its
 * contents are generated. The main tab walks every ModItems.ITEMS entry, skips a fixed hidden set,
 * and inserts a custom transmutation brew right after the prefab blueprint. The ruin tab is
 * ordered after the main tab, and the blueprint tab after the ruin tab. The ruin tab draws from
 * RuinBlocks, RuinFluids, a fixed misc list and SculptureBlocks, while the blueprint tab builds
 * tagged blueprint stacks from BlueprintTemplateCache. None of this exists until register hooks
 * TABS to the event bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import com.Polarice3.Goety.utils.BrewUtils;
import com.renvivel.goeticlegacy.common.brew.BiomeTransmutationBrewEffect;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModTabs {

    /**
     * Ruin-tab extras in display order; they come after the catalog blocks and fluid buckets and
     * before the sculptures.
     */
    private static final List<RegistryObject<Item>> RUIN_MISC_ITEMS = List.of(ModItems.NIHIL_BOTTLE, ModItems.NIHIL_BLOCK, ModItems.FRAMED_NIHIL_BLOCK, ModItems.CRACKED_NIHIL_BLOCK, ModItems.PATTERNED_NIHIL_BLOCK, ModItems.NIHIL_ROD, ModItems.MIND_MIRROR, ModItems.MIRROR_ANOMALY, ModItems.NEBULA_ANOMALY, ModItems.STATUE_SPEARMAN, ModItems.STATUE_SHIELD_GUARD, ModItems.STATUE_ARCHER, ModItems.STATUE_GOLEM, ModItems.STATUE_CAVALRY, ModItems.STATUE_CORE, ModItems.TRIAL_SPAWNER);

    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "goeticlegacy");

    public static final RegistryObject<CreativeModeTab> MAIN_TAB = TABS.register("goetic_legacy",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.goeticlegacy.goetic_legacy"))
                    .withBackgroundLocation(new ResourceLocation("goeticlegacy", "textures/gui/creative_inventory/panel.png"))
                    .withTabsImage(new ResourceLocation("goeticlegacy", "textures/gui/creative_inventory/tabs.png"))
                    .m_257737_(() -> ModItems.NIGHT_CUBE.get().m_7968_())
                    .m_257501_((pParameters, pOutput) -> {
                        // Tab order follows whatever order getEntries() yields; an entry that is
                        // absent or hidden simply leaves no gap.
                        ModItems.ITEMS.getEntries().forEach(item -> {
                            if (item.isPresent() && !isHiddenFromCreative(item)) {
                                pOutput.m_246326_(item.get());
                                // Identity check on the RegistryObject, so the brew lands directly
                                // after the blueprint; because it sits inside the
                                // present-and-visible branch, the brew also disappears whenever
                                // the blueprint is hidden or absent.
                                if (item == ModItems.PREFAB_BLUEPRINT) {
                                    // Add biome transmutation brew
                                    addTransmutationBrew(pOutput, com.Polarice3.Goety.common.items.ModItems.GAS_BREW.get());
                                }
                            }
                        });
                    })
                    .m_257652_());

    /**
     * True for items kept out of the main tab; the two enigmatic amulets are hidden only while
     * EnigmaticLegacyHelper.isLoaded() is false, and show normally otherwise.
     */
    private static boolean isHiddenFromCreative(RegistryObject<Item> item) {
        return item == ModItems.BYGONE_BOOK || item == ModItems.PLACED_SHAPING_STAFF_PLACER || item == ModItems.PHYLACTERY || item == ModItems.CONSTRUCTION_BLUEPRINT || item == ModItems.SWIFT_CAST_SEAL || item == ModItems.RECURRENCE_SEAL || item == ModItems.STRUCTURE_WORKSHOP_TOOL || item == ModItems.STRUCTURE_WORKSHOP_CONNECTOR || (!EnigmaticLegacyHelper.isLoaded() && (item == ModItems.ENIGMATIC_AMULET_JADE || item == ModItems.ENIGMATIC_AMULET_MARBLE));
    }

    /**
     * Placed after the main tab through withTabsBefore; contents run catalog blocks in blocks.json
     * order, one bucket per fluid family, the misc list, then sculptures.
     */
    public static final RegistryObject<CreativeModeTab> RUIN_TAB = TABS.register("ruin_blocks",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.goeticlegacy.ruin_blocks"))
                    .withTabsBefore(MAIN_TAB.getId())
                    .withBackgroundLocation(new ResourceLocation("goeticlegacy", "textures/gui/creative_inventory/panel.png"))
                    .withTabsImage(new ResourceLocation("goeticlegacy", "textures/gui/creative_inventory/tabs.png"))
                    .m_257737_(() -> RuinBlocks.get("nihil_white_polished_stone").get().m_5456_().m_7968_())
                    .m_257501_((parameters, output) -> {
                        RuinBlocks.display(output);
                        RuinFluids.FAMILIES.forEach(f -> output.m_246326_(f.bucket.get()));
                        RUIN_MISC_ITEMS.forEach(item -> output.m_246326_(item.get()));
                        SculptureBlocks.display(output);
                    })
                    .m_257652_());

    public static final RegistryObject<CreativeModeTab> BLUEPRINT_TAB = TABS.register("blueprints",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.goeticlegacy.blueprints"))
                    .withTabsBefore(RUIN_TAB.getId())
                    .withBackgroundLocation(new ResourceLocation("goeticlegacy", "textures/gui/creative_inventory/panel.png"))
                    .withTabsImage(new ResourceLocation("goeticlegacy", "textures/gui/creative_inventory/tabs.png"))
                    .m_257737_(() -> {
                        // The icon stack is a READY, COMMON blueprint with no template tags,
                        // unlike the listed stacks built by createBlueprintStack.
                        ItemStack stack = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
                        CompoundTag tag = stack.m_41784_();
                        tag.m_128405_("State", PrefabBlueprintItem.BlueprintState.READY.getValue());
                        tag.m_128359_("Rarity", PrefabRarity.COMMON.getSerializedName());
                        return stack;
                    })
                    .m_257501_((params, output) -> {
                        // Create base blueprint item
                        output.m_246342_(new ItemStack(ModItems.PREFAB_BLUEPRINT.get(), 1));
                        
                        // Get available prefabs
                        for (BlueprintTemplateCache.TemplateInfo info : BlueprintTemplateCache.getAvailablePrefabs()) {
                            ItemStack stack = createBlueprintStack(info);
                            output.m_246342_(stack);
                        }

                        // Starters reuse createBlueprintStack, then override it: source type
                        // starter, one use, and disabled forced back to false. So a starter whose
                        // dropWeight is 0, which the helper marked disabled, is re-enabled here.
                        for (String templateName : BlueprintTemplateCache.getAvailableStarters()) {
                            ItemStack stack = createBlueprintStack(BlueprintTemplateCache.getPrefabInfo(templateName));
                            PrefabBlueprintItem.setSourceType(stack, "starter");
                            PrefabBlueprintItem.setOneUse(stack, true);
                            PrefabBlueprintItem.setDisabled(stack, false);
                            output.m_246342_(stack);
                        }
                    })
                    .m_257652_());

    /**
     * Builds a READY blueprint whose tags copy the TemplateInfo record's name, lang key, display
     * name, description, rarity string and X/Y/Z size, so every listed stack carries its
     * template's data.
     */
    private static ItemStack createBlueprintStack(BlueprintTemplateCache.TemplateInfo info) {
        ItemStack stack = new ItemStack(ModItems.PREFAB_BLUEPRINT.get(), 1);
        CompoundTag tag = stack.m_41784_();
        
        tag.m_128405_("State", PrefabBlueprintItem.BlueprintState.READY.getValue());
        tag.m_128359_("TemplateName", info.name());
        tag.m_128359_("TemplateLangKey", info.langKey());
        tag.m_128359_("TemplateDisplayName", info.displayName());
        tag.m_128359_("TemplateDescription", info.description());
        tag.m_128359_("Rarity", info.rarity());
        tag.m_128405_("SizeX", info.sizeX());
        tag.m_128405_("SizeY", info.sizeY());
        tag.m_128405_("SizeZ", info.sizeZ());
        
        // Set disabled state if drop weight is not positive
        if (info.dropWeight() <= 0.0f) {
            // A weight of 0.0 or any negative value disables the stack, while 0.5 leaves it
            // enabled; the starter loop may clear the flag again.
            PrefabBlueprintItem.setDisabled(stack, true);
        }
        
        return stack;
    }

    /**
     * Must be given the event bus for any of the three tabs to be registered.
     */
    public static void register(IEventBus eventBus) {
        TABS.register(eventBus);
    }

    /**
     * Builds one stack of the given brew item with a custom colour value, the CustomBrew flag, and
     * a single BiomeTransmutationBrewEffect set through BrewUtils with an empty first list. Only
     * the main tab calls it, passing Goety's GAS_BREW.
     */
    private static void addTransmutationBrew(CreativeModeTab.Output output, Item brewItem) {
        ItemStack transmutationStack = new ItemStack(brewItem);
        transmutationStack.m_41784_().m_128405_("CustomPotionColor", 0x88CC88);
        transmutationStack.m_41784_().m_128379_("CustomBrew", true);
        List<BrewEffectInstance> effects = List.of(
            new BrewEffectInstance(
                new BiomeTransmutationBrewEffect())
        );
        BrewUtils.setCustomEffects(transmutationStack, List.of(), effects);
        output.m_246342_(transmutationStack);
    }
}
