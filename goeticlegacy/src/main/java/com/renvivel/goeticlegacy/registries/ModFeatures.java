/*
 * Registers the mod's single world-generation feature, the megastructure, in a Forge
 * DeferredRegister that register(bus) attaches to the mod event bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.megastructure.MegastructureFeature;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModFeatures {
    public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(ForgeRegistries.FEATURES,
            "goeticlegacy");

    /**
     * NoneFeatureConfiguration means the feature takes no settings, so any configured feature that
     * uses it supplies an empty configuration.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> MEGASTRUCTURE = FEATURES.register("megastructure",
            MegastructureFeature::new);

    /**
     * Private so the holder is never instantiated.
     */
    private ModFeatures() {
    }

    public static void register(IEventBus bus) {
        FEATURES.register(bus);
    }
}
