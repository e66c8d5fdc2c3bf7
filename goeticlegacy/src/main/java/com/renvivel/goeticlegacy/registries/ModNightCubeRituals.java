/*
 * Registers ritual factories into the registry named goety:ritual_factory, each turning a
 * RitualRecipe into a Ritual object; register attaches the deferred register to the mod bus. The
 * sacrifice factory picks the ritual class from the recipe's id, while the other two build one
 * fixed class for every recipe.
 */
package com.renvivel.goeticlegacy.registries;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.ritual.ModRitualFactory;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.renvivel.goeticlegacy.common.cards.GoldenCardFlipRitual;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceRitual;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRitual;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModNightCubeRituals {
    private static final DeferredRegister<ModRitualFactory> FACTORIES = DeferredRegister.create(
            ResourceLocation.fromNamespaceAndPath("goety", "ritual_factory"),
            "goeticlegacy");

    public static final RegistryObject<ModRitualFactory> SACRIFICE = FACTORIES.register(
            "nightcube_sacrifice",
            () -> new ModRitualFactory(ModNightCubeRituals::sacrifice));

    // Golden dice recipes get the dice ritual; every other recipe is a plain sacrifice.
    private static Ritual sacrifice(RitualRecipe recipe) {
        ResourceLocation id = recipe.m_6423_();
        // For example, an id whose first checked part is goeticlegacy and whose second is
        // ritual/golden_dice/golden_d20 gets GoldenDiceRitual with false; any other first part, or
        // a path outside that prefix, falls through to NightCubeSacrificeRitual.
        if (id.m_135827_().equals("goeticlegacy")
                && id.m_135815_().startsWith("ritual/golden_dice/golden_d")) {
            return new GoldenDiceRitual(recipe, false);
        }
        return new NightCubeSacrificeRitual(recipe);
    }

    /**
     * Unlike sacrifice, this factory ignores the recipe id and passes true where sacrifice passes
     * false.
     */
    public static final RegistryObject<ModRitualFactory> GOLDEN_WASH = FACTORIES.register(
            "golden_wash",
            () -> new ModRitualFactory(recipe -> new GoldenDiceRitual(recipe, true)));
    public static final RegistryObject<ModRitualFactory> GOLDEN_CARD_FLIP = FACTORIES.register("golden_card_flip",
            () -> new ModRitualFactory(GoldenCardFlipRitual::new));

    private ModNightCubeRituals() {
    }

    public static void register(IEventBus bus) {
        FACTORIES.register(bus);
    }
}
