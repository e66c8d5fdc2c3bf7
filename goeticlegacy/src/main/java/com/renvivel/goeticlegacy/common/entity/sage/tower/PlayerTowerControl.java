/*
 * Dismisses every alive node whose true owner is this exact player and whose expiry is
 * Long.MAX_VALUE. Nodes that SEHelper reports as grounded, either as an entity or by entity type,
 * are kept.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.utils.SEHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/// Server-thread control over a player's permanent Arcane Tower nodes.
public final class PlayerTowerControl {
    private PlayerTowerControl() {}

    /// Dismisses this player's permanent tower nodes that are not grounded.
    public static void dismissPermanentTowers(ServerPlayer player) {
        // Does nothing when called off the server thread, before any entity is read.
        if (!player.serverLevel().getServer().isSameThread()) return;
        var grounded = SEHelper.getGroundedEntities(player);
        var groundedTypes = SEHelper.getGroundedEntityTypes(player);
        for (Entity entity : player.serverLevel().getAllEntities())
            if (entity instanceof SageArcaneTowerNodeEntity node && node.isAlive() && !node.isRemoved()
                    && node.getTrueOwner() == player && node.expiresAt() == Long.MAX_VALUE
                    && !grounded.contains(node) && !groundedTypes.contains(node.getType()))
                node.dismiss();
    }
}
