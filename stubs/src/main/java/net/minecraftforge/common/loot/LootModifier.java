// Stand-in for Forge's net.minecraftforge.common.loot.LootModifier (host type; a loot modifier guarded by loot conditions).
package net.minecraftforge.common.loot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditions;

public abstract class LootModifier implements IGlobalLootModifier {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(LootItemCondition.class, LootItemConditions.createGsonAdapter()).create();

    /** The "conditions" list, in the loot conditions' JSON form (loot modifiers are read from JSON). */
    public static final Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootItemCondition[] input) {
            // This stub encodes only with JsonOps and gives an error for any other ops, unlike
            // Forge, whose codec writes JSON and converts it to whatever DynamicOps is asked for.
            if (ops != JsonOps.INSTANCE) return DataResult.error(() -> "Loot item conditions are written as JSON");
            try {
                return DataResult.success((T) GSON.toJsonTree(input));
            } catch (JsonParseException e) {
                return DataResult.error(e::getMessage);
            }
        }

        @Override
        public <T> DataResult<LootItemCondition[]> parse(DynamicOps<T> ops, T input) {
            // Likewise, this stub parses only a JsonElement input; Forge first converts input from
            // any ops to JSON.
            if (!(input instanceof JsonElement json)) return DataResult.error(() -> "Loot item conditions are read from JSON");
            try {
                return DataResult.success(GSON.fromJson(json, LootItemCondition[].class));
            } catch (JsonParseException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    protected final LootItemCondition[] conditions;

    protected LootModifier(LootItemCondition[] conditionsIn) {
        this.conditions = conditionsIn;
    }

    protected static <T extends LootModifier> Products.P1<RecordCodecBuilder.Mu<T>, LootItemCondition[]> codecStart(RecordCodecBuilder.Instance<T> instance) {
        return instance.group(LOOT_CONDITIONS_CODEC.fieldOf("conditions").forGetter(lm -> lm.conditions));
    }

    /** Runs doApply when every condition holds for the context. */
    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) return generatedLoot;
        }
        return doApply(generatedLoot, context);
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
