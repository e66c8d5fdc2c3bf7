/*
 * Reads the geometry for every sculpture kind from one JSON resource on each resource reload and
 * serves it by kind to the renderers. A reload builds a fresh map and publishes it through the
 * volatile field only after all seven kinds parse and pass their checks. Any failure is rethrown
 * and leaves the previous map in place. Each Mesh writes its stored quads straight into a vertex
 * consumer in white.
 */
package com.renvivel.goeticlegacy.client.sculpture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class SculptureMeshes implements ResourceManagerReloadListener {
    public static final SculptureMeshes INSTANCE = new SculptureMeshes();
    /**
     * Empty until the first reload, so get throws for every kind before then; it is replaced whole
     * and never changed in place, so readers see either the old map or the new one.
     */
    private volatile Map<String, Mesh> meshes = Map.of();

    public record Mesh(float height, float itemSpan, List<float[]> quads) {
        // Each quad: normal (3 floats), then four vertices of x, y, z, u, v
        public void draw(PoseStack pose, VertexConsumer vertices, int light, int overlay) {
            var entry = pose.m_85850_();
            // v takes the values 3, 8, 13 and 18, which are the four five-float vertices after the
            // three normal floats, ending at index 22.
            for (float[] q : quads) for (int v = 3; v < 23; v += 5) {
                // The position goes through the entry's pose matrix and the normal through its
                // normal matrix, and all four vertices of a quad share the normal q[0], q[1],
                // q[2].
                vertices.m_252986_(entry.m_252922_(), q[v], q[v + 1], q[v + 2]).m_6122_(255, 255, 255, 255)
                        .m_7421_(q[v + 3], q[v + 4]).m_86008_(overlay).m_85969_(light)
                        .m_252939_(entry.m_252943_(), q[0], q[1], q[2]).m_5752_();
            }
        }
    }

    private SculptureMeshes() {
    }

    public static Mesh get(String kind) {
        Mesh mesh = INSTANCE.meshes.get(kind);
        // Reached when no reload has succeeded yet or when the kind is not one of the seven names
        // the reload reads.
        if (mesh == null) throw new IllegalStateException("Sculpture mesh not loaded: " + kind);
        return mesh;
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        Map<String, Mesh> next = new HashMap<>();
        try (var reader = manager.m_215593_(new ResourceLocation("goeticlegacy", "sculptures/geometry.json")).m_215508_()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Only these seven kinds are read; a kind that is missing from the file makes the
            // lines below throw, which fails the whole reload.
            for (String kind : List.of("gargoyle", "necromancer", "sage", "gargoyle_original", "necromancer_original", "necromancer_original_large", "sage_original_large")) {
                JsonObject data = root.getAsJsonObject(kind);
                JsonArray array = data.getAsJsonArray("quads");
                // The cap of 2048 quads per kind limits one draw call to at most 8192 vertices.
                if (array.size() > 2048) throw new IllegalArgumentException("Sculpture mesh too large");
                List<float[]> quads = new ArrayList<>();
                for (JsonElement element : array) {
                    JsonArray values = element.getAsJsonArray();
                    // Exactly 23 values are required: 3 for the normal plus 4 vertices of 5
                    // floats.
                    if (values.size() != 23) throw new IllegalArgumentException("Malformed sculpture quad");
                    float[] quad = new float[23];
                    for (int i = 0; i < quad.length; i++) {
                        quad[i] = values.get(i).getAsFloat();
                        if (!Float.isFinite(quad[i])) throw new IllegalArgumentException("Nonfinite sculpture vertex");
                    }
                    quads.add(quad);
                }
                // A missing itemSpan defaults to 7.1, but height has no default, so a missing
                // height fails the reload.
                float itemSpan = data.has("itemSpan") ? data.get("itemSpan").getAsFloat() : 7.1F;
                if (!Float.isFinite(itemSpan) || itemSpan <= 0.0F) throw new IllegalArgumentException("Invalid sculpture item span");
                next.put(kind, new Mesh(data.get("height").getAsFloat(), itemSpan, List.copyOf(quads)));
            }
            // Reached only after every kind succeeds; the copies make both the map and each quad
            // list unmodifiable.
            meshes = Map.copyOf(next);
        } catch (Exception failure) {
            // Any exception from opening, reading, parsing or checking the file is wrapped in a
            // single IllegalStateException.
            throw new IllegalStateException("Cannot reload sculpture geometry", failure);
        }
    }
}
