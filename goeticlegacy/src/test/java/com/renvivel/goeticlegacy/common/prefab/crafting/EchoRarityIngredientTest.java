/*
 * Checks the goeticlegacy:echo_rarity ingredient through the serializer Forge has registered for
 * it. The tests cover which stacks the ingredient accepts and which JSON forms are rejected. They
 * also check that the rarity set survives a network write and read and a rewrite to JSON. Every
 * helper goes through serializer(), which starts the test game before the lookup, so the
 * serializer registry is filled first.
 */
package com.renvivel.goeticlegacy.common.prefab.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.IIngredientSerializer;
import org.junit.jupiter.api.Test;

/** The goeticlegacy:echo_rarity recipe ingredient: a READY echo of one of the listed rarities. */
class EchoRarityIngredientTest {
    /**
     * The registry hands back a serializer of unknown ingredient type, so the cast to this
     * ingredient's serializer is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static IIngredientSerializer<EchoRarityIngredient> serializer() {
        TestGame.start();
        return (IIngredientSerializer<EchoRarityIngredient>) CraftingHelper.getIngredientSerializers()
                .get(new ResourceLocation("goeticlegacy", "echo_rarity"));
    }

    private static Ingredient parse(String json) {
        // Parses a JSON object with the registered serializer, exactly as a recipe file would be
        // read.
        return serializer().parse(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Builds an echo stack carrying the given state and rarity, the two things the ingredient
     * checks.
     */
    private static ItemStack echo(PrefabBlueprintItem.BlueprintState state, PrefabRarity rarity) {
        ItemStack stack = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        PrefabBlueprintItem.setState(stack, state);
        PrefabBlueprintItem.setPrefabRarity(stack, rarity);
        return stack;
    }

    @Test
    void aRecipeIngredientAcceptsOnlyReadyEchoesOfTheListedRarities() {
        // The repeated "rare" is accepted and counts once.
        Ingredient ingredient = parse("{\"type\":\"goeticlegacy:echo_rarity\",\"rarities\":[\"rare\",\"epic\",\"rare\"]}");
        assertTrue(ingredient.test(echo(PrefabBlueprintItem.BlueprintState.READY, PrefabRarity.RARE)));
        assertTrue(ingredient.test(echo(PrefabBlueprintItem.BlueprintState.READY, PrefabRarity.EPIC)));
        assertFalse(ingredient.test(echo(PrefabBlueprintItem.BlueprintState.READY, PrefabRarity.COMMON)));
        // A listed rarity alone is not enough; the echo must also be READY. Other items and a null
        // stack are refused without throwing.
        assertFalse(ingredient.test(echo(PrefabBlueprintItem.BlueprintState.DEPLOYED, PrefabRarity.RARE)));
        assertFalse(ingredient.test(new ItemStack(ModItems.NIGHT_CUBE.get())));
        assertFalse(ingredient.test(null));
    }

    @Test
    void emptyOrUnknownRaritiesAreRejected() {
        // A missing list, an empty list and an unknown rarity name each throw JsonSyntaxException.
        assertThrows(JsonSyntaxException.class, () -> parse("{\"type\":\"goeticlegacy:echo_rarity\"}"));
        assertThrows(JsonSyntaxException.class, () -> parse("{\"type\":\"goeticlegacy:echo_rarity\",\"rarities\":[]}"));
        assertThrows(JsonSyntaxException.class, () -> parse("{\"type\":\"goeticlegacy:echo_rarity\",\"rarities\":[\"mythic\"]}"));
    }

    @Test
    void theSameRaritiesSurviveTheNetworkAndJsonForms() {
        EchoRarityIngredient ingredient = (EchoRarityIngredient) parse(
                "{\"type\":\"goeticlegacy:echo_rarity\",\"rarities\":[\"transcendent\",\"initiate\"]}");
        // Writes to an in-memory buffer and reads it back, the same path the ingredient takes when
        // sent over the network.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        serializer().write(buffer, ingredient);
        EchoRarityIngredient received = serializer().parse(buffer);
        JsonObject json = received.m_43942_().getAsJsonObject();
        // Given as transcendent then initiate, the rarities come back in the JSON as initiate then
        // transcendent, in a fixed order rather than as written.
        assertEquals("[\"initiate\",\"transcendent\"]", json.get("rarities").toString());
        Ingredient reparsed = serializer().parse(json);
        // Every rarity is tried on the reparsed ingredient, and only the two listed ones must
        // pass.
        for (PrefabRarity rarity : PrefabRarity.values()) {
            boolean listed = rarity == PrefabRarity.INITIATE || rarity == PrefabRarity.TRANSCENDENT;
            assertEquals(listed, reparsed.test(echo(PrefabBlueprintItem.BlueprintState.READY, rarity)), rarity.name());
        }
    }
}
