// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.client.GltfRenderOptions (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

import net.minecraft.client.renderer.RenderType;

/** How an instance is drawn; the settings are kept, drawing does nothing in the stand-in. */
public class GltfRenderOptions {
    private RenderType renderType;
    private LightMode light;
    private boolean frustumCulling;
    private boolean castShadows;

    public GltfRenderOptions renderType(RenderType renderType) {
        this.renderType = renderType;
        return this;
    }

    public GltfRenderOptions light(LightMode light) {
        this.light = light;
        return this;
    }

    public GltfRenderOptions frustumCulling(boolean enabled) {
        this.frustumCulling = enabled;
        return this;
    }

    public GltfRenderOptions castShadows(boolean enabled) {
        this.castShadows = enabled;
        return this;
    }

    public enum LightMode {
        WORLD,
        FULLBRIGHT
    }
}
