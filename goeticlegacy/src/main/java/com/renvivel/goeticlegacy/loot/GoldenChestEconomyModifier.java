/*
 * Adds golden coins, and sometimes a golden D10, to one loot table roll, but only inside a scope
 * opened by fill. fill installs a per-thread InventoryFill for the named table, runs the action,
 * then restores any outer scope. doApply uses that record once, and only when the queried table
 * matches and context.m_78952_().m_46472_() equals Level.f_46428_. Base chances and coin ranges
 * depend on the table path and are scaled by config multipliers through effectiveChance.
 */
package com.renvivel.goeticlegacy.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

public final class GoldenChestEconomyModifier extends LootModifier {
    /**
     * The codec reads only the conditions, so no extra fields are serialized.
     */
    public static final Supplier<Codec<GoldenChestEconomyModifier>> CODEC = () -> RecordCodecBuilder.create(builder ->
            codecStart(builder).apply(builder, GoldenChestEconomyModifier::new));

    private static final class InventoryFill {
        private final ResourceLocation table;
        /**
         * Set by the first matching doApply, so repeated generation of the same table within one
         * fill adds the bonus only once.
         */
        private boolean applied;

        private InventoryFill(ResourceLocation table) {
            this.table = table;
        }
    }
    private static final ThreadLocal<InventoryFill> INVENTORY_FILL = new ThreadLocal<>();
    private GoldenChestEconomyModifier(LootItemCondition[] conditions) { super(conditions); }

    public static void fill(ResourceLocation table, Runnable action) {
        InventoryFill previous = INVENTORY_FILL.get();
        InventoryFill fill = new InventoryFill(table);
        INVENTORY_FILL.set(fill);
        try {
            action.run();
        } finally {
            // Restores the outer record for nested fill calls, or removes it so the thread keeps
            // no stale scope; the finally runs even if action throws.
            if (previous == null) INVENTORY_FILL.remove();
            else INVENTORY_FILL.set(previous);
        }
    }

    public static double effectiveChance(double baseline, double multiplier) {
        // Returns 0 for a non-positive baseline or a non-positive, NaN or infinite multiplier;
        // otherwise the product is capped at 1, so 0.75 times 2 gives 1.
        if (baseline <= 0 || multiplier <= 0 || !Double.isFinite(multiplier)) return 0;
        return Math.min(1, baseline * multiplier);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        InventoryFill fill = INVENTORY_FILL.get();
        if (fill == null || fill.applied
                || !context.getQueriedLootTableId().equals(fill.table)
                || !context.m_78952_().m_46472_().equals(Level.f_46428_)) return loot;
        // Marked before any draw, so later calls in this scope add nothing even when this roll
        // drops nothing.
        fill.applied = true;
        String path = fill.table.m_135815_();
        RandomSource random = context.m_230907_();
        double coinChance = 0.45;
        double diceChance = 0.02;
        int minimumCoins = 2;
        int maximumCoins = 4;
        // Other paths keep 45% coins (2 to 4) and 2% dice; desert_pyramid becomes 75%, 3 to 6
        // coins and 3% dice.
        switch (path) {
            case "chests/buried_treasure", "chests/desert_pyramid", "chests/jungle_temple", "chests/shipwreck_treasure" -> {
                coinChance = 0.75; minimumCoins = 3; maximumCoins = 6;
                diceChance = path.equals("chests/buried_treasure") ? 0.02 : 0.03;
            }
            case "chests/stronghold_library", "chests/ancient_city", "chests/woodland_mansion" -> {
                coinChance = 0.90; minimumCoins = 5; maximumCoins = 9;
                diceChance = path.equals("chests/stronghold_library") ? 0.05 : 0.03;
            }
            default -> {}
        }
        coinChance = effectiveChance(coinChance, Config.read(Config.LOOT_ACQUISITION.goldenCoinChanceMultiplier));
        diceChance = effectiveChance(diceChance, Config.read(Config.LOOT_ACQUISITION.goldenD10ChanceMultiplier));
        // The coin draw is taken before the dice draw, and only when coinChance is positive, so
        // reordering these changes results for a given random state.
        if (coinChance > 0 && random.m_188500_() < coinChance) {
            // The bound is maximum minus minimum plus one, so 3 to 6 coins passes 4.
            loot.add(new ItemStack(ModItems.GOLDEN_COIN.get(), minimumCoins + random.m_188503_(maximumCoins - minimumCoins + 1)));
        }
        if (diceChance > 0 && random.m_188500_() < diceChance) {
            loot.add(new ItemStack(ModItems.GOLDEN_D10.get()));
        }
        return loot;
    }

    @Override public Codec<? extends IGlobalLootModifier> codec() { return CODEC.get(); }
}
