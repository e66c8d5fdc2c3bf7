// Stand-in for com.mojang.blaze3d.platform.NativeImage (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

public class NativeImage {
}
