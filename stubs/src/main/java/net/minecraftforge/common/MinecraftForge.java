// Stand-in for Forge's net.minecraftforge.common.MinecraftForge (host type; only what the mod uses).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game-wide bus for gameplay, tick, render and server events. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
