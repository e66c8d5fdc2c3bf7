/*
 * Defines a recipe ingredient that accepts only prefab blueprint stacks in the READY state whose
 * Echo rarity is in a fixed set. The constructor gives the parent one READY blueprint stack per
 * rarity, while test checks item, state and rarity on each input. The nested Serializer builds
 * instances from a JSON rarities array or from a network buffer and writes them back. m_43942_
 * emits the same JSON shape that parse(JsonObject) reads, so both forms carry the same set.
 */
package com.renvivel.goeticlegacy.common.prefab.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.crafting.AbstractIngredient;
import net.minecraftforge.common.crafting.IIngredientSerializer;

public final class EchoRarityIngredient extends AbstractIngredient {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "echo_rarity");

    /**
     * Immutable copy made in the constructor, and never empty, because the constructor rejects an
     * empty set.
     */
    private final Set<PrefabRarity> rarities;

    private EchoRarityIngredient(Set<PrefabRarity> rarities) {
        // Java requires the parent call to come first, so the empty check follows it. An empty set
        // gives the parent no values, and the exception below still ends construction.
        super(rarities.stream().map(EchoRarityIngredient::value));
        if (rarities.isEmpty()) {
            throw new IllegalArgumentException("Echo rarity list cannot be empty");
        }
        this.rarities = Set.copyOf(rarities);
    }

    /**
     * Builds the matching value for one rarity: a blueprint set to READY and tagged with that
     * rarity, so the stack itself passes test.
     */
    private static Ingredient.Value value(PrefabRarity rarity) {
        ItemStack stack = new ItemStack((ItemLike) ModItems.PREFAB_BLUEPRINT.get());
        PrefabBlueprintItem.setState(stack, PrefabBlueprintItem.BlueprintState.READY);
        PrefabBlueprintItem.setPrefabRarity(stack, rarity);
        return new Ingredient.ItemValue(stack);
    }

    @Override
    public boolean test(@Nullable ItemStack input) {
        // All four checks must pass, so any of these fails: a null input, another item, a
        // blueprint not in READY state, or a rarity outside the set.
        return input != null
                && input.m_150930_(ModItems.PREFAB_BLUEPRINT.get())
                && PrefabBlueprintItem.getState(input) == PrefabBlueprintItem.BlueprintState.READY
                && rarities.contains(PrefabBlueprintItem.getPrefabRarity(input));
    }

    @Override
    public boolean isSimple() {
        // Matching depends on the stack's state and rarity, not only on its item, so the
        // ingredient reports itself as not simple.
        return false;
    }

    @Override
    public IIngredientSerializer<? extends Ingredient> getSerializer() {
        return Serializer.INSTANCE;
    }

    @Override
    public JsonElement m_43942_() {
        JsonObject json = new JsonObject();
        json.addProperty("type", ID.toString());
        JsonArray rarityArray = new JsonArray();
        // Sorting by enum declaration order makes equal sets always produce the same array,
        // whatever order the copied set iterates in.
        rarities.stream()
                .sorted()
                .map(PrefabRarity::getSerializedName)
                .forEach(rarityArray::add);
        json.add("rarities", rarityArray);
        return json;
    }

    public static final class Serializer implements IIngredientSerializer<EchoRarityIngredient> {
        public static final Serializer INSTANCE = new Serializer();

        private Serializer() {
        }

        @Override
        public EchoRarityIngredient parse(JsonObject json) {
            JsonArray rarityArray = json.getAsJsonArray("rarities");
            // Gson's getAsJsonArray returns null for a missing key, so a missing array and an
            // empty one both end here. A non-array value fails in Gson's cast instead.
            if (rarityArray == null || rarityArray.isEmpty()) {
                throw new JsonSyntaxException("echo_rarity requires a non-empty rarities array");
            }

            // The EnumSet drops duplicates, so a name repeated in the array yields one entry.
            EnumSet<PrefabRarity> rarities = EnumSet.noneOf(PrefabRarity.class);
            for (JsonElement element : rarityArray) {
                PrefabRarity rarity = PrefabRarity.fromString(element.getAsString());
                if (rarity == null) {
                    throw new JsonSyntaxException("Unknown Echo rarity: " + element.getAsString());
                }
                rarities.add(rarity);
            }

            return new EchoRarityIngredient(rarities);
        }

        @Override
        public EchoRarityIngredient parse(FriendlyByteBuf buffer) {
            // Reads back what write puts out: a count, then that many rarities. A count of 0 gives
            // an empty set, which the constructor rejects with IllegalArgumentException.
            int count = buffer.m_130242_();
            EnumSet<PrefabRarity> rarities = EnumSet.noneOf(PrefabRarity.class);
            for (int i = 0; i < count; i++) {
                rarities.add(buffer.m_130066_(PrefabRarity.class));
            }
            return new EchoRarityIngredient(rarities);
        }

        @Override
        public void write(FriendlyByteBuf buffer, EchoRarityIngredient ingredient) {
            // Copied into a list and sorted, so equal sets always produce the same byte layout.
            List<PrefabRarity> rarities = new ArrayList<>(ingredient.rarities);
            rarities.sort(Enum::compareTo);
            buffer.m_130130_(rarities.size());
            rarities.forEach(buffer::m_130068_);
        }
    }
}
