// Stand-in for net.minecraft.world.level.storage.loot.LootPool (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

public class LootPool {
    public static class Builder {
    }
}
