/*
 * Checks which ritual a Goety ritual recipe yields for the mod's two ritual types. For
 * nightcube_sacrifice the golden dice ritual appears for a goeticlegacy id under
 * ritual/golden_dice, while a night cube path or the same path in another namespace gives the
 * night cube sacrifice ritual; golden_wash gives the washing dice ritual even for an unrelated id.
 */
package com.renvivel.goeticlegacy.registries;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceRitual;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRitual;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import org.junit.jupiter.api.Test;

/** The two ritual types the mod adds to Goety: which ritual a ritual recipe of each type runs. */
class ModNightCubeRitualsTest {
    /**
     * Only the id and the type vary between calls; every other recipe argument is fixed, so the
     * ritual returned depends on those two alone.
     */
    private static Ritual ritual(String type, String id) {
        TestGame.start();
        RitualRecipe recipe = new RitualRecipe(new ResourceLocation(id), new ResourceLocation("goeticlegacy", type),
                "sacrifice", "", Ingredient.f_43901_, NonNullList.m_122779_(), ItemStack.f_41583_, 100, 0,
                true, false, false);
        return recipe.getRitual();
    }

    @Test
    void sacrificeRecipesRunTheDiceRitualOnlyForTheModsGoldenDiceIds() {
        GoldenDiceRitual dice = assertInstanceOf(GoldenDiceRitual.class,
                ritual("nightcube_sacrifice", "goeticlegacy:ritual/golden_dice/golden_d20"));
        // The sacrifice type gives the non-washing form of the dice ritual.
        assertFalse(dice.isWash());
        assertInstanceOf(NightCubeSacrificeRitual.class, ritual("nightcube_sacrifice", "goeticlegacy:ritual/night_cube/page_2"));
        // The same path under another namespace falls back to the sacrifice ritual, so the
        // namespace as well as the path decides.
        assertInstanceOf(NightCubeSacrificeRitual.class, ritual("nightcube_sacrifice", "othermod:ritual/golden_dice/golden_d20"));
    }

    @Test
    void goldenWashAlwaysRunsTheWashingDiceRitual() {
        // Even an unrelated id in another namespace gives the washing ritual for this type.
        GoldenDiceRitual wash = assertInstanceOf(GoldenDiceRitual.class, ritual("golden_wash", "othermod:anything"));
        assertTrue(wash.isWash());
    }
}
