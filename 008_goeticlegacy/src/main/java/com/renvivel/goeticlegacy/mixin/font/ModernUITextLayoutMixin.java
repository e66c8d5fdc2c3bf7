/*
 * Hooks ModernUI's TextLayout.drawText. A head injection stores a fresh GlyphEffectTracker and a
 * GlyphGlitchMotion frame in shared locals. The wrapped getBuffer call hands both to an
 * EffectVertexConsumer when effect rendering is active and any glyph's flags resolve to a custom
 * color. The mixin also implements ModernUITextLayoutEffectInfo, exposing per-glyph
 * GlyphEffectData built lazily from the same flags with a separate tracker. The target is named by
 * string under @Pseudo, so this code compiles without ModernUI classes.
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
import com.renvivel.goeticlegacy.client.font.VoidDreamFontContext;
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

/**
 * When a ModernUI TextLayout with custom effect colors is drawn, its text buffer is switched to
 * the effect font render type and wrapped in an {@link EffectVertexConsumer}. Other render types
 * are forwarded untouched.
 */
@Pseudo
@Mixin(targets = "icyllis.modernui.mc.text.TextLayout", remap = false)
public abstract class ModernUITextLayoutMixin implements ModernUITextLayoutEffectInfo {
    /**
     * ModernUI's per-glyph flag words; each entry is decoded through
     * FontEffectRegistry.resolveTransportRgb to find that glyph's color.
     */
    @Shadow
    @Final
    private int[] mGlyphFlags;

    /**
     * Lazily filled cache, null until goeticlegacy$getGlyphEffectData first runs, with one entry
     * per element of mGlyphFlags.
     */
    @Unique
    private GlyphEffectData[] goeticlegacy$effectData;

    @Inject(method = "drawText", at = @At("HEAD"), remap = false)
    private void goeticlegacy$beginEffectEncoding(CallbackInfoReturnable<Float> cir,
                                                  @Share("effectTracker") LocalRef<GlyphEffectTracker> tracker,
                                                  @Share("glitchFrame") LocalRef<GlyphGlitchMotion.Frame> glitch) {
        // Created anew on each drawText call, so tracker state never carries from one draw into
        // the next. @Share hands these same references to the getBuffer wrapper below.
        tracker.set(new GlyphEffectTracker());
        glitch.set(GlyphGlitchMotion.capture());
    }

    @WrapOperation(
            method = "drawText",
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"),
            remap = false
    )
    private VertexConsumer goeticlegacy$useEffectBuffer(MultiBufferSource source, RenderType type,
                                                        Operation<VertexConsumer> original,
                                                        @Share("effectTracker") LocalRef<GlyphEffectTracker> tracker,
                                                        @Share("glitchFrame") LocalRef<GlyphGlitchMotion.Frame> glitch,
                                                        @Local(argsOnly = true, ordinal = 0) float x,
                                                        @Local(argsOnly = true, ordinal = 1) float top) {
        if (type instanceof ModernUITextRenderTypeInfo info && goeticlegacy$hasCustomColor()) {
            RenderType effectType = ModRenderTypes.modernUIEffectFont(
                    info.goeticlegacy$getModernUITexture(), info.goeticlegacy$getModernUIMode());
            // The void-dream frame is rebuilt with this layout's own x and top, taken from
            // drawText's first two float arguments, while keeping the context's width and seconds.
            // With no active frame, null is passed.
            VoidDreamFontContext.Frame frame = VoidDreamFontContext.current();
            VoidDreamFontContext.Frame actualFrame = frame == null ? null
                    : new VoidDreamFontContext.Frame(x, top, frame.width(), frame.seconds());
            // Each qualifying buffer request in one draw gets its own wrapper, but all of them
            // share the single tracker and glitch frame from the head injection.
            return new EffectVertexConsumer(original.call(source, effectType), tracker.get(), glitch.get(), actualFrame);
        }
        return original.call(source, type);
    }

    private boolean goeticlegacy$hasCustomColor() {
        // Outside an effect render, the state FontMixin's draw sets, this returns false without
        // scanning any flags.
        if (!FontTemporalContext.isEffectRenderActive()) return false;
        // Stops at the first custom color; a layout with no glyphs yields false.
        for (int flags : mGlyphFlags) {
            if (FontEffectRegistry.resolveTransportRgb(flags).isCustom()) return true;
        }
        return false;
    }

    @Unique
    private void goeticlegacy$buildEffectData() {
        if (goeticlegacy$effectData != null) return;
        // A tracker separate from the drawing one, fed each glyph in index order while the cache
        // is filled.
        GlyphEffectTracker tracker = new GlyphEffectTracker();
        GlyphEffectData[] result = new GlyphEffectData[mGlyphFlags.length];
        for (int i = 0; i < result.length; i++) {
            int flags = mGlyphFlags[i];
            result[i] = tracker.next(
                    FontEffectRegistry.resolveTransportRgb(flags),
                    flags);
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
        // Indices outside 0 to length-1 give GlyphEffectData.NONE instead of throwing.
        return glyphIndex >= 0 && glyphIndex < goeticlegacy$effectData.length
                ? goeticlegacy$effectData[glyphIndex]
                : GlyphEffectData.NONE;
    }
}
