/*
 * Turns a MeshAssembly into an in-memory glTF asset with one node and one single-primitive mesh
 * per part. Every node is listed as a root of a single scene named assembly, and all of them share
 * the default material.
 */
package com.renvivel.goeticlegacy.client.visual.asset.gfbs;

import com.renvivel.goeticlegacy.client.visual.runtime.MeshAssembly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfMaterial;
import org.lytharalab.gfbs.gltf.api.model.GltfMesh;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;
import org.lytharalab.gfbs.gltf.api.model.GltfScene;
import org.lytharalab.gfbs.gltf.api.model.PrimitiveMode;

public final class GfbsAssemblyAsset {
    private GfbsAssemblyAsset() {}

    public static GltfAsset create(ResourceLocation id, MeshAssembly assembly) {
        ArrayList<GltfNode> nodes = new ArrayList<>();
        ArrayList<GltfMesh> meshes = new ArrayList<>();
        int[] roots = new int[assembly.parts().size()];
        for (MeshAssembly.Part p : assembly.parts()) {
            // index is read before either list grows, so node i and mesh i share an index and
            // roots ends up as 0, 1, …, n-1. With no parts, the scene has no roots.
            int index = nodes.size();
            roots[index] = index;
            // Positions hold three floats per vertex, so 36 floats give a count of 12.
            int count = p.positions().length / 3;
            GltfPrimitive primitive = new GltfPrimitive(PrimitiveMode.TRIANGLES, 0, count,
                    p.positions(), p.normals(), null, p.uv(), null, p.colors(), null, null, p.indices(), List.of());
            nodes.add(new GltfNode(p.name(), -1, new int[0], new int[] {index}, -1, null, null, null, null, null));
            meshes.add(new GltfMesh(p.name(), List.of(primitive), null));
        }
        return new GltfAsset(id, List.of(new GltfScene("assembly", roots)), nodes, meshes,
                List.of(GltfMaterial.defaultMaterial()), List.of(), List.of(), List.of(), List.of(), List.of());
    }
}
