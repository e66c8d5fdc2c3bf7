/*
 * Caches meshes captured from entities on the client, keyed by entity UUID, and binds them to the
 * soul vessels named in lantern soul visual packets. A capture first passes admit, which applies
 * rate limits, and then accept, which validates and stores it. bind and get link a vessel to a
 * cached mesh only when the owner, kind, appearance entity and source type all agree. Each mesh
 * records its bounding size and can build a contour of edges where two differently facing quads
 * meet, either on a background worker or on demand. All static state belongs to the current client
 * level: admit, bind and the end-of-tick handler clear everything when the level changes, and the
 * tick handler also expires stale meshes and bindings.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side cache of captured entity meshes and their bindings to soul vessels. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class LanternSoulGhostMeshes {
    private static final int MAX_ENTITIES = 64;
    private static final int MAX_VESSELS = 64;
    private static final int MAX_VERTICES = 8192;
    private static final int MAX_CONTOUR_EDGES = 512;
    /**
     * One flag is shared by every mesh, so while any background contour preparation runs, other
     * meshes' requests are dropped rather than queued, and those meshes build their contour
     * synchronously in contour().
     */
    private static final AtomicBoolean CONTOUR_PREPARATION_BUSY =
            new AtomicBoolean();
    private static ClientLevel world;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first admit call always starts a fresh
     * per-tick budget.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int capturesThisTick;
    /**
     * Both maps keep insertion order, and eviction removes the first key. Re-putting an existing
     * key does not move it, so a refreshed entity keeps its old eviction slot.
     */
    private static final Map<UUID, Mesh> ENTITIES = new LinkedHashMap<>();
    private static final Map<UUID, Binding> VESSELS = new LinkedHashMap<>();

    /**
     * Vertices are packed 12 floats each: position at 0-2, four values at 3-6, two at 7-8, and the
     * normal at 9-11. Every four vertices (48 floats) form a quad.
     */
    record Part(ResourceLocation texture, float[] vertices) {}
    public static final class Mesh {
        final List<Part> parts;
        public final ResourceLocation type;
        public final Vec3 size;
        public final float bodyYaw;
        public final double sampledAt;
        /**
         * Written by the worker thread and read by the caller of contour(). The volatile field
         * publishes the finished list across threads.
         */
        private volatile List<Edge> preparedContour;
        private List<Edge> contour;

        public record Edge(Vec3 a, Vec3 b, Vec3 normalA, Vec3 normalB) {}

        Mesh(List<Part> parts, ResourceLocation type, float bodyYaw, double time) {
            if (LanternSoulPerformanceCounters.ENABLED) LanternSoulPerformanceCounters.meshesBuilt++;
            this.parts = List.copyOf(parts);
            this.type = type;
            this.bodyYaw = bodyYaw;
            this.sampledAt = time;
            // Bounds start inverted, so the first vertex sets both. With no parts the size stays
            // non-finite and negative (negative infinity minus positive infinity), and accept
            // rejects it.
            Vec3 min = new Vec3(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
            Vec3 max = new Vec3(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            for (Part part : parts) {
                // Only the positions of each 12-float vertex are read, and every stride lands on a
                // vertex start.
                for (int i = 0; i < part.vertices().length; i += 12) {
                    float[] v = part.vertices();
                    min = new Vec3(Math.min(min.f_82479_, v[i]), Math.min(min.f_82480_, v[i + 1]), Math.min(min.f_82481_, v[i + 2]));
                    max = new Vec3(Math.max(max.f_82479_, v[i]), Math.max(max.f_82480_, v[i + 1]), Math.max(max.f_82481_, v[i + 2]));
                }
            }
            size = max.m_82546_(min);
        }

        /** Builds the contour on a background thread; at most one preparation runs at a time. */
        private void prepareContour() {
            // Returns early when a contour already exists, is already prepared, or another
            // preparation holds the shared flag.
            if (preparedContour != null || contour != null || !CONTOUR_PREPARATION_BUSY.compareAndSet(false, true)) return;
            try {
                Util.m_183991_().execute(() -> {
                    try {
                        preparedContour = buildContour(true);
                    } finally {
                        CONTOUR_PREPARATION_BUSY.set(false);
                    }
                });
            } catch (RejectedExecutionException shutdown) {
                CONTOUR_PREPARATION_BUSY.set(false);
            }
        }

        /**
         * The first call fixes the cached contour. It takes the background result if that has
         * already been published, and otherwise builds it synchronously on the calling thread. A
         * preparation that finishes later is never swapped in.
         */
        List<Edge> contour() {
            if (contour == null) {
                List<Edge> ready = preparedContour;
                contour = ready != null ? ready : buildContour(false);
            }
            return contour;
        }

        /**
         * Reference equality is true only when the cached list is the very object produced by the
         * background worker.
         */
        boolean usesPreparedContour() {
            return contour != null && contour == preparedContour;
        }

        /**
         * If the running total of edges from all parts would exceed MAX_CONTOUR_EDGES, the whole
         * result becomes empty rather than truncated. For example, 300 edges from one part plus
         * 250 from the next gives 550 > 512, so the result is empty.
         */
        private List<Edge> buildContour(boolean background) {
            long started = LanternSoulPerformanceCounters.ENABLED ? System.nanoTime() : 0;
            ArrayList<Edge> all = new ArrayList<>();
            List<Edge> result = List.of();
            for (Part part : parts) {
                List<Edge> edges = edges(part.vertices());
                if (all.size() + edges.size() > MAX_CONTOUR_EDGES) { all.clear(); break; }
                all.addAll(edges);
            }
            if (!all.isEmpty()) result = List.copyOf(all);
            if (LanternSoulPerformanceCounters.ENABLED) {
                LanternSoulPerformanceCounters.contoursBuilt.incrementAndGet();
                if (background) {
                    LanternSoulPerformanceCounters.preparedContours.incrementAndGet();
                    LanternSoulPerformanceCounters.lastPrepareNanos = System.nanoTime() - started;
                } else {
                    LanternSoulPerformanceCounters.lastSynchronousContourNanos = System.nanoTime() - started;
                }
            }
            return result;
        }

        /**
         * Collects the facing normals of the quads that share one edge. It keeps the first normal,
         * a second differing one in other, and flags nonManifold when a third distinct direction
         * appears.
         */
        private static final class Pair {
            final Vec3 a, b, normal;
            Vec3 other;
            boolean nonManifold;
            Pair(Vec3 a, Vec3 b, Vec3 n) { this.a = a; this.b = b; this.normal = n; }
            void add(Vec3 n) {
                // A normal within the 0.99999 threshold of the first is treated as the same facing
                // and ignored, so coplanar neighbours never produce a contour edge.
                if (normal.m_82526_(n) > 0.99999) return;
                if (other == null) other = n;
                else if (other.m_82526_(n) < 0.99999) nonManifold = true;
            }
        }

        private record GridPoint(long x, long y, long z) implements Comparable<GridPoint> {
            /**
             * Rounds each coordinate to 1/100000 of a unit, so corners that differ only by float
             * noise share a key; 0.123456 becomes 12346.
             */
            static GridPoint of(Vec3 vertex) {
                return new GridPoint(
                        Math.round(vertex.f_82479_ * 100_000.0),
                        Math.round(vertex.f_82480_ * 100_000.0),
                        Math.round(vertex.f_82481_ * 100_000.0));
            }

            @Override
            public int compareTo(GridPoint other) {
                int order = Long.compare(x, other.x);
                if (order != 0) return order;
                order = Long.compare(y, other.y);
                return order != 0 ? order : Long.compare(z, other.z);
            }
        }

        private record EdgeKey(GridPoint first, GridPoint second) {
            /**
             * Orders the endpoints so that A→B and B→A map to the same key, which lets two quads
             * traversing a shared edge in opposite directions meet in one Pair.
             */
            static EdgeKey between(GridPoint a, GridPoint b) {
                return a.compareTo(b) <= 0 ? new EdgeKey(a, b) : new EdgeKey(b, a);
            }
        }

        private static Vec3 position(float[] vertices, int offset) {
            return new Vec3(vertices[offset], vertices[offset + 1], vertices[offset + 2]);
        }

        private static List<Edge> edges(float[] vertices) {
            LinkedHashMap<EdgeKey, Pair> byKey = new LinkedHashMap<>();
            for (int quad = 0; quad < vertices.length; quad += 48) {
                // Each quad uses the normalized normal of its first corner for all four of its
                // edges.
                Vec3 normal = new Vec3(vertices[quad + 9], vertices[quad + 10],
                        vertices[quad + 11]).m_82541_();
                Vec3 first = position(vertices, quad);
                GridPoint firstKey = GridPoint.of(first);
                Vec3 from = first;
                GridPoint fromKey = firstKey;
                for (int corner = 1; corner <= 4; corner++) {
                    // At corner 4 the loop closes back to the first corner and reuses its key
                    // instead of rounding it again.
                    Vec3 to = corner == 4 ? first : position(vertices, quad + corner * 12);
                    GridPoint toKey = corner == 4 ? firstKey : GridPoint.of(to);
                    EdgeKey key = EdgeKey.between(fromKey, toKey);
                    Pair pair = byKey.get(key);
                    if (pair == null) byKey.put(key, new Pair(from, to, normal));
                    else pair.add(normal);
                    from = to;
                    fromKey = toKey;
                }
            }
            ArrayList<Edge> result = new ArrayList<>();
            for (Pair pair : byKey.values()) {
                // Keeps only edges with exactly two distinct facings. Edges seen on one quad, or
                // only on coplanar quads, leave other null, and edges with three or more facings
                // are nonManifold.
                if (pair.other == null || pair.nonManifold) continue;
                // A part with more than MAX_CONTOUR_EDGES qualifying edges yields an empty list
                // instead of a partial one.
                if (result.size() == MAX_CONTOUR_EDGES) return List.of();
                result.add(new Edge(pair.a, pair.b, pair.normal, pair.other));
            }
            return List.copyOf(result);
        }

        public void emit(Part part, VertexConsumer out) {
            float[] v = part.vertices();
            // Writes one vertex per 12-float group in the packed order. The overlay and light
            // values are fixed constants, not taken from the array.
            for (int i = 0; i < v.length; i += 12) {
                out.m_5483_(v[i], v[i + 1], v[i + 2]).m_85950_(v[i + 3], v[i + 4], v[i + 5], v[i + 6])
                        .m_7421_(v[i + 7], v[i + 8]).m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728640).m_5601_(v[i + 9], v[i + 10], v[i + 11]).m_5752_();
            }
        }
    }

    private record Binding(UUID owner, PacketLanternSoulVisual identity, Mesh mesh) {}

    private LanternSoulGhostMeshes() {}

    /**
     * Decides whether an entity may be captured now. A sample younger than 8 time units blocks a
     * recapture, but a time earlier than the stored one is always allowed, since time >= sampledAt
     * must hold to block.
     */
    static boolean admit(UUID entity, double time) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        if (world != mc.f_91073_) { clear(); world = mc.f_91073_; }
        Mesh previous = ENTITIES.get(entity);
        if (previous != null && time >= previous.sampledAt && time - previous.sampledAt < 8.0) {
            return false;
        }
        long tick = mc.f_91073_.m_46467_();
        // The budget resets whenever the level's game time changes. Within one tick the 9th and
        // later calls return false.
        if (budgetTick != tick) { budgetTick = tick; capturesThisTick = 0; }
        if (capturesThisTick >= 8) return false;
        capturesThisTick++;
        return true;
    }

    static void accept(UUID entity, List<Part> parts, ResourceLocation type, float yaw, double time) {
        Mesh mesh = new Mesh(parts, type, yaw, time);
        // Rejects meshes with no height (y extent at most 1.0E-5), with non-finite extents, or
        // whose extent measure exceeds 4096.
        if (mesh.size.f_82480_ <= 1.0E-5d || !Double.isFinite(mesh.size.m_82556_())
                || mesh.size.m_82556_() > 4096.0) {
            return;
        }
        // Eviction happens only for new keys, so replacing an entity's mesh never evicts another
        // entry.
        if (!ENTITIES.containsKey(entity) && ENTITIES.size() >= MAX_ENTITIES) {
            ENTITIES.remove(ENTITIES.keySet().iterator().next());
        }
        ENTITIES.put(entity, mesh);
        if (LanternSoulPerformanceCounters.ENABLED) LanternSoulPerformanceCounters.snapshotsWritten++;
    }

    public static void bind(PacketLanternSoulVisual packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        if (world != level) {
            clear();
            world = level;
        }
        Binding old = VESSELS.get(packet.vessel());
        // Drops a stale binding when the packet lost its appearance, the old binding had none, or
        // the owner, kind or appearance entity changed.
        if (old != null && (packet.appearance() == null
                || old.identity().appearance() == null
                || !old.owner().equals(packet.player())
                || !old.identity().kind().equals(packet.kind())
                || !old.identity().appearance().entity().equals(packet.appearance().entity()))) {
            VESSELS.remove(packet.vessel());
        }
        // After a stale binding is removed, a packet without appearance or source type leaves the
        // vessel unbound.
        if (packet.appearance() == null || packet.sourceType() == null) return;
        Mesh mesh = ENTITIES.get(packet.appearance().entity());
        // Binds only when the appearance entity has a cached mesh of the same type as the packet's
        // source type.
        if (mesh == null || !mesh.type.equals(packet.sourceType())) return;
        if (!VESSELS.containsKey(packet.vessel()) && VESSELS.size() >= MAX_VESSELS) {
            VESSELS.remove(VESSELS.keySet().iterator().next());
        }
        VESSELS.put(packet.vessel(), new Binding(packet.player(), packet, mesh));
        // Background contour preparation starts only for capture packets less than 110 ticks after
        // their start.
        if (packet.mode() == PacketLanternSoulVisual.Mode.CAPTURE
                && level.m_46467_() - packet.startedAt() < 110L) mesh.prepareContour();
    }

    /** Rebinds when the vessel has no binding or its bound appearance no longer matches the packet. */
    public static Mesh get(PacketLanternSoulVisual packet) {
        Binding bound = VESSELS.get(packet.vessel());
        if (bound == null || packet.appearance() == null || bound.identity().appearance() == null
                || !bound.identity().appearance().entity().equals(packet.appearance().entity())) {
            bind(packet);
            bound = VESSELS.get(packet.vessel());
        }
        // Returns null unless the binding, rebound if needed, still matches the packet's owner,
        // kind, appearance entity and source type.
        return bound != null && bound.owner().equals(packet.player())
                && bound.identity().kind().equals(packet.kind())
                && packet.appearance() != null && bound.identity().appearance() != null
                && bound.identity().appearance().entity().equals(packet.appearance().entity())
                && bound.mesh().type.equals(packet.sourceType()) ? bound.mesh() : null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_ != world) { clear(); return; }
        // Expires meshes sampled more than 600 game ticks ago, which assumes sampledAt uses the
        // same clock.
        ENTITIES.values().removeIf(mesh -> mc.f_91073_.m_46467_() - mesh.sampledAt > 600.0);
        VESSELS.values().removeIf(binding -> {
            // Removes a binding once its owner is missing from the level, fails the m_6084_ check,
            // or no longer has the appearance source for the bound packet.
            Player owner = mc.f_91073_.m_46003_(binding.owner());
            return owner == null || !owner.m_6084_()
                    || !LanternSoulVisualState.appearanceSourcePresent(owner, binding.identity());
        });
    }

    public static void clear() {
        ENTITIES.clear();
        VESSELS.clear();
        world = null;
        budgetTick = Long.MIN_VALUE;
        capturesThisTick = 0;
        // Also clears the render capture state, so no capture from the previous level survives a
        // level change.
        LanternSoulRenderCapture.clear();
    }
}
