// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget (host/library type; only what the mod uses).
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
