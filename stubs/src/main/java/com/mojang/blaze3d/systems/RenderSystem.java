// Stand-in for com.mojang.blaze3d.systems.RenderSystem (host/library type; only what the mod uses).
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
