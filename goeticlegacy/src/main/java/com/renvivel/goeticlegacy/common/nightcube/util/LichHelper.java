package com.renvivel.goeticlegacy.common.nightcube.util;

import com.Polarice3.Goety.common.capabilities.lichdom.ILichdom;
import com.Polarice3.Goety.utils.LichdomHelper;

import net.minecraft.world.entity.player.Player;

/**
 * Utility class for checking Goety lich status via capability access.
 */
public class LichHelper {

    /**
     * Checks if a player has the lichdom capability (is a lich).
     * Uses Goety's LichdomHelper for capability resolution; always false on the client.
     *
     * @param player the player to check
     * @return true if the player is a lich
     */
    public static boolean isLich(Player player) {
        // Client-side checks always report false, so callers must decide lich status on the
        // server.
        if (player == null || player.m_9236_().f_46443_) {
            return false;
        }
        // Any failure while resolving the capability is treated as not a lich rather than
        // propagated.
        try {
            ILichdom cap = LichdomHelper.getCapability(player);
            return cap != null && cap.getLichdom();
        } catch (Exception e) {
            return false;
        }
    }
}
