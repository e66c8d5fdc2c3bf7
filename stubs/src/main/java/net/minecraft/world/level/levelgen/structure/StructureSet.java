// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;

/** Structures that are placed together by one placement rule. */
public record StructureSet(List<Holder<Structure>> structures) {
}
