/*
 * Lets glyphs drawn by ModernUI's TextLayout carry custom effect colours. At the start of each
 * drawText, a fresh tracker and glitch frame are taken. Every buffer request inside that draw is
 * sent to an effect render type wrapped in EffectVertexConsumer when effect rendering is active
 * and some glyph flag resolves to a custom colour. Per-glyph effect data is built lazily from the
 * same flags and exposed through ModernUITextLayoutEffectInfo. @Pseudo lets the mixin be skipped
 * when the target class is absent.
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
     * Cached per-glyph results, null until the first goeticlegacy$getGlyphEffectData call builds
     * them and never rebuilt afterwards.
     */
    @Unique
    private GlyphEffectData[] goeticlegacy$effectData;

    @Unique
    private GlyphEffectTracker goeticlegacy$vertexTracker = new GlyphEffectTracker();

    @Unique
    private GlyphGlitchMotion.Frame goeticlegacy$glitchFrame = GlyphGlitchMotion.Frame.IDLE;

    @Inject(method = "drawText", at = @At("HEAD"), remap = false)
    private void goeticlegacy$beginEffectEncoding(CallbackInfoReturnable<Float> cir) {
        // Reset on each draw, so the tracker and glitch frame handed to EffectVertexConsumer
        // belong to this drawText call and not to a previous one.
        this.goeticlegacy$vertexTracker = new GlyphEffectTracker();
        this.goeticlegacy$glitchFrame = GlyphGlitchMotion.capture();
    }

    @Redirect(method = "drawText",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"),
            remap = true)
    private VertexConsumer goeticlegacy$useEffectBuffer(MultiBufferSource bufferSource, RenderType original) {
        // The type check supplies the texture and mode for the effect type; any other render type,
        // or a draw with no custom colour, gets the buffer for the original type unchanged.
        if (original instanceof ModernUITextRenderTypeInfo info && this.goeticlegacy$hasCustomColor()) {
            RenderType effectType = ModRenderTypes.modernUIEffectFont(
                    info.goeticlegacy$getModernUITexture(),
                    info.goeticlegacy$getModernUIMode());
            return new EffectVertexConsumer(
                    bufferSource.m_6299_(effectType),
                    this.goeticlegacy$vertexTracker,
                    this.goeticlegacy$glitchFrame);
        }
        return bufferSource.m_6299_(original);
    }

    private boolean goeticlegacy$hasCustomColor() {
        // FontMixin's drawParsed turns this on around its draws; while it is off, no flags are
        // scanned. When it is on, the first flag resolving to a custom colour ends the scan, and
        // an empty flag array yields false.
        if (!FontTemporalContext.isEffectRenderActive()) {
            return false;
        }
        for (int flags : this.mGlyphFlags) {
            if (FontEffectRegistry.resolveTransportRgb(flags).isCustom()) {
                return true;
            }
        }
        return false;
    }

    @Unique
    private void goeticlegacy$buildEffectData() {
        if (this.goeticlegacy$effectData != null) {
            return;
        }
        GlyphEffectTracker tracker = new GlyphEffectTracker();
        GlyphEffectData[] result = new GlyphEffectData[this.mGlyphFlags.length];
        for (int i = 0; i < result.length; i++) {
            int flags = this.mGlyphFlags[i];
            var effectRgb = FontEffectRegistry.resolveTransportRgb(flags);
            // Uses its own tracker, separate from the draw-time one, and seeds each glyph with its
            // flags XORed with its index; for example, flags 5 at index 3 give 6.
            result[i] = tracker.next(effectRgb, flags ^ i);
        }
        this.goeticlegacy$effectData = result;
    }

    @Override
    public int goeticlegacy$getEffectGlyphCount() {
        return this.mGlyphFlags.length;
    }

    @Override
    public GlyphEffectData goeticlegacy$getGlyphEffectData(int glyphIndex) {
        this.goeticlegacy$buildEffectData();
        // Negative or too-large indices, including every index when there are no glyphs, return
        // GlyphEffectData.NONE instead of throwing.
        return glyphIndex >= 0 && glyphIndex < this.goeticlegacy$effectData.length
                ? this.goeticlegacy$effectData[glyphIndex]
                : GlyphEffectData.NONE;
    }
}
