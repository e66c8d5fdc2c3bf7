/*
 * Checks what loading the mod leaves behind in the registries and on a player. It covers content
 * found by id, the recipe condition and ingredient serializers, the curios slot types, the
 * structure generator codec and the attributes of living entity types. Each test first calls
 * TestGame.start or TestGame.level, and every key it looks up is built by the id helper under the
 * mod's namespace.
 */
package com.renvivel.goeticlegacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.megastructure.PersonalCourtGenerator;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** What the mod's construction, IMC, common setup and attribute events leave behind once Forge has loaded it. */
class GoeticLegacyTest {
    /**
     * Every lookup in this class goes through here, so each id is read under the mod's namespace.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation(GoeticLegacy.MODID, path);
    }

    @Test
    void constructionRegistersContentAndTheRecipeConditionAndIngredient() {
        TestGame.start();
        assertTrue(ForgeRegistries.ITEMS.containsKey(id("night_cube")));
        assertTrue(ForgeRegistries.BLOCKS.containsKey(id("statue_core")));
        assertTrue(ForgeRegistries.MOB_EFFECTS.containsKey(id("drunkenness")));
        assertTrue(ForgeRegistries.ENCHANTMENTS.containsKey(id("wand_power")));
        assertTrue(ForgeRegistries.RECIPE_SERIALIZERS.containsKey(id("golden_dice_convert")));
        // A recipe naming the condition gets it from Forge by id; with no substitutes it stays off.
        ICondition condition = CraftingHelper.getConditionSerializers().get(id("has_substitutes")).read(new JsonObject());
        assertFalse(condition.test(ICondition.IContext.EMPTY));
        // Only the presence of the ingredient serializer is checked; no ingredient is read from
        // JSON.
        assertNotNull(CraftingHelper.getIngredientSerializers().get(id("echo_rarity")));
    }

    @Test
    void curiosSlotTypesAreSentWithNoSlotsUntilUnlocked() {
        ServerLevel level = TestGame.level();
        // orElseThrow fails the test with an IllegalStateException if the new player has no curios
        // inventory at all.
        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(TestGame.player(level, "Wearer")).orElseThrow(IllegalStateException::new);
        for (String slot : List.of("goeticlegacy", "goeticlegacy_scroll")) {
            // orElseThrow also fails if either slot type is absent from the handler, so both types
            // must exist and hold zero slots; the slot name is the failure message.
            assertEquals(0, curios.getStacksHandler(slot).orElseThrow().getSlots(), slot);
        }
    }

    @Test
    void commonSetupRegistersThePersonalCourtGenerator() {
        TestGame.start();
        // What is registered under personal_court must be the generator's own CODEC object,
        // compared by reference, not merely an equal codec.
        assertSame(PersonalCourtGenerator.CODEC, BuiltInRegistries.f_256914_.m_7745_(id("personal_court")));
    }

    @Test
    void everyLivingEntityTypeOfTheModHasAttributes() {
        ServerLevel level = TestGame.level();
        List<ResourceLocation> living = new ArrayList<>();
        // Every entity type is scanned and only the mod's namespace is kept. Each type is created
        // in the level to learn whether it is living, since the type alone does not say.
        for (ResourceLocation key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (!key.m_135827_().equals(GoeticLegacy.MODID)) {
                continue;
            }
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
            Entity entity = type.m_20615_(level);
            if (entity instanceof LivingEntity) {
                living.add(key);
                // The created entity is never added to the level; it exists only for the
                // instanceof check above.
                assertTrue(DefaultAttributes.m_22301_(type), key + " has no attributes and could not spawn");
            }
        }
        // At least 15 living types must be found, so the test cannot pass vacuously if the
        // namespace filter matched nothing. The list found is printed on failure.
        assertTrue(living.size() >= 15, living.toString());
    }
}
