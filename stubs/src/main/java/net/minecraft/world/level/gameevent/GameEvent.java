// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent (host type; only what the mod uses).
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Something that happened in the world that listeners (such as sculk sensors) may notice. */
public class GameEvent {
    public static final GameEvent f_157792_ = new GameEvent("block_change", 16);
    public static final GameEvent f_157810_ = new GameEvent("entity_place", 16);
    public static final GameEvent f_223704_ = new GameEvent("drink", 16);
    public static final GameEvent DRINK = f_223704_;
    public static final GameEvent f_223706_ = new GameEvent("entity_damage", 16);

    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) {
        this.name = name;
        this.notificationRadius = notificationRadius;
    }

    @Override
    public String toString() {
        return "Game Event{ " + name + " , " + notificationRadius + "}";
    }

    /** Who caused an event and which block state it affected, either of which may be null. */
    public record Context(Entity f_223711_, BlockState f_223712_) {
    }
}
