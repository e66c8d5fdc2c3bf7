// Stand-in for net.minecraft.world.level.storage.loot.Serializer (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

public class Serializer {
}
