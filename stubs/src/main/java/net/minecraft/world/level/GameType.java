// Stand-in for net.minecraft.world.level.GameType (host/library type; only what the mod uses).
package net.minecraft.world.level;

public class GameType {
}
