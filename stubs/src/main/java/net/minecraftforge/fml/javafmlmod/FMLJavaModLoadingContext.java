// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (host type; the host builds one per mod).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;

public class FMLJavaModLoadingContext {
    private static volatile FMLJavaModLoadingContext current;

    private final ModContainer container;

    /** Made by the host before it constructs the @Mod class; becomes the current context. */
    public FMLJavaModLoadingContext(ModContainer container) {
        this.container = container;
        current = this;
    }

    /** The context made last (the mod being loaded). */
    public static FMLJavaModLoadingContext get() {
        return current;
    }

    public IEventBus getModEventBus() {
        return container.getEventBus();
    }

    public ModContainer getContainer() {
        return container;
    }
}
