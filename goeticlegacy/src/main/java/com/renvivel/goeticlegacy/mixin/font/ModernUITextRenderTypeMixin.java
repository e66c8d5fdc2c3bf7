/*
 * Gives Modern UI's text render type (the mixin applies only when that class is present) two extra
 * ints, texture and mode, both -1 until set. After the static getOrCreate returns, its arguments
 * are written onto the returned instance through the info interface, so whatever the lookup hands
 * back reports the values it was last requested with.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.renvivel.goeticlegacy.client.font.ModernUITextRenderTypeInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "icyllis.modernui.mc.text.TextRenderType", remap = false)
public abstract class ModernUITextRenderTypeMixin implements ModernUITextRenderTypeInfo {
    @Unique
    private int goeticlegacy$texture = -1;

    @Unique
    private int goeticlegacy$mode = -1;

    @Inject(method = "getOrCreate(II)Licyllis/modernui/mc/text/TextRenderType;",
            at = @At("RETURN"),
            remap = false)
    private static void goeticlegacy$rememberState(int texture, int mode, CallbackInfoReturnable<Object> cir) {
        ((ModernUITextRenderTypeInfo) cir.getReturnValue()).goeticlegacy$setModernUITextState(texture, mode);
    }

    @Override
    public void goeticlegacy$setModernUITextState(int texture, int mode) {
        this.goeticlegacy$texture = texture;
        this.goeticlegacy$mode = mode;
    }

    @Override
    public int goeticlegacy$getModernUITexture() {
        return this.goeticlegacy$texture;
    }

    @Override
    public int goeticlegacy$getModernUIMode() {
        return this.goeticlegacy$mode;
    }
}
