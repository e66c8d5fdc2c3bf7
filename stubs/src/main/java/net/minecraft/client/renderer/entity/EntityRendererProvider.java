// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public static class Context {
    }
}
