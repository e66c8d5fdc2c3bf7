// Stand-in for Forge's net.minecraftforge.fml.core.ParallelTransition (host type; only what the mod uses).
package net.minecraftforge.fml.core;

import net.minecraftforge.fml.ThreadSelector;

/** A mod-loading transition whose event is dispatched to the mods in parallel. */
public final class ParallelTransition {
    public ThreadSelector threadSelector() {
        return ThreadSelector.PARALLEL;
    }
}
