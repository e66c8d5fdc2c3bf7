// Stand-in for the Goety mod's com.Polarice3.Goety.compat.jade.SummonLifespanProvider (other mod; only what this add-on uses).
package com.Polarice3.Goety.compat.jade;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.api.entities.IOwned;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Shows how long a summon has left, read on the server. */
public enum SummonLifespanProvider implements IEntityComponentProvider, IServerDataProvider<EntityAccessor> {
    INSTANCE;

    private static final String LIFESPAN = "Lifespan";

    @Override
    public void appendServerData(CompoundTag data, EntityAccessor accessor) {
        if (accessor.getEntity() instanceof IOwned owned && owned.hasLifespan()) {
            data.m_128405_(LIFESPAN, owned.getLifespan());
        }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        CompoundTag data = accessor.getServerData();
        if (data != null && data.m_128441_(LIFESPAN)) {
            tooltip.add(Component.m_237110_("jade.goety.lifespan", data.m_128451_(LIFESPAN) / 20));
        }
    }

    @Override
    public ResourceLocation getUid() {
        return Goety.location("summon_lifespan");
    }
}
