// Stand-in for the Goety mod's com.Polarice3.Goety.common.ritual.ModRitualFactory (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.ritual;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.registries.RegistryObject;

/** Entry of the goety:ritual_factory registry: builds the ritual for a recipe. */
public class ModRitualFactory {
    public static final ResourceKey<Registry<ModRitualFactory>> REGISTRY_KEY = ResourceKey.m_135788_(new ResourceLocation("goety", "ritual_factory"));
    public static final DeferredRegister<ModRitualFactory> RITUAL_FACTORIES = DeferredRegister.create(REGISTRY_KEY, "goety");
    /** goety:craft, the ritual that crafts the recipe's result. */
    public static final RegistryObject<ModRitualFactory> CRAFT = RITUAL_FACTORIES.register("craft", () -> new ModRitualFactory(CraftItemRitual::new));
    private final Function<RitualRecipe, Ritual> factory;

    public ModRitualFactory(Function<RitualRecipe, Ritual> factory) {
        this.factory = factory;
    }

    public static ModRitualFactory get(ResourceLocation id) {
        return id == null ? null : RegistryManager.get(REGISTRY_KEY).getValue(id);
    }

    public Ritual create(RitualRecipe recipe) {
        return this.factory.apply(recipe);
    }
}
