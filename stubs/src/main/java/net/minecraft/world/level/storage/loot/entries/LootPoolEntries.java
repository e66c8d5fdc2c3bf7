// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootPoolEntries (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.entries;

public class LootPoolEntries {
    public static final LootPoolEntryType f_79620_ = new LootPoolEntryType("item");
}
