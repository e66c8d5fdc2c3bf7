// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootDataType (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

/** A kind of loot data kept by the server (tables, predicates, modifiers). */
public class LootDataType<T> {
    public static final LootDataType<LootTable> f_278413_ = new LootDataType<>("loot_tables");

    private final String directory;

    private LootDataType(String directory) {
        this.directory = directory;
    }

    /** The folder of data/&lt;namespace&gt;/ its elements are read from. */
    public String directory() {
        return directory;
    }
}
