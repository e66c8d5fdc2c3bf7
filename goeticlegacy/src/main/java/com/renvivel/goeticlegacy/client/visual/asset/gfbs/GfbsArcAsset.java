/*
 * Wraps a procedural arc's built mesh as a minimal in-memory glTF asset containing one triangle
 * primitive, one mesh, one node named arc, one scene and the default material.
 */
package com.renvivel.goeticlegacy.client.visual.asset.gfbs;

import com.renvivel.goeticlegacy.client.visual.runtime.ArcGeometry;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfMaterial;
import org.lytharalab.gfbs.gltf.api.model.GltfMesh;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;
import org.lytharalab.gfbs.gltf.api.model.GltfScene;
import org.lytharalab.gfbs.gltf.api.model.PrimitiveMode;

public final class GfbsArcAsset {
    private GfbsArcAsset() {}

    public static GltfAsset create(ResourceLocation id, ArcGeometry arc) {
        ArcGeometry.Mesh mesh = arc.build();
        // The vertex count is taken from arc.vertexCount(), separately from the arrays returned by
        // build().
        GltfPrimitive primitive = new GltfPrimitive(PrimitiveMode.TRIANGLES, 0, arc.vertexCount(),
                mesh.positions(), mesh.normals(), null, mesh.uv(), null, mesh.colors(), null, null,
                mesh.indices(), List.of());
        GltfNode node = new GltfNode("arc", -1, new int[0], new int[] {0},
                -1, null, null, null, null, null);
        // Every index reference here is 0 because the asset holds exactly one node, one mesh and
        // one material. All remaining lists are empty.
        return new GltfAsset(id, List.of(new GltfScene("arc", new int[] {0})), List.of(node),
                List.of(new GltfMesh("arc", List.of(primitive), null)),
                List.of(GltfMaterial.defaultMaterial()), List.of(), List.of(), List.of(), List.of(), List.of());
    }
}
