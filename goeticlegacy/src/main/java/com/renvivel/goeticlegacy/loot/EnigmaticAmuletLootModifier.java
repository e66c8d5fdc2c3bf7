/*
 * Global loot modifier that may add one Enigmatic amulet to vanilla structure chest loot. doApply
 * returns the list unchanged unless Enigmatic Legacy is loaded with its custom dungeon loot
 * enabled, the queried table is in EL_DUNGEON_TABLES, and neither amulet variant is already
 * present. It then rolls against DROP_CHANCE and picks jade or marble on a second random boolean.
 * CODEC carries only the base conditions, so the modifier reads no extra JSON fields.
 */
package com.renvivel.goeticlegacy.loot;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

public class EnigmaticAmuletLootModifier extends LootModifier {
    /**
     * Compared against the context's m_188501_ roll: a roll of 0.03 adds an amulet, a roll of 0.05
     * does not.
     */
    private static final float DROP_CHANCE = 0.04F;
    /**
     * Set.of rejects duplicate entries, so listing a path twice fails class initialization. Each
     * entry is built by id, so village/village_armorer becomes
     * minecraft:chests/village/village_armorer.
     */
    private static final Set<ResourceLocation> EL_DUNGEON_TABLES = Set.of(
        id("simple_dungeon"),
        id("abandoned_mineshaft"),
        id("stronghold_crossing"),
        id("stronghold_corridor"),
        id("stronghold_library"),
        id("desert_pyramid"),
        id("jungle_temple"),
        id("igloo_chest"),
        id("woodland_mansion"),
        id("underwater_ruin_small"),
        id("underwater_ruin_big"),
        id("shipwreck_supply"),
        id("shipwreck_treasure"),
        id("shipwreck_map"),
        id("buried_treasure"),
        id("village/village_armorer"),
        id("village/village_temple"),
        id("pillager_outpost"),
        id("nether_bridge"),
        id("bastion_treasure"),
        id("bastion_other"),
        id("bastion_bridge"),
        id("bastion_hoglin_stable"),
        id("ruined_portal"),
        id("end_city_treasure")
    );

    /**
     * Memoized so the codec is built once, on the first get, and every codec() call returns that
     * same instance.
     */
    public static final Supplier<Codec<EnigmaticAmuletLootModifier>> CODEC = Suppliers.memoize(() ->
        RecordCodecBuilder.create(instance -> LootModifier.codecStart(instance)
            .apply(instance, EnigmaticAmuletLootModifier::new)));

    public EnigmaticAmuletLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        if (!EnigmaticLegacyHelper.isLoaded() || !EnigmaticLegacyHelper.isLegacyCustomDungeonLootEnabled()) {
            return generatedLoot;
        }

        ResourceLocation tableId = context.getQueriedLootTableId();
        // Tables with no id, and any table outside the set, including modded chests, are left
        // untouched.
        if (tableId == null || !EL_DUNGEON_TABLES.contains(tableId)) {
            return generatedLoot;
        }

        // Skipping when either amulet is already in the list keeps this modifier from adding a
        // second amulet to that chest.
        boolean alreadyPresent = generatedLoot.stream().anyMatch(stack ->
            stack.m_150930_(ModItems.ENIGMATIC_AMULET_JADE.get()) || stack.m_150930_(ModItems.ENIGMATIC_AMULET_MARBLE.get()));

        if (!alreadyPresent && context.m_230907_().m_188501_() < DROP_CHANCE) {
            // The variant roll is separate from the chance roll; each outcome of m_188499_ selects
            // one of the two amulets.
            generatedLoot.add(new ItemStack(context.m_230907_().m_188499_()
                ? ModItems.ENIGMATIC_AMULET_JADE.get()
                : ModItems.ENIGMATIC_AMULET_MARBLE.get()));
        }
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", "chests/" + path);
    }
}
