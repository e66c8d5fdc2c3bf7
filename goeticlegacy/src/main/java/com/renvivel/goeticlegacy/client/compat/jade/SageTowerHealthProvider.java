/*
 * Replaces Jade's default health line on arcane tower nodes with one built from the server-sent
 * tower health compound. It draws the bar only when the node and tower ids in that data match the
 * node being looked at and the numbers are in range. It shares its UID with the server data
 * provider, so one config entry covers both.
 */
package com.renvivel.goeticlegacy.client.compat.jade;

import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.compat.jade.SageTowerHealthDataProvider;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.Identifiers;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.impl.ui.HealthElement;

public enum SageTowerHealthProvider implements IEntityComponentProvider {
    INSTANCE;

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        if (!(accessor.getEntity() instanceof SageArcaneTowerNodeEntity node)) return;
        // The default health line is removed before the config check, so a disabled health option
        // leaves tower nodes with no health line at all.
        tooltip.remove(Identifiers.MC_ENTITY_HEALTH);
        if (!config.get(Identifiers.MC_ENTITY_HEALTH)) return;

        CompoundTag health = accessor.getServerData().m_128469_("goeticlegacy:tower_health");
        // Only show server health data that belongs to this node and its tower
        if (!health.m_128403_("Node") || !node.m_20148_().equals(health.m_128342_("Node"))
                || !health.m_128403_("Tower") || !health.m_128342_("Tower").equals(node.towerId())) return;

        // Example: Health 30 with MaxHealth 50 draws the bar; MaxHealth 0, a negative Health, or
        // Health 60 over 50 draws nothing.
        float current = health.m_128457_("Health");
        float maximum = health.m_128457_("MaxHealth");
        if (Float.isFinite(current) && Float.isFinite(maximum) && maximum > 0.0F && current >= 0.0F && current <= maximum) {
            tooltip.add(new HealthElement(maximum, current));
        }
    }

    @Override
    public ResourceLocation getUid() {
        return SageTowerHealthDataProvider.UID;
    }

    @Override
    public int getDefaultPriority() {
        // A fixed ordering value that places this line among the other tooltip providers.
        return -4500;
    }
}
