package com.renvivel.goeticlegacy.mixin.forge;

import net.minecraftforge.fml.ThreadSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Forces {@link net.minecraftforge.fml.ThreadSelector#SYNC} for FML's parallel transition, so its work runs on
 * one thread.
 */
@Mixin(targets = "net.minecraftforge.fml.core.ParallelTransition", remap = false)
public abstract class ParallelTransitionMixin {

    /**
     * Replaces the whole method, so any other mod that injects into or overwrites it will conflict
     * here.
     */
    @Overwrite(remap = false)
    public ThreadSelector threadSelector() {
        return ThreadSelector.SYNC;
    }
}
