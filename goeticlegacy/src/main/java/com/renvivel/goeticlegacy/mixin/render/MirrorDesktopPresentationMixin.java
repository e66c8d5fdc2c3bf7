/*
 * Calls MirrorWindowsOutput.afterSwap at the end of every Window.updateDisplay call that returns
 * normally, with no arguments and no filtering.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.platform.Window;
import com.renvivel.goeticlegacy.client.megastructure.MirrorWindowsOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public abstract class MirrorDesktopPresentationMixin {
    @Inject(method = "updateDisplay", at = @At("TAIL"))
    private void mirrorProbe$afterSwap(CallbackInfo callback) {
        MirrorWindowsOutput.afterSwap();
    }
}
