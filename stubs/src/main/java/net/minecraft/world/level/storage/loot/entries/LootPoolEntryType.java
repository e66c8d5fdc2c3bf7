// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootPoolEntryType (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.entries;

/** A kind of loot pool entry. */
public class LootPoolEntryType {
    private final String name;

    LootPoolEntryType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
