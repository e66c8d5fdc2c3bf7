/*
 * A global loot modifier that may add a stack of one registry item to generated loot. The codec
 * reads the item id and the chance, plus optional minCount and maxCount (each defaulting to 1) and
 * an optional rule id (defaulting to empty). A non-empty rule resolves to a LootChance whose
 * chance replaces the configured one; GALE_CHARGE also supplies the count range. doApply makes one
 * roll against the chance and, on success, picks a count and appends the stack.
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

public class ShrineLootModifier extends LootModifier {
    /**
     * Each get() builds a fresh codec, because the lambda is not memoized. A null rule encodes as
     * "", which decodes back to a null rule, so round trips keep the no-rule case.
     */
    public static final Supplier<Codec<ShrineLootModifier>> CODEC = () -> RecordCodecBuilder.create(inst -> codecStart(inst)
            .and(ResourceLocation.f_135803_.fieldOf("item").forGetter(m -> m.itemId))
            .and(Codec.DOUBLE.fieldOf("chance").forGetter(m -> m.chance))
            .and(Codec.INT.optionalFieldOf("minCount", 1).forGetter(m -> m.minCount))
            .and(Codec.INT.optionalFieldOf("maxCount", 1).forGetter(m -> m.maxCount))
            .and(Codec.STRING.optionalFieldOf("rule", "").forGetter(m -> m.rule == null ? "" : m.rule.id()))
            .apply(inst, ShrineLootModifier::new));

    private final ResourceLocation itemId;
    private final double chance;
    private final int minCount;
    private final int maxCount;
    private final LootChance rule;

    public ShrineLootModifier(LootItemCondition[] conditions, ResourceLocation itemId,
                              double chance, int minCount, int maxCount, String rule) {
        super(conditions);
        this.itemId = itemId;
        this.chance = chance;
        this.minCount = minCount;
        this.maxCount = maxCount;
        // An empty string means no rule, and the configured chance and counts apply.
        this.rule = rule.isEmpty() ? null : LootChance.byId(rule);
    }

    @Override
    protected @NotNull ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // When a rule is set, the configured chance field is ignored entirely.
        double effectiveChance = rule == null ? chance : rule.chance();
        if (context.m_230907_().m_188501_() < effectiveChance) {
            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            // A null lookup skips the add without any error, and the loot list is returned
            // unchanged.
            if (item != null) {
                // Gale charges take their count range from the loot rule rather than the configured bounds
                int[] counts = rule == LootChance.GALE_CHARGE
                        ? LootChance.chargeRange()
                        : new int[]{minCount, maxCount};
                int min = counts[0];
                int max = counts[1];
                // With min 2 and max 5, the bound passed is 4 and the draw is added to 2. When min
                // is greater than or equal to max, such as 5 and 2, min is used directly, so the
                // bound is never zero or negative.
                int amount = min >= max ? min : min + context.m_230907_().m_188503_(max - min + 1);
                generatedLoot.add(new ItemStack(item, amount));
            }
        }
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
