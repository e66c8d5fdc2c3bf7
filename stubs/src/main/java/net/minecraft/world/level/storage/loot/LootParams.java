// Stand-in for net.minecraft.world.level.storage.loot.LootParams (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public static class Builder {
    }
}
