/*
 * Reports whether a player may fly through a book effect: either the vizier shadow projection
 * allows it, or, for a server-side player, wind flight is active.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class BookFlightAuthorization {
    private BookFlightAuthorization() {}

    public static boolean active(Player player) {
        return VizierShadowProjection.flightAuthorized(player)
                || player instanceof ServerPlayer serverPlayer && WindFlightService.isActive(serverPlayer);
    }
}
