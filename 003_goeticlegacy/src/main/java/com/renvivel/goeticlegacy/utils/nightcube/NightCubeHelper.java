/*
 * Reports whether the Night Cube a player wears holds, in its handler slot 2, a stack whose first
 * matching registered content is a FalseJusticeContent.
 */
package com.renvivel.goeticlegacy.utils.nightcube;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.content.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.content.nightcube.book.FalseJusticeContent;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Utility for checking Night Cube book slot from CuriosAPI.
 */
public class NightCubeHelper {

    public static boolean hasFalseJustice(Player player) {
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        if (cube.m_41619_()) return false;

        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        // slot 2 holds the book
        ItemStack bookStack = handler.getStackInSlot(2);
        // getContent returns null for an unmatched or m_41619_ stack, and instanceof then gives
        // false, so an empty book slot reads as no False Justice.
        INightCubeContent content = NightCubeContentHandler.getContent(bookStack);
        return content instanceof FalseJusticeContent;
    }
}
