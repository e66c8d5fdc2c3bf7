/*
 * Holds a deprecated entry point registered on the Forge event bus; it declares no handlers, and
 * forceBuildPools does nothing.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import net.minecraftforge.fml.common.Mod;

@Deprecated
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PrefabLootInjector {
    private PrefabLootInjector() {
    }

    @Deprecated
    public static void forceBuildPools() {
    }
}
