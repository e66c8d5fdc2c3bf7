package com.renvivel.goeticlegacy.common.recipe;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModRecipes;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Crafting recipe: Ominous Crystal + one or more dyes -> dyed Ominous Crystal.
 * <p>
 * The recipe averages RGB across all dye ingredients and writes the result into a
 * CrystalConfig compound tag, preserving any existing fields (rotationSpeed, rayCount, etc.)
 * and only overwriting "colors".
 */
public class OminousCrystalDyeRecipe extends CustomRecipe {

    public OminousCrystalDyeRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    // ── Matching ─────────────────────────────────────────────────────────────

    public boolean matches(CraftingContainer container, Level level) {
        // Starts empty so a second crystal can be told apart from the first; any second crystal
        // makes the grid invalid.
        ItemStack crystal = ItemStack.f_41583_;
        int dyeCount = 0;

        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_()) continue;

            if (stack.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) {
                if (!crystal.m_41619_()) return false; // two crystals not valid
                crystal = stack;
            } else if (stack.m_41720_() instanceof DyeItem) {
                dyeCount++;
            } else {
                return false;
            }
        }

        // A crystal alone, or dyes alone, never match.
        return !crystal.m_41619_() && dyeCount >= 1;
    }

    // ── Assembly ─────────────────────────────────────────────────────────────

    public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        ItemStack crystal = ItemStack.f_41583_;
        int rSum = 0, gSum = 0, bSum = 0, dyeCount = 0;

        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            // No emptiness check is needed here: empty slots match neither branch and are skipped.
            if (stack.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) {
                // Copies the crystal with a count of 1, so the tag written below lands on the
                // result and not on the ingredient in the grid.
                crystal = stack.m_255036_(1);
            } else if (stack.m_41720_() instanceof DyeItem dye) {
                // The dye colour is packed as 0xRRGGBB; each channel is taken out with a shift and
                // an 0xFF mask.
                int color = dye.m_41089_().m_41071_();
                rSum += (color >> 16) & 0xFF;
                gSum += (color >> 8)  & 0xFF;
                bSum += color         & 0xFF;
                dyeCount++;
            }
        }

        // Keeps assemble safe if it is called on a grid that matches() would reject.
        if (crystal.m_41619_() || dyeCount == 0) return ItemStack.f_41583_;

        // Integer average that truncates; one red dye and one yellow dye give the mean of each
        // channel, rounded down. Equal dyes keep their colour exactly.
        int r = rSum / dyeCount;
        int g = gSum / dyeCount;
        int b = bSum / dyeCount;
        // Packs the channels back into 0xRRGGBB; each one is at most 255, so no bits overlap.
        int mixed = (r << 16) | (g << 8) | b;

        // Write / preserve the CrystalConfig compound tag.
        CompoundTag tag = crystal.m_41784_();
        CompoundTag config;
        // Type 10 is a compound tag; a key holding any other type is treated as missing and
        // replaced with the defaults.
        if (tag.m_128425_("CrystalConfig", 10)) {
            config = tag.m_128469_("CrystalConfig");
        } else {
            // Build default config.
            config = new CompoundTag();
            config.m_128350_("alpha", 0.6f);
            config.m_128405_("rotationDirection", 1);
            config.m_128350_("rotationSpeed", 1.0f);
            config.m_128405_("rayCount", 8);
            config.m_128350_("pulseAmplitude", 0.15f);
            config.m_128405_("gradientType", 0);
        }
        // Always replaces the whole list with one colour, so earlier multi-colour gradients are
        // lost.
        config.m_128385_("colors", new int[]{mixed});
        tag.m_128365_("CrystalConfig", config);

        return crystal; // tag is already attached to the stack
    }

    // ── Metadata ─────────────────────────────────────────────────────────────

    @Override
    public boolean m_8004_(int width, int height) {
        // Allow any grid size >= 2 slots (crystal + 1 dye minimum).
        return width * height >= 2;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        // The cast holds only when the container given is a CraftingContainer.
        return matches((CraftingContainer) container, level);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        return assemble((CraftingContainer) container, registryAccess);
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.CRYSTAL_DYE.get();
    }

    // ── Serializer ───────────────────────────────────────────────────────────

    /**
     * Serializer for this recipe.
     * fromJson and read return new instances.
     * write is a no-op (the recipe carries no payload).
     */
    public static class Serializer implements RecipeSerializer<OminousCrystalDyeRecipe> {

        @Override
        public OminousCrystalDyeRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return new OminousCrystalDyeRecipe(id, CraftingBookCategory.MISC);
        }

        @Nullable
        @Override
        public OminousCrystalDyeRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            return new OminousCrystalDyeRecipe(id, CraftingBookCategory.MISC);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, OminousCrystalDyeRecipe recipe) {
            // No serialized payload — the recipe is identified by its ResourceLocation.
        }
    }
}
