// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager (host type; the loaded recipes by id, only what the mod uses).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class RecipeManager {
    private Map<ResourceLocation, Recipe<?>> byName = new LinkedHashMap<>();

    public RecipeManager() {
    }

    /** Replaces all loaded recipes with the given ones. */
    public void m_44024_(Iterable<Recipe<?>> recipes) {
        Map<ResourceLocation, Recipe<?>> next = new LinkedHashMap<>();
        for (Recipe<?> recipe : recipes) {
            if (next.put(recipe.m_6423_(), recipe) != null) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.m_6423_());
            }
        }
        this.byName = next;
    }

    /**
     * The reload's apply step (apply): each recipe JSON of the data packs is parsed by the serializer its
     * "type" names and the result replaces the loaded recipes; one that fails to parse is left out, as the
     * host logs and skips it.
     */
    public void m_5787_(Map<ResourceLocation, JsonElement> recipes, ResourceManager resources, ProfilerFiller profiler) {
        List<Recipe<?>> parsed = new ArrayList<>();
        recipes.forEach((id, json) -> {
            try {
                if (!json.getAsJsonObject().has("type")) throw new JsonSyntaxException("Missing type, expected to find a string");
                String type = json.getAsJsonObject().get("type").getAsString();
                RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(type));
                if (serializer == null) throw new JsonSyntaxException("Invalid or unsupported recipe type '" + type + "'");
                parsed.add(serializer.m_6729_(id, json.getAsJsonObject()));
            } catch (IllegalArgumentException | IllegalStateException | JsonParseException e) {
                org.slf4j.LoggerFactory.getLogger(RecipeManager.class).error("Parsing error loading recipe {}", id, e);
            }
        });
        m_44024_(parsed);
    }

    public Collection<Recipe<?>> m_44051_() {
        return Collections.unmodifiableCollection(this.byName.values());
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(this.byName.get(id));
    }

    public Optional<? extends Recipe<?>> byKey(ResourceLocation id) {
        return m_44043_(id);
    }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        List<T> result = new ArrayList<>();
        for (Recipe<?> recipe : this.byName.values()) if (recipe.m_6671_() == type) result.add((T) recipe);
        return result;
    }

    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (T recipe : this.<C, T>m_44013_(type)) if (recipe.m_5818_(container, level)) return Optional.of(recipe);
        return Optional.empty();
    }

    /** What stays in each slot after crafting: the matching recipe's remaining items, else the slots' own stacks. */
    public <C extends Container, T extends Recipe<C>> NonNullList<ItemStack> getRemainingItemsFor(RecipeType<T> type, C container, Level level) {
        Optional<T> recipe = m_44015_(type, container, level);
        if (recipe.isPresent()) return recipe.get().m_7457_(container);
        NonNullList<ItemStack> items = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < items.size(); i++) items.set(i, container.m_8020_(i));
        return items;
    }
}
