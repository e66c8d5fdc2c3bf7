// Stand-in for net.minecraft.world.entity.decoration.ArmorStand (host/library type; only what the mod uses).
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
