/*
 * Reports whether the Enigmatic Addons mod is loaded, asking Forge's mod list on the first call
 * and reusing that answer afterwards.
 */
package com.renvivel.goeticlegacy.utils.enigmaticaddons;

import net.minecraftforge.fml.ModList;

public class EnigmaticAddonsHelper {
    public static final String MOD_ID = "enigmaticaddons";
    private static Boolean isLoaded = null;

    public static boolean isLoaded() {
        if (isLoaded == null) {
            isLoaded = ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        }
        return isLoaded;
    }
}
