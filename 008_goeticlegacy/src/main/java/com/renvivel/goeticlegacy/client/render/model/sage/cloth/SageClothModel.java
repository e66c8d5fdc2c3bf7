/*
 * Keeps a per-entity cloth simulation for the three cloak panels of a sage model and draws those
 * panels deformed by it. The constructor scans the model's cubes and records each panel's bounds.
 * Each frame, prepare() looks up or creates the entity's State in a weak, size-capped static map,
 * advances its timeline and sets active. render() or renderLining() then walks the cubes and
 * routes panel cubes through Subdivide, which retessellates each quad and displaces it through the
 * simulation. Static event handlers prune stale states every client tick and empty the map on
 * logout or level unload.
 */
package com.renvivel.goeticlegacy.client.render.model.sage.cloth;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.visual.sage.SageMaterialVisuals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageClothModel {
    /**
     * Weak keys let entities that are no longer referenced drop out. Each State records its owning
     * model, so an entity drawn by a different model instance gets a fresh state.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    private static final int MAX_SUBJECTS = 128;
    private final ModelPart root;
    private final List<Panel> panels = new ArrayList<>();
    private final boolean boss;
    private final Matrix4f restBodyInverse;
    /**
     * This holds the state chosen by the last prepare() call, and null means the cloth is drawn
     * undeformed. prepare() must run before render() in a frame, and finishFrame() clears the
     * field afterwards.
     */
    private State active;

    private static final class Panel {
        final String path;
        final int side;
        /**
         * Starting at the infinities lets the first include() call set real bounds.
         */
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;

        Panel(String path, int side) {
            this.path = path;
            this.side = side;
        }

        void include(ModelPart.Cube cube) {
            minX = Math.min(minX, cube.f_104335_); maxX = Math.max(maxX, cube.f_104338_);
            minY = Math.min(minY, cube.f_104336_); maxY = Math.max(maxY, cube.f_104339_);
            minZ = Math.min(minZ, cube.f_104337_); maxZ = Math.max(maxZ, cube.f_104340_);
        }

        /**
         * The centre panel (side 0) starts at its own minimum Y, while the side panels start at a
         * fixed 4.0. X and Z are the midpoints of the bounds, so minX -4 and maxX 4 give an X of
         * 0.
         */
        SageClothSimulation create() {
            return new SageClothSimulation(side == 0 ? minY : 4.0F, maxY,
                    (minX + maxX) / 2.0F, (minZ + maxZ) / 2.0F, side);
        }

        /**
         * The centre panel accepts every cube at its path. Side panels repeat the constructor's
         * test: taller than 12 and flat in X or Z. Only the cubes collected as cloth are therefore
         * deformed.
         */
        boolean accepts(String path, ModelPart.Cube cube) {
            return this.path.equals(path) && (side == 0
                    || cube.f_104339_ - cube.f_104336_ > 12.0F
                    && (cube.f_104338_ == cube.f_104335_ || cube.f_104340_ == cube.f_104337_));
        }
    }

    public SageClothModel(ModelPart root, boolean boss) {
        this.root = root;
        this.boss = boss;
        // For the boss, this is the inverse of the body's transform as posed at construction.
        // update() uses it to carry collision from that rest pose into the current pose.
        this.restBodyInverse = boss ? localPose("/bone/all/body", null).invert() : null;
        // Collect the tall flat cloak cubes into one panel per model path.
        root.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
            // The path suffix sets the side: -1 for the right cloak, 1 for the left, and 0 for
            // anything else.
            int side = path.endsWith("/right_cloak") ? -1 : path.endsWith("/left_cloak") ? 1 : 0;
            // Because && binds tighter than ||, a cube counts as cloth if it is tall and flat on a
            // side cloak path, or if it is taller than 12 anywhere under /cloak/.
            boolean cloth = side != 0 && cube.f_104339_ - cube.f_104336_ > 12.0F
                    && (cube.f_104338_ == cube.f_104335_ || cube.f_104340_ == cube.f_104337_)
                    || path.contains("/cloak/") && cube.f_104339_ - cube.f_104336_ > 12.0F;
            if (!cloth) return;
            // Cubes sharing a path merge into one panel whose bounds grow with each cube.
            Panel panel = panels.stream().filter(p -> p.path.equals(path)).findFirst().orElse(null);
            if (panel == null) {
                panel = new Panel(path, side);
                panels.add(panel);
            }
            panel.include(cube);
        });
        // State sizes its simulation array from this list, and renderVisited indexes into it, so
        // construction fails unless exactly three panels were found.
        if (panels.size() != 3) {
            throw new IllegalArgumentException("Sage cloth requires three authored panels");
        }
    }

    public void prepare(LivingEntity entity, float partial, ModelPart parent) {
        prepare(entity, partial, parent, false);
    }

    public void prepare(LivingEntity entity, float partial, ModelPart parent, boolean bodyCollision) {
        active = null;
        // When this returns early, active stays null and the cubes draw undeformed.
        if (!SageMaterialVisuals.isWorldFrame() || entity.m_213877_()) return;

        State state = STATES.get(entity);
        if (state == null || state.owner != this) {
            // When the map is full, the entry with the smallest seen value is evicted before the
            // new state goes in. With 128 entries, one is removed and the size returns to 128.
            if (STATES.size() >= MAX_SUBJECTS) {
                LivingEntity oldest = STATES.entrySet().stream()
                        .min(Comparator.comparingDouble(e -> e.getValue().seen))
                        .map(Map.Entry::getKey)
                        .orElse(null);
                STATES.remove(oldest);
            }
            state = new State(this);
            STATES.put(entity, state);
        }
        // A failed update drops the state; the cloth is then drawn undeformed this frame.
        if (state.update(entity, partial, parent, boss && bodyCollision)) {
            active = state;
        } else {
            STATES.remove(entity);
        }
    }

    public void finishFrame() { active = null; }

    public static void clear() { STATES.clear(); }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            clear();
            return;
        }
        long now = level.m_46467_();
        // seen is stored in game ticks, so a state is dropped once its entity is removed or it has
        // not been updated for more than 100 ticks.
        STATES.entrySet().removeIf(e -> e.getKey().m_213877_() || now - e.getValue().seen > 100.0);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (!event.getLevel().m_5776_()) return;
        // The clear is queued on the client's executor rather than run inside the event.
        Minecraft.m_91087_().execute(SageClothModel::clear);
    }

    /**
     * Composes the parent's transform, then the root's, then each named child's along the path,
     * giving the part's pose in the parent's space. The empty segment produced by the leading
     * slash is skipped.
     */
    private Matrix4f localPose(String path, ModelPart parent) {
        Matrix4f matrix = new Matrix4f();
        if (parent != null) transform(matrix, parent);
        transform(matrix, root);
        ModelPart part = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            part = part.m_171324_(name);
            transform(matrix, part);
        }
        return matrix;
    }

    private static void transform(Matrix4f matrix, ModelPart part) {
        // For each part, the transform is applied as translate, then rotate in Z-Y-X order, then
        // scale.
        matrix.translate(part.f_104200_, part.f_104201_, part.f_104202_)
                .rotateZYX(part.f_104205_, part.f_104204_, part.f_104203_)
                .scale(part.f_233553_, part.f_233554_, part.f_233555_);
    }

    /**
     * A path counts as visible only when the root and every part along it are visible and the
     * final part's f_233556_ flag is false.
     */
    private boolean visible(String path) {
        if (!root.f_104207_) return false;
        ModelPart part = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            part = part.m_171324_(name);
            if (!part.f_104207_) return false;
        }
        return !part.f_233556_;
    }

    /**
     * Poses with non-finite entries or a determinant near zero are rejected, because Subdivide
     * inverts the pose it receives.
     */
    private static boolean invertible(Matrix4f matrix) {
        float determinant = matrix.determinant();
        return matrix.isFinite() && Float.isFinite(determinant) && Math.abs(determinant) > 1.0e-8F;
    }

    private static boolean cloakGroup(String path) {
        for (String name : path.split("/")) {
            if (name.equals("cloak") || name.equals("right_cloak") || name.equals("left_cloak")) return true;
        }
        return false;
    }

    public void render(PoseStack poses, VertexConsumer output, int light, int overlay,
            float r, float g, float b, float a) {
        renderVisited(poses, output, light, overlay, r, g, b, a, false);
    }

    public void renderLining(PoseStack poses, VertexConsumer output, int light, int overlay) {
        renderVisited(poses, output, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F, true);
    }

    private void renderVisited(PoseStack poses, VertexConsumer output, int light, int overlay,
            float r, float g, float b, float a, boolean liningOnly) {
        root.m_171309_(poses, (pose, path, index, cube) -> {
            if (!visible(path) || !invertible(pose.m_252922_())) return;
            int panel = -1;
            for (int i = 0; i < panels.size(); i++) {
                if (panels.get(i).accepts(path, cube)) {
                    panel = i;
                    break;
                }
            }
            // The lining pass draws only cloth panels and, for the boss, the cloak groups.
            if (liningOnly && panel < 0 && (!boss || !cloakGroup(path))) return;
            // Only panel cubes are subdivided, and only while a state is active. The hip value
            // passed to deform is 11 for the boss and 12 otherwise.
            VertexConsumer consumer = (panel >= 0 && active != null)
                    ? new Subdivide(output, pose, active.cloth[panel], boss ? 11.0F : 12.0F)
                    : output;
            cube.m_171332_(pose, consumer, light, overlay, r, g, b, a);
        });
    }

    private static final class State {
        final SageClothModel owner;
        final SageClothSimulation[] cloth;
        final SageClothTimeline timeline;
        Vec3 origin;
        Vec3 lastPosition;
        double seen;
        boolean bodyCollision;

        State(SageClothModel owner) {
            this.owner = owner;
            cloth = new SageClothSimulation[owner.panels.size()];
            for (int i = 0; i < cloth.length; i++) {
                cloth[i] = owner.panels.get(i).create();
            }
            timeline = new SageClothTimeline(cloth);
        }

        boolean update(LivingEntity entity, float partial, ModelPart parent, boolean bodyCollision) {
            double now = SageClothTimeline.seconds(entity.m_9236_().m_46467_(), partial);
            Vec3 position = entity.m_20318_(partial);
            float angle = -(float) Math.toRadians(Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_));
            // The origin is fixed at the first update. Later positions are measured from it and
            // scaled by 16 into model units.
            if (origin == null) origin = position;
            Vector3f relative = new Vector3f((float) ((position.f_82479_ - origin.f_82479_) * 16.0),
                    (float) ((position.f_82480_ - origin.f_82480_) * 16.0),
                    (float) ((position.f_82481_ - origin.f_82481_) * 16.0));
            // 65536 is 256 squared, so once the entity drifts more than 256 units (16 blocks), the
            // timeline is rebased and the origin moves. This keeps the float coordinates small.
            if (relative.lengthSquared() > 65536.0F) {
                timeline.rebase(relative);
                origin = position;
                relative.zero();
            }
            // The root matrix raises the model by 24 units, rotates it by the interpolated body
            // yaw, and flips Y and Z.
            Matrix4f root = new Matrix4f()
                    .translation(relative.x, relative.y + 24.0F, relative.z)
                    .rotateY(angle).scale(1.0F, -1.0F, -1.0F);
            Matrix4f[] current = new Matrix4f[cloth.length];
            for (int i = 0; i < cloth.length; i++) {
                current[i] = new Matrix4f(root).mul(owner.localPose(owner.panels.get(i).path, parent));
            }
            // Map the body's rest pose onto its current pose for collision.
            Matrix4f collisionRoot = bodyCollision
                    ? new Matrix4f(root).mul(owner.localPose("/bone/all/body", parent)).mul(owner.restBodyInverse)
                    : root;
            // A reset flag is passed when the collision mode changes or the position has jumped
            // past the threshold of 16 from lastPosition. A false result makes prepare() drop this
            // state.
            if (!timeline.update(now, current, collisionRoot, angle,
                    this.bodyCollision != bodyCollision
                            || lastPosition != null && position.m_82557_(lastPosition) > 16.0)) return false;
            this.bodyCollision = bodyCollision;
            // seen and lastPosition are recorded only after a successful update; eviction and tick
            // pruning read seen.
            seen = entity.m_9236_().m_46467_();
            lastPosition = position;
            return true;
        }
    }

    /**
     * Collects the four vertices of each incoming quad in model units and, on the fourth, emits a
     * grid of deformed sub-quads to the wrapped consumer.
     */
    private static final class Subdivide implements VertexConsumer {
        private final VertexConsumer out;
        private final Matrix4f matrix;
        private final Matrix4f inverse;
        private final SageClothSimulation cloth;
        private final float hip;
        private final Vector3f[] points = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        private final float[] u = new float[4];
        private final float[] v = new float[4];
        private final Vector3f sourceNormal = new Vector3f();
        private int count;
        private int red = 255, green = 255, blue = 255, alpha = 255;
        private int overlayU, overlayV, lightU, lightV;

        Subdivide(VertexConsumer out, PoseStack.Pose pose, SageClothSimulation cloth, float hip) {
            this.out = out;
            this.matrix = new Matrix4f(pose.m_252922_());
            this.inverse = new Matrix4f(matrix).invert();
            this.cloth = cloth;
            this.hip = hip;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // The position is mapped back into the cube's local space through the inverse pose and
            // scaled by 16. at() reverses this with 0.0625 and the pose matrix.
            inverse.transformPosition(points[count].set((float) x, (float) y, (float) z)).mul(16.0F);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) { red = r; green = g; blue = b; alpha = a; return this; }
        @Override public VertexConsumer m_7421_(float u, float v) {
            this.u[count] = u; this.v[count] = v;
            return this;
        }
        @Override public VertexConsumer m_7122_(int u, int v) { overlayU = u; overlayV = v; return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { lightU = u; lightV = v; return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { sourceNormal.set(x, y, z); return this; }
        @Override public void m_7404_(int r, int g, int b, int a) { m_6122_(r, g, b, a); }
        /**
         * Resets the buffered colour to opaque white.
         */
        @Override public void m_141991_() {
            red = 255;
            green = 255;
            blue = 255;
            alpha = 255;
        }

        @Override
        public void m_5752_() {
            // Nothing is emitted until four vertices are buffered, after which count wraps back to
            // 0.
            if (++count < 4) return;
            count = 0;
            float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
            for (Vector3f p : points) {
                min = Math.min(min, p.y);
                max = Math.max(max, p.y);
            }
            Vector3f cross = new Vector3f(points[1]).sub(points[0])
                    .cross(new Vector3f(points[3]).sub(points[0]));
            // A quad whose first two edges are parallel or zero-length is dropped entirely.
            if (cross.lengthSquared() < 1.0e-10F) return;
            boolean firstVertical = Math.abs(points[1].y - points[0].y) > 1.0F;
            // If the first edge is vertical, it gets 24 columns; otherwise it gets ceil(length)
            // columns, so an edge 5.3 units long gives 6. A quad taller than 1 whose first edge is
            // horizontal gets 24 rows, which finely splits the hanging direction.
            int across = firstVertical ? 24 : Math.max(1, (int) Math.ceil(points[0].distance(points[1])));
            int rows = max - min > 1.0F && !firstVertical ? 24
                    : Math.max(1, (int) Math.ceil(points[0].distance(points[3])));
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < across; column++) {
                    float t0 = (float) row / rows;
                    float t1 = (row + 1.0F) / rows;
                    float s0 = (float) column / across;
                    float s1 = (column + 1.0F) / across;
                    Vector3f[] strip = {
                            at(s0, t0), at(s1, t0), at(s1, t1), at(s0, t1)
                    };
                    Vector3f edge1 = new Vector3f(strip[1]).sub(strip[0]);
                    Vector3f edge2 = new Vector3f(strip[3]).sub(strip[0]);
                    Vector3f normal = edge1.cross(edge2);
                    // Skip degenerate sub-quads that have no usable normal.
                    if (normal.lengthSquared() < 1.0e-16F) continue;
                    normal.normalize();
                    // The normal is flipped when needed so it faces the same side as the quad's
                    // original normal.
                    if (normal.dot(sourceNormal) < 0.0F) normal.negate();
                    float[] s = {s0, s1, s1, s0};
                    float[] t = {t0, t0, t1, t1};
                    for (int k = 0; k < 4; k++) {
                        out.m_5483_(strip[k].x, strip[k].y, strip[k].z)
                                .m_6122_(red, green, blue, alpha)
                                .m_7421_(sample(u, s[k], t[k]), sample(v, s[k], t[k]))
                                .m_7122_(overlayU, overlayV)
                                .m_7120_(lightU, lightV)
                                .m_5601_(normal.x, normal.y, normal.z)
                                .m_5752_();
                    }
                }
            }
        }

        private static float sample(float[] values, float s, float t) {
            // This is bilinear interpolation: it blends corners 0 to 1 and corners 3 to 2 along s,
            // then blends those two results along t.
            return Mth.m_14179_(t, Mth.m_14179_(s, values[0], values[1]), Mth.m_14179_(s, values[3], values[2]));
        }

        private Vector3f at(float s, float t) {
            Vector3f original = new Vector3f(points[0]).lerp(points[1], s)
                    .lerp(new Vector3f(points[3]).lerp(points[2], s), t);
            // The point is deformed in model units, scaled back by 1/16, and then placed through
            // the cube's pose matrix.
            return matrix.transformPosition(cloth.deform(original, hip, new Vector3f()).mul(0.0625F));
        }
    }
}
