// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;

/** A kind of processor, known by the codec its instances are read with. */
@FunctionalInterface
public interface StructureProcessorType<P extends StructureProcessor> {
    Codec<P> codec();
}
