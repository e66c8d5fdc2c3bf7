// Stand-in for net.minecraft.world.entity.animal.horse.Horse (host/library type; only what the mod uses).
package net.minecraft.world.entity.animal.horse;

public class Horse {
}
