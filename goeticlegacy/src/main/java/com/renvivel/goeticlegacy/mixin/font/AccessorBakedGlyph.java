/*
 * Exposes BakedGlyph's renderTypes field through a getter, so callers can read a glyph's
 * GlyphRenderTypes.
 */
package com.renvivel.goeticlegacy.mixin.font;

import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BakedGlyph.class)
public interface AccessorBakedGlyph {

    @Accessor("renderTypes")
    GlyphRenderTypes goeticlegacy$getRenderTypes();
}
