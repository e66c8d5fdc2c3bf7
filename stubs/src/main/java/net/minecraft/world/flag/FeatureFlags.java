// Stand-in for net.minecraft.world.flag.FeatureFlags (host/library type; only what the mod uses).
package net.minecraft.world.flag;

public class FeatureFlags {
}
