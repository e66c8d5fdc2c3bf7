// Stand-in for net.minecraft.server.Bootstrap (host type; registers the vanilla content before the game uses it).
package net.minecraft.server;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Bootstrap {
    private Bootstrap() {
    }

    /** The vanilla blocks, fluids and chunk generator types of the stand-in are in their registries (their classes are loaded). */
    public static void bootStrap() {
        java.util.Objects.requireNonNull(Blocks.f_50016_);
        java.util.Objects.requireNonNull(Fluids.f_76191_);
        java.util.Objects.requireNonNull(net.minecraft.world.level.levelgen.FlatLevelSource.CODEC);
    }
}
