package com.renvivel.goeticlegacy.common.nightcube.util;

import com.renvivel.goeticlegacy.common.nightcube.content.book.FalseJusticeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Utility class for checking NightCube content effects on players.
 */
public class NightCubeHelper {

    /**
     * Checks if the player has the FalseJustice content active.
     *
     * @param player the player to check, must not be null
     * @return true if FalseJustice content is equipped in an active slot
     */
    public static boolean hasFalseJustice(Player player) {
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        // An empty stack means the player has no cube, so no content can be active.
        if (cube.m_41619_()) return false;
        return NightCubeContentHandler.getActiveContents(cube).stream()
                .anyMatch(entry -> entry.content() instanceof FalseJusticeContent);
    }
}
