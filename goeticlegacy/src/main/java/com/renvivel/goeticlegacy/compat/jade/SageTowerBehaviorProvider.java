/*
 * Shows the behaviour mode of a sage arcane tower node in Jade. On the server, appendServerData
 * writes a compound with the node's UUID, its tower UUID and the mode of its damage core. This
 * happens only while the node is alive, has a tower and has an expiresAt above the level's
 * m_46467_ value, and only when the core is alive with a mode that translation knows. On the
 * client, appendTooltip shows a line only when the stored Node and Tower match the entity being
 * looked at, so data sent for another node is not displayed.
 */
package com.renvivel.goeticlegacy.compat.jade;

import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

public enum SageTowerBehaviorProvider implements IServerDataProvider<EntityAccessor>, IEntityComponentProvider {
    INSTANCE;

    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "tower_behavior");
    public static final String DATA_KEY = "goeticlegacy:tower_behavior";

    @Override
    public void appendServerData(CompoundTag data, EntityAccessor accessor) {
        // Cleared before any check, so a node that fails a check sends no old behaviour.
        data.m_128473_(DATA_KEY);
        if (!(accessor.getEntity() instanceof SageArcaneTowerNodeEntity node)
                || !(node.m_9236_() instanceof ServerLevel level)
                || !node.m_6084_() || node.m_213877_() || node.towerId() == null
                || node.expiresAt() <= level.m_46467_()) {
            return;
        }
        SageArcaneTowerNodeEntity core = node.damageCore();
        // Unknown modes are filtered here as well, so the tooltip side never receives a mode it
        // cannot translate.
        if (core == null || !core.m_6084_() || core.m_213877_() || translation(core.mode()) == null) {
            return;
        }

        CompoundTag behavior = new CompoundTag();
        behavior.m_128362_("Node", node.m_20148_());
        behavior.m_128362_("Tower", node.towerId());
        behavior.m_128359_("Mode", core.mode());
        data.m_128365_(DATA_KEY, behavior);
    }

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        if (!(accessor.getEntity() instanceof SageArcaneTowerNodeEntity node)) {
            return;
        }
        CompoundTag data = accessor.getServerData().m_128469_(DATA_KEY);
        // Both UUIDs must be present and match the node in view; otherwise the data is treated as
        // belonging to another node and ignored.
        if (!data.m_128403_("Node") || !node.m_20148_().equals(data.m_128342_("Node"))
                || !data.m_128403_("Tower") || !data.m_128342_("Tower").equals(node.towerId())) {
            return;
        }
        // A missing Mode reads as whatever m_128461_ returns and goes through the same mapping;
        // only a recognised mode adds a line.
        String key = translation(data.m_128461_("Mode"));
        if (key != null) {
            tooltip.add(Component.m_237110_("jade.goeticlegacy.tower_behavior",
                    Component.m_237115_(key)));
        }
    }

    /**
     * Maps the four known modes to tooltip keys and returns null for any other mode.
     */
    private static String translation(String mode) {
        return switch (mode) {
            case "ATTACK" -> "jade.goeticlegacy.tower_behavior.attack";
            case "LOCK" -> "jade.goeticlegacy.tower_behavior.lock";
            case "HEAL" -> "jade.goeticlegacy.tower_behavior.heal";
            case "SUMMON" -> "jade.goeticlegacy.tower_behavior.summon";
            default -> null;
        };
    }

    @Override
    public ResourceLocation getUid() {
        return UID;
    }
}
