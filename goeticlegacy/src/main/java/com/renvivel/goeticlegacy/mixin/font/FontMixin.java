/*
 * Intercepts Font's string, component and sequence draws and three of its width overloads, so that
 * text carrying the font-effect protocol is parsed by FontEffectParser first. When parsing finds
 * effects, the draw is replaced by drawParsed, which re-enters the Font draw with the parsed
 * sequence inside an effect-active FontTemporalContext line scope. In that case the width is
 * instead measured on the parsed sequence. A thread-local flag marks a draw already in progress,
 * so the draw injectors do not parse the same text twice. Text without effects falls through to
 * the vanilla method.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.renvivel.goeticlegacy.client.font.FontEffectParser;
import com.renvivel.goeticlegacy.client.font.FontEffectParser.Parsed;
import com.renvivel.goeticlegacy.client.font.FontTemporalContext;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.StringDecomposer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Font.class, priority = 500)
public abstract class FontMixin {

    /**
     * Per-thread guard so that a draw issued by drawParsed is not parsed again; it starts as false
     * and is cleared in drawParsed's finally block.
     */
    @Unique
    private static final ThreadLocal<Boolean> goeticlegacy$parsing = ThreadLocal.withInitial(() -> false);

    @Inject(
            method = "drawInBatch(Ljava/lang/String;FFIZLorg/joml/Matrix4f;Lnet/minecraft/client/renderer/"
                    + "MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;IIZ)I",
            at = @At("HEAD"),
            cancellable = true)
    private void goeticlegacy$parseString(
            String text,
            float x,
            float y,
            int color,
            boolean dropShadow,
            Matrix4f matrix,
            MultiBufferSource bufferSource,
            Font.DisplayMode mode,
            int backgroundColor,
            int packedLight,
            boolean mirror,
            CallbackInfoReturnable<Integer> cir) {
        // mayContainProtocol is a cheap pre-check on the raw string; once it passes, the parsed
        // result is drawn even if it has no effects, unlike the component and sequence paths,
        // which check hasEffects.
        if (goeticlegacy$parsing.get() || !FontEffectParser.mayContainProtocol(text)) {
            return;
        }
        Parsed parsed = FontEffectParser.parse(text, Style.f_131099_);
        cir.setReturnValue(goeticlegacy$drawParsed(
                parsed.sequence(),
                x,
                y,
                color,
                dropShadow,
                matrix,
                bufferSource,
                mode,
                backgroundColor,
                packedLight));
    }

    @Inject(method = "width(Ljava/lang/String;)I", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$measureString(String text, CallbackInfoReturnable<Integer> cir) {
        // Uses the same pre-check as the string draw; any string that passes is measured in its
        // parsed form, with or without effects.
        if (!FontEffectParser.mayContainProtocol(text)) return;
        Parsed parsed = FontEffectParser.parse(text, Style.f_131099_);
        cir.setReturnValue(goeticlegacy$measure(parsed.sequence()));
    }

    @Inject(
            method = "width(Lnet/minecraft/network/chat/FormattedText;)I",
            at = @At("HEAD"),
            cancellable = true)
    private void goeticlegacy$measureFormatted(FormattedText text, CallbackInfoReturnable<Integer> cir) {
        // A FormattedText is not a FormattedCharSequence, so this lambda walks it through
        // StringDecomposer with Style.f_131099_ on demand, letting the same parser handle it.
        FormattedCharSequence sequence =
                sink -> StringDecomposer.m_14328_(text, Style.f_131099_, sink);
        Parsed parsed = FontEffectParser.parse(sequence);
        // Without effects, the vanilla width stands, so ordinary text costs one parse but keeps
        // its usual measurement.
        if (!parsed.hasEffects()) return;
        cir.setReturnValue(goeticlegacy$measure(parsed.sequence()));
    }

    @Inject(
            method = "width(Lnet/minecraft/util/FormattedCharSequence;)I",
            at = @At("HEAD"),
            cancellable = true)
    private void goeticlegacy$measureSequence(FormattedCharSequence text, CallbackInfoReturnable<Integer> cir) {
        Parsed parsed = FontEffectParser.parse(text);
        if (!parsed.hasEffects()) return;
        cir.setReturnValue(goeticlegacy$measure(parsed.sequence()));
    }

    @Inject(
            method = "drawInBatch(Lnet/minecraft/network/chat/Component;FFIZLorg/joml/Matrix4f;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;II)I",
            at = @At("HEAD"),
            cancellable = true)
    private void goeticlegacy$parseComponent(
            Component text,
            float x,
            float y,
            int color,
            boolean dropShadow,
            Matrix4f matrix,
            MultiBufferSource bufferSource,
            Font.DisplayMode mode,
            int backgroundColor,
            int packedLight,
            CallbackInfoReturnable<Integer> cir) {
        if (goeticlegacy$parsing.get()) return;
        // The component is parsed in the sequence form that m_7532_ returns, so component and
        // sequence draws share drawParsed.
        Parsed parsed = FontEffectParser.parse(text.m_7532_());
        if (!parsed.hasEffects()) return;
        cir.setReturnValue(goeticlegacy$drawParsed(
                parsed.sequence(),
                x,
                y,
                color,
                dropShadow,
                matrix,
                bufferSource,
                mode,
                backgroundColor,
                packedLight));
    }

    @Inject(
            method = "drawInBatch(Lnet/minecraft/util/FormattedCharSequence;FFIZLorg/joml/Matrix4f;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;II)I",
            at = @At("HEAD"),
            cancellable = true)
    private void goeticlegacy$parseSequence(
            FormattedCharSequence text,
            float x,
            float y,
            int color,
            boolean dropShadow,
            Matrix4f matrix,
            MultiBufferSource bufferSource,
            Font.DisplayMode mode,
            int backgroundColor,
            int packedLight,
            CallbackInfoReturnable<Integer> cir) {
        if (goeticlegacy$parsing.get()) return;
        Parsed parsed = FontEffectParser.parse(text);
        if (!parsed.hasEffects()) return;
        cir.setReturnValue(goeticlegacy$drawParsed(
                parsed.sequence(),
                x,
                y,
                color,
                dropShadow,
                matrix,
                bufferSource,
                mode,
                backgroundColor,
                packedLight));
    }

    @Unique
    private int goeticlegacy$drawParsed(
            FormattedCharSequence sequence,
            float x,
            float y,
            int color,
            boolean dropShadow,
            Matrix4f matrix,
            MultiBufferSource bufferSource,
            Font.DisplayMode mode,
            int backgroundColor,
            int packedLight) {
        // Set before the nested draw so the draw injectors here return at once for it; the
        // previous effect-render state is saved so that an outer caller's setting is restored
        // rather than forced to false.
        goeticlegacy$parsing.set(true);
        boolean previous = FontTemporalContext.isEffectRenderActive();
        FontTemporalContext.setEffectRenderActive(true);
        // The line scope is opened for the parsed sequence and closed by try-with-resources once
        // the nested m_272191_ draw returns or throws, before the finally block runs.
        try (FontTemporalContext.LineScope ignored = FontTemporalContext.enterLine(sequence)) {
            return ((Font) (Object) this).m_272191_(
                    sequence,
                    x,
                    y,
                    color,
                    dropShadow,
                    matrix,
                    bufferSource,
                    mode,
                    backgroundColor,
                    packedLight);
        } finally {
            FontTemporalContext.setEffectRenderActive(previous);
            // remove() drops this thread's entry, so the next get() yields the initial false
            // again.
            goeticlegacy$parsing.remove();
        }
    }

    @Unique
    private int goeticlegacy$measure(FormattedCharSequence sequence) {
        // Returns the int that Mth.m_14167_ gives for the value m_92865_().m_92336_ reports for
        // the parsed sequence.
        return Mth.m_14167_(((Font) (Object) this).m_92865_().m_92336_(sequence));
    }
}
