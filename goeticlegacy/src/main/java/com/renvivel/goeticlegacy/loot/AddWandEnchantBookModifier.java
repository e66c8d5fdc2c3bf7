package com.renvivel.goeticlegacy.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.registries.ModEnchantments;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

/**
 * Adds Wand of Power enchanted books to loot. Uses either a fixed chance at level I or, when configured, the
 * configured Wand of Power chance with a level chosen by the configured relative weights.
 */
public class AddWandEnchantBookModifier extends LootModifier {
    private static final int ENCHANT_LEVEL = 1;

    private final float chance;
    private final boolean configured;

    public static final Supplier<Codec<AddWandEnchantBookModifier>> CODEC = () -> RecordCodecBuilder.create(inst -> codecStart(inst)
            .and(Codec.floatRange(0.0F, 1.0F).fieldOf("chance").forGetter(lm -> lm.chance))
            .and(Codec.BOOL.optionalFieldOf("configured", false).forGetter(lm -> lm.configured))
            .apply(inst, AddWandEnchantBookModifier::new));

    protected AddWandEnchantBookModifier(LootItemCondition[] conditionsIn, float chance, boolean configured) {
        super(conditionsIn);
        this.chance = chance;
        this.configured = configured;
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        int level = ENCHANT_LEVEL;
        if (configured) {
            int[] weights = LootChance.wandWeights();
            int total = weights[0] + weights[1] + weights[2];
            // When all weights are zero, the loot is returned unchanged, which also keeps a zero
            // bound out of the roll on the next line. Otherwise a failed chance roll ends the
            // method.
            if (total == 0 || context.m_230907_().m_188501_() >= LootChance.WAND_POWER.chance()) return generatedLoot;
            int roll = context.m_230907_().m_188503_(total);
            // With weights {5, 3, 2}, the total is 10: rolls 0-4 give level 1, 5-7 give level 2,
            // and 8-9 give level 3.
            level = roll < weights[0] ? 1 : roll < weights[0] + weights[1] ? 2 : 3;
        }
        // In configured mode the chance roll has already passed above, so the book is always
        // added. Only the default mode rolls here.
        if (configured || context.m_230907_().m_188501_() < chance) generatedLoot.add(EnchantedBookItem.m_41161_(
                new EnchantmentInstance(ModEnchantments.WAND_POWER.get(), level)));
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
