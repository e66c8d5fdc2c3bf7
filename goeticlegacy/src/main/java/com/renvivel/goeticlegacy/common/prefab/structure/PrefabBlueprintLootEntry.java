/*
 * A loot pool entry that emits one item stack built from a fixed template each time it is rolled.
 * The static lootEntry method hands a constructor lambda to m_79687_, which fills in weight,
 * quality, conditions and functions from the builder. m_6948_ then gives the consumer the template
 * run through m_41777_.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntries;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryType;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class PrefabBlueprintLootEntry extends LootPoolSingletonContainer {
    private final ItemStack template;

    /**
     * Private, so instances come only through the builder from lootEntry.
     */
    private PrefabBlueprintLootEntry(int weight, int quality, ItemStack template, LootItemCondition[] conditions, LootItemFunction[] functions) {
        super(weight, quality, conditions, functions);
        this.template = template;
    }

    public static LootPoolSingletonContainer.Builder<?> lootEntry(ItemStack template) {
        // The lambda captures template, so every entry this builder creates shares that same
        // stack.
        return m_79687_((weight, quality, conditions, functions) -> new PrefabBlueprintLootEntry(weight, quality, template, conditions, functions));
    }

    @Override
    protected void m_6948_(Consumer<ItemStack> consumer, LootContext context) {
        // One stack per call; the consumer receives m_41777_'s result, not the template field.
        consumer.accept(template.m_41777_());
    }

    @Override
    public LootPoolEntryType m_6751_() {
        return LootPoolEntries.f_79620_;
    }

}
