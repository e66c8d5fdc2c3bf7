// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.client.GltfRenderer (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

import com.mojang.blaze3d.vertex.PoseStack;

/** Draws instances; drawing does nothing in the stand-in. */
public final class GltfRenderer {
    private GltfRenderer() {
    }

    public static void render(GltfInstance instance, PoseStack poseStack, int packedLight, int packedOverlay) {
    }

    public static void render(GltfInstance instance, PoseStack poseStack, int packedLight, int packedOverlay,
            GltfRenderContext context) {
    }
}
