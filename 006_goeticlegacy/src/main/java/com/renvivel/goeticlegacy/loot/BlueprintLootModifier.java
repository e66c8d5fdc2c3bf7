/*
 * Sometimes adds one prefab blueprint item to chest and pouch loot. doApply takes the queried
 * table id, and getBlueprintChance turns it into a probability from the prefab loot config. A roll
 * against that chance decides whether pickWeightedBlueprint runs, and that method picks one
 * available prefab by its drop weight and builds a ready blueprint for it. Nothing is added when
 * no prefab qualifies.
 */
package com.renvivel.goeticlegacy.loot;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.registries.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a prefab blueprint item to loot tables based on probability config.
 * Supports vanilla chests, Goety chests, and configured treasure pouch tables.
 */
public class BlueprintLootModifier extends LootModifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintLootModifier.class);

    public static final Supplier<Codec<BlueprintLootModifier>> CODEC = Suppliers.memoize(() ->
            RecordCodecBuilder.create(inst ->
                    LootModifier.codecStart(inst)
                            .apply(inst, BlueprintLootModifier::new)
            )
    );

    public BlueprintLootModifier(LootItemCondition[] conditionsIn) {
        super(conditionsIn);
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        ResourceLocation tableId = context.getQueriedLootTableId();
        if (tableId == null) return generatedLoot;

        // Tables outside the pouch list and outside the chests/ paths get 0.0 and return here
        // untouched.
        double chance = getBlueprintChance(tableId);
        if (chance <= 0.0) return generatedLoot;

        // A chance of 1.0 or more skips the roll. Below that, rolls at or above the chance skip
        // injection, so with 0.25 a roll of 0.3 adds nothing and a roll of 0.1 proceeds.
        if (chance < 1.0 && context.m_230907_().m_188501_() >= chance) {
            return generatedLoot;
        }

        ItemStack blueprint = pickWeightedBlueprint(context);
        if (!blueprint.m_41619_()) {
            generatedLoot.add(blueprint);
            // The logged percent is truncated, so 0.255 shows as 25.
            LOGGER.debug("Injected blueprint into {} (chance={}%)", tableId, (int)(chance * 100));
        }

        return generatedLoot;
    }

    private static double getBlueprintChance(ResourceLocation id) {
        // Checks run in priority order: an exact id match in the pouch list wins over the chest
        // rules, and a chests/ path whose namespace contains "goety" wins over the generic chest
        // rate.
        List<? extends String> pouchIds = Config.PREFAB_LOOT.treasurePouchIds.get();
        if (pouchIds != null && pouchIds.contains(id.toString())) {
            return Config.PREFAB_LOOT.treasurePouchChance.get();
        }

        String namespace = id.m_135827_();
        String path = id.m_135815_();

        if (namespace.contains("goety") && path.startsWith("chests/")) {
            return Config.PREFAB_LOOT.goetyChestChance.get();
        }

        if (path.startsWith("chests/")) {
            return Config.PREFAB_LOOT.vanillaChestChance.get();
        }

        return 0.0;
    }

    private static ItemStack pickWeightedBlueprint(LootContext context) {
        PrefabTemplateManager mgr = PrefabTemplateManager.getInstance();
        List<String> available = mgr.getAvailablePrefabs();
        if (available.isEmpty()) return ItemStack.f_41583_;

        List<String> candidates = new ArrayList<>();
        float totalWeight = 0f;
        for (String name : available) {
            // Prefabs whose template is unavailable, or whose drop weight is zero or negative,
            // never enter the draw.
            if (!PrefabTemplateManager.isTemplateAvailable(name)) continue;
            float w = mgr.getMeta(name).dropWeight;
            if (w <= 0f) continue;
            candidates.add(name);
            totalWeight += w;
        }

        if (candidates.isEmpty() || totalWeight <= 0f) return ItemStack.f_41583_;

        // Walks running sums of the weights. With A=1 and B=3 the total is 4, and a roll fraction
        // of 0.5 gives 2.0. That is not below A's sum of 1 but is below 4, so B is chosen.
        float roll = context.m_230907_().m_188501_() * totalWeight;
        float cumulative = 0f;
        for (String name : candidates) {
            cumulative += mgr.getMeta(name).dropWeight;
            if (roll < cumulative) {
                return PrefabBlueprintItem.createReady(ModItems.PREFAB_BLUEPRINT.get(), name);
            }
        }
        // Covers a roll that is not below the final running sum by returning the last candidate
        // rather than an empty stack.
        return PrefabBlueprintItem.createReady(ModItems.PREFAB_BLUEPRINT.get(), candidates.get(candidates.size() - 1));
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
