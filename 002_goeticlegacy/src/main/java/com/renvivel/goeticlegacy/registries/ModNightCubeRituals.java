/*
 * Registers three ritual factories in Goety's ritual factory registry under the goeticlegacy
 * namespace; each turns a ritual recipe into the Ritual object that runs it. The sacrifice factory
 * dispatches on the recipe id, so golden dice recipes can share it but still get a dice ritual.
 * register must be given the mod event bus for the deferred entries to be created.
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
    private static final DeferredRegister<ModRitualFactory> FACTORIES = DeferredRegister.create(ResourceLocation.fromNamespaceAndPath("goety", "ritual_factory"), "goeticlegacy");

    public static final RegistryObject<ModRitualFactory> SACRIFICE = FACTORIES.register("nightcube_sacrifice",
            () -> new ModRitualFactory(ModNightCubeRituals::sacrifice));

    /**
     * Only ids in this mod's namespace whose path begins with ritual/golden_dice/golden_d take the
     * dice branch with the flag false. The same path under another namespace falls through to the
     * plain sacrifice ritual.
     */
    private static Ritual sacrifice(RitualRecipe recipe) {
        ResourceLocation id = recipe.m_6423_();
        if (id.m_135827_().equals("goeticlegacy") && id.m_135815_().startsWith("ritual/golden_dice/golden_d")) {
            return new GoldenDiceRitual(recipe, false);
        }
        return new NightCubeSacrificeRitual(recipe);
    }

    /**
     * Builds the dice ritual with the flag true for every recipe, without checking the id.
     */
    public static final RegistryObject<ModRitualFactory> GOLDEN_WASH = FACTORIES.register("golden_wash",
            () -> new ModRitualFactory(recipe -> new GoldenDiceRitual(recipe, true)));
    public static final RegistryObject<ModRitualFactory> GOLDEN_CARD_FLIP = FACTORIES.register("golden_card_flip",
            () -> new ModRitualFactory(GoldenCardFlipRitual::new));

    private ModNightCubeRituals() {
    }

    public static void register(IEventBus bus) {
        FACTORIES.register(bus);
    }
}
