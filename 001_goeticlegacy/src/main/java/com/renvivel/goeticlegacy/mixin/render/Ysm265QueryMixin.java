/*
 * Runs Ysm265ActionBindings.install on each newly built instance of the targeted class, right
 * after its constructor returns; @Pseudo lets the mixin be skipped without error when that class
 * is absent at runtime.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.renvivel.goeticlegacy.client.visual.action.Ysm265ActionBindings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.elfmcys.yesstevemodel.o0000OOo0000oo000OOOo0o0", remap = false)
public abstract class Ysm265QueryMixin {
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void goeticlegacy$queries(CallbackInfo ci) {
        Ysm265ActionBindings.install(this);
    }
}
