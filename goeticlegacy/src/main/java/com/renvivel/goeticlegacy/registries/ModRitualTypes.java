package com.renvivel.goeticlegacy.registries;

import com.Polarice3.Goety.api.ritual.IRitualType;
import com.renvivel.goeticlegacy.common.ritual.NihilRitualType;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Adds this mod's ritual types to Goety's ritual type registry, next to the ritual factories in
 * ModNightCubeRituals. The entry name is the type's getName(), the craft type recipes use.
 */
public final class ModRitualTypes {
    private static final DeferredRegister<IRitualType> TYPES = DeferredRegister.create(
            ResourceLocation.fromNamespaceAndPath("goety", "ritual_type"),
            "goeticlegacy");

    public static final RegistryObject<IRitualType> NIHIL = TYPES.register("nihil", NihilRitualType::new);

    private ModRitualTypes() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }
}
