/*
 * Guards access to Enigmatic Addons. isLoaded caches a mod-list check in a static field, and each
 * query consults it first. hasEnabledBookPassive reaches the nested AddonBookPassives only after
 * that check passes. AddonBookPassives first requires the item to be enabled in the addon config,
 * then applies the condition picked by the psi string.
 */
package com.renvivel.goeticlegacy.utils.enigmaticaddons;

import auviotre.enigmatic.addon.contents.items.BlessRing;
import auviotre.enigmatic.addon.handlers.OmniconfigAddonHandler;
import auviotre.enigmatic.addon.handlers.SuperAddonHandler;

import com.aizistral.enigmaticlegacy.handlers.SuperpositionHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnigmaticAddonsHelper {

    public static final String MOD_ID = "enigmaticaddons";
    private static final Logger LOGGER = LoggerFactory.getLogger(EnigmaticAddonsHelper.class);
    private static Boolean isLoaded = null;

    /**
     * Check if Enigmatic Addons is loaded.
     * Cached for performance.
     */
    public static boolean isLoaded() {
        if (isLoaded == null) {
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
        try {
            // As with the other guarded queries, only NoClassDefFoundError is turned into false. A
            // missing mod returns false before the call is made.
            return SuperAddonHandler.isTheBlessedOne(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Addons class not found, falling back");
            return false;
        }
    }

    /** Checks the Enigmatic Addons config flag for the item and its cursed-only requirement. */
    public static boolean hasEnabledBookPassive(Player player, Item item, String psi) {
        // && short-circuits, so AddonBookPassives and the classes it uses are not reached when the
        // mod is absent.
        return isLoaded() && AddonBookPassives.enabled(player, item, psi);
    }

    /**
     * A separate holder class, so the references to OmniconfigAddonHandler, SuperpositionHandler
     * and BlessRing sit in code that runs only after isLoaded passes.
     */
    private static final class AddonBookPassives {
        static boolean enabled(Player player, Item item, String psi) {
            if (!OmniconfigAddonHandler.isItemEnabled(item))
                return false;

            // For an enabled item, "false_justice" needs the cursed player, and
            // "sanguinary_handbook" accepts either the cursed player or available betrayal. Any
            // other psi returns true whatever the player, e.g. "x". A null psi makes the string
            // switch throw NullPointerException.
            return switch (psi) {
                case "false_justice" -> SuperpositionHandler.isTheCursedOne(player);
                case "sanguinary_handbook" -> SuperpositionHandler.isTheCursedOne(player)
                        || BlessRing.Helper.betrayalAvailable(player);
                default -> true;
            };
        }
    }
}
