/*
 * Gives a register(bus) entry point that registers nothing.
 */
package com.renvivel.goeticlegacy.registries;

import net.minecraftforge.eventbus.api.IEventBus;

public class ModBlocks {

    public static void register(IEventBus bus) {
    }
}
