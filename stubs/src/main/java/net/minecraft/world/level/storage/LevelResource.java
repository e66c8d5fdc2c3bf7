// Stand-in for net.minecraft.world.level.storage.LevelResource (host/library type; only what the mod uses).
package net.minecraft.world.level.storage;

public class LevelResource {
}
