/*
 * Sends Font's string, Component and FormattedCharSequence draw calls and its three width calls
 * through FontEffectParser. Draw hooks hand decoded text to goeticlegacy$drawParsed. That method
 * sets a per-thread guard, marks FontTemporalContext as rendering effects, opens the void-dream
 * and line scopes, and draws through this font's m_272191_. That draw re-enters the sequence hook,
 * where the guard makes it fall through to the unmodified method. Width hooks ignore the guard and
 * only replace the returned width.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.renvivel.goeticlegacy.client.font.FontEffectParser;
import com.renvivel.goeticlegacy.client.font.FontTemporalContext;
import com.renvivel.goeticlegacy.client.font.VoidDreamFontContext;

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

/**
 * Intercepts the three drawing entries and the three measurement entries so text carrying
 * font effect protocol is parsed first, then drawn or measured from the decoded sequence.
 */
@Mixin(value = Font.class, priority = 500)
public abstract class FontMixin {
    /**
     * Per-thread re-entry guard that is true only while goeticlegacy$drawParsed runs. Being a
     * ThreadLocal, it keeps draws on different threads from seeing each other's flag.
     */
    @Unique
    private static final ThreadLocal<Boolean> goeticlegacy$parsing = ThreadLocal.withInitial(() -> false);

    @Inject(method = "drawInBatch(Ljava/lang/String;FFIZLorg/joml/Matrix4f;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;IIZ)I",
            at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$parseString(String text, float x, float y, int color, boolean dropShadow,
                                           Matrix4f matrix, MultiBufferSource source,
                                           Font.DisplayMode mode, int background, int packedLight, boolean bidi,
                                           CallbackInfoReturnable<Integer> cir) {
        // Skips when already inside goeticlegacy$drawParsed, or when the cheap mayContainProtocol
        // check rules the string out. Unlike the other two draw hooks, a string that passes is
        // always taken over, even if parsing finds no effects.
        if (goeticlegacy$parsing.get() || !FontEffectParser.mayContainProtocol(text)) return;
        FontEffectParser.Parsed parsed = FontEffectParser.parse(text, Style.f_131099_);
        cir.setReturnValue(goeticlegacy$drawParsed(parsed.sequence(), x, y, color, dropShadow,
                matrix, source, mode, background, packedLight));
    }

    @Inject(method = "width(Ljava/lang/String;)I", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$measureString(String text, CallbackInfoReturnable<Integer> cir) {
        if (!FontEffectParser.mayContainProtocol(text)) return;
        FontEffectParser.Parsed parsed = FontEffectParser.parse(text, Style.f_131099_);
        cir.setReturnValue(goeticlegacy$measure(parsed.sequence()));
    }

    @Inject(method = "width(Lnet/minecraft/network/chat/FormattedText;)I",
            at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$measureFormatted(FormattedText text, CallbackInfoReturnable<Integer> cir) {
        // The FormattedText becomes a lazy character sequence with base style Style.f_131099_, so
        // one sequence parser serves every non-string input.
        FormattedCharSequence decomposed = sink -> StringDecomposer.m_14328_(text, Style.f_131099_, sink);
        FontEffectParser.Parsed parsed = FontEffectParser.parse(decomposed);
        // Overrides the width only when effects were found; otherwise the vanilla measurement
        // runs.
        if (parsed.hasEffects()) cir.setReturnValue(goeticlegacy$measure(parsed.sequence()));
    }

    @Inject(method = "width(Lnet/minecraft/util/FormattedCharSequence;)I",
            at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$measureSequence(FormattedCharSequence text, CallbackInfoReturnable<Integer> cir) {
        FontEffectParser.Parsed parsed = FontEffectParser.parse(text);
        if (parsed.hasEffects()) cir.setReturnValue(goeticlegacy$measure(parsed.sequence()));
    }

    @Inject(method = "drawInBatch(Lnet/minecraft/network/chat/Component;FFIZLorg/joml/Matrix4f;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;II)I",
            at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$parseComponent(Component text, float x, float y, int color, boolean dropShadow,
                                              Matrix4f matrix, MultiBufferSource source,
                                              Font.DisplayMode mode, int background, int packedLight,
                                              CallbackInfoReturnable<Integer> cir) {
        if (goeticlegacy$parsing.get()) return;
        FontEffectParser.Parsed parsed = FontEffectParser.parse(text.m_7532_());
        if (!parsed.hasEffects()) return;
        cir.setReturnValue(goeticlegacy$drawParsed(parsed.sequence(), x, y, color, dropShadow,
                matrix, source, mode, background, packedLight));
    }

    @Inject(method = "drawInBatch(Lnet/minecraft/util/FormattedCharSequence;FFIZLorg/joml/Matrix4f;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;II)I",
            at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$parseSequence(FormattedCharSequence text, float x, float y, int color,
                                             boolean dropShadow, Matrix4f matrix, MultiBufferSource source,
                                             Font.DisplayMode mode, int background, int packedLight,
                                             CallbackInfoReturnable<Integer> cir) {
        // Without this check, the nested draw would parse the already decoded sequence again and
        // recurse back into goeticlegacy$drawParsed.
        if (goeticlegacy$parsing.get()) return;
        FontEffectParser.Parsed parsed = FontEffectParser.parse(text);
        if (!parsed.hasEffects()) return;
        cir.setReturnValue(goeticlegacy$drawParsed(parsed.sequence(), x, y, color, dropShadow,
                matrix, source, mode, background, packedLight));
    }

    /**
     * Every caller checks the guard first, so it is false on entry and remove() resets it to its
     * initial false. The effect-render flag is instead saved and restored, so an outer effect
     * state survives this draw.
     */
    @Unique
    private int goeticlegacy$drawParsed(FormattedCharSequence sequence, float x, float y, int color,
                                         boolean dropShadow, Matrix4f matrix, MultiBufferSource source,
                                         Font.DisplayMode mode, int background, int packedLight) {
        goeticlegacy$parsing.set(true);
        boolean previous = FontTemporalContext.isEffectRenderActive();
        FontTemporalContext.setEffectRenderActive(true);
        // Both scopes close before the finally block, the line scope first, so the temporal
        // context is still marked active while they close. The width is passed as a Supplier and
        // is only computed if the scope asks for it.
        try (VoidDreamFontContext.Scope dream =
                     VoidDreamFontContext.enter(sequence, x, y, () -> ((Font) (Object) this).m_92724_(sequence));
             FontTemporalContext.LineScope ignored = FontTemporalContext.enterLine(sequence)) {
            return ((Font) (Object) this).m_272191_(sequence, x, y, color, dropShadow,
                    matrix, source, mode, background, packedLight);
        } finally {
            // Runs even when drawing throws, so a failed draw cannot leave later text on this
            // thread stuck in effect mode or skipping its hooks.
            FontTemporalContext.setEffectRenderActive(previous);
            goeticlegacy$parsing.remove();
        }
    }

    @Unique
    private int goeticlegacy$measure(FormattedCharSequence sequence) {
        // Measures the decoded sequence through m_92865_().m_92336_ and converts the float with
        // Mth.m_14167_, so all three width hooks report widths the same way.
        return Mth.m_14167_(((Font) (Object) this).m_92865_().m_92336_(sequence));
    }
}
