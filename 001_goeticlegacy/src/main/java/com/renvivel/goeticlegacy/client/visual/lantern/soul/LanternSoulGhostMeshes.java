package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

/// Client-only cache of sampled appearance meshes. It keeps two separate maps: captured geometry
/// per source entity, and a vessel's binding to that geometry. Rebinding replaces the whole
/// binding. Both maps are bounded, evicting their oldest entry, and are cleared when the level
/// changes; capture admission is limited per client tick.
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class LanternSoulGhostMeshes {
    /**
     * Caps on cached source meshes, vessel bindings and floats per part; only the first two are
     * enforced here.
     */
    private static final int MAX_ENTITIES = 64;
    private static final int MAX_VESSELS = 64;
    private static final int MAX_VERTICES = 8192;
    private static ClientLevel world;
    /**
     * Long.MIN_VALUE never equals a game time in practice, so the first admit after a reset always
     * starts a fresh budget.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int capturesThisTick;
    /// Most recent sampled mesh per source entity, in insertion order for eviction.
    private static final Map<UUID, Mesh> ENTITIES = new LinkedHashMap<>();

    /**
     * identity is the whole packet as it was when bound; owner is that packet's player.
     */
    private record Binding(UUID owner, PacketLanternSoulVisual identity, Mesh mesh) {
    }

    private static final Map<UUID, Binding> VESSELS = new LinkedHashMap<>();

    /**
     * Vertices are packed 12 floats each: position, RGBA colour, UV, normal. Edge extraction reads
     * them as quads of 48 floats, so lengths must be whole quads.
     */
    record Part(ResourceLocation texture, float[] vertices) {
    }

    /// An immutable local-space copy of a captured vertex stream. Bounds and outline adjacency
    /// are derived once when the mesh is constructed.
    public static final class Mesh {
        /// Immutable adjacency edge in the captured mesh's local frame. The two unit normals are
        /// the adjacent face normals, allowing the outline renderer to choose only the contour.
        public record Edge(Vec3 a, Vec3 b, Vec3 normalA, Vec3 normalB) {
        }

        final List<Part> parts;
        public final ResourceLocation type;
        /// Extent of the local-space bounding box of all captured vertices.
        public final Vec3 size;
        public final float bodyYaw;
        /// Time of the sample, compared against the level's game time for expiry.
        public final double sampledAt;

        /// Edges shared by exactly two non-coplanar faces; edges between coplanar faces and
        /// non-manifold edges are dropped. Empty if there are more than 512.
        public final List<Edge> edges;

        Mesh(List<Part> parts, ResourceLocation type, float bodyYaw, double time) {
            this.parts = List.copyOf(parts);
            this.type = type;
            this.bodyYaw = bodyYaw;
            sampledAt = time;
            // With no vertices, min and max stay infinite and size becomes negative, which the
            // height check in accept rejects.
            Vec3 min = new Vec3(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
            Vec3 max = new Vec3(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            for (Part part : parts) {
                for (int i = 0; i < part.vertices().length; i += 12) {
                    float[] v = part.vertices();
                    min = new Vec3(Math.min(min.f_82479_, v[i]), Math.min(min.f_82480_, v[i + 1]), Math.min(min.f_82481_, v[i + 2]));
                    max = new Vec3(Math.max(max.f_82479_, v[i]), Math.max(max.f_82480_, v[i + 1]), Math.max(max.f_82481_, v[i + 2]));
                }
            }
            size = max.m_82546_(min);

            ArrayList<Edge> all = new ArrayList<>();
            for (Part part : parts) {
                List<Edge> e = edges(part.vertices());
                // The 512 cap applies across all parts combined, not just within one part.
                if (all.size() + e.size() > 512) {
                    all.clear();
                    break;
                }
                all.addAll(e);
            }
            edges = List.copyOf(all);
        }

        private static final class Pair {
            final Vec3 a;
            final Vec3 b;
            final Vec3 normal;
            Vec3 other;
            boolean nonManifold;

            Pair(Vec3 a, Vec3 b, Vec3 n) { this.a = a; this.b = b; this.normal = n; }

            void add(Vec3 n) {
                // Unit normals with a dot above 0.99999 (within about 0.26 degrees) count as
                // coplanar, so that face is ignored for this edge.
                if (normal.m_82526_(n) > 0.99999) return;
                if (other == null) other = n;
                else if (other.m_82526_(n) < 0.99999) nonManifold = true;
            }
        }

        /**
         * Rounds to a 1e-5 grid so nearly equal positions share a key; 0.123456 becomes 12346.
         */
        private static String key(Vec3 p) {
            return Math.round(p.f_82479_ * 100000.0) + "," + Math.round(p.f_82480_ * 100000.0)
                    + "," + Math.round(p.f_82481_ * 100000.0);
        }

        private static List<Edge> edges(float[] v) {
            LinkedHashMap<String, Pair> map = new LinkedHashMap<>();
            for (int q = 0; q < v.length; q += 48) {
                // Each quad takes its face normal from its first vertex only.
                Vec3 n = new Vec3(v[q + 9], v[q + 10], v[q + 11]).m_82541_();
                for (int i = 0; i < 4; i++) {
                    int j = q + i * 12, k = q + ((i + 1) % 4) * 12;
                    Vec3 a = new Vec3(v[j], v[j + 1], v[j + 2]), b = new Vec3(v[k], v[k + 1], v[k + 2]);
                    String ak = key(a), bk = key(b);
                    // Orders the endpoint keys so A-B and B-A map to the same edge.
                    String edge = ak.compareTo(bk) < 0 ? ak + "/" + bk : bk + "/" + ak;
                    Pair pair = map.get(edge);
                    if (pair == null) map.put(edge, new Pair(a, b, n));
                    else pair.add(n);
                }
            }
            ArrayList<Edge> result = new ArrayList<>();
            for (Pair pair : map.values()) {
                if (pair.other == null || pair.nonManifold) continue;
                if (result.size() >= 512) return List.of();
                result.add(new Edge(pair.a, pair.b, pair.normal, pair.other));
            }
            return List.copyOf(result);
        }

        /// Replays the part's local vertices into the consumer at a fixed light level.
        public void emit(Part part, VertexConsumer out) {
            float[] v = part.vertices();
            for (int i = 0; i < v.length; i += 12) {
                // Light and overlay are fixed, so the replay ignores the scene's lighting.
                out.m_5483_(v[i], v[i + 1], v[i + 2]).m_85950_(v[i + 3], v[i + 4], v[i + 5], v[i + 6])
                   .m_7421_(v[i + 7], v[i + 8]).m_86008_(OverlayTexture.f_118083_).m_85969_(15728640)
                   .m_5601_(v[i + 9], v[i + 10], v[i + 11]).m_5752_();
            }
        }
    }

    private LanternSoulGhostMeshes() {
    }

    /// True when a new sample of this source should be captured: the retained mesh is missing,
    /// older than 8 time units or from the future, and fewer than eight captures were made this
    /// tick.
    static boolean admit(UUID entity, double time) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        // Clear before recording the level, because clear resets world to null.
        if (world != mc.f_91073_) {
            clear();
            world = mc.f_91073_;
        }
        Mesh previous = ENTITIES.get(entity);
        // A retained sample with a later time than now is recaptured, not kept.
        if (previous != null && time >= previous.sampledAt && time - previous.sampledAt < 8.0) return false;
        long tick = mc.f_91073_.m_46467_();
        if (budgetTick != tick) {
            budgetTick = tick;
            capturesThisTick = 0;
        }
        // The slot is used even if accept later rejects the mesh.
        if (capturesThisTick >= 8) return false;
        capturesThisTick++;
        return true;
    }

    /// Stores a captured mesh unless it has no height or a non-finite or oversized extent;
    /// evicts the oldest entry when the cache is full.
    static void accept(UUID entity, List<Part> parts, ResourceLocation type, float bodyYaw, double time) {
        Mesh mesh = new Mesh(parts, type, bodyYaw, time);
        // The squared diagonal must not exceed 64 * 64; a 40 x 40 x 40 box (4800) is rejected.
        if (mesh.size.f_82480_ <= 0.00001 || !Double.isFinite(mesh.size.m_82556_())
                || mesh.size.m_82556_() > 64.0 * 64.0) return;
        // LinkedHashMap keeps first-insertion order, so overwriting an existing key does not move
        // it back and eviction still removes the oldest key.
        if (!ENTITIES.containsKey(entity) && ENTITIES.size() >= MAX_ENTITIES) ENTITIES.remove(ENTITIES.keySet().iterator().next());
        ENTITIES.put(entity, mesh);
    }

    public static void bind(PacketLanternSoulVisual packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        if (world != level) {
            clear();
            world = level;
        }
        Binding old = VESSELS.get(packet.vessel());
        // Any change of owner, kind or source entity, or a missing appearance, drops the existing
        // binding before a rebind is tried.
        if (old != null && (packet.appearance() == null || old.identity.appearance() == null
                || !old.owner.equals(packet.player()) || !old.identity.kind().equals(packet.kind())
                || !old.identity.appearance().entity().equals(packet.appearance().entity()))) VESSELS.remove(packet.vessel());
        // Without a source entity and type, or a captured mesh of that type, no binding is made.
        if (packet.appearance() == null || packet.sourceType() == null) return;
        Mesh mesh = ENTITIES.get(packet.appearance().entity());
        if (mesh == null || !mesh.type.equals(packet.sourceType())) return;
        if (!VESSELS.containsKey(packet.vessel()) && VESSELS.size() >= MAX_VESSELS) VESSELS.remove(VESSELS.keySet().iterator().next());
        // The binding holds its own mesh reference, so it outlives eviction or expiry of the
        // entity entry.
        VESSELS.put(packet.vessel(), new Binding(packet.player(), packet, mesh));
    }

    public static Mesh get(PacketLanternSoulVisual packet) {
        Binding bound = VESSELS.get(packet.vessel());
        // A rebind is tried only when there is no binding or the source entity changed; other
        // mismatches return null without rebinding.
        if (bound == null || packet.appearance() == null || bound.identity.appearance() == null
                || !bound.identity.appearance().entity().equals(packet.appearance().entity())) {
            bind(packet);
            bound = VESSELS.get(packet.vessel());
        }
        return bound != null && bound.owner.equals(packet.player()) && bound.identity.kind().equals(packet.kind()) && packet.appearance() != null
                && bound.identity.appearance() != null && bound.identity.appearance().entity().equals(packet.appearance().entity())
                && bound.mesh.type.equals(packet.sourceType()) ? bound.mesh : null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // This also clears every tick until admit or bind has recorded a level, since world starts
        // as null.
        if (mc.f_91073_ == null || mc.f_91073_ != world) {
            clear();
            return;
        }
        // Drop meshes older than 600 game ticks, and bindings whose owner is gone, dead or no
        // longer has the appearance source.
        ENTITIES.values().removeIf(mesh -> mc.f_91073_.m_46467_() - mesh.sampledAt > 600.0);
        VESSELS.values().removeIf(b -> {
            Player owner = mc.f_91073_.m_46003_(b.owner);
            return owner == null || !owner.m_6084_() || !LanternSoulVisualState.appearanceSourcePresent(owner, b.identity);
        });
    }

    public static void clear() {
        ENTITIES.clear();
        VESSELS.clear();
        world = null;
        // Makes the next admit start a fresh per-tick budget.
        budgetTick = Long.MIN_VALUE;
        capturesThisTick = 0;
        LanternSoulRenderCapture.clear();
    }
}
