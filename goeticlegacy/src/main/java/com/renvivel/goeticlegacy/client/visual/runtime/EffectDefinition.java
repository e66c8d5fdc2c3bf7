/*
 * Defines an effect as immutable data and turns each layer into a world visual that reads its live
 * state from an EffectInstance. preload loads every distinct layer mesh through the asset backend
 * and releases the handles again. Layer.object builds the visual. Its update callback calls apply
 * every frame. apply combines the runtime prefab transform with the layer's own transform,
 * animated rotation and scale curves, then writes each uniform binding from runtime parameters or
 * a built-in source.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.renvivel.goeticlegacy.client.visual.api.VisualHandle;
import com.renvivel.goeticlegacy.client.visual.api.VisualObject;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetBackend;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetHandle;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetInstance;
import com.renvivel.goeticlegacy.client.visual.material.VisualMaterial;
import com.renvivel.goeticlegacy.client.visual.material.VisualParameter;
import com.renvivel.goeticlegacy.client.visual.material.VisualParameterSet;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec2;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;
import com.renvivel.goeticlegacy.client.visual.node.VisualNodeHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Immutable authored model for one effect: a lifetime, one to eight mesh layers and a budget group.
 */
public record EffectDefinition(
        ResourceLocation id,
        int lifetimeTicks,
        List<Layer> layers,
        String budgetGroup) {
    /**
     * Constructs an effect from authored mesh/material/binding layers.
     *
     * <p>The layer list is copied, so a definition never changes after construction.
     */
    public EffectDefinition {
        // A null layer list, or a null element in it, is rejected by List.copyOf on the next
        // lines.
        Objects.requireNonNull(id); Objects.requireNonNull(budgetGroup);
        if (lifetimeTicks <= 0) throw new IllegalArgumentException("lifetimeTicks must be positive");
        // The size check runs on the copy, so later changes to the caller's list cannot get past
        // it.
        layers = List.copyOf(layers);
        if (layers.isEmpty() || layers.size() > 8) throw new IllegalArgumentException("Expected 1..8 mesh layers");
    }

    /**
     * Delegates with an empty budget group.
     */
    public EffectDefinition(ResourceLocation id, int lifetimeTicks, List<Layer> layers) {
        this(id, lifetimeTicks, layers, "");
    }

    /** Duplicate source meshes are loaded once for the complete layer list. */
    public CompletableFuture<Void> preload(VisualAssetBackend assets) {
        // distinct relies on ResourceLocation equality, so two layers naming the same mesh issue
        // only one load.
        CompletableFuture<?>[] loads = layers.stream().map(Layer::mesh).distinct().map(mesh -> {
            try {
            // A load that throws synchronously becomes a failed future, so allOf still sees every
            // mesh and completes exceptionally.
            VisualAssetHandle handle = assets.load(mesh);
            // whenComplete closes the handle whether loading succeeded or failed and passes the
            // original outcome through.
            return handle.ready().whenComplete((value, error) -> handle.close());
            } catch (RuntimeException error) { return CompletableFuture.<VisualAssetInstance>failedFuture(error); }
        }).toArray(CompletableFuture[]::new);
        // The combined future completes after every load finishes, and exceptionally if any of
        // them failed.
        return CompletableFuture.allOf(loads);
    }

    /**
     * @param external parameter name or $age, $normalizedAge, $retire, $layerAge, $chargeClock
     * @param curve sampled at the value of {@code curveInput}; multiplies the evaluated external
     * @param retireCurve sampled at the retire progress
     */
    public record FloatBinding(VisualParameter<Float> uniform, float value, String external,
                               ScalarCurve curve, String curveInput, ScalarCurve retireCurve) {
        /**
         * Uses the same defaults as the short Layer constructor: the curve is sampled at the
         * normalized age and the retire curve is ScalarCurve.linear(1, 1).
         */
        public FloatBinding(VisualParameter<Float> uniform, float value, String external, ScalarCurve curve) {
            this(uniform, value, external, curve, "$normalizedAge", ScalarCurve.linear(1, 1));
        }
    }
    /** No curve; {@code value} is the fallback for the external vector parameter. */
    public record VectorBinding(VisualParameter<VisualVec3> uniform, VisualVec3 value, String external) {}
    /** Both components are scaled by {@code curve} sampled at the normalized age. */
    public record Vector2Binding(VisualParameter<VisualVec2> uniform, VisualVec2 value,
                                 String external, ScalarCurve curve) {}
    /**
     * One mesh with its material, texture sampler, local transform, scale curve, rotation, timing
     * and the uniform bindings driven each frame.
     */
    public record Layer(ResourceLocation mesh, VisualMaterial material,
                        VisualParameter<ResourceLocation> sampler, ResourceLocation texture,
                        VisualTransform transform, String scaleZParameter, ScalarCurve scale,
                        List<FloatBinding> floats, List<VectorBinding> vectors,
                        List<Vector2Binding> vectors2, LayerRotation rotation,
                        LayerTiming timing, String scaleCurveInput,
                        ScalarCurve retireScaleCurve) {
        /**
         * Copies the binding lists, so a null list or a null binding fails here.
         */
        public Layer {
            floats = List.copyOf(floats);
            vectors = List.copyOf(vectors);
            vectors2 = List.copyOf(vectors2);
        }
        public Layer(ResourceLocation mesh, VisualMaterial material,
                     VisualParameter<ResourceLocation> sampler, ResourceLocation texture,
                     VisualTransform transform, String scaleZParameter, ScalarCurve scale,
                     List<FloatBinding> floats, List<VectorBinding> vectors,
                     List<Vector2Binding> vectors2, LayerRotation rotation) {
            // Defaults to inherited timing, a scale curve sampled at the normalized age and
            // ScalarCurve.linear(1, 1) as the retire scale curve.
            this(mesh, material, sampler, texture, transform, scaleZParameter, scale, floats, vectors,
                    vectors2, rotation, LayerTiming.INHERIT, "$normalizedAge", ScalarCurve.linear(1, 1));
        }
        public Layer(ResourceLocation mesh, VisualMaterial material,
                     VisualParameter<ResourceLocation> sampler, ResourceLocation texture,
                     VisualTransform transform, String scaleZParameter, ScalarCurve scale,
                     List<FloatBinding> floats, List<VectorBinding> vectors) {
            // Builds a layer with no 2D bindings and no rotation.
            this(mesh, material, sampler, texture, transform, scaleZParameter, scale, floats, vectors,
                    List.of(), LayerRotation.NONE);
        }
        VisualObject object(EffectInstance playback) {
        // The initial parameter set holds the texture and every binding's authored value, so the
        // first frame renders before apply has run.
        VisualParameterSet values = material.parameters().set(sampler, texture);
        for (FloatBinding binding : floats) values.set(binding.uniform, binding.value);
        for (VectorBinding binding : vectors) values.set(binding.uniform, binding.value);
        for (Vector2Binding binding : vectors2) values.set(binding.uniform, binding.value);
        // Procedural meshes get an assembly of extra nodes; any other mesh id leaves this null.
        MeshAssembly assembly = ProceduralGeometry.isAssembly(mesh)
                ? ProceduralGeometry.assembly(mesh) : null;
        // Filled in setup and read in update, so the assembly applies to the nodes it bound for
        // this instance.
        ArrayList<VisualNodeHandle> handles =
                new ArrayList<>();
        // A layer is visible only while its timing window is open, retirement has not finished and
        // the runtime scalar "visible:<mesh>" is above zero. That scalar defaults to 1.
        return VisualObject.world(mesh).lifetimeTicks(playback.lifetimeTicks())
                .material(material, values)
                .visible(age -> timing.visible((float) age, playback.lifetimeTicks())
                        && playback.retireProgress((float) age) < 1
                        && playback.parameters().getScalar("visible:" + mesh, 1) > 0)
                .tick(playback::tick)
                .setup(instance -> {
                    // Effects render full-bright, cast no shadows and skip frustum culling.
                    instance.renderOptions()
                            .fullBright(true).castShadows(false).frustumCulling(false);
                    if (assembly != null) handles.addAll(assembly.bind(instance));
                })
                .update((handle, instance, age) -> {
                    // The layer transform and uniforms are written before the assembly updates its
                    // own nodes.
                    apply(handle, playback, age);
                    if (assembly != null) assembly.apply(handles, playback, age);
                }).build();
        }
        void apply(VisualHandle handle, EffectInstance playback, float age) {
        RuntimeParameters input = playback.parameters();
        // The layer's timing decides the normalized age, which may differ from the playback's own
        // normalized age.
        float normalized = timing.normalized(age, playback);
        float retire = playback.retireProgress(age);
        // size is the scale curve at scaleCurveInput times the retire scale curve at the retire
        // progress.
        float size = scale.sample(source(scaleCurveInput, input, age, normalized, retire, 0))
                * retireScaleCurve.sample(retire);
        VisualTransform prefab = input.transform();
        // Normalizing stops a non-unit authored quaternion from distorting the rotation.
        Quaternionf parent = new Quaternionf(
                prefab.rotationX(), prefab.rotationY(), prefab.rotationZ(), prefab.rotationW()).normalize();
        // The layer offset is scaled per axis by the prefab scale, then rotated. For example,
        // layer x=1 with prefab scaleX=2 and identity rotation gives an offset of (2, 0, 0).
        Vector3f offset = parent.transform(new Vector3f(
                (float) transform.x() * prefab.scaleX(), (float) transform.y() * prefab.scaleY(),
                (float) transform.z() * prefab.scaleZ()));
        // The order prefab × layer × animated rotation applies the layer rotation in the prefab's
        // local frame.
        parent.mul(new Quaternionf(
                transform.rotationX(), transform.rotationY(), transform.rotationZ(), transform.rotationW()).normalize());
        parent.mul(rotation.sample(input, age, normalized));
        // Z scale is also multiplied by the runtime scalar named scaleZParameter, which defaults
        // to 1.
        handle.setTransform(new VisualTransform(prefab.x() + offset.x, prefab.y() + offset.y,
                prefab.z() + offset.z, parent.x, parent.y, parent.z, parent.w,
                prefab.scaleX() * transform.scaleX() * size,
                prefab.scaleY() * transform.scaleY() * size,
                prefab.scaleZ() * transform.scaleZ() * size * input.getScalar(scaleZParameter, 1)));
        for (FloatBinding binding : floats) {
            // $chargeClock reads the playback's stateful clock. Other names go through source,
            // with the authored value as the fallback.
            float base = binding.external.equals("$chargeClock")
                    ? playback.chargeClock(age)
                    : source(binding.external, input, age, normalized, retire, binding.value);
            // Unknown or missing curve inputs fall back to 0.
            float independent = source(binding.curveInput, input, age, normalized, retire, 0);
            // Ribbon width follows the absolute X scale, fades by 1 - retire unless a PacketDrain
            // binding already uses $retire, and applies the charge accent. For example, X scale
            // 0.5, retire 0.25 and accent 1 give base × 0.5 × 0.75.
            if (binding.uniform.name().equals("ViewRibbonWidth")) base *=
                    Math.abs(prefab.scaleX() * transform.scaleX() * size)
                    * (floats.stream().anyMatch(candidate -> candidate.uniform.name().equals("PacketDrain")
                    && candidate.external.equals("$retire")) ? 1 : 1 - retire)
                    * playback.chargeAccent(age);
            // The final value is base × curve(curve input) × retire curve(retire progress).
            handle.parameters().set(binding.uniform, base * binding.curve.sample(independent)
                    * binding.retireCurve.sample(retire));
        }
        // Vector bindings use the runtime vector when present, otherwise the authored value.
        for (VectorBinding binding : vectors) handle.parameters().set(
                binding.uniform, input.getVector(binding.external, binding.value));
        for (Vector2Binding binding : vectors2) {
            VisualVec2 authored = input.getVector2(binding.external, binding.value);
            // Unlike float bindings, the 2D curve always samples the normalized age.
            float scale2d = binding.curve.sample(normalized);
            handle.parameters().set(binding.uniform,
                    new VisualVec2(authored.x() * scale2d, authored.y() * scale2d));
        }
        }
        /**
         * Resolves the built-in $ sources; any other name reads a runtime scalar with the given
         * fallback.
         */
        private float source(String name, RuntimeParameters input, float age, float normalized,
                             float retire, float fallback) {
            return switch (name) {
                case "$age" -> age;
                case "$normalizedAge" -> normalized;
                case "$retire" -> retire;
                // Delay ticks convert to seconds at 20 per second. For example, a 10-tick delay at
                // age 1.2 gives 0.7, and results below zero clamp to 0.
                case "$layerAge" -> Math.max(0, age - timing.delayTicks() / 20f);
                default -> input.getScalar(name, fallback);
            };
        }
    }
}
