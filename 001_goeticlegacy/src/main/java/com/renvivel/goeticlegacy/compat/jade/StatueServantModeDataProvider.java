/*
 * Adds a statue's movement mode to Jade's server data under the key Movement, for entities that
 * StatueWandControl.statue resolves to a live, player-controlled statue that is not dismissing.
 * The mode is written as "command" when the statue is player-commanded, otherwise as a lowercase
 * name mapped from its move mode.
 */
package com.renvivel.goeticlegacy.compat.jade;

import com.Polarice3.Goety.Goety;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueWandControl;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IServerDataProvider;

public enum StatueServantModeDataProvider implements IServerDataProvider<EntityAccessor> {
    INSTANCE;

    @Override
    public void appendServerData(CompoundTag data, EntityAccessor accessor) {
        // The old value is removed first, so any early return leaves no stale mode behind.
        data.m_128473_("Movement");
        Entity entity = accessor.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel) || !entity.m_6084_() || entity.m_213877_()) return;
        StatueEntity statue = StatueWandControl.statue(entity);
        if (statue == null || !statue.hasPlayerController() || !statue.m_6084_() || statue.m_213877_()
                || statue.isDismissing()) return;
        // A commanded statue reports "command" whatever its move mode is; STAY is shown as
        // "stand", and an unknown move mode writes nothing.
        String mode = statue.playerCommanded() ? "command" : switch (statue.playerMoveMode()) {
            case "FOLLOW" -> "follow";
            case "WANDER" -> "wander";
            case "STAY" -> "stand";
            case "GUARD" -> "guard";
            default -> null;
        };
        if (mode != null) data.m_128359_("Movement", mode);
    }

    @Override
    public ResourceLocation getUid() {
        return Goety.location("servant_mode");
    }
}
