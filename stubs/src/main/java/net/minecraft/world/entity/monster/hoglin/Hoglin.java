// Stand-in for net.minecraft.world.entity.monster.hoglin.Hoglin (host/library type; only what the mod uses).
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin {
}
