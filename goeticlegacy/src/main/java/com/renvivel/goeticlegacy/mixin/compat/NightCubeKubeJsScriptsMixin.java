/*
 * Hooks the KubeJS ScriptManager so NightCubeScriptLifecycle is given the manager before its
 * unload body runs and again after reload returns. @Pseudo lets the mixin apply without the target
 * class at compile time, and remap = false keeps both method names as written.
 */
package com.renvivel.goeticlegacy.mixin.compat;

import com.renvivel.goeticlegacy.compat.kubejs.NightCubeScriptLifecycle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.latvian.mods.kubejs.script.ScriptManager", remap = false)
public abstract class NightCubeKubeJsScriptsMixin {
    @Inject(method = "unload", at = @At("HEAD"))
    private void goeticlegacy$beforeUnload(CallbackInfo ci) {
        NightCubeScriptLifecycle.beforeUnload(this);
    }

    @Inject(method = "reload", at = @At("RETURN"))
    private void goeticlegacy$afterReload(CallbackInfo ci) {
        NightCubeScriptLifecycle.afterReload(this);
    }
}
