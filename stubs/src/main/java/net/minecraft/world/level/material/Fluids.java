// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (host type; only what the mod uses).
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluids {
    public static final Fluid f_76191_ = register("empty", new Fluid() {
    });
    public static final FlowingFluid f_76193_ = register("water", new VanillaFluid(true));
    public static final FlowingFluid f_76195_ = register("lava", new VanillaFluid(false));

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.m_122965_(BuiltInRegistries.FLUID, new ResourceLocation(name), fluid);
    }

    /** Water and lava: their states stand for the water and lava blocks. */
    private static final class VanillaFluid extends FlowingFluid {
        private final boolean water;

        private VanillaFluid(boolean water) {
            this.water = water;
        }

        @Override
        protected BlockState m_5804_(FluidState state) {
            // Gives the default block state whatever the fluid amount, whereas Minecraft sets the
            // block's level from the fluid state.
            return (water ? Blocks.f_49990_ : Blocks.f_49991_).m_49966_();
        }
    }
}
