// Stand-in for net.minecraft.world.level.material.FogType (host/library type; only what the mod uses).
package net.minecraft.world.level.material;

public class FogType {
}
