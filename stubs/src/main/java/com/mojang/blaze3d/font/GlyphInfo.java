// Stand-in for com.mojang.blaze3d.font.GlyphInfo (host/library type; only what the mod uses).
package com.mojang.blaze3d.font;

public class GlyphInfo {
}
