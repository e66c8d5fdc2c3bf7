// Stand-in for net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot.entries;

public class LootPoolSingletonContainer {
    public static class Builder<T> {
    }
}
