/*
 * Adds a code-character field to TextColor and fills it at construction. It does this by matching
 * the color's name against every ChatFormatting constant, including the added ones, so named
 * colors keep their formatting code.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.renvivel.goeticlegacy.common.font.TextColorCode;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.TextColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TextColor.class)
public class TextColorMixin implements TextColorCode {

    @Unique
    private char goeticlegacy$chatCode = ' ';

    @Override
    public char goeticlegacy$getCode() {
        return goeticlegacy$chatCode;
    }

    @Override
    public void goeticlegacy$setCode(char c) {
        goeticlegacy$chatCode = c;
    }

    @Inject(method = "<init>(ILjava/lang/String;)V", at = @At("RETURN"))
    private void onInit(int color, String name, CallbackInfo ci) {
        for (ChatFormatting cf : ChatFormatting.values()) {
            // Calls m_126666_ on each constant and compares the result with name, so the first
            // constant in values() order that matches supplies its m_178510_ character.
            if (cf.m_126666_().equals(name)) {
                this.goeticlegacy$setCode(cf.m_178510_());
                break;
            }
        }
    }
}
