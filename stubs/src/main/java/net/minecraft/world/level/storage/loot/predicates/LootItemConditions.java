// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemConditions (host type; the game's condition types the mod's data names, and their JSON form).
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import java.lang.reflect.Type;
import java.util.Arrays;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.Serializer;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** The game's loot condition types, registered by id in the loot condition type registry. */
public final class LootItemConditions {
    /** Holds when the last damage to the entity was dealt by a player. */
    public static final LootItemConditionType KILLED_BY_PLAYER = register("killed_by_player", new Serializer<KilledByPlayer>() {
        @Override
        public void m_6170_(JsonObject json, KilledByPlayer value, JsonSerializationContext context) {
        }

        @Override
        public KilledByPlayer m_7561_(JsonObject json, JsonDeserializationContext context) {
            return new KilledByPlayer();
        }
    });
    /** Holds when any of its terms holds. */
    public static final LootItemConditionType ANY_OF = register("any_of", new Serializer<AnyOf>() {
        @Override
        public void m_6170_(JsonObject json, AnyOf value, JsonSerializationContext context) {
            json.add("terms", context.serialize(value.terms()));
        }

        @Override
        public AnyOf m_7561_(JsonObject json, JsonDeserializationContext context) {
            return new AnyOf(context.deserialize(json.get("terms"), LootItemCondition[].class));
        }
    });

    private LootItemConditions() {
    }

    private static LootItemConditionType register(String name, Serializer<? extends LootItemCondition> serializer) {
        return Registry.m_122965_(BuiltInRegistries.LOOT_CONDITION_TYPE, new ResourceLocation(name),
                new LootItemConditionType(serializer));
    }

    /** Reads and writes a condition as a JSON object naming its type in "condition". */
    public static Object createGsonAdapter() {
        return new Adapter();
    }

    private record KilledByPlayer() implements LootItemCondition {
        @Override
        public LootItemConditionType m_7940_() {
            return KILLED_BY_PLAYER;
        }

        @Override
        public boolean test(LootContext context) {
            return context.m_78953_(LootContextParams.LAST_DAMAGE_PLAYER) != null;
        }
    }

    private record AnyOf(LootItemCondition[] terms) implements LootItemCondition {
        @Override
        public LootItemConditionType m_7940_() {
            return ANY_OF;
        }

        @Override
        public boolean test(LootContext context) {
            return Arrays.stream(terms).anyMatch(term -> term.test(context));
        }
    }

    private static final class Adapter implements JsonSerializer<LootItemCondition>, JsonDeserializer<LootItemCondition> {
        @Override
        public LootItemCondition deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            if (!element.isJsonObject()) throw new JsonSyntaxException("Expected a loot condition object, was " + element);
            JsonObject json = element.getAsJsonObject();
            ResourceLocation id = new ResourceLocation(GsonHelper.m_13906_(json, "condition"));
            LootItemConditionType conditionType = BuiltInRegistries.LOOT_CONDITION_TYPE.m_7745_(id);
            // Only killed_by_player and any_of are registered in this stub, so any other of the
            // game's condition ids, such as random_chance or match_tool, ends here as an unknown
            // type, whereas the game registers all of them.
            if (conditionType == null) throw new JsonSyntaxException("Unknown type '" + id + "'");
            return conditionType.m_79331_().m_7561_(json, context);
        }

        @Override
        @SuppressWarnings("unchecked")
        public JsonElement serialize(LootItemCondition condition, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("condition", BuiltInRegistries.LOOT_CONDITION_TYPE.m_7981_(condition.m_7940_()).toString());
            ((Serializer<LootItemCondition>) condition.m_7940_().m_79331_()).m_6170_(json, condition, context);
            return json;
        }
    }
}
