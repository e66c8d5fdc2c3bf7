// Stand-in for net.minecraft.server.Bootstrap (host type; registers the vanilla content before the game uses it).
package net.minecraft.server;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Bootstrap {
    private Bootstrap() {
    }

    /**
     * The vanilla blocks, fluids, chunk generator types and entity types of the stand-in are in their registries
     * (their classes are loaded; the item's and experience orb's entity types are registered by their own classes).
     */
    public static void bootStrap() {
        java.util.Objects.requireNonNull(Blocks.f_50016_);
        java.util.Objects.requireNonNull(Fluids.f_76191_);
        java.util.Objects.requireNonNull(net.minecraft.world.level.levelgen.FlatLevelSource.CODEC);
        java.util.Objects.requireNonNull(net.minecraft.world.entity.EntityType.f_20529_);
        for (String entityClass : new String[] {"net.minecraft.world.entity.item.ItemEntity", "net.minecraft.world.entity.ExperienceOrb"}) {
            try {
                Class.forName(entityClass);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
