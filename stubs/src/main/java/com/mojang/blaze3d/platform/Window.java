// Stand-in for com.mojang.blaze3d.platform.Window (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

public class Window {
}
