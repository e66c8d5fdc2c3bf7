/*
 * Subscribes an empty class to the Forge event bus; it declares no handlers and forceBuildPools
 * does nothing.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import net.minecraftforge.fml.common.Mod;

/**
 * Retired loot injector, kept as a no-op.
 */
@Deprecated
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PrefabLootInjector {

    private PrefabLootInjector() {
    }

    @Deprecated
    public static void forceBuildPools() {
    }
}
