package com.renvivel.goeticlegacy.client.font;

import net.minecraft.resources.ResourceLocation;

/** Atlas metadata attached to baked glyphs. */
public interface GlyphAtlasInfo {
    /** The atlas sampled by this glyph's UVs. */
    ResourceLocation goeticlegacy$getAtlas();

    /** Whether the glyph texture is colored. */
    boolean goeticlegacy$isColored();

    /**
     * The atlas and the colored flag are always set together.
     */
    void goeticlegacy$setAtlas(ResourceLocation atlas, boolean colored);
}
