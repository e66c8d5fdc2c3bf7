// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (host/library type; only what the mod uses).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
