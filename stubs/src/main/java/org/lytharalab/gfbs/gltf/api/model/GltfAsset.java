// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.model.GltfAsset (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.model;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** A loaded glTF asset. Skins are given as the node indices of their joints. */
public record GltfAsset(ResourceLocation id, List<GltfScene> scenes, List<GltfNode> nodes, List<GltfMesh> meshes,
        List<GltfMaterial> materials, List<ResourceLocation> textures, List<int[]> skins,
        List<GltfAnimation> animations, List<String> extensionsUsed, List<String> extensionsRequired) {
}
