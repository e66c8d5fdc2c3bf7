package com.renvivel.goeticlegacy.compat.jade;

import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryService;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

public enum StatueCoreStateProvider implements IServerDataProvider<EntityAccessor>, IEntityComponentProvider {
    INSTANCE;

    private static final String KEY = "goeticlegacy:statue_core";

    @Override
    public void appendServerData(CompoundTag data, EntityAccessor accessor) {
        // Clear any stale value first so this is harmless to call for
        // non-statue entities the provider registry still routes here.
        data.m_128473_(KEY);
        var entity = accessor.getEntity();
        // Unmarked entities end with no key, so no tooltip line is shown.
        if (!CoreGuards.marked(entity)) return;
        var body = SageCavalryService.statueBody(entity);
        // Fall back to "waiting" when no body is bound or the status is unknown.
        var status = body == null ? "waiting" : body.coreStatus();
        // The status becomes a translation-key suffix, so only these three values are ever sent;
        // anything else shows as "waiting".
        if (!Set.of("guard", "returning", "waiting").contains(status)) {
            status = "waiting";
        }
        data.m_128359_(KEY, status);
    }

    /**
     * Reads only what appendServerData wrote; a missing or non-string value adds nothing.
     */
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        var data = accessor.getServerData();
        // 8 is the string tag type
        if (data.m_128425_(KEY, 8)) {
            tooltip.add(Component.m_237115_("jade.goeticlegacy.statue_core." + data.m_128461_(KEY)));
        }
    }

    public ResourceLocation getUid() {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", "statue_core");
    }
}
