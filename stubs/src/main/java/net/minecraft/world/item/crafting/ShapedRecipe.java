// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe (host type; only what the mod uses).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Stores a row-major width-by-height ingredient grid with its result and hands out copies on
 * assembly; its static helpers read items and result stacks from JSON.
 */
public class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> recipeItems;
    private final ItemStack result;
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
            NonNullList<Ingredient> recipeItems, ItemStack result) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.recipeItems = recipeItems;
        this.result = result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        // Null here; Minecraft returns its shaped recipe serializer.
        return null;
    }

    @Override
    public String m_6076_() {
        return this.group;
    }

    @Override
    public CraftingBookCategory m_245232_() {
        return this.category;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return this.result;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return this.recipeItems;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return width >= this.width && height >= this.height;
    }

    /** The pattern, or its mirror, placed anywhere in the grid; every other slot empty. */
    @Override
    public boolean matches(CraftingContainer container, Level level) {
        for (int x = 0; x <= container.m_39347_() - this.width; x++) {
            for (int y = 0; y <= container.m_39346_() - this.height; y++) {
                if (matchesAt(container, x, y, true) || matchesAt(container, x, y, false)) return true;
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingContainer container, int left, int top, boolean mirrored) {
        for (int x = 0; x < container.m_39347_(); x++) {
            for (int y = 0; y < container.m_39346_(); y++) {
                int px = x - left;
                int py = y - top;
                Ingredient expected = Ingredient.f_43901_;
                if (px >= 0 && py >= 0 && px < this.width && py < this.height) {
                    expected = this.recipeItems.get(mirrored ? this.width - px - 1 + py * this.width : px + py * this.width);
                }
                if (!expected.test(container.m_8020_(x + y * container.m_39347_()))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        return this.result.m_41777_();
    }

    /** The item named by a JSON object's "item" field. */
    public static Item m_151278_(JsonObject json) {
        String name = json.get("item").getAsString();
        ResourceLocation id = ResourceLocation.m_135820_(name);
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        // An id naming air also gives "Unknown item" here; Minecraft reports "Invalid item" for
        // it.
        if (item == null || new ItemStack(item).m_41619_()) throw new JsonSyntaxException("Unknown item '" + name + "'");
        return item;
    }

    /** A result stack from JSON: "item", optional "count" and (Forge) "nbt". */
    public static ItemStack m_151274_(JsonObject json) {
        // No lower bound on count here; Minecraft rejects a count below 1.
        ItemStack stack = new ItemStack(m_151278_(json), json.has("count") ? json.get("count").getAsInt() : 1);
        if (json.has("nbt")) {
            try {
                var nbt = json.get("nbt");
                stack.m_41751_(TagParser.m_129359_(nbt.isJsonPrimitive() ? nbt.getAsString() : nbt.toString()));
            } catch (Exception e) {
                throw new JsonSyntaxException("Invalid nbt tag: " + e.getMessage());
            }
        }
        return stack;
    }
}
