/*
 * Admits new effect instances only if they fit the owner, instance, layer, vertex and triangle
 * limits. It measures each layer's procedural mesh before an EffectInstance is started. Live plays
 * are kept with their measured costs. tick advances the registry and prunes stopped or failed
 * plays, and every rejection is counted by reason.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.api.VisualObjectState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Admission budget for effects, their declared layers, and their measured geometry. */
public final class EffectBudgetGroup {
    public record Limits(int owners, int perOwner, int instances, int layers, int vertices, int triangles) {
        public Limits { if (owners < 1 || perOwner < 1 || instances < 1 || layers < 1 || vertices < 1 || triangles < 1)
                throw new IllegalArgumentException("Budget limits must be positive"); }
    }
    /**
     * accepted is true only when an instance exists, and a success carries an empty reason.
     */
    public record Result(EffectInstance instance, String reason) { public boolean accepted() { return instance != null; } }
    private record Play(UUID owner, EffectInstance instance, int layers, int vertices, int triangles) { }

    private final WorldVisualRegistry registry;
    private final Limits limits;
    private final List<Play> plays = new ArrayList<>();
    /**
     * Counts of each rejection reason, in the order each reason was first seen.
     */
    private final Map<String, Long> rejections = new LinkedHashMap<>();

    EffectBudgetGroup(WorldVisualRegistry registry, Limits limits) { this.registry = registry; this.limits = limits; }
    public WorldVisualRegistry registry() { return registry; }

    /**
     * Starts with no companion layers, vertices or triangles.
     */
    public Result tryStart(UUID owner, Object dimension, long tick, EffectDefinition definition, RuntimeParameters parameters, int duration) {
        return tryStart(owner, dimension, tick, definition, parameters, duration, 0, 0, 0);
    }

    /** Budgets the visual and all extension geometry before any live asset handle is created. */
    public Result tryStart(UUID owner, Object dimension, long tick, EffectDefinition definition, RuntimeParameters parameters,
                           int duration, int extraLayers, int extraVertices, int extraTriangles) {
        // Companion extras are checked before tick, so a negative or oversized request is rejected
        // without advancing the registry.
        if (extraLayers < 0 || extraVertices < 0 || extraTriangles < 0 || extraLayers > limits.layers
                || extraVertices > limits.vertices || extraTriangles > limits.triangles) return reject("companion-budget");
        // Ticking first prunes stopped plays, which frees their slots for the counts below.
        tick(dimension, tick);
        if (owner == null || dimension == null) return reject("missing-owner-or-world");
        long own = plays.stream().filter(p -> p.owner.equals(owner)).count();
        if (own >= limits.perOwner) return reject("owner-limit");
        // The owners limit applies only to an owner with no live play; with owners 2 and two
        // distinct owners live, a third owner is rejected but either existing owner is not.
        if (own == 0 && plays.stream().map(Play::owner).distinct().count() >= limits.owners) return reject("owners-limit");
        if (plays.size() >= limits.instances) return reject("instance-limit");
        int layers = definition.layers().size() + extraLayers, vertices = extraVertices, triangles = extraTriangles;
        // Any runtime exception raised while measuring or starting is logged and counted as
        // creation-failure.
        try { for (EffectDefinition.Layer layer : definition.layers()) {
            // Each layer mesh must be owned by ProceduralGeometry, as an assembly or an arc, so
            // its cost is known.
            if (!ProceduralGeometry.owns(layer.mesh())) return reject("unmeasured-geometry");
            if (ProceduralGeometry.isAssembly(layer.mesh())) { MeshAssembly mesh = ProceduralGeometry.assembly(layer.mesh()); vertices += mesh.vertexCount(); triangles += mesh.triangleCount(); }
            else { ArcGeometry arc = ProceduralGeometry.require(layer.mesh()); vertices += arc.vertexCount(); triangles += arc.triangleCount(); }
        }
            // Each total includes the sums of the live plays; with a layer limit of 8, six layers
            // in use and a two-layer definition plus one extra, 9 exceeds 8 and is rejected.
            if (layers + plays.stream().mapToInt(Play::layers).sum() > limits.layers) return reject("layer-limit");
            if (vertices + plays.stream().mapToInt(Play::vertices).sum() > limits.vertices) return reject("vertex-limit");
            if (triangles + plays.stream().mapToInt(Play::triangles).sum() > limits.triangles) return reject("triangle-limit");
            // The instance is created only after all limits pass, and an instance with any FAILED
            // handle is stopped instead of kept.
            EffectInstance play = EffectInstance.start(registry, dimension, tick, definition, parameters, duration);
            if (failed(play)) { play.stop(); return reject("asset-failure"); }
            plays.add(new Play(owner, play, layers, vertices, triangles)); return new Result(play, "");
        } catch (RuntimeException error) { LogUtils.getLogger().warn("Effect group rejected {}: {}", definition.id(), error.toString()); return reject("creation-failure"); }
    }

    private Result reject(String reason) { rejections.merge(reason, 1L, Long::sum); return new Result(null, reason); }
    private static boolean failed(EffectInstance play) { return play.handles().stream().anyMatch(handle -> handle.state() == VisualObjectState.FAILED); }

    public void tick(Object dimension, long tick) {
        registry.tick(dimension, tick);
        // A failed play is stopped and counted as asset-failure during the prune, and a play is
        // removed once isStopped reports true.
        plays.removeIf(play -> { if (failed(play.instance)) { play.instance.stop(); reject("asset-failure"); } return play.instance.isStopped(); });
    }
    /**
     * The layers figure is the registry's object count, not the sum of the budgeted layers.
     */
    public String diagnostics() { return "instances=" + plays.size() + ", layers=" + registry.diagnostics().objects() + ", rejected=" + rejections; }
    public Map<String, Long> rejections() { return Map.copyOf(rejections); }
    /**
     * Stops every play before clearing the list, the registry and the rejection counts.
     */
    public void clear() { plays.forEach(p -> p.instance.stop()); plays.clear(); registry.clearAll(); rejections.clear(); }
}
