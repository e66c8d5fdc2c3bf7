// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraftforge.common.loot.LootTableIdCondition;

/** One loot roll: its parameters, its random source and the table being rolled. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private ResourceLocation queriedLootTableId;

    public LootContext(LootParams params, RandomSource random, ResourceLocation queriedLootTableId) {
        this.params = params;
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    public RandomSource m_230907_() {
        return random;
    }

    public float m_78945_() {
        return params.m_287264_();
    }

    public ServerLevel m_78952_() {
        return params.m_287182_();
    }

    public <T> T m_78953_(LootContextParam<T> param) {
        return params.m_287159_(param);
    }

    /** Forge: the table being rolled, forge:unknown_loot_table when the roll names none. */
    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId == null ? LootTableIdCondition.UNKNOWN_LOOT_TABLE : queriedLootTableId;
    }

    /** Forge: names the table being rolled, unless the context already names one. */
    public void setQueriedLootTableId(ResourceLocation id) {
        if (this.queriedLootTableId == null) this.queriedLootTableId = id;
    }
}
