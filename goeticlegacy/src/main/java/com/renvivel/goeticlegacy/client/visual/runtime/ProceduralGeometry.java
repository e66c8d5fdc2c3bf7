package com.renvivel.goeticlegacy.client.visual.runtime;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/// Client-side catalog for generated geometry used by authored effect JSON.
///
/// Generated ids live under `goeticlegacy:generated/arc/` and `goeticlegacy:generated/assembly/`
/// (see [#owns(ResourceLocation)]). Each id is a name-based UUID of the [ArcGeometry] record string
/// or of the assembly JSON, so equal inputs share one entry. Both catalogs are bounded and are
/// emptied by [#clear()].
///
/// An authored layer names either a `geometry` object (type `arc`, `mesh` or `assembly`) or a
/// legacy `mesh`, never both.
public final class ProceduralGeometry {
    /**
     * Keyed by the generated arc id, so equal arcs map to a single entry.
     */
    private static final Map<ResourceLocation, ArcGeometry> ARCS = new HashMap<>();
    private static final Map<ResourceLocation, MeshAssembly> ASSEMBLIES = new HashMap<>();
    public static boolean isAssembly(ResourceLocation id) { return ASSEMBLIES.containsKey(id); }
    /**
     * Throws NullPointerException for an id that was never registered or was dropped by clear();
     * check isAssembly first.
     */
    public static MeshAssembly assembly(ResourceLocation id) { return Objects.requireNonNull(ASSEMBLIES.get(id), "Unknown assembly"); }
    private ProceduralGeometry() {}

    public static void clear() { ARCS.clear(); ASSEMBLIES.clear(); }
    /**
     * True only for the goeticlegacy namespace with one of the two generated path prefixes.
     */
    public static boolean owns(ResourceLocation id) { return id.m_135827_().equals("goeticlegacy") && (id.m_135815_().startsWith("generated/arc/") || id.m_135815_().startsWith("generated/assembly/")); }
    public static ArcGeometry require(ResourceLocation id) {
        ArcGeometry arc = ARCS.get(id);
        if (arc == null) throw new IllegalArgumentException("Stale or unknown procedural geometry: " + id);
        return arc;
    }
    static ResourceLocation parse(JsonObject layer) {
        // A top-level `type` is rejected so the geometry kind is only ever read from inside
        // `geometry`.
        if (layer.has("type")) throw new IllegalArgumentException("Use geometry.type, not layer.type");
        if (!layer.has("geometry"))
            return EffectResources.location(layer.get("mesh").getAsString());
        if (layer.has("mesh")) throw new IllegalArgumentException("Specify geometry or legacy mesh, not both");
        JsonObject g = layer.getAsJsonObject("geometry");
        // Checked before the type switch, so a fractional `segments` is rejected for every
        // geometry type, e.g. 32.5 fails and 32.0 passes.
        if (g.has("segments") && g.get("segments").getAsDouble() != g.get("segments").getAsInt()) throw new IllegalArgumentException("Arc segments must be an integer");
        return switch (g.get("type").getAsString()) {
            case "mesh" -> EffectResources.location(g.get("mesh").getAsString());
            case "assembly" -> registerAssembly(g);
            case "arc" -> register(new ArcGeometry(number(g, "startAngle", -80f), number(g, "endAngle", 80f),
                number(g, "innerRadius", .6f), number(g, "outerRadius", 1.8f), number(g, "thickness", 0f),
                g.has("segments") ? g.get("segments").getAsInt() : 64, number(g, "edgeFade", .12f),
                g.has("uvMode") ? g.get("uvMode").getAsString() : "stretch"));
            default -> throw new IllegalArgumentException("Unsupported geometry type: " + g.get("type"));
        };
    }

    private static ResourceLocation registerAssembly(JsonObject data) {
        // The id hashes the JSON text, so identical assembly objects share one entry and parsing
        // runs once per id.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "generated/assembly/" + java.util.UUID.nameUUIDFromBytes(data.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        if (!ASSEMBLIES.containsKey(id)) {
            // Only a new id counts against the 64-entry limit; re-registering a known assembly
            // still succeeds when the catalog is full.
            if (ASSEMBLIES.size() >= 64) throw new IllegalArgumentException("Assembly catalog limit: 64");
            ASSEMBLIES.put(id, MeshAssembly.parse(data));
        }
        return id;
    }

    public static ResourceLocation register(ArcGeometry arc) {
        // The id is derived from the arc's record string, so equal arcs share one catalog entry.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "generated/arc/" + java.util.UUID.nameUUIDFromBytes(arc.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        // The 256 limit applies to new ids only; an arc already present returns its existing id.
        if (!ARCS.containsKey(id) && ARCS.size() >= 256) throw new IllegalArgumentException("Procedural geometry catalog limit: 256");
        ARCS.putIfAbsent(id, arc);
        return id;
    }
    private static float number(JsonObject o, String key, float fallback) { return o.has(key) ? o.get(key).getAsFloat() : fallback; }
}
