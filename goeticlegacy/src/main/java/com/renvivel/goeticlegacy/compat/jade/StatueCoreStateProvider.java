/*
 * Shows a marked statue's core state in Jade. On the server, appendServerData writes a state
 * string for entities that CoreGuards.marked accepts, taking it from the statue that
 * StatueWandControl.statue resolves. The value is always "guard", "returning" or "waiting", so the
 * translation key the client builds always has one of these three suffixes. On the client,
 * appendTooltip adds the translated line only when the key holds a string tag.
 */
package com.renvivel.goeticlegacy.compat.jade;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueWandControl;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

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
        // Cleared first, so an unmarked entity carries no state from an earlier look.
        data.m_128473_(KEY);
        Entity entity = accessor.getEntity();
        if (!CoreGuards.marked(entity)) return;
        StatueEntity statue = StatueWandControl.statue(entity);
        // A marked entity without a resolvable statue still reports "waiting".
        String state = statue == null ? "waiting" : statue.coreStatus();
        // Any status outside the three known values falls back to "waiting", so no untranslated
        // key is sent.
        if (!Set.of("guard", "returning", "waiting").contains(state)) state = "waiting";
        data.m_128359_(KEY, state);
    }

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        CompoundTag data = accessor.getServerData();
        // 8 = string tag
        if (data.m_128425_(KEY, 8)) {
            tooltip.add(Component.m_237115_("jade.goeticlegacy.statue_core." + data.m_128461_(KEY)));
        }
    }

    @Override
    public ResourceLocation getUid() {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", "statue_core");
    }
}
