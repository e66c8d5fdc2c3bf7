/*
 * Routes two ModernUI ModernStringSplitter methods through FontEffectWrapping. styleAtWidth runs
 * on the sequence returned by forHitTesting. The line-split hook gives
 * FontEffectWrapping.splitLines the first chance at the text and falls back to ModernUI's own
 * split when it declines.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.client.font.FontEffectWrapping;

import java.util.function.BiConsumer;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes ModernUI's string splitter hit-test against the visible glyphs and keep font
 * effects across wrapped lines.
 */
@Pseudo
@Mixin(targets = "icyllis.modernui.mc.text.ModernStringSplitter", remap = false)
public abstract class ModernUIStringSplitterMixin {
    /**
     * WrapMethod wraps the whole method body, so only the content argument changes while width and
     * the original logic stay as they were.
     */
    @WrapMethod(method = "styleAtWidth(Lnet/minecraft/util/FormattedCharSequence;F)Lnet/minecraft/network/chat/Style;",
            remap = false)
    private Style goeticlegacy$hitTestVisibleGlyphs(FormattedCharSequence content, float width,
                                                     Operation<Style> original) {
        return original.call(FontEffectWrapping.forHitTesting(content), width);
    }

    /*
     * Targets both the named and the SRG method name; the split is taken over and the original
     * cancelled only when FontEffectWrapping handled it.
     */
    @Inject(method = {"splitLines(Lnet/minecraft/network/chat/FormattedText;ILnet/minecraft/network/chat/Style;Ljava/util/function/BiConsumer;)V",
                    "m_92393_(Lnet/minecraft/network/chat/FormattedText;ILnet/minecraft/network/chat/Style;Ljava/util/function/BiConsumer;)V"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void goeticlegacy$preserveEffectsAcrossLines(FormattedText content, int maxWidth, Style baseStyle,
                                                          BiConsumer<FormattedText, Boolean> splitifier,
                                                          CallbackInfo ci) {
        // A true result means splitLines already fed the lines to splitifier. Cancelling then
        // keeps ModernUI from splitting and emitting the same text a second time. On false, the
        // original method runs with untouched arguments.
        if (FontEffectWrapping.splitLines((StringSplitter) (Object) this, content, maxWidth, baseStyle, splitifier)) {
            ci.cancel();
        }
    }
}
