// Stand-in for Forge's net.minecraftforge.common.loot.LootTableIdCondition (host type; the "forge:loot_table_id" condition the mod's data names).
package net.minecraftforge.common.loot;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

/** Holds when the table being rolled is the one named. */
public class LootTableIdCondition implements LootItemCondition {
    public static final LootItemConditionType LOOT_TABLE_ID = new LootItemConditionType(new LootTableIdCondition.Serializer());
    /** The id a roll of no named table is queried under. */
    public static final ResourceLocation UNKNOWN_LOOT_TABLE = new ResourceLocation("forge", "unknown_loot_table");

    private final ResourceLocation targetLootTableId;

    private LootTableIdCondition(ResourceLocation targetLootTableId) {
        this.targetLootTableId = targetLootTableId;
    }

    @Override
    public LootItemConditionType m_7940_() {
        return LOOT_TABLE_ID;
    }

    @Override
    public boolean test(LootContext context) {
        return targetLootTableId.equals(context.getQueriedLootTableId());
    }

    public static class Serializer implements net.minecraft.world.level.storage.loot.Serializer<LootTableIdCondition> {
        @Override
        public void m_6170_(JsonObject json, LootTableIdCondition value, JsonSerializationContext context) {
            json.addProperty("loot_table_id", value.targetLootTableId.toString());
        }

        @Override
        public LootTableIdCondition m_7561_(JsonObject json, JsonDeserializationContext context) {
            return new LootTableIdCondition(new ResourceLocation(GsonHelper.m_13906_(json, "loot_table_id")));
        }
    }
}
