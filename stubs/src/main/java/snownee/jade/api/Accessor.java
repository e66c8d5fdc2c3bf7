// Stand-in for Jade's snownee.jade.api.Accessor (other mod's API; only what the mod uses).
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** What the player looks at, with the data the server sent for it. */
public interface Accessor<T extends HitResult> {
    Level getLevel();

    CompoundTag getServerData();

    T getHitResult();
}
