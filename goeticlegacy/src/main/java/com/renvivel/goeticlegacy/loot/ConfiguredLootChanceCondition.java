/*
 * Loot condition that passes when a fresh random roll falls below the current config chance of one
 * LootChance rule. It is serialized as a JSON object whose "rule" property holds the rule's
 * lowercase ID.
 */
package com.renvivel.goeticlegacy.loot;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.renvivel.goeticlegacy.registries.ModLootModifiers;

import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

public record ConfiguredLootChanceCondition(LootChance rule) implements LootItemCondition {
    @Override public LootItemConditionType m_7940_() { return ModLootModifiers.CONFIGURED_CHANCE.get(); }
    /**
     * The rule's live config value is read on every test, so config changes apply without
     * reloading the loot table.
     */
    @Override public boolean test(LootContext context) { return context.m_230907_().m_188501_() < rule.chance(); }

    public static final class Serializer implements net.minecraft.world.level.storage.loot.Serializer<ConfiguredLootChanceCondition> {
        @Override public void m_6170_(JsonObject json, ConfiguredLootChanceCondition value, JsonSerializationContext context) {
            json.addProperty("rule", value.rule.id());
        }
        @Override public ConfiguredLootChanceCondition m_7561_(JsonObject json, JsonDeserializationContext context) {
            // A missing "rule" property, or an ID that matches no constant, throws and fails
            // deserialization of the condition.
            return new ConfiguredLootChanceCondition(LootChance.byId(GsonHelper.m_13906_(json, "rule")));
        }
    }
}
