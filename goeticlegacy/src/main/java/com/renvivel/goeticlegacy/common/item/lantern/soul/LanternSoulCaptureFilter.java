/*
 * Keeps a per-player flag telling whether ordinary souls are blocked from capture, stored in a
 * nested compound of persistent data. It has a server setter, a client snapshot setter that writes
 * only when f_46443_ holds, and a copy step for cloned players.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class LanternSoulCaptureFilter {
    private static final String TAG_ROOT = "goeticlegacy:lantern_soul_capture_filter";
    private static final String TAG_BLOCK_ORDINARY = "BlockOrdinarySouls";

    private LanternSoulCaptureFilter() {}

    public static boolean blocksOrdinary(Player player) {
        var root = player.getPersistentData();
        // Without the nested compound, the answer is false.
        return root.m_128425_(TAG_ROOT, 10) && root.m_128469_(TAG_ROOT).m_128471_(TAG_BLOCK_ORDINARY);
    }

    public static void setBlocksOrdinary(ServerPlayer player, boolean value) { setStored(player, value); }

    public static void setClientSnapshot(Player player, boolean value) {
        // Does nothing unless the player's m_9236_ has f_46443_ set.
        if (player.m_9236_().f_46443_) setStored(player, value);
    }

    public static void copyOnClone(Player oldPlayer, Player newPlayer) {
        // If the old player has no filter compound, newPlayer's existing value is left untouched.
        if (oldPlayer.getPersistentData().m_128425_(TAG_ROOT, 10)) {
            newPlayer.getPersistentData().m_128365_(TAG_ROOT,
                oldPlayer.getPersistentData().m_128469_(TAG_ROOT).m_6426_());
        }
    }

    private static void setStored(Player player, boolean value) {
        var root = player.getPersistentData();
        // The existing compound is taken through m_6426_, updated and stored back, so other keys
        // under TAG_ROOT survive.
        var filter = root.m_128469_(TAG_ROOT).m_6426_();
        filter.m_128379_(TAG_BLOCK_ORDINARY, value);
        root.m_128365_(TAG_ROOT, filter);
    }
}
