/*
 * Reports whether a player holds lichdom by reading the Goety capability through LichdomHelper. It
 * answers false for a null player, when the level's f_46443_ flag is set, when the capability is
 * null, or when the lookup throws.
 */
package com.renvivel.goeticlegacy.common.nightcube.util;

import com.Polarice3.Goety.common.capabilities.lichdom.ILichdom;
import com.Polarice3.Goety.utils.LichdomHelper;

import net.minecraft.world.entity.player.Player;

/**
 * 巫妖工具类
 * 仅做lich状态判断
 */
public class LichHelper {

    /**
     * 判断玩家是否是巫妖(lich)
     * 通过 Goety 的 LichdomHelper 来检查，仅在服务端有效
     */
    public static boolean isLich(Player player) {
        if (player == null || player.m_9236_().f_46443_) return false;
        // 通过查询 lich 组件来判断是否是巫妖
        try {
            ILichdom lichdom = LichdomHelper.getCapability(player);
            return lichdom != null && lichdom.getLichdom();
        } catch (Exception e) {
            return false;
        }
    }

}
