/*
 * Adds a configurable item stack to loot with a fixed probability. The item id, chance and count
 * range come from the modifier's own serialized data, not from global config. The codec requires
 * "item" and "chance" and sets both counts to 1 when they are absent. doApply then rolls, resolves
 * the item and sizes the stack from those fields.
 */
package com.renvivel.goeticlegacy.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

/**
 * Injects an item into loot tables with a configured chance and count range.
 */
public class ShrineLootModifier extends LootModifier {

    public static final Supplier<Codec<ShrineLootModifier>> CODEC = () ->
        RecordCodecBuilder.create(inst -> codecStart(inst)
            .and(ResourceLocation.f_135803_.fieldOf("item").forGetter(m -> m.itemId))
            .and(com.mojang.serialization.Codec.DOUBLE.fieldOf("chance").forGetter(m -> m.chance))
            .and(com.mojang.serialization.Codec.INT.optionalFieldOf("minCount", 1).forGetter(m -> m.minCount))
            .and(com.mojang.serialization.Codec.INT.optionalFieldOf("maxCount", 1).forGetter(m -> m.maxCount))
            .apply(inst, ShrineLootModifier::new));

    /**
     * Resolved against the item registry on every application; an id that yields null adds
     * nothing.
     */
    private final ResourceLocation itemId;
    private final double chance;
    private final int minCount;
    private final int maxCount;

    public ShrineLootModifier(LootItemCondition[] conditions, ResourceLocation itemId,
                              double chance, int minCount, int maxCount) {
        super(conditions);
        this.itemId = itemId;
        this.chance = chance;
        this.minCount = minCount;
        this.maxCount = maxCount;
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // With a chance of 0.3 the item is injected when the roll falls below 0.3; otherwise the
        // loot passes through unchanged.
        if (context.m_230907_().m_188501_() < chance) {
            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            if (item != null) {
                // When minCount is not below maxCount the count is just minCount, so min 3 and max
                // 1 gives 3. Otherwise the bound is the span size, e.g. 3 for min 2 and max 4, one
                // per count from 2 to 4.
                int count = minCount >= maxCount ? minCount
                        : minCount + context.m_230907_().m_188503_(maxCount - minCount + 1);
                generatedLoot.add(new ItemStack(item, count));
            }
        }
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
