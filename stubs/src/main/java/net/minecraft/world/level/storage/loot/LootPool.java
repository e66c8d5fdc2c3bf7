// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootPool (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** Entries rolled a number of times; each roll picks one eligible entry by weight. */
public class LootPool {
    private final String name;
    private final List<LootPoolSingletonContainer> entries;
    private final NumberProvider rolls;
    private final NumberProvider bonusRolls;

    private LootPool(String name, List<LootPoolSingletonContainer> entries, NumberProvider rolls, NumberProvider bonusRolls) {
        this.name = name;
        this.entries = List.copyOf(entries);
        this.rolls = rolls;
        this.bonusRolls = bonusRolls;
    }

    public static Builder m_79043_() {
        return new Builder();
    }

    public void m_79053_(Consumer<ItemStack> consumer, LootContext context) {
        int count = rolls.m_142683_(context) + (int) Math.floor(bonusRolls.m_142688_(context) * context.m_78945_());
        for (int i = 0; i < count; i++) rollOnce(consumer, context);
    }

    private void rollOnce(Consumer<ItemStack> consumer, LootContext context) {
        RandomSource random = context.m_230907_();
        List<LootPoolSingletonContainer> eligible = new ArrayList<>();
        int total = 0;
        for (LootPoolSingletonContainer entry : entries) {
            if (!entry.canRun(context)) continue;
            int weight = entry.getWeight(context.m_78945_());
            if (weight <= 0) continue;
            eligible.add(entry);
            total += weight;
        }
        if (total == 0) return;
        int pick = random.m_188503_(total);
        for (LootPoolSingletonContainer entry : eligible) {
            pick -= entry.getWeight(context.m_78945_());
            if (pick < 0) {
                entry.createItemStack(consumer, context);
                return;
            }
        }
    }

    public static class Builder {
        private final List<LootPoolSingletonContainer> entries = new ArrayList<>();
        private NumberProvider rolls = ConstantValue.m_165692_(1.0F);
        private NumberProvider bonusRolls = ConstantValue.m_165692_(0.0F);
        private String name;

        public Builder m_165133_(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder m_165135_(NumberProvider bonusRolls) {
            this.bonusRolls = bonusRolls;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder m_79076_(LootPoolSingletonContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool m_79082_() {
            return new LootPool(name, entries, rolls, bonusRolls);
        }
    }
}
