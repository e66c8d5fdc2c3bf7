/*
 * Saves a render section's visibility marks, its last visible frame and incoming directions, just
 * before any of the three setters changes them while reflection recording is active, and lets the
 * shared reflection state write them back afterwards. Only the first change is saved until a
 * restore clears the flag, so the stored values are the ones from before that pass touched the
 * section.
 */
package com.renvivel.goeticlegacy.mixin.embeddium;

import com.renvivel.goeticlegacy.client.megastructure.EmbeddiumReflectionState;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RenderSection.class, remap = false)
public abstract class MirrorDesktopSectionMarksMixin implements EmbeddiumReflectionState.MarkTarget {
    @Shadow private int lastVisibleFrame;
    @Shadow private int incomingDirections;

    /**
     * Set once the shared state has accepted the pre-change marks, and stays set until restore
     * runs.
     */
    @Unique private boolean goeticlegacy$mirrorMarkSaved;

    @Inject(method = "setLastVisibleFrame", at = @At("HEAD"), remap = false, require = 1, allow = 1)
    private void goeticlegacy$beforeSetLastVisibleFrame(int frame, CallbackInfo ci) {
        this.goeticlegacy$captureOriginalMarks();
    }

    @Inject(method = "setIncomingDirections", at = @At("HEAD"), remap = false, require = 1, allow = 1)
    private void goeticlegacy$beforeSetIncomingDirections(int directions, CallbackInfo ci) {
        this.goeticlegacy$captureOriginalMarks();
    }

    @Inject(method = "addIncomingDirections", at = @At("HEAD"), remap = false, require = 1, allow = 1)
    private void goeticlegacy$beforeAddIncomingDirections(int directions, CallbackInfo ci) {
        this.goeticlegacy$captureOriginalMarks();
    }

    @Unique
    private void goeticlegacy$captureOriginalMarks() {
        // Recording is tried only while no copy is held; if the shared state declines, the flag
        // stays clear and the next setter call tries again.
        if (EmbeddiumReflectionState.isRecordingMarks()
                && !this.goeticlegacy$mirrorMarkSaved
                && EmbeddiumReflectionState.recordSectionBeforeMutation(this, this.lastVisibleFrame, this.incomingDirections)) {
            this.goeticlegacy$mirrorMarkSaved = true;
        }
    }

    @Override
    public void goeticlegacy$restoreMirrorMarks(int visibleFrame, int directions) {
        // Clearing the flag first lets a later recording pass save fresh marks for this section.
        this.goeticlegacy$mirrorMarkSaved = false;
        this.lastVisibleFrame = visibleFrame;
        this.incomingDirections = directions;
    }
}
