// Stand-in for net.minecraft.tags.FluidTags (host/library type; only what the mod uses).
// Tag keys the mod names, with the game's ids (the stand-in's vanilla data fills them: data/minecraft/tags/fluids).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = create("water");

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name) {
        return TagKey.m_203882_(Registries.FLUID, new ResourceLocation(name));
    }
}
