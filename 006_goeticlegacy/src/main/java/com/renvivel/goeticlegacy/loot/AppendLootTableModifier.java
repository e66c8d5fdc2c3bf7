/*
 * Appends the output of a second loot table, named by the serialized "key" string, to the loot the
 * intercepted table produced. The codec reads the conditions plus "key" into the constructor. Each
 * time the modifier fires, doApply resolves and rolls the named table, leaving the original stacks
 * in place ahead of the new ones.
 */
package com.renvivel.goeticlegacy.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

/**
 * Global loot modifier that appends loot from a target loot table onto intercepted table results.
 * The target table is given by the "key" field.
 */
public class AppendLootTableModifier extends LootModifier {

    private final String key;

    public static final Supplier<Codec<AppendLootTableModifier>> CODEC = () ->
            RecordCodecBuilder.create(inst -> codecStart(inst)
                    .and(Codec.STRING.fieldOf("key").forGetter(m -> m.key))
                    .apply(inst, AppendLootTableModifier::new));

    protected AppendLootTableModifier(LootItemCondition[] conditionsIn, String key) {
        super(conditionsIn);
        this.key = key;
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // A key that yields no id leaves the incoming loot untouched rather than failing.
        ResourceLocation tableId = ResourceLocation.m_135820_(key);
        if (tableId == null) {
            return generatedLoot;
        }

        LootTable lootTable = context.m_78952_().m_7654_().m_278653_().m_278676_(tableId);
        ObjectArrayList<ItemStack> injectedLoot = new ObjectArrayList<>();
        // The target table is rolled with the same context as the intercepted one. Each stack it
        // emits is collected into injectedLoot and then appended after the existing loot.
        lootTable.m_79131_(context, injectedLoot::add);
        generatedLoot.addAll(injectedLoot);
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
