// Stand-in for the Goety mod's com.Polarice3.Goety.utils.LichdomHelper (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.common.capabilities.lichdom.ILichdom;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class LichdomHelper {
    private static final String TAG = "goety_lichdom";

    /** The player's lichdom state, kept in the player's persistent data. */
    public static ILichdom getCapability(Player player) {
        return new ILichdom() {
            @Override
            public boolean getLichdom() {
                return player.getPersistentData().m_128471_(TAG);
            }

            @Override
            public void setLichdom(boolean lichdom) {
                CompoundTag data = player.getPersistentData();
                data.m_128379_(TAG, lichdom);
            }
        };
    }
}
