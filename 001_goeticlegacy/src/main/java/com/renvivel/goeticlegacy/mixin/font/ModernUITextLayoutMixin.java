/*
 * Adds per-glyph effect rendering to Modern UI's TextLayout, a target that may be absent at
 * runtime since the mixin is marked @Pseudo. At the head of each drawText call it stores a fresh
 * GlyphEffectTracker and a captured glitch frame in shared locals. Each getBuffer call inside that
 * draw can then be redirected to an effect render type whose consumer wraps the original buffer
 * and receives those two shared values. Separately, the class implements
 * ModernUITextLayoutEffectInfo by lazily building and caching one GlyphEffectData per glyph flag,
 * so other code can look effects up by glyph index.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.font.EffectVertexConsumer;
import com.renvivel.goeticlegacy.client.font.FontEffectRegistry;
import com.renvivel.goeticlegacy.client.font.FontTemporalContext;
import com.renvivel.goeticlegacy.client.font.GlyphEffectData;
import com.renvivel.goeticlegacy.client.font.GlyphEffectTracker;
import com.renvivel.goeticlegacy.client.font.GlyphGlitchMotion;
import com.renvivel.goeticlegacy.client.font.ModernUITextLayoutEffectInfo;
import com.renvivel.goeticlegacy.client.font.ModernUITextRenderTypeInfo;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "icyllis.modernui.mc.text.TextLayout", remap = false)
public abstract class ModernUITextLayoutMixin implements ModernUITextLayoutEffectInfo {
    /**
     * Per-glyph flag words of the layout; both the custom-colour scan and the effect table read
     * it, and the table always has exactly its length.
     */
    @Shadow
    @Final
    private int[] mGlyphFlags;

    /**
     * Null until the first glyph lookup, then kept for the life of the layout object.
     */
    @Unique
    private GlyphEffectData[] goeticlegacy$effectData;

    @Inject(
            method = "drawText",
            at = @At("HEAD"),
            remap = false)
    private void goeticlegacy$beginEffectEncoding(
            CallbackInfoReturnable<Float> cir,
            @Share("effectTracker") LocalRef<GlyphEffectTracker> tracker,
            @Share("glitchFrame") LocalRef<GlyphGlitchMotion.Frame> glitch) {
        tracker.set(new GlyphEffectTracker());
        glitch.set(GlyphGlitchMotion.capture());
    }

    /**
     * Swaps the buffer only when the requested type exposes Modern UI texture and mode info and
     * hasCustomColor returns true; otherwise the original type passes through unchanged.
     */
    @WrapOperation(
            method = "drawText",
            at = @At(
                    value = "INVOKE",
                    remap = true,
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"),
            remap = false)
    private VertexConsumer goeticlegacy$useEffectBuffer(
            MultiBufferSource source,
            RenderType type,
            Operation<VertexConsumer> original,
            @Share("effectTracker") LocalRef<GlyphEffectTracker> tracker,
            @Share("glitchFrame") LocalRef<GlyphGlitchMotion.Frame> glitch) {
        // A draw outside an active effect render, or a layout whose flags all resolve to
        // non-custom colours, falls through to the plain call below.
        if (type instanceof ModernUITextRenderTypeInfo info && goeticlegacy$hasCustomColor()) {
            RenderType effectType = ModRenderTypes.modernUIEffectFont(
                    info.goeticlegacy$getModernUITexture(),
                    info.goeticlegacy$getModernUIMode());
            // The effect type is built from the same texture and mode as the requested type, and
            // the wrapping consumer gets the tracker and frame set at HEAD.
            return new EffectVertexConsumer(original.call(source, effectType), tracker.get(), glitch.get());
        }
        return original.call(source, type);
    }

    /**
     * Returns false at once when no effect render is active, so the flag scan is skipped;
     * otherwise true on the first glyph whose flags resolve to a custom transport colour, and
     * false for an empty flag array.
     */
    private boolean goeticlegacy$hasCustomColor() {
        if (!FontTemporalContext.isEffectRenderActive()) return false;
        for (int flags : mGlyphFlags) {
            if (FontEffectRegistry.resolveTransportRgb(flags).isCustom()) return true;
        }
        return false;
    }

    /**
     * Builds the table once; later calls stop at the null check. It uses its own tracker, separate
     * from the one drawText shares, and passes flags XORed with the glyph index, so equal flags at
     * different positions give different inputs: flags 5 at index 0 gives 5, at index 1 gives 4.
     */
    @Unique
    private void goeticlegacy$buildEffectData() {
        if (goeticlegacy$effectData != null) return;
        GlyphEffectTracker tracker = new GlyphEffectTracker();
        GlyphEffectData[] result = new GlyphEffectData[mGlyphFlags.length];
        for (int i = 0; i < result.length; i++) {
            int flags = mGlyphFlags[i];
            result[i] = tracker.next(FontEffectRegistry.resolveTransportRgb(flags), flags ^ i);
        }
        goeticlegacy$effectData = result;
    }

    @Override
    public int goeticlegacy$getEffectGlyphCount() {
        return mGlyphFlags.length;
    }

    @Override
    public GlyphEffectData goeticlegacy$getGlyphEffectData(int glyphIndex) {
        goeticlegacy$buildEffectData();
        return glyphIndex >= 0 && glyphIndex < goeticlegacy$effectData.length ? goeticlegacy$effectData[glyphIndex] : GlyphEffectData.NONE;
    }
}
