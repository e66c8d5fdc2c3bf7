/*
 * Declares accessors for shadow-projection state, plus two static authorization checks. On a
 * ServerPlayer, authorized and flightAuthorized ask VizierShadowService. On any other Player whose
 * level has f_46443_ set, they read the projection flags from this interface if the player
 * implements it. Every other entity gets false.
 */
package com.renvivel.goeticlegacy.common.item.book;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public interface VizierShadowProjection {
    void goeticlegacy$receiveShadow(long sessionId, ResourceLocation shadow, int complete, InteractionHand hand, boolean flightSlot);

    boolean goeticlegacy$hasShadowProjection();

    boolean goeticlegacy$hasShadowFlightProjection();

    /**
     * The ServerPlayer check comes first, so server players never consult the interface flags and
     * rely only on the service's state.
     */
    static boolean authorized(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return VizierShadowService.isActive(player);
        }
        return entity instanceof Player player
            && player.m_9236_().f_46443_
            && player instanceof VizierShadowProjection shadow
            && shadow.goeticlegacy$hasShadowProjection();
    }

    static boolean flightAuthorized(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return VizierShadowService.isFlightActive(player);
        }
        return entity instanceof Player player
            && player.m_9236_().f_46443_
            && player instanceof VizierShadowProjection shadow
            && shadow.goeticlegacy$hasShadowFlightProjection();
    }
}
