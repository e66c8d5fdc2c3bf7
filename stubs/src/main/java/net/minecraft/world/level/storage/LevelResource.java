// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (host type; only what the mod uses).
package net.minecraft.world.level.storage;

/** A place inside a world's folder, named by its path relative to the world root. */
public class LevelResource {
    public static final LevelResource f_78176_ = new LevelResource("playerdata");
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String m_78187_() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
