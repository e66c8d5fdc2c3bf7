// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** A test a loot entry, pool or modifier must pass for a context. */
public interface LootItemCondition extends Predicate<LootContext> {
    LootItemConditionType m_7940_();
}
