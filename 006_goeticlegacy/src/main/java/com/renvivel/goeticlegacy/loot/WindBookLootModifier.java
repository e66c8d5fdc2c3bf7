/*
 * Adds one wind book item to loot with a probability taken from the wind book config. One class
 * serves two registered modifier types, and each codec builds instances with a fixed treasure
 * flag. That flag picks treasureChance or lootChance in doApply. codec() returns the codec
 * matching the flag, so each instance serializes under the type it was built from.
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

/**
 * Global Loot Modifier：向战利品中注入风之鬼书。
 *
 * <ul>
 *   <li><b>宝藏</b>：概率取 config 中的 treasureChance。</li>
 *   <li><b>普通战利品</b>：概率取 config 中的 lootChance。</li>
 * </ul>
 */
public class WindBookLootModifier extends LootModifier {

    // ── 普通战利品注入（lootChance） ───────────────
    public static final Supplier<Codec<WindBookLootModifier>> CODEC_LOOT = Suppliers.memoize(() ->
            RecordCodecBuilder.create(inst ->
                    LootModifier.codecStart(inst).apply(inst, conds -> new WindBookLootModifier(conds, false))
            )
    );

    // ── 宝藏注入（treasureChance） ───────────────────────────────────
    public static final Supplier<Codec<WindBookLootModifier>> CODEC_TREASURE = Suppliers.memoize(() ->
            RecordCodecBuilder.create(inst ->
                    LootModifier.codecStart(inst).apply(inst, conds -> new WindBookLootModifier(conds, true))
            )
    );

    /**
     * Set at construction by whichever codec decoded the instance; it is not one of the serialized
     * fields.
     */
    private final boolean treasure;

    public WindBookLootModifier(LootItemCondition[] conditionsIn, boolean treasure) {
        super(conditionsIn);
        this.treasure = treasure;
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // Config is read on each application, so changed chances take effect without rebuilding
        // the modifier.
        double chance = treasure
                ? Config.WIND_BOOK.treasureChance.get()
                : Config.WIND_BOOK.lootChance.get();
        // With a chance of 0.05, only rolls below 0.05 add the book, always as a single stack of
        // one.
        if (context.m_230907_().m_188501_() < chance) {
            generatedLoot.add(new ItemStack(ModItems.WIND_BOOK.get()));
        }
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return treasure ? CODEC_TREASURE.get() : CODEC_LOOT.get();
    }
}
