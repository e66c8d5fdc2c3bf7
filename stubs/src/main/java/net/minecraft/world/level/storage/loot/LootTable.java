// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

/** Pools of entries rolled together for one kind of context. */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(LootContextParamSets.f_81410_, List.of());

    private final LootContextParamSet paramSet;
    private final List<LootPool> pools;
    private ResourceLocation lootTableId;

    public LootTable(LootContextParamSet paramSet, List<LootPool> pools) {
        this.paramSet = paramSet;
        this.pools = new ArrayList<>(pools);
    }

    public LootContextParamSet m_79122_() {
        return paramSet;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    public void setLootTableId(ResourceLocation id) {
        if (this.lootTableId != null) throw new IllegalStateException("Attempted to rename loot table from '" + this.lootTableId + "' to '" + id + "'");
        this.lootTableId = id;
    }

    public void addPool(LootPool pool) {
        if (this == f_79105_) throw new IllegalStateException("The empty loot table takes no pools");
        pools.add(pool);
    }

    /** Rolls every pool into the consumer. */
    public void m_79131_(LootContext context, Consumer<ItemStack> consumer) {
        for (LootPool pool : pools) pool.m_79053_(consumer, context);
    }

    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        return roll(new LootContext(params, params.m_287182_().m_213780_(), lootTableId));
    }

    public ObjectArrayList<ItemStack> m_287214_(LootParams params, long seed) {
        return roll(new LootContext(params, RandomSource.m_216335_(seed), lootTableId));
    }

    private ObjectArrayList<ItemStack> roll(LootContext context) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        m_79131_(context, items::add);
        return items;
    }
}
