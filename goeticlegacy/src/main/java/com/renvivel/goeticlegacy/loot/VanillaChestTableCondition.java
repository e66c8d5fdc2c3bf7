/*
 * Loot condition that passes only for minecraft chests/ tables, other than
 * jungle_temple_dispenser, when the context does not carry DISPENSER_FILL as true and the table's
 * param set is LootContextParamSets.f_81411_. It holds no settings, so the Serializer writes
 * nothing and always reads back a new instance.
 */
package com.renvivel.goeticlegacy.loot;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.renvivel.goeticlegacy.registries.ModLootModifiers;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

public final class VanillaChestTableCondition implements LootItemCondition {
    /**
     * Custom context parameter; only Boolean.TRUE excludes a roll, so an absent or false value
     * passes.
     */
    public static final LootContextParam<Boolean> DISPENSER_FILL = new LootContextParam<>(
            ResourceLocation.parse("goeticlegacy:dispenser_fill"));
    private static final ResourceLocation JUNGLE_TEMPLE_DISPENSER =
            ResourceLocation.parse("minecraft:chests/jungle_temple_dispenser");

    @Override public LootItemConditionType m_7940_() { return ModLootModifiers.VANILLA_CHEST_TABLE.get(); }

    @Override public boolean test(LootContext context) {
        // A null id fails at once; otherwise the table is looked up from the context's level, and
        // its param set must be the same object as f_81411_, so chests/ tables built with another
        // set are rejected.
        ResourceLocation id = context.getQueriedLootTableId();
        return id != null && "minecraft".equals(id.m_135827_())
                && id.m_135815_().startsWith("chests/")
                && !JUNGLE_TEMPLE_DISPENSER.equals(id)
                && !Boolean.TRUE.equals(context.m_78953_(DISPENSER_FILL))
                && context.m_78952_().m_7654_().m_278653_().m_278676_(id).m_79122_()
                    == LootContextParamSets.f_81411_;
    }

    public static final class Serializer implements net.minecraft.world.level.storage.loot.Serializer<VanillaChestTableCondition> {
        @Override public void m_6170_(JsonObject json, VanillaChestTableCondition value, JsonSerializationContext context) {}
        @Override public VanillaChestTableCondition m_7561_(JsonObject json, JsonDeserializationContext context) {
            return new VanillaChestTableCondition();
        }
    }
}
