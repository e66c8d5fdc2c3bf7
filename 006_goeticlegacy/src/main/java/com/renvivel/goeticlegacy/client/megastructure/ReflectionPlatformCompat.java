/*
 * Reports whether the mod loader has the mod with id "embeddium" loaded, a value read once at
 * class load.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import net.minecraftforge.fml.ModList;

public final class ReflectionPlatformCompat {

    private static final boolean EMBEDDIUM = ModList.get().isLoaded("embeddium");

    public static boolean hasEmbeddium() {
        return EMBEDDIUM;
    }

    private ReflectionPlatformCompat() {}
}
