/*
 * Adds per-glyph colour effects to ModernUI's TextLayout. Each drawText call starts with a fresh
 * GlyphEffectTracker and a captured glitch frame. Its buffer lookup is then redirected: while
 * effect rendering is active and some glyph resolves to a custom transport colour, vertices pass
 * through an EffectVertexConsumer on the effect font render type. Per-glyph GlyphEffectData is
 * built lazily from mGlyphFlags for ModernUITextLayoutEffectInfo callers.
 */
package com.renvivel.goeticlegacy.mixin.font;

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
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "icyllis.modernui.mc.text.TextLayout", remap = false)
public abstract class ModernUITextLayoutMixin implements ModernUITextLayoutEffectInfo {
    @Shadow
    @Final
    private int[] mGlyphFlags;
    
    /**
     * Null until the first getGlyphEffectData call, then reused; it holds one entry per glyph
     * flag.
     */
    @Unique
    private GlyphEffectData[] goeticlegacy$effectData;
    
    @Unique
    private GlyphEffectTracker goeticlegacy$vertexTracker = new GlyphEffectTracker();
    
    @Unique
    private GlyphGlitchMotion.Frame goeticlegacy$glitchFrame = GlyphGlitchMotion.Frame.IDLE;
    
    @Inject(method = "drawText", at = @At("HEAD"), remap = false)
    private void goeticlegacy$beginEffectEncoding(CallbackInfoReturnable<Float> cir) {
        // Reset before any buffer is requested, so all buffers of one draw share a fresh tracker
        // and a single glitch frame.
        goeticlegacy$vertexTracker = new GlyphEffectTracker();
        goeticlegacy$glitchFrame = GlyphGlitchMotion.capture();
    }
    
    @Redirect(
            method = "drawText",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"
            ),
            remap = true
    )
    private VertexConsumer goeticlegacy$useEffectBuffer(MultiBufferSource source, RenderType original) {
        // The render type must expose ModernUI's texture and mode so the effect type can be
        // rebuilt from them. When either test fails, the original render type's buffer is
        // returned.
        if (original instanceof ModernUITextRenderTypeInfo info && goeticlegacy$hasCustomColor()) {
            RenderType effectType = ModRenderTypes.modernUIEffectFont(
                    info.goeticlegacy$getModernUITexture(),
                    info.goeticlegacy$getModernUIMode());
            return new EffectVertexConsumer(
                    source.m_6299_(effectType), goeticlegacy$vertexTracker, goeticlegacy$glitchFrame);
        }
        return source.m_6299_(original);
    }
    
    private boolean goeticlegacy$hasCustomColor() {
        // Checked first so the glyph scan is skipped when no effect render is running; an empty
        // flag array also yields false.
        if (!FontTemporalContext.isEffectRenderActive()) {
            return false;
        }
        for (int flags : mGlyphFlags) {
            if (FontEffectRegistry.resolveTransportRgb(flags).isCustom()) {
                return true;
            }
        }
        return false;
    }
    
    @Unique
    private void goeticlegacy$buildEffectData() {
        if (goeticlegacy$effectData != null) {
            return;
        }
        // A local tracker, separate from the draw-time one, so building the cache leaves the
        // drawing state untouched.
        GlyphEffectTracker tracker = new GlyphEffectTracker();
        GlyphEffectData[] result = new GlyphEffectData[mGlyphFlags.length];
        for (int i = 0; i < result.length; i++) {
            int flags = mGlyphFlags[i];
            // The seed mixes the flags with the index, so equal flags at different positions get
            // different seeds: flags 6 at index 3 give 6 ^ 3 = 5.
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
        // Out-of-range indices, such as 5 on a five-glyph layout or any negative value, yield
        // GlyphEffectData.NONE instead of throwing.
        return glyphIndex >= 0 && glyphIndex < goeticlegacy$effectData.length
                ? goeticlegacy$effectData[glyphIndex]
                : GlyphEffectData.NONE;
    }
}
