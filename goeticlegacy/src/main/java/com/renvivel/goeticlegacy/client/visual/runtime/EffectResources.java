/*
 * Builds the registry of visual-effect definitions from JSON resources and hands each one out by
 * id. On each reload, every effect file is parsed with the material JSON its layers name into an
 * EffectDefinition, and the finished map replaces the old one in a single assignment. The next
 * call to preload after a reload starts an asynchronous preload of every definition on the given
 * backend. Each layer's material keeps a depth and blend runnable that is handed to
 * EffectShaders.materialState whenever its render type is fetched, so the vfx_mesh shader applies
 * that state when it binds.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetBackend;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualRenderTypes;
import com.renvivel.goeticlegacy.client.visual.material.VisualMaterial;
import com.renvivel.goeticlegacy.client.visual.material.VisualParameter;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec2;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL14;

/**
 * Static-only registry; the private constructor stops instantiation.
 */
public final class EffectResources {
    /**
     * Replaced whole by each reload with an immutable map; until the first reload it is empty, so
     * require throws for every id.
     */
    private static Map<ResourceLocation, EffectDefinition> definitions = Map.of();
    /**
     * Set by reload and cleared by the first preload after it, so each loaded set of definitions
     * is preloaded at most once.
     */
    private static boolean preloadPending;

    /**
     * Does not wait for the preloads to finish; a failure in one definition is only logged as a
     * warning and does not stop the others.
     */
    public static void preload(VisualAssetBackend backend) {
        if (!preloadPending) {
            return;
        }
        preloadPending = false;
        definitions.values().forEach(definition -> definition.preload(backend).whenComplete((unused, error) -> {
            if (error != null) {
                LogUtils.getLogger().warn("Could not preload VFX {}; original rendering remains available", definition.id(), error);
            }
        }));
    }

    /**
     * Fails with IllegalArgumentException instead of returning null, so callers need not check for
     * a missing id.
     */
    public static EffectDefinition require(ResourceLocation id) {
        var definition = definitions.get(id);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown VFX definition: " + id);
        }
        return definition;
    }

    /**
     * Returns the key set of the map current at call time; a later reload swaps in a new map and
     * does not change a set already returned.
     */
    public static Set<ResourceLocation> ids() {
        return definitions.keySet();
    }

    /**
     * ProceduralGeometry is cleared before parsing so that geometry parsed from the new files
     * replaces the old. A file that fails to parse is logged and left out, and the other files
     * still load.
     */
    public static void reload(ResourceManager resources) {
        ProceduralGeometry.clear();
        Map<ResourceLocation, EffectDefinition> next = new HashMap<>();
        resources.m_214159_("vfx/effects", id -> id.m_135815_().endsWith(".json")).forEach((path, resource) -> {
            try (Reader reader = resource.m_215508_()) {
                var name = path.m_135815_();
                // strip the "vfx/effects/" prefix and the ".json" suffix
                var id = ResourceLocation.fromNamespaceAndPath(path.m_135827_(), name.substring(12, name.length() - 5));
                next.put(id, parse(id, JsonParser.parseReader(reader).getAsJsonObject(), resources));
            } catch (Exception error) {
                LogUtils.getLogger().error("Invalid VFX definition {}", path, error);
            }
        });
        // Assigned only after every file is parsed, so readers see either the whole old set or the
        // whole new set, never a partial map.
        definitions = Map.copyOf(next);
        preloadPending = true;
    }

    /**
     * Any error in one layer aborts the whole definition. This includes an unreadable material, a
     * shader other than goeticlegacy:vfx_mesh, a missing Alpha or Progress float, a missing Tint
     * vector, or a missing lifetimeTicks.
     */
    static EffectDefinition parse(ResourceLocation id, JsonObject json, ResourceManager resources) throws IOException {
        List<EffectDefinition.Layer> layers = new ArrayList<>();
        for (var element : json.getAsJsonArray("layers")) {
            var layer = element.getAsJsonObject();
            var materialId = location(layer.get("material").getAsString());
            JsonObject data;
            // Each layer reads and parses its material again, so each layer gets its own
            // JsonObject and the defaults added below never leak between layers.
            try (Reader reader = resources.m_215593_(materialId).m_215508_()) {
                data = JsonParser.parseReader(reader).getAsJsonObject();
            }

            var shaderId = location(data.get("shader").getAsString());
            if (!shaderId.equals(location("goeticlegacy:vfx_mesh"))) {
                throw new IllegalArgumentException("Unsupported shader " + shaderId);
            }
            for (var uniform : List.of("Alpha", "Progress")) {
                if (!data.getAsJsonObject("floats").has(uniform)) {
                    throw new IllegalArgumentException("Missing float: " + uniform);
                }
            }
            if (!data.getAsJsonObject("vectors").has("Tint")) {
                throw new IllegalArgumentException("Missing vector: Tint");
            }
            var texture = location(data.get("texture").getAsString());
            VisualParameter<ResourceLocation> sampler = VisualParameter.textureParameter("Sampler0");
            // Memoized so the render type is built on first use and then reused for every later
            // draw of this layer.
            Supplier<RenderType> renderType = Suppliers.memoize(() -> GfbsVisualRenderTypes.effect(materialId.toString(), texture,
                    () -> EffectShaders.mesh, data.get("blend").getAsString(), bool(data, "cull", false),
                    bool(data, "depthTest", true), bool(data, "depthWrite", false)));
            // Reads the material JSON on every run. "opaque" turns blending off, "additive" uses
            // destination factor 1, and any other blend name uses 771.
            Runnable state = () -> {
                RenderSystem.depthMask(bool(data, "depthWrite", false));
                if (bool(data, "depthTest", true)) {
                    RenderSystem.enableDepthTest();
                } else {
                    RenderSystem.disableDepthTest();
                }
                GL14.glBlendEquation(GL14.GL_FUNC_ADD);
                if (data.get("blend").getAsString().equals("opaque")) {
                    RenderSystem.disableBlend();
                } else {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(770, data.get("blend").getAsString().equals("additive") ? 1 : 771);
                }
            };
            var builder = VisualMaterial.builder(materialId.toString(), () -> EffectShaders.mesh)
                    .texture(sampler, 0, t -> { EffectShaders.materialState = state; return renderType.get(); });

            List<EffectDefinition.FloatBinding> floats = new ArrayList<>();
            List<EffectDefinition.VectorBinding> vectors = new ArrayList<>();
            List<EffectDefinition.Vector2Binding> vectors2 = new ArrayList<>();
            // fill in default UV parameters the material does not declare
            if (!data.has("vectors2")) { data.add("vectors2", new JsonObject()); }
            for (var name : List.of("UVScale", "UVOffset", "UVScrollSpeed", "UVRepeat", "UVEdgeFade")) {
                if (!data.getAsJsonObject("vectors2").has(name)) {
                    var value = new JsonObject();
                    var xy = new JsonArray();
                    xy.add(name.equals("UVScale") ? 1 : 0);
                    xy.add(name.equals("UVScale") ? 1 : 0);
                    value.add("value", xy);
                    value.addProperty("external", name);
                    data.getAsJsonObject("vectors2").add(name, value);
                }
            }
            // When the material has no UVTime, it is bound to "$age" with a value of 0.
            if (!data.getAsJsonObject("floats").has("UVTime")) {
                var clock = new JsonObject();
                clock.addProperty("value", 0);
                clock.addProperty("external", "$age");
                data.getAsJsonObject("floats").add("UVTime", clock);
            }
            // Missing optional floats get a plain value with no external: 0.25 for BrightnessFloor
            // and 0 for all others.
            for (var optional : List.of("Whiten", "Flow", "Time", "BrightnessFloor", "PulseMask", "Seed", "PathPacket", "PacketPhase", "PacketRate", "PacketLength", "PacketDrain", "PacketWindow", "CoreEmission", "EnergyHalo", "ViewRibbonWidth")) {
                if (!data.getAsJsonObject("floats").has(optional)) {
                    var defaultValue = new JsonObject();
                    defaultValue.addProperty("value", optional.equals("BrightnessFloor") ? 0.25F : 0.0F);
                    data.getAsJsonObject("floats").add(optional, defaultValue);
                }
            }
            // Every float, declared or defaulted, becomes a uniform. The layer's curves,
            // retireCurves and curveInputs override the material's curve, retireCurve and
            // curveInput, and curveInput falls back to "$normalizedAge". An entry without "value"
            // fails the parse.
            for (var entry : data.getAsJsonObject("floats").entrySet()) {
                VisualParameter<Float> uniform = VisualParameter.floatParameter(entry.getKey());
                builder.parameter(uniform);
                var value = entry.getValue().getAsJsonObject();
                var curve = curve(value, "curve");
                if (layer.has("curves") && layer.getAsJsonObject("curves").has(entry.getKey())) curve = curve(layer.getAsJsonObject("curves"), entry.getKey());
                var retire = layer.has("retireCurves") && layer.getAsJsonObject("retireCurves").has(entry.getKey())
                        ? curve(layer.getAsJsonObject("retireCurves"), entry.getKey()) : curve(value, "retireCurve");
                var curveInput = string(value, "curveInput", "$normalizedAge");
                if (layer.has("curveInputs") && layer.getAsJsonObject("curveInputs").has(entry.getKey())) {
                    curveInput = layer.getAsJsonObject("curveInputs").get(entry.getKey()).getAsString();
                }
                floats.add(new EffectDefinition.FloatBinding(uniform, value.get("value").getAsFloat(), string(value, "external", ""), curve, curveInput, retire));
            }
            // Vec3 values default to (1,1,1), and a value array must have exactly 3 entries. These
            // bindings take no curve.
            for (var entry : data.getAsJsonObject("vectors").entrySet()) {
                VisualParameter<VisualVec3> uniform = VisualParameter.vec3Parameter(entry.getKey());
                builder.parameter(uniform);
                var value = entry.getValue().getAsJsonObject();
                var v = array(value, "value", 3, new float[]{1, 1, 1});
                vectors.add(new EffectDefinition.VectorBinding(uniform, new VisualVec3(v[0], v[1], v[2]), string(value, "external", "")));
            }
            // Vec2 values default to (0,0). Only a layer curve can override the material's curve,
            // and there is no retire curve.
            for (var entry : data.getAsJsonObject("vectors2").entrySet()) {
                VisualParameter<VisualVec2> uniform = VisualParameter.vec2Parameter(entry.getKey());
                builder.parameter(uniform);
                var value = entry.getValue().getAsJsonObject();
                var v = array(value, "value", 2, new float[]{0, 0});
                ScalarCurve c = curve(value, "curve");
                if (layer.has("curves") && layer.getAsJsonObject("curves").has(entry.getKey())) c = curve(layer.getAsJsonObject("curves"), entry.getKey());
                vectors2.add(new EffectDefinition.Vector2Binding(uniform, new VisualVec2(v[0], v[1]), string(value, "external", ""), c));
            }
            // With no transform the layer sits at the origin with rotation (0,0,0,1) and unit
            // scale.
            var transform = layer.has("transform") ? layer.getAsJsonObject("transform") : new JsonObject();
            var pos = array(transform, "position", 3, new float[]{0, 0, 0});
            var rot = array(transform, "rotation", 4, new float[]{0, 0, 0, 1});
            var scale = array(transform, "scale", 3, new float[]{1, 1, 1});
            var rotation = LayerRotation.NONE;
            // rotationDegrees gives an angle with an optional external and curve around
            // rotationAxis, which defaults to (0,0,1). Without it the layer uses
            // LayerRotation.NONE.
            if (transform.has("rotationDegrees")) {
                var degrees = transform.getAsJsonObject("rotationDegrees");
                var axis = array(transform, "rotationAxis", 3, new float[]{0, 0, 1});
                rotation = new LayerRotation(new VisualVec3(axis[0], axis[1], axis[2]), degrees.has("value") ? degrees.get("value").getAsFloat() : 0, string(degrees, "external", ""), curve(degrees, "curve"));
            }
            // A missing delayTicks means 0, and a missing durationTicks gives -1, the same value
            // that "inherit" yields.
            layers.add(new EffectDefinition.Layer(ProceduralGeometry.parse(layer), builder.build(), sampler, texture,
                    new VisualTransform(pos[0], pos[1], pos[2], rot[0], rot[1], rot[2], rot[3], scale[0], scale[1], scale[2]),
                    string(transform, "scaleZParameter", ""), curve(layer, "scaleCurve"), floats, vectors, vectors2,
                    rotation, new LayerTiming(ticks(layer, "delayTicks", 0), ticks(layer, "durationTicks", -1)),
                    string(layer, "scaleCurveInput", "$normalizedAge"), curve(layer, "retireScaleCurve")));
        }
        return new EffectDefinition(id, json.get("lifetimeTicks").getAsInt(), layers, string(json, "budgetGroup", ""));
    }

    /**
     * A missing key yields ScalarCurve.linear(1, 1); otherwise the array's numbers are used as the
     * curve points in order.
     */
    static ScalarCurve curve(JsonObject object, String key) {
        if (!object.has(key)) return ScalarCurve.linear(1, 1);
        var array = object.getAsJsonArray(key);
        float[] points = new float[array.size()];
        for (int i = 0; i < points.length; i++) points[i] = array.get(i).getAsFloat();
        return new ScalarCurve(points);
    }

    /**
     * Only durationTicks accepts the string "inherit", which maps to -1. Any other value must be a
     * whole number from 0 to 72000: 20.0 gives 20, while 20.5, -1 and 72001 throw.
     */
    private static int ticks(JsonObject o, String key, int fallback) {
        if (!o.has(key)) return fallback;
        if (key.equals("durationTicks") && o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isString()
                && o.get(key).getAsString().equals("inherit")) return -1;
        double value = o.get(key).getAsDouble();
        if (!Double.isFinite(value) || value != Math.rint(value) || value < 0 || value > 72000) {
            throw new IllegalArgumentException(key + " must be an integer in 0..72000");
        }
        return (int) value;
    }
    /**
     * Returns the fallback array itself when the key is absent. A present array must have exactly
     * count entries, so giving a rotation three numbers throws.
     */
    private static float[] array(JsonObject object, String key, int count, float[] fallback) {
        if (!object.has(key)) return fallback;
        var values = object.getAsJsonArray(key);
        if (values.size() != count) throw new IllegalArgumentException(key + " size");
        float[] result = new float[count];
        for (int i = 0; i < count; i++) result[i] = values.get(i).getAsFloat();
        return result;
    }
    private static boolean bool(JsonObject o, String k, boolean v) { return o.has(k) ? o.get(k).getAsBoolean() : v; }
    private static String string(JsonObject o, String k, String v) { return o.has(k) ? o.get(k).getAsString() : v; }
    public static ResourceLocation location(String value) { return new ResourceLocation(value); }
    private EffectResources() {}
}
