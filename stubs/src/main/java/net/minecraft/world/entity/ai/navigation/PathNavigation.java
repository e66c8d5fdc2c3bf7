// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
