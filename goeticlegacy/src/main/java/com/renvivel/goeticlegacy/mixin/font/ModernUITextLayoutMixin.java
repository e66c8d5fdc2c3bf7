/*
 * Adds per-glyph colour effects to ModernUI's text layout. At the start of each drawText call, a
 * fresh glyph effect tracker and a glitch motion frame are captured and shared, through
 * MixinExtras' @Share, with the buffer lookups later in that same call. When effect rendering is
 * active and any glyph flag resolves to a custom colour, each lookup that uses a ModernUI text
 * render type is sent to the mod's effect font type and wrapped in an effect vertex consumer.
 * Separately, the layout exposes its glyph count and lazily built per-glyph effect data through
 * the ModernUITextLayoutEffectInfo interface.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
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
import com.renvivel.goeticlegacy.client.font.NihilFontContext;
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
     * Holds one flag value per glyph; its length is the glyph count reported below.
     */
    @Shadow @Final private int[] mGlyphFlags;

    /**
     * Filled on the first lookup and then reused for the life of this layout.
     */
    @Unique private GlyphEffectData[] goeticlegacy$effectData;

    @Inject(method = "drawText", at = @At("HEAD"), remap = false)
    private void goeticlegacy$beginEffectEncoding(
            CallbackInfoReturnable<Float> cir,
            @Share("effectTracker") LocalRef<GlyphEffectTracker> tracker,
            @Share("glitchFrame") LocalRef<GlyphGlitchMotion.Frame> glitch) {
        // Each draw gets its own tracker, so glyph effect state from an earlier draw does not
        // carry over.
        tracker.set(new GlyphEffectTracker());
        glitch.set(GlyphGlitchMotion.capture());
    }

    @WrapOperation(
            method = "drawText",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;",
                    remap = true),
            remap = false)
    private VertexConsumer goeticlegacy$useEffectBuffer(
            MultiBufferSource source,
            RenderType type,
            Operation<VertexConsumer> original,
            @Share("effectTracker") LocalRef<GlyphEffectTracker> tracker,
            @Share("glitchFrame") LocalRef<GlyphGlitchMotion.Frame> glitch,
            @Local(argsOnly = true, ordinal = 0) float x,
            @Local(argsOnly = true, ordinal = 1) float top) {
        // Plain draws, and render types without ModernUI texture data, keep the original buffer.
        if (!(type instanceof ModernUITextRenderTypeInfo info) || !goeticlegacy$hasCustomColor()) {
            return original.call(source, type);
        }
        RenderType effectType = ModRenderTypes.modernUIEffectFont(
                info.goeticlegacy$getModernUITexture(),
                info.goeticlegacy$getModernUIMode()
        );
        NihilFontContext.Frame frame = NihilFontContext.current();
        // The context frame is rebuilt at this draw's x and top while keeping its width and
        // seconds; with no current context, the consumer gets null.
        NihilFontContext.Frame actualFrame = frame == null ? null
                : new NihilFontContext.Frame(x, top, frame.width(), frame.seconds());
        return new EffectVertexConsumer(original.call(source, effectType),
                tracker.get(), glitch.get(), actualFrame, top);
    }

    private boolean goeticlegacy$hasCustomColor() {
        // A single custom glyph is enough, and a layout with no glyphs returns false.
        if (!FontTemporalContext.isEffectRenderActive()) return false;
        for (int flags : mGlyphFlags) {
            if (FontEffectRegistry.resolveTransportRgb(flags).isCustom()) return true;
        }
        return false;
    }

    @Unique
    private void goeticlegacy$buildEffectData() {
        if (goeticlegacy$effectData != null) return;
        GlyphEffectTracker tracker = new GlyphEffectTracker();
        GlyphEffectData[] result = new GlyphEffectData[mGlyphFlags.length];
        for (int i = 0; i < result.length; i++) {
            int flags = mGlyphFlags[i];
            // Uses its own tracker, not the draw-time one, and mixes the glyph index into the
            // flags: flags 0x10 at index 3 give 0x13.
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
        // A negative or too-large index yields NONE instead of throwing.
        return glyphIndex >= 0 && glyphIndex < goeticlegacy$effectData.length
                ? goeticlegacy$effectData[glyphIndex] : GlyphEffectData.NONE;
    }
}
