// Stand-in for Jade's snownee.jade.api.IWailaClientRegistration (other mod's API; only what the mod uses).
package snownee.jade.api;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import snownee.jade.api.callback.JadeRayTraceCallback;

public interface IWailaClientRegistration {
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);

    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);

    void addRayTraceCallback(JadeRayTraceCallback callback);

    BlockAccessor.Builder blockAccessor();
}
