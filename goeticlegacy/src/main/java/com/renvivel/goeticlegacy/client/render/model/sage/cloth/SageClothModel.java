/*
 * Deforms a model's cloak and cape cubes with per-entity cloth simulations, falling back to the
 * authored geometry whenever no simulation is ready. The constructor walks every cube once and
 * groups the cloth cubes into panels by path: three for a regular cloak, one for a void cape. Each
 * frame, prepare finds or creates the entity's State in a static weak map, advances its
 * simulations through SageClothRecovery, and sets the active state. The render methods then route
 * panel cubes through Subdivide, which tessellates each quad and deforms the grid, and can copy
 * lining cubes to a second consumer. Static event handlers prune or clear the shared maps on
 * client ticks, logout and level unload.
 */
package com.renvivel.goeticlegacy.client.render.model.sage.cloth;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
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
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageClothModel {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Thirty seconds in nanoseconds, the least gap between two cloth-failure warnings.
     */
    private static final long WARNING_INTERVAL_NANOS = 30_000_000_000L;
    /**
     * Shared by every model and entity, so at most one failure warning is logged per interval
     * across the whole client.
     */
    private static long lastWarning;
    private static boolean warned;
    /**
     * Weak keys let an entity's state disappear once nothing else references the entity. Each
     * State here records the model that created it, so two regular models drawing the same entity
     * replace each other's state.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    /**
     * Kept apart from STATES so void-cape state can be shared by every void-cape model of an
     * entity without clashing with cloak state.
     */
    private static final Map<LivingEntity, State> VOID_CAPES = new WeakHashMap<>();
    /**
     * When a map reaches this size, the entry with the smallest seen time is evicted before a new
     * one is inserted.
     */
    private static final int MAX_SUBJECTS = 128;

    private final ModelPart root;
    private final List<Panel> panels = new ArrayList<>(3);
    private final boolean boss;
    private final boolean voidCape;
    /**
     * Inverse of the body's rest pose, computed only for the boss. It is later multiplied after
     * the body's live pose, so a body at rest yields the plain root matrix for collision.
     */
    private final Matrix4f restBodyInverse;
    private final Subdivide subdivide = new Subdivide();
    private final DualConsumer dual = new DualConsumer();
    // While the shared instances are in use, nested render calls fall back to
    // fresh instances instead of overwriting the outer pass's state
    private boolean subdivideInUse;
    private boolean dualInUse;
    /**
     * State used by the current frame's renders; null means cubes are drawn undeformed.
     */
    private State active;

    /**
     * Merged bounding box of all cloth cubes under one part path. side is -1 for a path ending in
     * right_cloak, 1 for left_cloak and 0 otherwise.
     */
    private static final class Panel {
        final String path;
        final int side;
        /**
         * Starting at opposite infinities means the first include sets every bound to that cube's
         * values.
         */
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;

        Panel(final String path, final int side) {
            this.path = path;
            this.side = side;
        }

        void include(final ModelPart.Cube cube) {
            this.minX = Math.min(this.minX, cube.f_104335_);
            this.maxX = Math.max(this.maxX, cube.f_104338_);
            this.minY = Math.min(this.minY, cube.f_104336_);
            this.maxY = Math.max(this.maxY, cube.f_104339_);
            this.minZ = Math.min(this.minZ, cube.f_104337_);
            this.maxZ = Math.max(this.maxZ, cube.f_104340_);
        }

        /**
         * Side panels start their simulation at a fixed top of 4.0 and central panels at their own
         * minimum Y. The horizontal anchor is the box centre; a box spanning X from -4 to 4 gives
         * 0.
         */
        SageClothSimulation create() {
            return new SageClothSimulation(
                    this.side == 0 ? this.minY : 4.0F, this.maxY,
                    (this.minX + this.maxX) / 2.0F, (this.minZ + this.maxZ) / 2.0F, this.side);
        }

        /**
         * Used at render time to find a cube's panel. Side panels repeat the constructor's
         * tall-and-flat test, so thick cubes in the same group stay rigid. A central panel takes
         * any cube on its path.
         */
        boolean accepts(final String path, final ModelPart.Cube cube) {
            return this.path.equals(path) && (this.side == 0
                    || (cube.f_104339_ - cube.f_104336_ > 12.0F
                    && (cube.f_104338_ == cube.f_104335_ || cube.f_104340_ == cube.f_104337_)));
        }
    }

    /**
     * Builds a regular cloak model; construction fails unless exactly three cloth panels are
     * found.
     */
    public SageClothModel(final ModelPart root, final boolean boss) {
        this(root, boss, null);
    }

    /**
     * Builds a single-panel model from the cubes at exactly this path; construction fails if that
     * path has no cubes.
     */
    public static SageClothModel voidCape(final ModelPart root, final String path) {
        return new SageClothModel(root, false, path);
    }

    private SageClothModel(final ModelPart root, final boolean boss, final String backCapePath) {
        this.root = root;
        this.boss = boss;
        this.voidCape = backCapePath != null;
        // Evaluated with no parent, so the inverse covers only the root and the chain to the body.
        this.restBodyInverse = boss ? localPose("/bone/all/body", null).invert() : null;
        // A fresh PoseStack is enough here, because the visitor only reads paths and cube bounds,
        // never the poses.
        root.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
            // A side cloak counts when a tall cube lies flat in one plane; any
            // tall cube inside a `cloak` group counts as well.
            final int side = path.endsWith("/right_cloak") ? -1 : path.endsWith("/left_cloak") ? 1 : 0;
            // && binds tighter than ||, so the flat-plane test applies only to side cloaks. A cube
            // 14 tall whose two X bounds are equal qualifies, while one only 12 tall does not,
            // because the test is strictly greater.
            final boolean cloth = side != 0 && cube.f_104339_ - cube.f_104336_ > 12.0F
                    && (cube.f_104338_ == cube.f_104335_ || cube.f_104340_ == cube.f_104337_)
                    || (path.contains("/cloak/") && (cube.f_104339_ - cube.f_104336_) > 12.0F);
            // A void-cape model ignores the cloth test and takes every cube at exactly the given
            // path.
            if (this.voidCape ? !path.equals(backCapePath) : !cloth) {
                return;
            }
            // Cubes on the same path merge into one panel, so the panel count is the number of
            // distinct qualifying paths.
            Panel panel = this.panels.stream().filter(existing -> existing.path.equals(path)).findFirst().orElse(null);
            if (panel == null) {
                panel = new Panel(path, side);
                this.panels.add(panel);
            }
            panel.include(cube);
        });
        // Only the count is checked, not which groups supplied the panels.
        if (this.panels.size() != (this.voidCape ? 1 : 3)) {
            throw new IllegalArgumentException("Missing authored cloth panels");
        }
    }

    /**
     * Same as the full overload without body collision.
     */
    public void prepare(final LivingEntity entity, final float partial, final ModelPart parent) {
        this.prepare(entity, partial, parent, false);
    }

    /**
     * Meant to run before rendering each frame. active is cleared first, so a skipped or failed
     * update leaves the frame rendering the authored model.
     */
    public void prepare(
            final LivingEntity entity, final float partial, final ModelPart parent, final boolean bodyCollision) {
        this.active = null;
        // Outside a world frame, or for a removed entity, nothing is simulated and active stays
        // null.
        if (!SageMaterialVisuals.isWorldFrame() || entity.m_213877_()) {
            return;
        }
        final Map<LivingEntity, State> states = this.voidCape ? VOID_CAPES : STATES;
        State state = states.get(entity);
        // Regular capes keep per-model state; void-cape state is shared by all
        // void-cape models of the entity.
        if (state == null || (!this.voidCape && state.owner != this)) {
            // The stream's min is over a full map here, so a key is always found. With 128
            // entries, the state seen earliest in game time is dropped.
            if (states.size() >= MAX_SUBJECTS) {
                final LivingEntity oldest = states.entrySet().stream()
                        .min(Comparator.comparingDouble(e -> e.getValue().seen)).map(Map.Entry::getKey).orElse(null);
                states.remove(oldest);
            }
            // Void-cape states get no owner, so the ownership test above never replaces them.
            state = new State(this.voidCape ? null : this);
            states.put(entity, state);
        }
        // Stamped before the update so tick pruning treats the entity as seen even if the update
        // fails.
        state.seen = entity.m_9236_().m_46467_();
        // Body collision is passed on only for the boss, the only case where restBodyInverse
        // exists.
        if (state.updateSafely(this, entity, partial, parent, this.boss && bodyCollision)) {
            this.active = state;
        }
    }

    /**
     * Call after the frame's renders so later renders of this model are not deformed with stale
     * state.
     */
    public void finishFrame() {
        this.active = null;
    }

    // Installs the given simulations as the active state, bypassing the
    // per-frame update.
    void activateForTest(final SageClothSimulation[] simulations) {
        // The state is not stored in either map, so pruning and clearing never touch it.
        final State state = new State(this);
        state.cloth = simulations;
        this.active = state;
    }

    /**
     * Drops all cloth state, regular and void-cape alike; every entity rebuilds its simulations on
     * its next successful prepare.
     */
    public static void clear() {
        STATES.clear();
        clearVoidCapes();
    }

    public static void clearVoidCapes() {
        VOID_CAPES.clear();
    }

    /**
     * Runs once per client tick, at its end. With no level loaded, everything is cleared.
     * Otherwise an entry goes once its entity is removed or it was last seen more than 100 game
     * ticks ago; seen at 1000 survives at 1100 and goes at 1101.
     */
    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            clear();
        } else {
            final long now = level.m_46467_();
            STATES.entrySet().removeIf(e -> e.getKey().m_213877_() || now - e.getValue().seen > 100);
            VOID_CAPES.entrySet().removeIf(e -> e.getKey().m_213877_() || now - e.getValue().seen > 100);
        }
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    // Clears all cloth state on the main thread when a client-side level
    // unloads, rather than waiting for it to age out.
    @SubscribeEvent
    public static void unload(final LevelEvent.Unload event) {
        // Levels that fail this check are ignored.
        if (!event.getLevel().m_5776_()) {
            return;
        }
        Minecraft.m_91087_().execute(SageClothModel::clear);
    }

    /**
     * Composes the parent's transform (if any), the root's, then each named part along the path,
     * resolving every segment from the previous part. Empty segments from leading or doubled
     * slashes are skipped, so "/bone/all/body" applies root, bone, all and body in that order.
     */
    private Matrix4f localPose(final String path, final ModelPart parent) {
        final Matrix4f pose = new Matrix4f();
        if (parent != null) {
            transform(pose, parent);
        }
        transform(pose, this.root);
        ModelPart part = this.root;
        for (final String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                part = part.m_171324_(segment);
                transform(pose, part);
            }
        }
        return pose;
    }

    /**
     * Translation, then rotation, then scale, in that order; changing it would move cloth panels
     * away from where the cubes are drawn.
     */
    private static void transform(final Matrix4f pose, final ModelPart part) {
        pose.translate(part.f_104200_, part.f_104201_, part.f_104202_)
                .rotateZYX(part.f_104205_, part.f_104204_, part.f_104203_)
                .scale(part.f_233553_, part.f_233554_, part.f_233555_);
    }

    /**
     * Every part from the root down the path must have its f_104207_ flag set, and the last part
     * must have f_233556_ clear. Segments are walked by index, the same way as in cloakGroup.
     */
    private boolean visible(final String path) {
        if (!this.root.f_104207_) {
            return false;
        }
        ModelPart part = this.root;
        final int len = path.length();
        for (int i = 0; i < len;) {
            while (i < len && path.charAt(i) == '/') {
                i++;
            }
            if (i >= len) {
                break;
            }
            int end = path.indexOf('/', i);
            if (end < 0) {
                end = len;
            }
            part = part.m_171324_(path.substring(i, end));
            if (!part.f_104207_) {
                return false;
            }
            i = end + 1;
        }
        return !part.f_233556_;
    }

    /** A pose that vertex subdivision can safely invert. */
    private static boolean invertible(final Matrix4f matrix) {
        final float determinant = matrix.determinant();
        return matrix.isFinite() && Float.isFinite(determinant) && Math.abs(determinant) > 1.0e-8F;
    }

    /**
     * Allocation-free segment test for the cape group: true when any path segment
     * is `cloak`, `right_cloak`, or `left_cloak`.
     */
    private static boolean cloakGroup(final String path) {
        final int len = path.length();
        for (int i = 0; i < len;) {
            while (i < len && path.charAt(i) == '/') {
                i++;
            }
            if (i >= len) {
                break;
            }
            int end = path.indexOf('/', i);
            if (end < 0) {
                end = len;
            }
            final int segLen = end - i;
            if ((segLen == 5 && path.regionMatches(i, "cloak", 0, 5))
                    || (segLen == 11 && path.regionMatches(i, "right_cloak", 0, 11))
                    || (segLen == 10 && path.regionMatches(i, "left_cloak", 0, 10))) {
                return true;
            }
            i = end + 1;
        }
        return false;
    }

    /**
     * Draws every visible cube to one consumer, deforming panel cubes when a state is active.
     */
    public void render(
            final PoseStack poses, final VertexConsumer output, final int light,
            final int overlay, final float r, final float g, final float b, final float a) {
        this.renderVisited(poses, output, null, light, overlay, r, g, b, a, false);
    }

    /**
     * Render only the lining surfaces (the cloth panels and, for the boss, every
     * cloak group) in white onto the given consumer. Everything else is skipped.
     */
    public void renderLining(
            final PoseStack poses, final VertexConsumer output,
            final int light, final int overlay) {
        this.renderVisited(poses, output, null, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F, true);
    }

    /**
     * Render the base model and its lining in ONE traversal. Every part goes to
     * {@code bodyOutput}; lining surfaces are also copied to {@code liningOutput}
     * in white with full-bright light.
     */
    public void renderWithLining(
            final PoseStack poses, final VertexConsumer bodyOutput, final VertexConsumer liningOutput,
            final int light, final int overlay, final float r, final float g, final float b, final float a) {
        this.renderVisited(poses, bodyOutput, liningOutput, light, overlay, r, g, b, a, false);
    }

    /**
     * Shared Subdivide and DualConsumer instances are claimed with the in-use flags. A render
     * reached re-entrantly during this traversal gets fresh instances, so the outer cube's
     * buffered vertices are not overwritten. The finally block releases only what this call
     * claimed.
     */
    private void renderVisited(
            final PoseStack poses, final VertexConsumer output, final VertexConsumer liningOutput,
            final int light, final int overlay, final float r, final float g, final float b, final float a,
            final boolean liningOnly) {
        final boolean ownsSubdivide = !this.subdivideInUse;
        if (ownsSubdivide) {
            this.subdivideInUse = true;
        }
        final Subdivide sub = ownsSubdivide ? this.subdivide : new Subdivide();
        final boolean ownsDual = liningOutput != null && !this.dualInUse;
        if (ownsDual) {
            this.dualInUse = true;
        }
        final DualConsumer fanOut = liningOutput == null
                ? null
                : (ownsDual ? this.dual : new DualConsumer());
        try {
        this.root.m_171309_(poses, (pose, path, index, cube) -> {
            // Invisible cubes and cubes with a singular pose are not drawn at all, even
            // undeformed.
            if (!this.visible(path) || !invertible(pose.m_252922_())) {
                return;
            }
            // The first accepting panel wins. Panel indices line up with active.cloth, because
            // both follow the order of the panels list.
            int panel = -1;
            for (int i = 0; i < this.panels.size(); i++) {
                if (this.panels.get(i).accepts(path, cube)) {
                    panel = i;
                    break;
                }
            }
            // Cloth panels are lining surfaces; for the boss every cube inside
            // a cloak group is one too.
            final boolean isLining = panel >= 0 || this.boss && cloakGroup(path);
            if (liningOnly && !isLining) {
                return;
            }
            final VertexConsumer second = isLining ? liningOutput : null;
            final VertexConsumer consumer;
            // Without an active state, panel cubes are drawn undeformed but still reach the lining
            // consumer.
            if (panel >= 0 && this.active != null) {
                // The value passed on to the simulation's deform is 11 for the boss and 12
                // otherwise.
                sub.begin(output, second, pose, this.active.cloth[panel], this.boss ? 11.0F : 12.0F);
                consumer = sub;
            } else if (second != null) {
                fanOut.set(output, second);
                consumer = fanOut;
            } else {
                consumer = output;
            }
            cube.m_171332_(pose, consumer, light, overlay, r, g, b, a);
        });
        } finally {
            // Clears the consumer and simulation references so none outlive this call.
            sub.reset();
            if (ownsSubdivide) {
                this.subdivideInUse = false;
            }
            if (fanOut != null) {
                fanOut.reset();
            }
            if (ownsDual) {
                this.dualInUse = false;
            }
        }
    }

    /**
     * Draws a single caller-supplied cube against the first simulation, which is the only one in a
     * void-cape model. Without an active state or with a singular pose, the cube is drawn
     * undeformed.
     */
    public void drawBackCape(
            final PoseStack.Pose pose, final ModelPart.Cube cube, final VertexConsumer output,
            final int light, final int overlay, final float r, final float g, final float b, final float a) {
        if (this.active == null || !invertible(pose.m_252922_())) {
            cube.m_171332_(pose, output, light, overlay, r, g, b, a);
            return;
        }
        final boolean ownsSubdivide = !this.subdivideInUse;
        if (ownsSubdivide) {
            this.subdivideInUse = true;
        }
        final Subdivide sub = ownsSubdivide ? this.subdivide : new Subdivide();
        try {
            // No secondary consumer, so back capes never produce a lining copy.
            sub.begin(output, null, pose, this.active.cloth[0], 12.0F);
            cube.m_171332_(pose, sub, light, overlay, r, g, b, a);
        } finally {
            sub.reset();
            if (ownsSubdivide) {
                this.subdivideInUse = false;
            }
        }
    }

    /**
     * Per-entity cloth data: the simulations, their timeline and the origin used for relative
     * positions. owner is null for void-cape states.
     */
    private static final class State {
        final SageClothModel owner;
        final SageClothRecovery recovery = new SageClothRecovery();
        SageClothSimulation[] cloth;
        SageClothTimeline timeline;
        /**
         * origin anchors positions so the matrices handle small numbers; lastPosition holds the
         * entity position at the last successful update.
         */
        Vec3 origin, lastPosition;
        /**
         * Game time of the latest prepare or successful update, read by pruning and eviction.
         */
        double seen;
        boolean bodyCollision;

        State(final SageClothModel owner) {
            this.owner = owner;
        }

        /**
         * Runs update through the recovery helper. Any outcome other than success wipes the
         * simulations, so the next success rebuilds them from the panels. Failures are logged at
         * most once per warning interval across all states.
         */
        boolean updateSafely(
                final SageClothModel model, final LivingEntity entity, final float partial,
                final ModelPart parent, final boolean bodyCollision) {
            final long now = System.nanoTime();
            final boolean updated = this.recovery.update(
                    now, () -> this.update(model, entity, partial, parent, bodyCollision));
            final RuntimeException failure = this.recovery.takeFailure();
            if (!updated) {
                this.cloth = null;
                this.timeline = null;
                this.lastPosition = null;
                this.origin = null;
                this.bodyCollision = false;
                if (failure != null && (!warned || now - lastWarning >= WARNING_INTERVAL_NANOS)) {
                    warned = true;
                    lastWarning = now;
                    LOGGER.warn(
                            "Cloth update failed for entity {}; using the authored model. Retrying after "
                                    + "a delay; three consecutive failures suspend cloth until state reset.",
                            entity.m_19879_(), failure);
                }
            }
            return updated;
        }

        SageClothRecovery.Result update(
                final SageClothModel model, final LivingEntity entity, final float partial,
                final ModelPart parent, final boolean bodyCollision) {
            // Void capes take their clock from the entity's own field; other cloth uses level game
            // time.
            final long tick = model.voidCape ? entity.f_19797_ : entity.m_9236_().m_46467_();
            final double now = SageClothTimeline.seconds(tick, partial);
            // Position and angle are both taken at the partial-tick value, so the cloth follows
            // the entity as it is drawn.
            final Vec3 position = entity.m_20318_(partial);
            final float angle = -(float) Math.toRadians(Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_));
            if (this.origin == null) {
                this.origin = position;
            }
            // World offset from origin in model units, sixteen per block.
            final Vector3f relative = new Vector3f(
                    (float) ((position.f_82479_ - this.origin.f_82479_) * 16.0),
                    (float) ((position.f_82480_ - this.origin.f_82480_) * 16.0),
                    (float) ((position.f_82481_ - this.origin.f_82481_) * 16.0));
            // 65536 is 256 squared, so a drift beyond 256 units (16 blocks) moves the origin. At
            // 17 blocks, 272 squared is 73984, which triggers the move. The timeline is shifted by
            // the same offset first so the simulations stay continuous.
            if (relative.lengthSquared() > 65536.0F) {
                if (this.timeline != null) {
                    this.timeline.rebase(relative);
                }
                this.origin = position;
                relative.zero();
            }
            // Raises by 24 units, turns by the body angle and flips Y and Z, putting model-space
            // poses into the simulation's frame.
            final Matrix4f root = new Matrix4f()
                    .translation(relative.x, relative.y + 24.0F, relative.z)
                    .rotateY(angle)
                    .scale(1.0F, -1.0F, -1.0F);
            // One world pose per panel, in panel order, matching the simulations created below.
            final Matrix4f[] current = new Matrix4f[model.panels.size()];
            for (int i = 0; i < current.length; i++) {
                current[i] = new Matrix4f(root).mul(model.localPose(model.panels.get(i).path, parent));
            }
            // For the boss, the body's live pose times its inverse rest pose moves collision with
            // the body; otherwise the plain root matrix is used.
            final Matrix4f collisionRoot = bodyCollision
                    ? new Matrix4f(root).mul(model.localPose("/bone/all/body", parent)).mul(model.restBodyInverse)
                    : root;
            // Non-finite or invalid inputs skip this frame without creating or advancing any
            // simulation.
            if (!SageClothTimeline.validInputs(now, current, collisionRoot, angle)) {
                return SageClothRecovery.Result.SKIPPED;
            }
            // Simulations are created lazily on the first valid frame and again after any reset
            // cleared them.
            if (this.timeline == null) {
                this.cloth = new SageClothSimulation[model.panels.size()];
                for (int i = 0; i < this.cloth.length; i++) {
                    this.cloth[i] = model.panels.get(i).create();
                }
                this.timeline = new SageClothTimeline(this.cloth);
            }
            // The final flag is true when body collision was toggled or the entity moved more than
            // 4 blocks since the last success; a 5-block jump gives 25, which exceeds 16.
            if (!this.timeline.update(
                    now, current, collisionRoot, angle,
                    this.bodyCollision != bodyCollision
                            || (this.lastPosition != null && position.m_82557_(this.lastPosition) > 16.0))) {
                return SageClothRecovery.Result.FAILED;
            }
            // Recorded only after a successful step, so a failed step is compared against the last
            // good frame.
            this.bodyCollision = bodyCollision;
            this.seen = entity.m_9236_().m_46467_();
            this.lastPosition = position;
            return SageClothRecovery.Result.READY;
        }
    }

    /** Fans every vertex call out to two consumers; the second gets white, full-bright vertices without overlay. */
    private static final class DualConsumer implements VertexConsumer {
        /**
         * Lightmap value given to both halves of every lining vertex.
         */
        private static final int LINING_LIGHT_UV = 240;
        private VertexConsumer first, second;

        /**
         * Set per cube; reset drops both references after the traversal.
         */
        void set(final VertexConsumer first, final VertexConsumer second) {
            this.first = first;
            this.second = second;
        }

        void reset() {
            this.first = null;
            this.second = null;
        }

        @Override
        public VertexConsumer m_5483_(final double x, final double y, final double z) {
            this.first.m_5483_(x, y, z);
            this.second.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(final int r, final int g, final int b, final int a) {
            this.first.m_6122_(r, g, b, a);
            // The lining copy always gets white, whatever colour the body gets.
            this.second.m_6122_(255, 255, 255, 255);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(final float u, final float v) {
            this.first.m_7421_(u, v);
            this.second.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(final int u, final int v) {
            this.first.m_7122_(u, v);
            // The lining copy gets no overlay.
            this.second.m_7122_(0, 0);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(final int u, final int v) {
            this.first.m_7120_(u, v);
            // The lining copy is lit at the fixed lining value, not the scene light.
            this.second.m_7120_(LINING_LIGHT_UV, LINING_LIGHT_UV);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(final float x, final float y, final float z) {
            this.first.m_5601_(x, y, z);
            this.second.m_5601_(x, y, z);
            return this;
        }

        /**
         * Ends the vertex on both consumers, so the two stay in step.
         */
        @Override
        public void m_5752_() {
            this.first.m_5752_();
            this.second.m_5752_();
        }

        @Override
        public void m_7404_(final int r, final int g, final int b, final int a) {
            this.first.m_7404_(r, g, b, a);
            // The lining copy gets white here too.
            this.second.m_7404_(255, 255, 255, 255);
        }

        @Override
        public void m_141991_() {
            this.first.m_141991_();
            this.second.m_141991_();
        }
    }

    /** Buffers a quad, subdivides in model space, then deforms the resulting grid. */
    static final class Subdivide implements VertexConsumer {
        /**
         * Room for 625 grid points, a 24-by-24 segment grid at the densest tier; larger grids
         * reallocate.
         */
        private static final int INITIAL_GRID = 25 * 25;

        private VertexConsumer out;
        private VertexConsumer secondary;
        private final Matrix4f matrix = new Matrix4f();
        private final Matrix4f inverse = new Matrix4f();
        private SageClothSimulation cloth;
        private float hip;
        private final Vector3f[] points = { new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f() };
        private final float[] u = new float[4];
        private final float[] v = new float[4];
        private final Vector3f sourceNormal = new Vector3f();
        private final Vector3f scratchOrig = new Vector3f();
        private final Vector3f scratchOut = new Vector3f();
        private float[] gridX = new float[INITIAL_GRID];
        private float[] gridY = new float[INITIAL_GRID];
        private float[] gridZ = new float[INITIAL_GRID];
        private int count;
        /**
         * Colour, overlay and light hold the latest values set, so each emitted quad uses those of
         * its last source vertex.
         */
        private int red = 255, green = 255, blue = 255, alpha = 255, overlayU, overlayV, lightU, lightV;

        /**
         * Must be called before a cube's vertices arrive. It also stores the pose inverse and
         * resets the colour to white, overlay and light to zero, and the quad counter to zero.
         */
        void begin(final VertexConsumer out, final VertexConsumer secondary, final PoseStack.Pose pose,
                final SageClothSimulation cloth, final float hip) {
            this.out = out;
            this.secondary = secondary;
            this.matrix.set(pose.m_252922_());
            this.inverse.set(this.matrix).invert();
            this.cloth = cloth;
            this.hip = hip;
            this.count = 0;
            red = 255;
            green = 255;
            blue = 255;
            alpha = 255;
            overlayU = overlayV = lightU = lightV = 0;
        }

        void reset() {
            this.out = null;
            this.secondary = null;
            this.cloth = null;
            this.count = 0;
        }

        /**
         * Only grows. Old contents are discarded, which is fine because every point is rewritten
         * before use.
         */
        private void ensureGrid(final int needed) {
            if (needed <= this.gridX.length) {
                return;
            }
            this.gridX = new float[needed];
            this.gridY = new float[needed];
            this.gridZ = new float[needed];
        }

        @Override
        public VertexConsumer m_5483_(final double x, final double y, final double z) {
            // Incoming positions are already posed; the inverse undoes that and the factor 16
            // gives the units the simulation works in. The grid scales back by 0.0625 later.
            this.inverse.transformPosition(this.points[this.count].set((float) x, (float) y, (float) z))
                    .mul(16.0F);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(final int r, final int g, final int b, final int a) {
            this.red = r;
            this.green = g;
            this.blue = b;
            this.alpha = a;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(final float u, final float v) {
            // Stored under the current vertex index, which advances only when the vertex ends.
            this.u[this.count] = u;
            this.v[this.count] = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(final int u, final int v) {
            this.overlayU = u;
            this.overlayV = v;
            return this;
        }

        @Override
        public VertexConsumer m_7120_(final int u, final int v) {
            this.lightU = u;
            this.lightV = v;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(final float x, final float y, final float z) {
            this.sourceNormal.set(x, y, z);
            return this;
        }

        @Override
        public void m_7404_(final int r, final int g, final int b, final int a) {
            // Handled the same as setting the colour.
            this.m_6122_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            // Returns the colour to white.
            this.alpha = this.blue = this.green = this.red = 255;
        }

        @Override
        public void m_5752_() {
            // Only the fourth ending vertex completes the quad; the first three just advance the
            // counter.
            if (++this.count < 4) {
                return;
            }
            this.count = 0;
            final Vector3f p0 = this.points[0], p1 = this.points[1], p2 = this.points[2], p3 = this.points[3];
            final float min = Math.min(Math.min(p0.y, p1.y), Math.min(p2.y, p3.y));
            final float max = Math.max(Math.max(p0.y, p1.y), Math.max(p2.y, p3.y));
            // Skip degenerate (zero-area) quads.
            final float ax = p1.x - p0.x, ay = p1.y - p0.y, az = p1.z - p0.z;
            final float bx = p3.x - p0.x, by = p3.y - p0.y, bz = p3.z - p0.z;
            final float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
            // The cross product of two edges from p0 measures the quad's area; below the threshold
            // the quad is dropped without emitting anything.
            if (cx * cx + cy * cy + cz * cz < 1.0e-10F) {
                return;
            }
            // Distance-tiered density: the farther the part is from the camera,
            // the coarser the grid. A non-finite distance gets full density.
            final float tx = this.matrix.m30(), ty = this.matrix.m31(), tz = this.matrix.m32();
            // Squared length of the pose translation, so the tier thresholds 144, 484 and 1156 are
            // distances of 12, 22 and 34 units. At distance 20, 400 falls in the second tier: 12
            // segments and 2 units per segment.
            final float distSq = tx * tx + ty * ty + tz * tz;
            final int maxN;
            final float kRatio;
            if (!Float.isFinite(distSq) || distSq <= 144.0F) {
                maxN = 24;
                kRatio = 1.0F;
            } else if (distSq <= 484.0F) {
                maxN = 12;
                kRatio = 2.0F;
            } else if (distSq <= 1156.0F) {
                maxN = 8;
                kRatio = 3.0F;
            } else {
                maxN = 6;
                kRatio = 4.0F;
            }
            // A vertical edge gets the tier's full segment count; any other edge
            // gets one segment per kRatio units of its length.
            final boolean axisY = Math.abs(p1.y - p0.y) > 1.0F;
            final int across = axisY ? maxN : Math.max(1, (int) Math.ceil(p0.distance(p1) / kRatio));
            // The second direction gets the full count only if the quad has height and the first
            // edge did not already take it, so a quad never gets the full count both ways.
            final int down = (max - min) > 1.0F && !axisY
                    ? maxN : Math.max(1, (int) Math.ceil(p0.distance(p3) / kRatio));

            final int cols = across + 1, rows = down + 1;
            // Grid points number (across + 1) times (down + 1), so 24 by 24 needs 625.
            ensureGrid(rows * cols);
            final float invDown = 1.0F / down;
            final float invAcross = 1.0F / across;
            // Each point blends along the top edge p0 to p1 and the bottom edge p3 to p2, then
            // between the two, so grid corners coincide with the source corners.
            for (int y = 0; y <= down; y++) {
                final float vt = y * invDown;
                final float omVt = 1.0F - vt;
                final int rowBase = y * cols;
                for (int x = 0; x <= across; x++) {
                    final float ut = x * invAcross;
                    final float omUt = 1.0F - ut;
                    final float topX = p0.x * omUt + p1.x * ut;
                    final float topY = p0.y * omUt + p1.y * ut;
                    final float topZ = p0.z * omUt + p1.z * ut;
                    final float botX = p3.x * omUt + p2.x * ut;
                    final float botY = p3.y * omUt + p2.y * ut;
                    final float botZ = p3.z * omUt + p2.z * ut;
                    this.scratchOrig
                            .set(topX * omVt + botX * vt, topY * omVt + botY * vt, topZ * omVt + botZ * vt);
                    // The deformed point is scaled back to rendered units and posed again, leaving
                    // it in the same space as the incoming vertices.
                    this.cloth.deform(this.scratchOrig, this.hip, this.scratchOut);
                    this.scratchOut.mul(0.0625F);
                    this.matrix.transformPosition(this.scratchOut);
                    final int i = rowBase + x;
                    this.gridX[i] = this.scratchOut.x;
                    this.gridY[i] = this.scratchOut.y;
                    this.gridZ[i] = this.scratchOut.z;
                }
            }

            final float u0 = this.u[0], u1 = this.u[1], u2 = this.u[2], u3 = this.u[3];
            final float v0 = this.v[0], v1 = this.v[1], v2 = this.v[2], v3 = this.v[3];
            final float snx = this.sourceNormal.x, sny = this.sourceNormal.y, snz = this.sourceNormal.z;
            final VertexConsumer primary = this.out, second = this.secondary;
            // Each grid cell becomes one output quad with corners in the same winding as the
            // source quad.
            for (int y = 0; y < down; y++) {
                final float v0y = y * invDown, v1y = (y + 1) * invDown;
                final int row0 = y * cols, row1 = row0 + cols;
                for (int x = 0; x < across; x++) {
                    final int i00 = row0 + x, i10 = i00 + 1, i01 = row1 + x, i11 = i01 + 1;
                    final float x00 = this.gridX[i00], y00 = this.gridY[i00], z00 = this.gridZ[i00];
                    final float x10 = this.gridX[i10], y10 = this.gridY[i10], z10 = this.gridZ[i10];
                    final float x11 = this.gridX[i11], y11 = this.gridY[i11], z11 = this.gridZ[i11];
                    final float x01 = this.gridX[i01], y01 = this.gridY[i01], z01 = this.gridZ[i01];
                    final float e1x = x10 - x00, e1y = y10 - y00, e1z = z10 - z00;
                    final float e2x = x01 - x00, e2y = y01 - y00, e2z = z01 - z00;
                    float nx = e1y * e2z - e1z * e2y;
                    float ny = e1z * e2x - e1x * e2z;
                    float nz = e1x * e2y - e1y * e2x;
                    final float lenSq = nx * nx + ny * ny + nz * nz;
                    // A fully collapsed sub-quad has no orientation; skip it.
                    if (lenSq < 1.0e-16F) {
                        continue;
                    }
                    // The normal is recomputed from the deformed cell so lighting follows the
                    // folds.
                    final float inv = 1.0F / (float) Math.sqrt(lenSq);
                    nx *= inv;
                    ny *= inv;
                    nz *= inv;
                    // Flipped when it opposes the source normal, so deformed cells keep facing the
                    // same side as the original face.
                    if (nx * snx + ny * sny + nz * snz < 0.0F) {
                        nx = -nx;
                        ny = -ny;
                        nz = -nz;
                    }
                    final float u0x = x * invAcross, u1x = (x + 1) * invAcross;
                    // UVs are taken at the cell corners' grid fractions, so texture coordinates
                    // follow the original quad's layout.
                    final float us00 = sample(u0, u1, u2, u3, u0x, v0y), vs00 = sample(v0, v1, v2, v3, u0x, v0y);
                    final float us10 = sample(u0, u1, u2, u3, u1x, v0y), vs10 = sample(v0, v1, v2, v3, u1x, v0y);
                    final float us11 = sample(u0, u1, u2, u3, u1x, v1y), vs11 = sample(v0, v1, v2, v3, u1x, v1y);
                    final float us01 = sample(u0, u1, u2, u3, u0x, v1y), vs01 = sample(v0, v1, v2, v3, u0x, v1y);
                    emitQuad(
                            primary, x00, y00, z00, us00, vs00, x10, y10, z10, us10, vs10,
                            x11, y11, z11, us11, vs11, x01, y01, z01, us01, vs01, nx, ny, nz,
                            this.red, this.green, this.blue, this.alpha,
                            this.overlayU, this.overlayV, this.lightU, this.lightV);
                    // Only lining cubes have a secondary consumer, so non-lining cubes emit a
                    // single copy.
                    if (second != null) {
                        // The lining copy is drawn white, without overlay and
                        // full-bright (light UV = 240).
                        emitQuad(
                                second, x00, y00, z00, us00, vs00, x10, y10, z10, us10, vs10,
                                x11, y11, z11, us11, vs11, x01, y01, z01, us01, vs01, nx, ny, nz,
                                255, 255, 255, 255, 0, 0, 240, 240);
                    }
                }
            }
        }

        /**
         * Writes one quad as four complete vertices in the order 00, 10, 11, 01, giving every
         * corner the same normal, colour, overlay and light.
         */
        private static void emitQuad(
                final VertexConsumer consumer,
                final float x00, final float y00, final float z00, final float u00, final float v00,
                final float x10, final float y10, final float z10, final float u10, final float v10,
                final float x11, final float y11, final float z11, final float u11, final float v11,
                final float x01, final float y01, final float z01, final float u01, final float v01,
                final float nx, final float ny, final float nz,
                final int r, final int g, final int b, final int a,
                final int ovU, final int ovV, final int ltU, final int ltV) {
            consumer.m_5483_(x00, y00, z00).m_6122_(r, g, b, a).m_7421_(u00, v00).m_7122_(ovU, ovV).m_7120_(ltU, ltV)
                    .m_5601_(nx, ny, nz).m_5752_();
            consumer.m_5483_(x10, y10, z10).m_6122_(r, g, b, a).m_7421_(u10, v10).m_7122_(ovU, ovV).m_7120_(ltU, ltV)
                    .m_5601_(nx, ny, nz).m_5752_();
            consumer.m_5483_(x11, y11, z11).m_6122_(r, g, b, a).m_7421_(u11, v11).m_7122_(ovU, ovV).m_7120_(ltU, ltV)
                    .m_5601_(nx, ny, nz).m_5752_();
            consumer.m_5483_(x01, y01, z01).m_6122_(r, g, b, a).m_7421_(u01, v01).m_7122_(ovU, ovV).m_7120_(ltU, ltV)
                    .m_5601_(nx, ny, nz).m_5752_();
        }

        /**
         * a, b, c and d are the values at source vertices 0 to 3. a with b at s and d with c at s
         * give the top and bottom edges, then t combines them, the same pattern the position grid
         * uses.
         */
        private static float sample(
                final float a, final float b, final float c, final float d, final float s, final float t) {
            return Mth.m_14179_(t, Mth.m_14179_(s, a, b), Mth.m_14179_(s, d, c));
        }
    }
}
