/*
 * Loads a glTF asset through the resource provider and keeps only the positions, first UV set and
 * optional index list of its single primitive, rejecting any asset that is not exactly one mesh
 * with one primitive of whole, size-bounded triangles.
 */
package com.renvivel.goeticlegacy.client.visual.asset.gfbs;

import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lytharalab.gfbs.gltf.api.io.GltfLoader;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfMesh;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;

public record GfbsStaticMesh(float[] positions, float[] uv, int[] indices) {
    /** Requires one static filament primitive and fails before accepting a large or malformed backup. */
    public static GfbsStaticMesh load(ResourceLocation id, ResourceProvider resources) throws IOException {
        GltfAsset asset = GltfLoader.load(id, resources::m_215595_);
        // Multi-mesh and multi-primitive assets are refused here with an unchecked exception, not
        // an IOException, so callers must catch both.
        if (asset.meshes().size() != 1 || asset.meshes().get(0).primitives().size() != 1) {
            throw new IllegalArgumentException("Backup requires one static filament primitive");
        }
        GltfPrimitive primitive = asset.meshes().get(0).primitives().get(0);
        float[] positions = primitive.positions();
        float[] uv = primitive.texCoords0();
        int[] indices = primitive.indices();
        int vertices = primitive.vertexCount();
        // A primitive without indices is drawn as a plain vertex list, so its vertex count stands
        // in for the index count; for example, 6 vertices give 2 triangles, while 7 fail the
        // divisible-by-three check.
        int count = indices == null ? vertices : indices.length;
        // Three position floats and two UV floats are required per vertex, and at most 196,608
        // indices (65,536 triangles) are accepted.
        if (positions.length != vertices * 3 || uv == null || uv.length != vertices * 2
            || count == 0 || count > 65_536 * 3 || count % 3 != 0) {
            throw new IllegalArgumentException("Invalid bounded filament geometry");
        }
        return new GfbsStaticMesh(positions, uv, indices);
    }
}
