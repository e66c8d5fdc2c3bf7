// Stand-in for net.minecraft.world.entity.animal.IronGolem (host/library type; only what the mod uses).
package net.minecraft.world.entity.animal;

public class IronGolem {
}
