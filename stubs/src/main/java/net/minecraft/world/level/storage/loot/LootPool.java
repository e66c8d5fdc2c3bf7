// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootPool (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraftforge.registries.ForgeRegistries;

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

    /**
     * A pool as a data pack writes it: its rolls and bonus rolls (numbers) and its item entries
     * (name, weight, and set_count functions); other conditions and functions, which the stand-in host does not
     * have, are refused.
     */
    static LootPool fromJson(JsonObject json) {
        if (json.has("conditions") || json.has("functions")) throw new JsonSyntaxException("The stand-in host reads no pool conditions or functions");
        // Forge reads a pool's name from the JSON or assigns one; this stub never calls name, so
        // pools read here stay unnamed.
        Builder pool = m_79043_().m_165133_(number(json.get("rolls")));
        if (json.has("bonus_rolls")) pool.m_165135_(number(json.get("bonus_rolls")));
        for (JsonElement element : json.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            if (!GsonHelper.m_13906_(entry, "type").equals("minecraft:item") || entry.has("conditions") || entry.has("quality")) {
                throw new JsonSyntaxException("The stand-in host reads item entries with a name, weight and functions only: " + entry);
            }
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(GsonHelper.m_13906_(entry, "name")));
            if (item == null) throw new JsonSyntaxException("Unknown item " + entry.get("name"));
            LootPoolSingletonContainer.Builder<?> built = LootItem.m_79579_(item).m_79707_(entry.has("weight") ? entry.get("weight").getAsInt() : 1);
            if (entry.has("functions")) for (JsonElement function : entry.getAsJsonArray("functions")) built.function(setCount(function.getAsJsonObject()));
            pool.m_79076_(built);
        }
        return pool.m_79082_();
    }

    /** minecraft:set_count: the stack's count set to (or, with "add", raised by) the count, where its block_state_property conditions hold. */
    private static LootItemFunction setCount(JsonObject json) {
        if (!GsonHelper.m_13906_(json, "function").equals("minecraft:set_count")) {
            throw new JsonSyntaxException("The stand-in host reads set_count functions only: " + json);
        }
        NumberProvider count = number(json.get("count"));
        boolean add = json.has("add") && json.get("add").getAsBoolean();
        List<Predicate<LootContext>> conditions = new ArrayList<>();
        if (json.has("conditions")) for (JsonElement condition : json.getAsJsonArray("conditions")) conditions.add(blockStateProperty(condition.getAsJsonObject()));
        return (stack, context) -> {
            if (!conditions.stream().allMatch(condition -> condition.test(context))) return stack;
            // Minecraft's set_count clamps the new count to between zero and the stack's maximum
            // size; this stub sets it unclamped, so a count of 100 stays 100.
            stack.m_41764_((add ? stack.m_41613_() : 0) + count.m_142683_(context));
            return stack;
        };
    }

    /** minecraft:block_state_property: the context's block state is of the block and its named properties have the values given. */
    private static Predicate<LootContext> blockStateProperty(JsonObject json) {
        if (!GsonHelper.m_13906_(json, "condition").equals("minecraft:block_state_property")) {
            throw new JsonSyntaxException("The stand-in host reads block_state_property conditions only: " + json);
        }
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(GsonHelper.m_13906_(json, "block")));
        if (block == null) throw new JsonSyntaxException("Unknown block " + json.get("block"));
        Map<String, String> values = new HashMap<>();
        // Minecraft also takes a range object with min and max as a property's value; only plain
        // values are read here.
        if (json.has("properties")) json.getAsJsonObject("properties").entrySet().forEach(e -> values.put(e.getKey(), e.getValue().getAsString()));
        return context -> {
            BlockState state = context.m_78953_(LootContextParams.f_81461_);
            if (state == null || !state.m_60713_(block)) return false;
            for (Map.Entry<String, String> value : values.entrySet()) {
                Property<?> property = block.m_49965_().m_61081_(value.getKey());
                // Minecraft refuses a property the block lacks when it reads the condition; here
                // such a name only makes the condition fail at roll time.
                if (property == null || !valueName(property, state).equals(value.getValue())) return false;
            }
            return true;
        };
    }

    private static <T extends Comparable<T>> String valueName(Property<T> property, BlockState state) {
        return property.m_6940_(state.m_61143_(property));
    }

    private static NumberProvider number(JsonElement json) {
        if (json == null) throw new JsonSyntaxException("Missing rolls");
        if (json.isJsonPrimitive()) return ConstantValue.m_165692_(json.getAsFloat());
        JsonObject object = json.getAsJsonObject();
        if (!GsonHelper.m_13906_(object, "type").equals("minecraft:constant")) {
            throw new JsonSyntaxException("The stand-in host reads constant numbers only: " + json);
        }
        return ConstantValue.m_165692_(object.get("value").getAsFloat());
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
        // Minecraft hands over a lone eligible entry without drawing a number; this stub always
        // draws, so seeded rolls can take different random values than Minecraft's.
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
