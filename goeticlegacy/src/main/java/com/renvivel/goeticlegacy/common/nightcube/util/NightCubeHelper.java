/*
 * Answers whether a player's night cube has False Justice active. It finds the cube with
 * NightCubeContentHandler.findPlayerNightCube and scans getActiveContents for a
 * FalseJusticeContent instance.
 */
package com.renvivel.goeticlegacy.common.nightcube.util;

import com.renvivel.goeticlegacy.common.nightcube.content.book.FalseJusticeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 夜宫方块工具类
 * <p>提供检测内容存在的方法，供其他机制使用</p>
 *
 * <ul>
 *   <li>通过 {@link NightCubeContentHandler#findPlayerNightCube(Player)} 查找玩家的夜宫方块</li>
 *   <li>内容激活判定走 {@link NightCubeContentHandler#getActiveContents(ItemStack, Player)}</li>
 * </ul>
 */
public class NightCubeHelper {

    /**
     * 检测玩家的夜宫方块中是否已激活《真假正义》
     * <p>走 {@link NightCubeContentHandler#getActiveContents(ItemStack, Player)}</p>
     */
    public static boolean hasFalseJustice(Player player) {
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        // When m_41619_ is true for the found stack, the result is false and active contents are
        // never queried.
        if (cube.m_41619_()) return false;
        for (NightCubeContentHandler.SlotEntry entry : NightCubeContentHandler.getActiveContents(cube, player)) {
            // The instanceof test also matches subclasses of FalseJusticeContent, and the loop
            // returns on the first match.
            if (entry.content() instanceof FalseJusticeContent) {
                return true;
            }
        }
        return false;
    }
}
