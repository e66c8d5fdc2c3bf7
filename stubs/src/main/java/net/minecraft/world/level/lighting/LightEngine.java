// Stand-in for net.minecraft.world.level.lighting.LightEngine (host/library type; only what the mod uses).
package net.minecraft.world.level.lighting;

public class LightEngine {
}
