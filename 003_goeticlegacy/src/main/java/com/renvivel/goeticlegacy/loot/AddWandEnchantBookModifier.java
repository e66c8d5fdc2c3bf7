/*
 * A global loot modifier that, with a configured probability, appends one enchanted book holding
 * the WAND_POWER enchantment at level 1 to the loot already generated. The codec reads the usual
 * loot conditions plus a "chance" field and builds instances through the constructor. Forge's
 * LootModifier checks those conditions before calling doApply.
 */
package com.renvivel.goeticlegacy.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.registries.ModEnchantments;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

public class AddWandEnchantBookModifier extends LootModifier {

    /**
     * Fixed level given to every book this modifier adds.
     */
    private static final int ENCHANT_LEVEL = 1;

    private final float chance;

    /**
     * Built on each get(); a "chance" outside 0 to 1 fails decoding instead of being clamped.
     */
    public static final Supplier<Codec<AddWandEnchantBookModifier>> CODEC = () ->
            RecordCodecBuilder.create(inst -> codecStart(inst)
                    .and(Codec.floatRange(0f, 1f).fieldOf("chance")
                            .forGetter(lm -> ((AddWandEnchantBookModifier) lm).chance))
                    .apply(inst, AddWandEnchantBookModifier::new));

    protected AddWandEnchantBookModifier(LootItemCondition[] conditionsIn, float chance) {
        super(conditionsIn);
        this.chance = chance;
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot,
                                                  LootContext context) {
        // nextFloat lies in [0, 1), so with chance 0.25 about one roll in four adds the book, 0
        // never adds it and 1 always does.
        if (context.m_230907_().m_188501_() < chance) {
            generatedLoot.add(EnchantedBookItem.m_41161_(
                    new EnchantmentInstance((Enchantment) ModEnchantments.WAND_POWER.get(), ENCHANT_LEVEL)));
        }
        // The incoming list is returned with the existing loot kept; the book is only ever
        // appended.
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
