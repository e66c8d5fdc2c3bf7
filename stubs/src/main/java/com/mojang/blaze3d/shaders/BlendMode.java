// Stand-in for com.mojang.blaze3d.shaders.BlendMode (host/library type; only what the mod uses).
package com.mojang.blaze3d.shaders;

public class BlendMode {
}
