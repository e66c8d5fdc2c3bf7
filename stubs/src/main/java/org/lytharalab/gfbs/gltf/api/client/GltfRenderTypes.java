// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.client.GltfRenderTypes (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

import java.util.function.Supplier;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Builds render types for glTF drawing. */
public final class GltfRenderTypes {
    private GltfRenderTypes() {
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    /** Collects the render state of a render type. */
    public static final class Builder {
        private final String name;
        private ResourceLocation texture;
        private Supplier<ShaderInstance> shader;
        private String blend;
        private boolean cull;
        private boolean lightmap;
        private boolean overlay;
        private boolean writeColor;
        private boolean writeDepth;
        private int depthFunction;
        private boolean sortOnUpload;

        private Builder(String name) {
            this.name = name;
        }

        public Builder texture(ResourceLocation texture) {
            this.texture = texture;
            return this;
        }

        public Builder shader(Supplier<ShaderInstance> shader) {
            this.shader = shader;
            return this;
        }

        public Builder translucentBlend() {
            blend = "translucent";
            return this;
        }

        public Builder additiveBlend() {
            blend = "additive";
            return this;
        }

        public Builder noBlend() {
            blend = "none";
            return this;
        }

        public Builder cull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder lightmap(boolean lightmap) {
            this.lightmap = lightmap;
            return this;
        }

        public Builder overlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder writeColor(boolean writeColor) {
            this.writeColor = writeColor;
            return this;
        }

        public Builder writeDepth(boolean writeDepth) {
            this.writeDepth = writeDepth;
            return this;
        }

        public Builder depthFunction(int depthFunction) {
            this.depthFunction = depthFunction;
            return this;
        }

        public Builder sortOnUpload(boolean sortOnUpload) {
            this.sortOnUpload = sortOnUpload;
            return this;
        }

        /** The render type; the stand-in draws nothing and makes none (null). */
        public RenderType build() {
            return null;
        }
    }
}
