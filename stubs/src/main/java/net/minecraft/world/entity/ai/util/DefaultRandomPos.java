// Stand-in for net.minecraft.world.entity.ai.util.DefaultRandomPos (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
}
