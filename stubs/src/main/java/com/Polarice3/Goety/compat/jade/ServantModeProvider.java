// Stand-in for the Goety mod's com.Polarice3.Goety.compat.jade.ServantModeProvider (other mod; only what this add-on uses).
package com.Polarice3.Goety.compat.jade;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.api.entities.ally.IServant;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Shows whether a servant follows, wanders or stays. */
public enum ServantModeProvider implements IEntityComponentProvider {
    INSTANCE;

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        if (accessor.getEntity() instanceof IServant servant) {
            String mode = servant.isStaying() ? "staying" : servant.isWandering() ? "wandering" : "following";
            tooltip.add(Component.m_237115_("jade.goety.servant_mode." + mode));
        }
    }

    @Override
    public ResourceLocation getUid() {
        return Goety.location("servant_mode");
    }
}
