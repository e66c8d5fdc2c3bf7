// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.client.GltfRenderContext (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

import net.minecraft.client.renderer.culling.Frustum;
import org.joml.Matrix4f;

/** The camera of a world render pass. */
public record GltfRenderContext(Matrix4f projection, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
}
