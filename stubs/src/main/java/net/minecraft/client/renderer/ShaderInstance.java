// Stand-in for net.minecraft.client.renderer.ShaderInstance (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public interface ShaderInstance {
}
