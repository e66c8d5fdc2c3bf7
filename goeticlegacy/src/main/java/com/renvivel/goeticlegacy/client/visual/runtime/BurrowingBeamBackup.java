/*
 * Direct fallback renderer for the burrowing beam. It loads the filament meshes named by the
 * burrowing_beam effect definition from glTF, and it accepts only layers whose timing, scale,
 * rotation and float bindings it can reproduce. It then draws the meshes itself with each layer's
 * material. prepare must return true before draw, which throws when nothing has been prepared. The
 * meshes are cached against the exact definition instance. Failures go through a shared
 * BurrowingRecovery, which can veto attempts for a tick, and a successful draw marks it healthy
 * again. The meshes list lines up index for index with owner.layers(), and a single BufferBuilder
 * is created lazily and reused for all draws.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.beam.BurrowingRecovery;
import com.renvivel.goeticlegacy.client.visual.material.VisualMaterial;
import com.renvivel.goeticlegacy.client.visual.material.VisualParameterSet;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec2;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lytharalab.gfbs.gltf.api.io.GltfLoader;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfMesh;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;

public final class BurrowingBeamBackup {
    /**
     * Per vertex, positions holds three floats and uv holds two. A null indices array means the
     * vertices are read in order.
     */
    private record Mesh(float[] positions, float[] uv, int[] indices) { }
    /**
     * Definition the cached meshes were built from; null means prepare has not succeeded since the
     * last clear.
     */
    private static EffectDefinition owner;
    private static List<Mesh> meshes = List.of();
    private static final BurrowingRecovery retry = new BurrowingRecovery();
    private static BufferBuilder builder;

    private BurrowingBeamBackup() { }

    public static void clear() { owner = null; meshes = List.of(); retry.healthy(); }

    /**
     * Returns false without trying when the mesh shader is unavailable or the retry tracker
     * refuses this tick. It returns true at once when the required definition is the same instance
     * as owner.
     */
    public static boolean prepare(long tick) {
        if (EffectShaders.mesh == null || !retry.canAttempt(tick)) return false;
        try {
            EffectDefinition definition = EffectResources.require(EffectResources.location("goeticlegacy:burrowing_beam"));
            if (owner == definition) return true;
            // Layers naming the same mesh location share one Mesh, so each file is loaded once per
            // prepare.
            Map<ResourceLocation, Mesh> loaded = new HashMap<>();
            List<Mesh> next = new ArrayList<>();
            for (EffectDefinition.Layer layer : definition.layers()) {
                validate(layer);
                Mesh mesh = loaded.get(layer.mesh());
                if (mesh == null) {
                    GltfAsset asset = GltfLoader.load(layer.mesh(), id -> Minecraft.m_91087_().m_91098_().m_215595_(id));
                    if (asset.meshes().size() != 1 || asset.meshes().get(0).primitives().size() != 1) throw new IllegalArgumentException("Backup requires one static filament primitive");
                    GltfPrimitive primitive = asset.meshes().get(0).primitives().get(0);
                    float[] positions = primitive.positions(), uv = primitive.texCoords0();
                    int[] indices = primitive.indices();
                    // Non-indexed primitives draw their vertices in order, so vertexCount is the
                    // number of vertices emitted.
                    int count = indices == null ? primitive.vertexCount() : indices.length;
                    // For example, a quad with 4 vertices needs 12 position floats and 8 uv
                    // floats, and 6 indices give count 6, which passes. A count of 4 would fail
                    // the multiple-of-three check.
                    if (positions.length != primitive.vertexCount() * 3 || uv == null || uv.length != primitive.vertexCount() * 2 || count == 0 || count > 196_608 || count % 3 != 0) throw new IllegalArgumentException("Invalid bounded filament geometry");
                    mesh = new Mesh(positions, uv, indices);
                    loaded.put(layer.mesh(), mesh);
                }
                next.add(mesh);
            }
            // owner and meshes are assigned only after every layer has loaded, so a failure
            // partway through leaves the previous cache intact.
            meshes = List.copyOf(next);
            owner = definition;
            return true;
        } catch (Exception | LinkageError e) {
            failed(tick, e);
            return false;
        }
    }

    /**
     * Rejects any layer the direct draw cannot reproduce: another mesh, non-inherited timing, Z
     * scale not driven by "length", any rotation, or a scale curve that is not flat 1 over
     * normalized age. Float bindings are limited to the external names and curve inputs that
     * parameters() maps.
     */
    static void validate(EffectDefinition.Layer layer) {
        if (!layer.mesh().equals(EffectResources.location("goeticlegacy:models/visual/burrowing_filament.glb"))
            || !layer.timing().equals(LayerTiming.INHERIT)
            || !layer.scaleZParameter().equals("length")
            || !layer.rotation().external().isEmpty()
            || layer.rotation().value() != 0F
            || !layer.scaleCurveInput().equals("$normalizedAge")
            || Arrays.stream(toDouble(layer.scale().points())).anyMatch(v -> v != 1D)) {
            throw new IllegalArgumentException("Unsupported authored beam geometry; retain original renderer");
        }
        for (EffectDefinition.FloatBinding binding : layer.floats()) {
            if (!Set.of("", "progress", "$age").contains(binding.external())
                || !Set.of("$age", "$normalizedAge").contains(binding.curveInput())) {
                throw new IllegalArgumentException("Unsupported authored beam clock: " + binding.external());
            }
        }
    }

    /**
     * Widens the values so Arrays.stream can check them, since it has no float overload.
     */
    private static double[] toDouble(float[] values) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) result[i] = values[i];
        return result;
    }

    /**
     * The warning is logged only while retry.canAttempt(tick) still holds, checked before
     * retry.failed(tick) records the failure.
     */
    public static void failed(long tick, Throwable error) {
        if (retry.canAttempt(tick)) LogUtils.getLogger()
            .warn("Player burrowing direct backup unavailable; retaining Goety beam, retry scheduled", error);
        retry.failed(tick);
    }

    public static void draw(WorldVisualFrame frame, VisualTransform root, float length, float charge, float seconds) {
        if (owner == null || EffectShaders.mesh == null) throw new IllegalStateException("Backup not prepared");
        // Material bindings may replace EffectShaders.materialState, so the previous value is
        // restored in the outer finally.
        Runnable previous = EffectShaders.materialState;
        try (EffectRenderState ignored = new EffectRenderState()) {
            PoseStack stack = RenderSystem.getModelViewStack();
            // The model-view stack is pushed before being changed and popped and reapplied in
            // finally, because each pose below carries the full view transform from frame.view().
            stack.m_85836_();
            try {
                stack.m_166856_();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.getProjectionMatrix().set(frame.projection());
                for (int i = 0; i < owner.layers().size(); i++) {
                    EffectDefinition.Layer layer = owner.layers().get(i);
                    VisualParameterSet values = parameters(layer, charge, seconds, owner.lifetimeTicks());
                    try (VisualMaterial.Binding binding = layer.material().bindDirect(values)) {
                        RenderType type = binding.renderType();
                        try {
                            type.m_110185_();
                            // The pose is view, then the root offset from the camera, root
                            // rotation, layer offset, layer rotation and layer scale, with Z also
                            // scaled by length. For example, scaleZ 1 and length 12 stretch the
                            // filament twelvefold along Z. Using camera-relative offsets keeps the
                            // float values small.
                            Matrix4f pose = new Matrix4f(frame.view())
                                .translate((float) (root.x() - frame.cameraX()), (float) (root.y() - frame.cameraY()), (float) (root.z() - frame.cameraZ()))
                                .rotate(new Quaternionf(root.rotationX(), root.rotationY(), root.rotationZ(), root.rotationW()))
                                .translate((float) layer.transform().x(), (float) layer.transform().y(), (float) layer.transform().z())
                                .rotate(new Quaternionf(layer.transform().rotationX(), layer.transform().rotationY(), layer.transform().rotationZ(), layer.transform().rotationW()))
                                .scale(layer.transform().scaleX(), layer.transform().scaleY(), layer.transform().scaleZ() * length);
                            drawMesh(meshes.get(i), pose);
                        } finally { type.m_110188_(); }
                    }
                }
                // Reached only after every layer has drawn without throwing.
                retry.healthy();
            } finally { stack.m_85849_(); RenderSystem.applyModelViewMatrix(); }
        } finally { EffectShaders.materialState = previous; }
    }

    static VisualParameterSet parameters(EffectDefinition.Layer layer, float charge, float seconds, int lifetime) {
        // Normalized age is seconds converted to ticks over the lifetime, clamped to [0,1]. For
        // example, 1.5 s with a lifetime of 60 gives 30 / 60 = 0.5.
        float age = Math.max(0F, Math.min(1F, seconds * 20F / lifetime));
        VisualParameterSet values = layer.material().parameters().set(layer.sampler(), layer.texture());
        for (EffectDefinition.FloatBinding binding : layer.floats()) {
            float value = switch (binding.external()) {
                case "progress" -> charge;
                case "$age" -> seconds;
                default -> binding.value();
            };
            float input = binding.curveInput().equals("$age") ? seconds : age;
            // The retire curve is sampled at 0, so the beam is always shaded as not yet retiring.
            values.set(binding.uniform(), value * binding.curve().sample(input) * binding.retireCurve().sample(0F));
        }
        for (EffectDefinition.VectorBinding binding : layer.vectors()) values.set(binding.uniform(), binding.value());
        // Each component of a 2D value is scaled by the same curve sample at normalized age.
        for (EffectDefinition.Vector2Binding binding : layer.vectors2()) {
            values.set(binding.uniform(), new VisualVec2(
                binding.value().x() * binding.curve().sample(age),
                binding.value().y() * binding.curve().sample(age)));
        }
        return values;
    }

    private static void drawMesh(Mesh mesh, Matrix4f pose) {
        if (builder == null) builder = new BufferBuilder(65_536);
        try {
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85812_);
            // Same count rule as in prepare: the index count, or one entry per position triple
            // when indices is null.
            int count = mesh.indices == null ? mesh.positions.length / 3 : mesh.indices.length;
            for (int i = 0; i < count; i++) {
                int vertex = mesh.indices == null ? i : mesh.indices[i];
                // 15728880 is the packed full-bright light value
                builder.m_252986_(pose, mesh.positions[vertex * 3], mesh.positions[vertex * 3 + 1], mesh.positions[vertex * 3 + 2])
                    .m_6122_(255, 255, 255, 255).m_7421_(mesh.uv[vertex * 2], mesh.uv[vertex * 2 + 1]).m_86008_(0).m_85969_(15728880)
                    .m_5601_(0F, 1F, 0F).m_5752_();
            }
            BufferUploader.m_231202_(builder.m_231175_());
        } catch (RuntimeException e) {
            // The shared builder is reset before the exception propagates, so the next drawMesh
            // can begin a new batch on it.
            builder.m_85730_();
            throw e;
        }
    }
}
