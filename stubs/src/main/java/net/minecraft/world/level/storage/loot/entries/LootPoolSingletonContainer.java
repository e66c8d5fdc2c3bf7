// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A pool entry that makes one kind of stack, chosen by weight (plus quality times luck). */
public abstract class LootPoolSingletonContainer {
    protected final int f_79675_;
    protected final int f_79676_;
    protected final LootItemCondition[] f_79636_;
    protected final LootItemFunction[] f_79677_;

    protected LootPoolSingletonContainer(int weight, int quality, LootItemCondition[] conditions, LootItemFunction[] functions) {
        this.f_79675_ = weight;
        this.f_79676_ = quality;
        this.f_79636_ = conditions;
        this.f_79677_ = functions;
    }

    protected abstract void m_6948_(Consumer<ItemStack> consumer, LootContext context);

    public abstract LootPoolEntryType m_6751_();

    /** True when every condition holds for the context. */
    public boolean canRun(LootContext context) {
        for (LootItemCondition condition : f_79636_) if (!condition.test(context)) return false;
        return true;
    }

    public int getWeight(float luck) {
        return Math.max((int) Math.floor(f_79675_ + f_79676_ * luck), 0);
    }

    /** Makes the entry's stacks, passing each through the entry's functions. */
    public void createItemStack(Consumer<ItemStack> consumer, LootContext context) {
        m_6948_(stack -> {
            ItemStack result = stack;
            for (LootItemFunction function : f_79677_) result = function.apply(result, context);
            consumer.accept(result);
        }, context);
    }

    public static Builder<?> m_79687_(EntryConstructor constructor) {
        return new Builder<>(constructor);
    }

    @FunctionalInterface
    public interface EntryConstructor {
        LootPoolSingletonContainer build(int weight, int quality, LootItemCondition[] conditions, LootItemFunction[] functions);
    }

    public static class Builder<T extends Builder<T>> {
        private final EntryConstructor constructor;
        /**
         * Nothing adds to this list, so built entries carry no conditions; Minecraft's builder
         * takes them through when.
         */
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootItemFunction> functions = new ArrayList<>();
        private int weight = 1;
        /**
         * No setter exists, so quality stays 0 and luck never changes a built entry's weight;
         * Minecraft's builder sets it with setQuality.
         */
        private int quality;

        protected Builder(EntryConstructor constructor) {
            this.constructor = constructor;
        }

        @SuppressWarnings("unchecked")
        public T m_79707_(int weight) {
            this.weight = weight;
            return (T) this;
        }

        /** The entry passes each stack it makes through the function (the builder's apply). */
        @SuppressWarnings("unchecked")
        public T function(LootItemFunction function) {
            functions.add(function);
            return (T) this;
        }

        public LootPoolSingletonContainer build() {
            return constructor.build(weight, quality, conditions.toArray(new LootItemCondition[0]),
                    functions.toArray(new LootItemFunction[0]));
        }
    }
}
