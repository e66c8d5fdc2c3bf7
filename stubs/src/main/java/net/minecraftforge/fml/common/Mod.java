// Stand-in for net.minecraftforge.fml.common.Mod (host/library type; only what the mod uses).
package net.minecraftforge.fml.common;

public @interface Mod {
    public class Bus {
    }
    public @interface EventBusSubscriber {
    }
}
