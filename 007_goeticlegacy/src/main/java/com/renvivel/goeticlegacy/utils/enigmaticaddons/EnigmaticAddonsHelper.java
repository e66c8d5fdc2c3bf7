/*
 * Gates Enigmatic Addons book passives behind a cached mod-loaded check. Because &&
 * short-circuits, the nested AddonBookPassives class, which references the addon's types, is only
 * used after isLoaded returns true.
 */
package com.renvivel.goeticlegacy.utils.enigmaticaddons;

import auviotre.enigmatic.addon.contents.items.BlessRing;
import auviotre.enigmatic.addon.handlers.OmniconfigAddonHandler;

import com.aizistral.enigmaticlegacy.handlers.SuperpositionHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.ModList;

public class EnigmaticAddonsHelper {
    public static final String MOD_ID = "enigmaticaddons";

    /**
     * Null until the first isLoaded call. The computed answer is then kept, including a false
     * computed while ModList.get() is null.
     */
    private static Boolean isLoaded = null;

    public static boolean isLoaded() {

        if (isLoaded == null)
            isLoaded = ModList.get() != null && ModList.get().isLoaded(MOD_ID);

        return isLoaded;
    }

    /** Checks the Enigmatic Addons config flag for the item and its cursed-only requirement. */
    public static boolean hasEnabledBookPassive(Player player, Item item, String psi) {
        return isLoaded() && AddonBookPassives.enabled(player, item, psi);
    }

    private static final class AddonBookPassives {
        static boolean enabled(Player player, Item item, String psi) {
            if (!OmniconfigAddonHandler.isItemEnabled(item))
                return false;

            // Keys not listed here pass once the item config check above passes. For example,
            // "sanguinary_handbook" passes for a cursed player or one with betrayal available,
            // while "false_justice" needs the curse.
            return switch (psi) {
                case "false_justice" -> SuperpositionHandler.isTheCursedOne(player);
                case "sanguinary_handbook" -> SuperpositionHandler.isTheCursedOne(player)
                        || BlessRing.Helper.betrayalAvailable(player);
                default -> true;
            };
        }
    }
}
