/*
 * A loot modifier that may add one wind book to generated loot. The chance is read from Config on
 * every roll, from treasureChance or lootChance according to the treasure flag. The flag is not
 * part of the data: each of the two memoized codecs fixes it in its constructor call. codec()
 * returns the codec matching the instance's flag, so re-encoding reaches the same variant.
 */
package com.renvivel.goeticlegacy.loot;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

public class WindBookLootModifier extends LootModifier {
    private final boolean treasure;

    public WindBookLootModifier(LootItemCondition[] conditionsIn, boolean treasure) {
        super(conditionsIn);
        this.treasure = treasure;
    }

    @Override
    protected @NotNull ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // The chance is read inside doApply rather than in the constructor, so config changes
        // affect later rolls without rebuilding the modifier.
        double chance = treasure
                ? Config.read(Config.BOOKS.windBook.treasureChance)
                : Config.read(Config.BOOKS.windBook.lootChance);

        if (context.m_230907_().m_188501_() < chance) {
            // Each successful roll adds a single-item stack, and other entries in the loot list
            // are left untouched.
            generatedLoot.add(new ItemStack(ModItems.WIND_BOOK.get()));
        }
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return treasure ? CODEC_TREASURE.get() : CODEC_LOOT.get();
    }

    /**
     * Memoizing means every get() returns the same codec instance. Both codecs decode only the
     * conditions, and the flag comes from which codec is used.
     */
    public static final Supplier<Codec<WindBookLootModifier>> CODEC_LOOT = Suppliers.memoize(() ->
        RecordCodecBuilder.create(inst -> codecStart(inst).apply(inst, (conds) -> new WindBookLootModifier(conds, false))));

    public static final Supplier<Codec<WindBookLootModifier>> CODEC_TREASURE = Suppliers.memoize(() ->
        RecordCodecBuilder.create(inst -> codecStart(inst).apply(inst, (conds) -> new WindBookLootModifier(conds, true))));
}
