// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient (host type; only what the mod uses).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Matches stacks against a list of item or tag entries, built from items, stacks, a tag, JSON or
 * the network; a list with no entries is the shared empty ingredient, which matches only an empty
 * stack.
 */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(Stream.empty());

    private final Value[] values;
    private ItemStack[] itemStacks;

    protected Ingredient(Stream<? extends Value> values) {
        this.values = values.toArray(Value[]::new);
    }

    public static Ingredient m_43929_(ItemLike... items) {
        return m_43921_(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient m_43927_(ItemStack... stacks) {
        return m_43921_(Arrays.stream(stacks));
    }

    public static Ingredient m_43921_(Stream<ItemStack> stacks) {
        return m_43938_(stacks.filter(stack -> !stack.m_41619_()).map(ItemValue::new));
    }

    public static Ingredient m_204132_(TagKey<Item> tag) {
        return m_43938_(Stream.of(new TagValue(tag)));
    }

    private static Ingredient m_43938_(Stream<? extends Value> values) {
        Ingredient ingredient = new Ingredient(values);
        return ingredient.values.length == 0 ? f_43901_ : ingredient;
    }

    public ItemStack[] m_43908_() {
        if (this.itemStacks == null) {
            List<ItemStack> stacks = new ArrayList<>();
            for (Value value : this.values) stacks.addAll(value.m_6223_());
            this.itemStacks = stacks.toArray(ItemStack[]::new);
        }
        return this.itemStacks;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (this.values.length == 0) return stack.m_41619_();
        for (Value value : this.values) {
            if (value instanceof TagValue tagValue) {
                if (stack.m_204117_(tagValue.tag)) return true;
            } else {
                for (ItemStack option : value.m_6223_()) if (stack.m_150930_(option.m_41720_())) return true;
            }
        }
        return false;
    }

    public boolean m_43947_() {
        return this.values.length == 0;
    }

    public JsonElement m_43942_() {
        if (this.values.length == 1) return this.values[0].m_6544_();
        JsonArray array = new JsonArray();
        for (Value value : this.values) array.add(value.m_6544_());
        return array;
    }

    /** Network form: the matching stacks, count first. */
    public final void m_43923_(FriendlyByteBuf buf) {
        ItemStack[] stacks = m_43908_();
        buf.m_130130_(stacks.length);
        for (ItemStack stack : stacks) buf.m_130055_(stack);
    }

    public static Ingredient m_43940_(FriendlyByteBuf buf) {
        // Forge treats a count of -1 as a custom ingredient's serializer id followed by its data;
        // this stub reads any count as that many stacks.
        int count = buf.m_130242_();
        List<ItemStack> stacks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) stacks.add(buf.m_130267_());
        return m_43921_(stacks.stream());
    }

    public static Ingredient m_43917_(JsonElement json) {
        if (json == null || json.isJsonNull()) throw new JsonSyntaxException("Item cannot be null");
        // Forge also reads an object with a "type" field through that custom ingredient's
        // serializer; here every object is an item or tag entry.
        if (json.isJsonObject()) return m_43938_(Stream.of(valueFromJson(json.getAsJsonObject())));
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty()) throw new JsonSyntaxException("Item array cannot be empty, at least one item must be defined");
            List<Value> values = new ArrayList<>();
            for (JsonElement element : array) values.add(valueFromJson(element.getAsJsonObject()));
            return m_43938_(values.stream());
        }
        throw new JsonSyntaxException("Expected item to be object or array of objects");
    }

    private static Value valueFromJson(JsonObject json) {
        if (json.has("item") && json.has("tag")) throw new JsonSyntaxException("An ingredient entry is either a tag or an item, not both");
        if (json.has("item")) return new ItemValue(new ItemStack(ShapedRecipe.m_151278_(json)));
        if (json.has("tag")) {
            // tryParse gives null for a malformed id, where Minecraft's ResourceLocation
            // constructor throws.
            ResourceLocation id = ResourceLocation.m_135820_(json.get("tag").getAsString());
            return new TagValue(TagKey.m_203882_(Registries.f_256913_, id));
        }
        throw new JsonSyntaxException("An ingredient entry needs either a tag or an item");
    }

    public interface Value {
        Collection<ItemStack> m_6223_();

        JsonObject m_6544_();
    }

    public static class ItemValue implements Value {
        private final ItemStack item;

        public ItemValue(ItemStack item) {
            this.item = item;
        }

        @Override
        public Collection<ItemStack> m_6223_() {
            return List.of(this.item);
        }

        @Override
        public JsonObject m_6544_() {
            JsonObject json = new JsonObject();
            json.addProperty("item", String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this.item.m_41720_())));
            return json;
        }
    }

    public static class TagValue implements Value {
        private final TagKey<Item> tag;

        public TagValue(TagKey<Item> tag) {
            this.tag = tag;
        }

        @Override
        public Collection<ItemStack> m_6223_() {
            List<ItemStack> stacks = new ArrayList<>();
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                ItemStack stack = new ItemStack(item);
                if (!stack.m_41619_() && stack.m_204117_(this.tag)) stacks.add(stack);
            }
            return stacks;
        }

        @Override
        public JsonObject m_6544_() {
            JsonObject json = new JsonObject();
            json.addProperty("tag", this.tag.location().toString());
            return json;
        }
    }
}
