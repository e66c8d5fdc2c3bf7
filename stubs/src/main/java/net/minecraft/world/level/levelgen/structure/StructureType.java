// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureType (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

/** A kind of structure, known by the codec its configured structures are read with. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    Codec<S> codec();
}
