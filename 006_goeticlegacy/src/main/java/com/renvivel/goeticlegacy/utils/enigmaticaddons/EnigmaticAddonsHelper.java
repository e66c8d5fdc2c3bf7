package com.renvivel.goeticlegacy.utils.enigmaticaddons;

import auviotre.enigmatic.addon.handlers.SuperAddonHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnigmaticAddonsHelper {

    public static final String MOD_ID = "enigmaticaddons";
    private static final Logger LOGGER = LoggerFactory.getLogger(EnigmaticAddonsHelper.class);
    /**
     * Null means not yet checked; the first call fixes the result for the process.
     */
    private static Boolean isLoaded = null;

    /**
     * Check if Enigmatic Addons is loaded.
     * Cached for performance.
     */
    public static boolean isLoaded() {
        if (isLoaded == null) {
            // Guards against ModList not being available yet; a false result here is cached too.
            isLoaded = ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        }
        return isLoaded;
    }

    public static void requireLoaded() {
        if (!isLoaded()) {
            throw new IllegalStateException("Enigmatic Addons is required but not installed!");
        }
    }

    public static boolean isTheBlessedOne(Player player) {
        if (!isLoaded())
            return false;
        // The handler class may fail to link even when the mod id is present, so that error falls
        // back to false.
        try {
            return SuperAddonHandler.isTheBlessedOne(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Addons class not found, falling back");
            return false;
        }
    }

}
