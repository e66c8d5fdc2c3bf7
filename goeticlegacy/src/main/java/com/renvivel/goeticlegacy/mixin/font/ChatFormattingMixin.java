/*
 * Adds six constants to the ChatFormatting enum during its static initialization. Just after
 * $VALUES is assigned, the injected method copies that array six slots longer. It builds each
 * constant through the constructor cast to ChatFormatting and stores it in its ModFontCodes field.
 * Finally it writes the enlarged array back into $VALUES, so values() and anything iterating it
 * also see the new constants.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.renvivel.goeticlegacy.client.font.ModFontCodes;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.ChatFormatting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import sun.misc.Unsafe;

@Mixin(value = ChatFormatting.class, priority = 2000)
public class ChatFormattingMixin {

    /**
     * Matches ChatFormatting's enum constructor, with the constant name and ordinal first. Once
     * merged into the target, new ChatFormattingMixin(...) creates ChatFormatting instances, and
     * the throwing body only signals that this merge did not take place.
     */
    ChatFormattingMixin(String id, int ordinal, String name, char code, int colorIndex, Integer colorValue) {
        throw new AssertionError("Mixin failed");
    }

    /**
     * shift AFTER places the call just after $VALUES is stored, so reading the field returns the
     * fully built vanilla array.
     */
    @Inject(
            at = @At(value = "FIELD", shift = At.Shift.AFTER, target = "Lnet/minecraft/ChatFormatting;$VALUES:[Lnet/minecraft/ChatFormatting;"),
            method = "<clinit>"
    )
    private static void addCustomFormattings(CallbackInfo ci) {
        try {
            Field valuesField = ChatFormatting.class.getDeclaredField("$VALUES");
            ChatFormatting[] oldValues = (ChatFormatting[]) valuesField.get(null);
            ChatFormatting[] newValues = Arrays.copyOf(oldValues, oldValues.length + 6);

            // Ordinals continue from the old length, so each new constant's ordinal equals its
            // index in newValues. For example, with 22 existing constants the new ones get
            // ordinals 22 to 27.
            int i = oldValues.length;
            ModFontCodes.GRADIENT  = (ChatFormatting)(Object) new ChatFormattingMixin("GRADIENT",  i,     "GRADIENT",  'g', 50, 0x66FF88);
            newValues[i] = ModFontCodes.GRADIENT;

            ModFontCodes.NEON      = (ChatFormatting)(Object) new ChatFormattingMixin("NEON",      i + 1, "NEON",      'h', 51, 0x88FF88);
            newValues[i + 1] = ModFontCodes.NEON;

            ModFontCodes.PULSE     = (ChatFormatting)(Object) new ChatFormattingMixin("PULSE",     i + 2, "PULSE",     'p', 52, 0xFF6600);
            newValues[i + 2] = ModFontCodes.PULSE;

            ModFontCodes.TYPEWRITER = (ChatFormatting)(Object) new ChatFormattingMixin("TYPEWRITER", i + 3, "TYPEWRITER", 't', 54, 0x88FFFF);
            newValues[i + 3] = ModFontCodes.TYPEWRITER;

            ModFontCodes.GLITCH     = (ChatFormatting)(Object) new ChatFormattingMixin("GLITCH",     i + 4, "GLITCH",     'z', 53, 0xFF66FF);
            newValues[i + 4] = ModFontCodes.GLITCH;

            ModFontCodes.BREATH     = (ChatFormatting)(Object) new ChatFormattingMixin("BREATH",     i + 5, "BREATH",     'v', 55, 0x33FF33);
            newValues[i + 5] = ModFontCodes.BREATH;

            // $VALUES is static final, so it is overwritten through Unsafe
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            // staticFieldBase and staticFieldOffset locate the static slot, so putObject writes
            // the new array directly even though the field is final.
            Object fieldBase = unsafe.staticFieldBase(valuesField);
            long fieldOffset = unsafe.staticFieldOffset(valuesField);
            unsafe.putObject(fieldBase, fieldOffset, newValues);

        } catch (Exception e) {
            // Rethrowing out of the static initializer makes ChatFormatting fail to initialize
            // instead of loading without the added constants.
            throw new RuntimeException("Failed to inject custom ChatFormatting values", e);
        }
    }
}
