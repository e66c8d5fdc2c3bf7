/*
 * Gives outside code access to three Font members through Mixin-generated methods: two invokers
 * and one field accessor.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Font.class)
public interface AccessorFont {

    /**
     * With no name given, the invoker targets the method named after its own name without the call
     * prefix, here getFontSet; renderChar below is resolved the same way.
     */
    @Invoker
    FontSet callGetFontSet(ResourceLocation fontLocation);

    @Invoker
    void callRenderChar(
            BakedGlyph glyph,
            boolean bold,
            boolean italic,
            float weightOffset,
            float x,
            float y,
            Matrix4f matrix,
            VertexConsumer vertexConsumer,
            float red,
            float green,
            float blue,
            float alpha,
            int packedLight);

    /**
     * Reads Font's filterFishyGlyphs field, found by the getter name without its get prefix.
     */
    @Accessor
    boolean getFilterFishyGlyphs();
}
