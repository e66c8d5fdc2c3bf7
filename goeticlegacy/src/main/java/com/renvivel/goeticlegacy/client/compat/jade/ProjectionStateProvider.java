package com.renvivel.goeticlegacy.client.compat.jade;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Shows a small status line on Jade tooltips for entities the Phylactery is projecting
 * onto. Other entities get no line.
 */
public enum ProjectionStateProvider implements IEntityComponentProvider {
    /**
     * Single instance; PhylacteryJadePlugin registers it for every LivingEntity, so the filtering
     * happens in appendTooltip.
     */
    INSTANCE;

    /**
     * Identifier handed to Jade through getUid for this provider.
     */
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "projection_state");

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        Entity entity = accessor.getEntity();
        // Non-living entities, and living ones that PhylacteryItem.isProjectionEntity rejects,
        // return before anything is added; otherwise one line built from the
        // phylactery.jade.projection_state key is appended.
        if (!(entity instanceof LivingEntity living)) return;
        if (!PhylacteryItem.isProjectionEntity(living)) return;
        tooltip.add(Component.m_237115_("phylactery.jade.projection_state"));
    }

    @Override
    public ResourceLocation getUid() {
        return UID;
    }
}
