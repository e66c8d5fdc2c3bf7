// Stand-in for com.mojang.blaze3d.platform.GlUtil (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

public class GlUtil {
}
