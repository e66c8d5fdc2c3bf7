// Stand-in for net.minecraft.client.renderer.RenderStateShard (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class CullStateShard {
    }
    public static class DepthTestStateShard {
    }
    public static class EmptyTextureStateShard {
    }
    public static class LightmapStateShard {
    }
    public static class OverlayStateShard {
    }
    public static class ShaderStateShard {
    }
    public static class TextureStateShard {
    }
    public static class TransparencyStateShard {
    }
    public static class WriteMaskStateShard {
    }
}
