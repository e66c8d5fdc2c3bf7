/*
 * Writes a player-controlled statue's movement mode into the server data under "Movement" as
 * command, follow, wander, stand or guard. It skips dead, removed or dismissing entities and
 * bodies, and anything outside a ServerLevel.
 */
package com.renvivel.goeticlegacy.compat.jade;

import com.Polarice3.Goety.Goety;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IServerDataProvider;

/**
 * Supplies the movement mode of player-controlled statues under Goety's
 * {@code servant_mode} tooltip id.
 */
public enum StatueServantModeDataProvider implements IServerDataProvider<EntityAccessor> {
    INSTANCE;

    @Override
    public void appendServerData(CompoundTag compound, EntityAccessor accessor) {
        // Always clear any stale value first.
        compound.m_128473_("Movement");
        var entity = accessor.getEntity();
        // Each early return leaves "Movement" absent, so no mode is shown.
        if (!(entity.m_9236_() instanceof ServerLevel) || !entity.m_6084_() || entity.m_213877_()) {
            return;
        }
        var body = SageCavalryService.statueBody(entity);
        if (body == null || !body.hasPlayerController() || !body.m_6084_() || body.m_213877_() || body.isDismissing()) {
            return;
        }
        String mode;
        // A commanded body reports "command" whatever its move mode is.
        if (body.playerCommanded()) {
            mode = "command";
        } else {
            mode = switch (body.playerMoveMode()) {
                case "FOLLOW" -> "follow";
                case "WANDER" -> "wander";
                // STAY is shown as "stand".
                case "STAY" -> "stand";
                case "GUARD" -> "guard";
                // Unknown modes map to null, so nothing is written.
                default -> null;
            };
        }
        if (mode != null) {
            compound.m_128359_("Movement", mode);
        }
    }

    public ResourceLocation getUid() {
        return Goety.location("servant_mode");
    }
}
