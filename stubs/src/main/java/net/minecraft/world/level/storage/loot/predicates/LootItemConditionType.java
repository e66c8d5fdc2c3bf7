// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemConditionType (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.Serializer;

/** A kind of loot condition, known by its serializer. */
public class LootItemConditionType {
    private final Serializer<? extends LootItemCondition> serializer;

    public LootItemConditionType(Serializer<? extends LootItemCondition> serializer) {
        this.serializer = serializer;
    }

    public Serializer<? extends LootItemCondition> m_79331_() {
        return serializer;
    }
}
