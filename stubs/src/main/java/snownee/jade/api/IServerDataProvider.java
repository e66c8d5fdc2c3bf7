// Stand-in for Jade's snownee.jade.api.IServerDataProvider (other mod's API; only what the mod uses).
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

/** Writes, on the server, the data a tooltip shows. */
public interface IServerDataProvider<T extends Accessor<?>> extends IJadeProvider {
    void appendServerData(CompoundTag data, T accessor);
}
