/*
 * Overwrites ParallelTransition's threadSelector so every call gets ThreadSelector.SYNC.
 */
package com.renvivel.goeticlegacy.mixin.forge;

import net.minecraftforge.fml.ThreadSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(targets = "net.minecraftforge.fml.core.ParallelTransition", remap = false)
public abstract class ParallelTransitionMixin {
    // Runs the transition on the synchronous thread selector.
    @Overwrite(remap = false)
    public ThreadSelector threadSelector() {
        return ThreadSelector.SYNC;
    }
}
