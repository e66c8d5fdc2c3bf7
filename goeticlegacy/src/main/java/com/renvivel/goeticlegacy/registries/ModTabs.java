/*
 * Builds three creative tabs ordered main, ruin blocks, then blueprints, with each tab naming the
 * previous one's id in withTabsBefore. The main tab lists every present mod item except a hidden
 * set and inserts a preset transmutation gas brew right after the prefab blueprint. The ruin tab
 * gathers ruin blocks, fluid buckets, loose ruin items and sculpture blocks. The blueprint tab
 * turns each cached prefab and starter template into a tagged blueprint stack. The display and
 * icon lambdas run only when the tab is built, so they read ModItems and the template cache at
 * that point, not at class load.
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
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModTabs {
    /**
     * These items appear in the ruin tab in this order, after the fluid buckets and before the
     * sculpture blocks. An item left out of this list is absent from the ruin tab, though it still
     * shows in the main tab unless it is hidden.
     */
    private static final List<RegistryObject<Item>> RUIN_MISC_ITEMS = List.of(
            ModItems.NIHIL_BOTTLE,
            ModItems.NIHIL_BREATH,
            ModItems.NIHIL_BLOCK,
            ModItems.FRAMED_NIHIL_BLOCK,
            ModItems.CRACKED_NIHIL_BLOCK,
            ModItems.PATTERNED_NIHIL_BLOCK,
            ModItems.NIHIL_ROD,
            ModItems.MIND_MIRROR,
            ModItems.MIRROR_ANOMALY,
            ModItems.NEBULA_ANOMALY,
            ModItems.STATUE_SPEARMAN,
            ModItems.STATUE_SHIELD_GUARD,
            ModItems.STATUE_ARCHER,
            ModItems.STATUE_GOLEM,
            ModItems.STATUE_CAVALRY,
            ModItems.STATUE_CORE,
            ModItems.TRIAL_SPAWNER);

    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "goeticlegacy");

    public static final RegistryObject<CreativeModeTab> MAIN_TAB = TABS.register("goetic_legacy", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.goeticlegacy.goetic_legacy"))
            .m_257737_(() -> ModItems.NIGHT_CUBE.get().m_7968_())
            .m_257501_((params, output) -> ModItems.ITEMS.getEntries().forEach(item -> {
                // isPresent skips entries that have not resolved, so get() below cannot fail on
                // them.
                if (item.isPresent() && !isHiddenFromCreative(item)) {
                    output.m_246326_((ItemLike) item.get());
                    // This compares RegistryObject references, so it matches only when
                    // ModItems.PREFAB_BLUEPRINT is the same entry that ITEMS holds. The brew item
                    // comes from Goety's GAS_BREW.
                    if (item == ModItems.PREFAB_BLUEPRINT) {
                        addTransmutationBrew(output, com.Polarice3.Goety.common.items.ModItems.GAS_BREW.get());
                    }
                }
            }))
            .m_257652_());

    /**
     * Every check compares references. The two amulet variants are hidden only while
     * EnigmaticLegacyHelper.isLoaded() returns false, and the other listed items are hidden in
     * every case.
     */
    private static boolean isHiddenFromCreative(RegistryObject<Item> item) {
        return item == ModItems.BYGONE_BOOK
                || item == ModItems.PLACED_SHAPING_STAFF_PLACER
                || item == ModItems.PHYLACTERY
                || item == ModItems.CONSTRUCTION_BLUEPRINT
                || item == ModItems.SWIFT_CAST_SEAL
                || item == ModItems.RECURRENCE_SEAL
                || item == ModItems.STRUCTURE_WORKSHOP_TOOL
                || item == ModItems.STRUCTURE_WORKSHOP_CONNECTOR
                || (!EnigmaticLegacyHelper.isLoaded()
                && (item == ModItems.ENIGMATIC_AMULET_JADE || item == ModItems.ENIGMATIC_AMULET_MARBLE));
    }

    public static final RegistryObject<CreativeModeTab> RUIN_TAB = TABS.register("ruin_blocks", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.goeticlegacy.ruin_blocks"))
            .withTabsBefore(new ResourceLocation[]{MAIN_TAB.getId()})
            .m_257737_(() -> RuinBlocks.get("nihil_white_polished_stone").get().m_5456_().m_7968_())
            .m_257501_((params, output) -> {
                // Adding order sets the display order: block families first, then one bucket per
                // fluid family, then the loose items, then sculptures.
                RuinBlocks.display(output);
                RuinFluids.FAMILIES.forEach(family -> output.m_246326_((ItemLike) family.bucket.get()));
                RUIN_MISC_ITEMS.forEach(item -> output.m_246326_((ItemLike) item.get()));
                SculptureBlocks.display(output);
            })
            .m_257652_());

    public static final RegistryObject<CreativeModeTab> BLUEPRINT_TAB = TABS.register("blueprints", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.goeticlegacy.blueprints"))
            .withTabsBefore(new ResourceLocation[]{RUIN_TAB.getId()})
            .m_257737_(() -> {
                ItemStack icon = new ItemStack((ItemLike) ModItems.PREFAB_BLUEPRINT.get());
                // The icon gets the same State and Rarity tags that a ready common blueprint stack
                // carries.
                icon.m_41784_().m_128405_("State", PrefabBlueprintItem.BlueprintState.READY.getValue());
                icon.m_41784_().m_128359_("Rarity", PrefabRarity.COMMON.getSerializedName());
                return icon;
            })
            .m_257501_((params, output) -> {
                // A plain blueprint with no template tags comes first, ahead of the generated
                // ones.
                output.m_246342_(new ItemStack((ItemLike) ModItems.PREFAB_BLUEPRINT.get(), 1));
                for (BlueprintTemplateCache.TemplateInfo info : BlueprintTemplateCache.getAvailablePrefabs()) {
                    ItemStack stack = createBlueprintStack(info);
                    output.m_246342_(stack);
                }
                for (String templateName : BlueprintTemplateCache.getAvailableStarters()) {
                    // Starter stacks are built the same way, then marked as one-use with source
                    // type starter. They are explicitly enabled, which overrides the disabled flag
                    // that createBlueprintStack sets for templates with a drop weight of zero or
                    // below.
                    ItemStack stack = createBlueprintStack(BlueprintTemplateCache.getPrefabInfo(templateName));
                    PrefabBlueprintItem.setSourceType(stack, "starter");
                    PrefabBlueprintItem.setOneUse(stack, true);
                    PrefabBlueprintItem.setDisabled(stack, false);
                    output.m_246342_(stack);
                }
            })
            .m_257652_());

    /**
     * Copies the template's name, text keys, rarity and XYZ size into the stack tag, all in the
     * ready state.
     */
    private static ItemStack createBlueprintStack(BlueprintTemplateCache.TemplateInfo info) {
        ItemStack stack = new ItemStack((ItemLike) ModItems.PREFAB_BLUEPRINT.get(), 1);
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
        // A drop weight of 0 or any negative value marks the stack disabled; a weight of 1 or more
        // leaves the disabled flag untouched.
        if (info.dropWeight() <= 0) {
            PrefabBlueprintItem.setDisabled(stack, true);
        }
        return stack;
    }

    public static void register(IEventBus eventBus) {
        TABS.register(eventBus);
    }

    private static void addTransmutationBrew(CreativeModeTab.Output output, Item brewItem) {
        ItemStack stack = new ItemStack(brewItem);
        // The CustomPotionColor and CustomBrew tags mark the stack as a custom brew with a fixed
        // colour. Its effect lists hold no potion effects and a single biome transmutation brew
        // effect.
        stack.m_41784_().m_128405_("CustomPotionColor", 0x88CC88);
        stack.m_41784_().m_128379_("CustomBrew", true);
        BrewUtils.setCustomEffects(stack, List.of(), List.of(new BrewEffectInstance(new BiomeTransmutationBrewEffect())));
        output.m_246342_(stack);
    }
}
