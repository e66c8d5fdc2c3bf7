/*
 * Adds a tower node's health to Jade's server data under goeticlegacy:tower_health. It writes the
 * node UUID and tower UUID together with Health and MaxHealth taken from the node's damage core.
 * Nothing is written unless the node is alive, has a tower and has an expiresAt above the level's
 * m_46467_ value, and the core is alive and passes the m_213877_ check.
 */
package com.renvivel.goeticlegacy.compat.jade;

import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IServerDataProvider;

public enum SageTowerHealthDataProvider implements IServerDataProvider<EntityAccessor> {
    INSTANCE;

    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "tower_health");
    public static final String DATA_KEY = "goeticlegacy:tower_health";

    @Override
    public void appendServerData(CompoundTag data, EntityAccessor accessor) {
        // Cleared first, so an early return leaves no stale health in the data.
        data.m_128473_(DATA_KEY);
        if (!(accessor.getEntity() instanceof SageArcaneTowerNodeEntity node)
                || !(node.m_9236_() instanceof ServerLevel level)
                || !node.m_6084_() || node.towerId() == null
                || node.expiresAt() <= level.m_46467_()) {
            return;
        }
        SageArcaneTowerNodeEntity core = node.damageCore();
        if (core == null || !core.m_6084_() || core.m_213877_()) {
            return;
        }

        CompoundTag health = new CompoundTag();
        health.m_128362_("Node", node.m_20148_());
        health.m_128362_("Tower", node.towerId());
        health.m_128350_("Health", core.m_21223_());
        health.m_128350_("MaxHealth", core.m_21233_());
        data.m_128365_(DATA_KEY, health);
    }

    @Override
    public ResourceLocation getUid() {
        return UID;
    }
}
