/*
 * Adds an atlas location and a colored flag to every GlyphRenderTypes and fills them in when
 * either factory method returns. Code can then ask which texture a glyph's render types were made
 * for and whether it was a colour or an intensity texture.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.renvivel.goeticlegacy.client.font.GlyphAtlasInfo;

import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GlyphRenderTypes.class)
public class GlyphRenderTypesMixin implements GlyphAtlasInfo {

    /**
     * Null, with colored false, until goeticlegacy$setAtlas is called; within this mixin, only the
     * two factory hooks below call it.
     */
    @Unique
    private ResourceLocation goeticlegacy$atlas;

    @Unique
    private boolean goeticlegacy$colored;

    @Override
    public ResourceLocation goeticlegacy$getAtlas() {
        return this.goeticlegacy$atlas;
    }

    @Override
    public boolean goeticlegacy$isColored() {
        return this.goeticlegacy$colored;
    }

    @Override
    public void goeticlegacy$setAtlas(ResourceLocation atlas, boolean colored) {
        this.goeticlegacy$atlas = atlas;
        this.goeticlegacy$colored = colored;
    }

    /**
     * Runs at RETURN so the built instance exists; the id passed to the factory is stored with
     * colored set to true, while the intensity factory below stores it with false.
     */
    @Inject(
            method = "createForColorTexture",
            at = @At("RETURN"))
    private static void goeticlegacy$colorAtlas(ResourceLocation id,
                                        CallbackInfoReturnable<GlyphRenderTypes> cir) {
        ((GlyphAtlasInfo) cir.getReturnValue()).goeticlegacy$setAtlas(id, true);
    }

    @Inject(
            method = "createForIntensityTexture",
            at = @At("RETURN"))
    private static void goeticlegacy$intensityAtlas(ResourceLocation id,
                                            CallbackInfoReturnable<GlyphRenderTypes> cir) {
        ((GlyphAtlasInfo) cir.getReturnValue()).goeticlegacy$setAtlas(id, false);
    }
}
