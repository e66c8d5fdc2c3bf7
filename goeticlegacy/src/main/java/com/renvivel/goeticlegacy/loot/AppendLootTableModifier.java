/*
 * A global loot modifier that rolls a second loot table, named by its "key" field, and appends its
 * items to the loot already generated. The codec reads the usual loot conditions plus the key
 * string and builds instances through the constructor. Forge checks the conditions before doApply
 * runs.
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

public class AppendLootTableModifier extends LootModifier {

    /**
     * A loot table id kept as the raw string from the modifier's JSON and parsed on every apply.
     */
    private final String key;

    public static final Supplier<Codec<AppendLootTableModifier>> CODEC = () ->
            RecordCodecBuilder.create(inst -> codecStart(inst)
                    .and(Codec.STRING.fieldOf("key")
                            .forGetter(m -> m.key))
                    .apply(inst, AppendLootTableModifier::new));

    protected AppendLootTableModifier(LootItemCondition[] conditionsIn, String key) {
        super(conditionsIn);
        this.key = key;
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot,
                                                  LootContext context) {
        // tryParse yields null for a malformed id, and the loot then passes through unchanged.
        ResourceLocation tableId = ResourceLocation.m_135820_(key);
        if (tableId == null) return generatedLoot;

        // Looks the table up in the server's current loot data each time, so reloaded data takes
        // effect without rebuilding the modifier.
        LootTable lootTable = context.m_78952_().m_7654_().m_278653_()
                .m_278676_(tableId);

        ObjectArrayList<ItemStack> injectedLoot = new ObjectArrayList<>();
        // Reuses the same context, so the added table draws from the same random source and loot
        // parameters as the original roll.
        lootTable.m_79131_(context, injectedLoot::add);
        generatedLoot.addAll(injectedLoot);
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
