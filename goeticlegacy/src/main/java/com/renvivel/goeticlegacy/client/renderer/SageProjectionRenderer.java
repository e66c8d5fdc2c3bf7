/*
 * Draws the projection clones of a sage entity. Each clone copies its owner's rotation and
 * animation state and is drawn at the owner's position plus its formation offset, clipped by a
 * doorway plane when the owner has a portal anchor. Each visible clone also leaves a snapshot in
 * the static LIVE map, keyed by UUID. When a clone stops being active, a snapshot from the last
 * two ticks moves to TAILS. The AFTER_ENTITIES stage handler draws TAILS entries as fading
 * afterimages through the newest renderer instance. Client ticks prune both maps, and both are
 * cleared when the client level changes or the player logs out.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.geomancy.GeomancyBodyMaterial;
import com.renvivel.goeticlegacy.client.render.model.sage.SageModel;
import com.renvivel.goeticlegacy.client.visual.sage.SageCloneOpacity;
import com.renvivel.goeticlegacy.client.visual.sage.SageDoorClipper;
import com.renvivel.goeticlegacy.client.visual.sage.SageMobilityPose;
import com.renvivel.goeticlegacy.client.visual.sage.SagePortalBuffers;
import com.renvivel.goeticlegacy.client.visual.sage.SagePortalPresentation;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageProjectionEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageProjectionRenderer
        extends MobRenderer<SageProjectionEntity, SageModel<SageProjectionEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/entity/sage/geomancer.png");
    /**
     * Cap shared by LIVE and TAILS; both map paths into LIVE check this cap before adding a new
     * UUID, while putBounded evicts when TAILS is full.
     */
    private static final int MAX_SNAPSHOTS = 48;

    /**
     * Latest snapshot per clone UUID, plus the time the clone was first visited; iteration order
     * is insertion order.
     */
    private static final Map<UUID, Live> LIVE = new LinkedHashMap<>();
    /**
     * Snapshots of clones that are no longer active, each with the time its fade is measured from.
     */
    private static final Map<UUID, Tail> TAILS = new LinkedHashMap<>();
    /**
     * Level the maps belong to; prepareWorld empties both maps whenever a different level is
     * passed in.
     */
    private static ClientLevel world;
    /**
     * Newest constructed instance; the static tail handlers draw with its model and do nothing
     * while it is null.
     */
    private static SageProjectionRenderer currentRenderer;

    /**
     * Every part of the model tree in a fixed order; snapshot part lists are applied by index
     * against this list, so both must have the same length and order.
     */
    private final List<ModelPart> renderedParts;
    /**
     * Set at the start of each render call, read by m_7225_ during the super render, and reset to
     * 1 in the finally block.
     */
    private float renderOpacity = 1f;

    /**
     * Constructing a renderer discards all stored snapshots and makes this instance the one the
     * static handlers draw with.
     */
    public SageProjectionRenderer(EntityRendererProvider.Context context) {
        super(context, new SageModel<>(context.m_174023_(ModModelLayers.SAGE)), 0.65f);
        this.renderedParts = f_115290_.m_142109_().m_171331_().toList();
        LIVE.clear();
        TAILS.clear();
        currentRenderer = this;
    }

    /**
     * Offset that moves the clone from its own position to the owner's position plus the formation
     * offset. Example: owner at (10,64,10), offset (2,0,0), clone at (11,64,10) gives (1,0,0).
     * With no owner the offset is zero.
     */
    @Override
    public Vec3 m_7860_(SageProjectionEntity clone, float partial) {
        SageEntity master = clone.owner();
        return master == null ? Vec3.f_82478_
                : master.m_20318_(partial).m_82549_(clone.formationOffset())
                        .m_82546_(clone.m_20318_(partial));
    }

    /**
     * Copies a part's pose, three scale values and visibility flag, so a model can be posed for an
     * afterimage and restored afterwards.
     */
    private record Part(PartPose pose, float sx, float sy, float sz, boolean visible) {
        static Part capture(ModelPart part) {
            return new Part(part.m_171308_(), part.f_233553_, part.f_233554_, part.f_233555_, part.f_104207_);
        }

        void apply(ModelPart part) {
            part.m_171322_(pose);
            part.f_233553_ = sx;
            part.f_233554_ = sy;
            part.f_233555_ = sz;
            part.f_104207_ = visible;
        }
    }

    /**
     * Everything needed to redraw a clone without its entity; observed is the partial-tick time of
     * capture and expires the clone's expiry tick.
     */
    private record Snapshot(Vec3 position, float yaw, Vec3 travel, Vec3 planeAnchor,
            float planeYaw, List<Part> parts, GeomancyBodyMaterial.State material,
            int light,
            int overlay, float red, float green, float blue, float opacity,
            double observed,
            long expires) {
    }

    /**
     * Keeping entered across frames lets the fade envelope count from the clone's first visit, not
     * from each frame.
     */
    private record Live(double entered, Snapshot snapshot) {
    }

    /**
     * Tail start is never earlier than the snapshot's observed time, because retire uses Math.max.
     */
    private record Tail(Snapshot snapshot, double start) {
    }

    /**
     * A clone is drawn only while its owner is present, passes the m_6084_ and m_21525_ checks, is
     * still in the phase the clone was made for, and the clone has not expired. Otherwise its
     * snapshot is handed to retire and nothing is drawn.
     */
    @Override
    public void m_7392_(SageProjectionEntity clone, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (clone.m_9236_() instanceof ClientLevel currentWorld)
            prepareWorld(currentWorld);
        // Game time plus the partial tick, so expiry and envelope comparisons work at sub-tick
        // precision.
        double current = clone.m_9236_().m_46467_() + (double) partial;
        SageEntity master = clone.owner();
        boolean active = master != null && master.m_6084_() && !master.m_21525_()
                && master.currentPhase() == clone.phaseSnapshot()
                && clone.expireAt() > current;
        if (!active) {
            retire(clone.m_20148_(), current);
            return;
        }
        // A clone drawn as active again drops any tail left from an earlier retirement under the
        // same UUID.
        TAILS.remove(clone.m_20148_());
        Live previous = LIVE.get(clone.m_20148_());
        // A snapshot is recorded only outside mirror capture, and only when the clone is already
        // tracked or LIVE still has room.
        boolean visit = !MirrorReflectionRenderer.isCapturing()
                && (previous != null || LIVE.size() < MAX_SNAPSHOTS);
        // An untracked clone that cannot be tracked is treated as having entered 600 ticks before
        // expiry. For example, expireAt 1000 gives entered 400.
        double entered = previous != null ? previous.entered()
                : visit ? current : clone.expireAt() - 600L;
        renderOpacity = SageCloneOpacity.envelope(entered, clone.expireAt(), current, 10, 16);
        // The projection mirrors the owner's rotation and animation state
        clone.m_146922_(master.m_146908_());
        clone.m_146926_(master.m_146909_());
        clone.f_20883_ = master.f_20883_;
        clone.f_20884_ = master.f_20884_;
        clone.f_20885_ = master.f_20885_;
        clone.f_20886_ = master.f_20886_;
        clone.f_19860_ = master.f_19860_;
        clone.f_20916_ = master.f_20916_;

        // With a portal anchor, the doorway plane clips the model and the yaw comes from the
        // portal instead of the interpolated body yaw.
        Vec3 anchor = SagePortalPresentation.portalAnchor(master);
        SageDoorClipper.Plane plane = anchor == null ? null
                : SageRenderer.doorwayPlane(master, partial, pose, anchor);
        float renderedYaw = anchor == null
                ? Mth.m_14189_(partial, master.f_20884_, master.f_20883_)
                : SagePortalPresentation.portalYaw(master);
        Vec3 travel = Vec3.f_82478_;
        // Travel is the portal displacement along the facing direction. For example, distance 2 at
        // yaw 90 gives sin 1 and cos 0, so the offset is (-2,0,0); at yaw 0 it is (0,0,2).
        if (plane != null) {
            double distance = SageMobilityPose.portalDisplacement(
                    master.currentAction(), master.actionAgeTicks(), partial);
            double radians = Math.toRadians(renderedYaw);
            travel = new Vec3(-Math.sin(radians) * distance, 0, Math.cos(radians) * distance);
        }

        // The 0.65 passed to the constructor is scaled by opacity here, and dropped to zero while
        // a doorway plane clips the body.
        f_114477_ = plane == null ? 0.65f * renderOpacity : 0f;
        // Plane and opacity live on the shared model, so they are set only for this draw and
        // cleared in the finally block.
        f_115290_.setDoorwayPlane(plane);
        f_115290_.setOpacity(renderOpacity);
        pose.m_85836_();
        try {
            pose.m_85837_(travel.f_82479_, travel.f_82480_, travel.f_82481_);
            // When a plane exists, buffers are wrapped in SagePortalBuffers, and the owner's yaw
            // is passed instead of the incoming yaw.
            super.m_7392_(clone, master.m_146908_(), partial, pose,
                    plane == null ? buffers : new SagePortalBuffers(buffers, plane), light);
            // Captured after drawing, so the model parts still hold the pose just rendered;
            // skipped during mirror capture and when m_20145_ holds for the clone.
            if (visit && !MirrorReflectionRenderer.isCapturing() && !clone.m_20145_()) {
                Snapshot snapshot = new Snapshot(
                        master.m_20318_(partial).m_82549_(clone.formationOffset()),
                        renderedYaw, travel, anchor == null ? null : anchor.m_82549_(clone.formationOffset()), renderedYaw,
                        renderedParts.stream().map(Part::capture).toList(),
                        GeomancyBodyMaterial.state(master),
                        light, LivingEntityRenderer.m_115338_(clone, 0f), 1f, 1f, 1f,
                        renderOpacity, current, clone.expireAt());
                putBounded(LIVE, clone.m_20148_(), new Live(entered, snapshot));
            }
        } finally {
            pose.m_85849_();
            f_115290_.setDoorwayPlane(null);
            f_115290_.setOpacity(1f);
            renderOpacity = 1f;
        }
    }

    /**
     * Returns null when fully faded, so nothing is drawn. A partly faded body switches to
     * RenderType.m_110470_ with the texture, and every other case keeps the default type.
     */
    @Override
    protected RenderType m_7225_(SageProjectionEntity clone, boolean body, boolean semi,
            boolean glowing) {
        if (renderOpacity <= 0f)
            return null;
        return renderOpacity < 1f && body
                ? RenderType.m_110470_(TEXTURE)
                : super.m_7225_(clone, body, semi, glowing);
    }

    /**
     * When the owner has a portal anchor, the portal yaw replaces the given yaw, so the body faces
     * the same way the travel offset points.
     */
    @Override
    protected void m_7523_(SageProjectionEntity clone, PoseStack pose, float age,
            float yaw, float partial) {
        SageEntity master = clone.owner();
        super.m_7523_(clone, pose, age, master != null
                && SagePortalPresentation.portalAnchor(master) != null
                        ? SagePortalPresentation.portalYaw(master) : yaw, partial);
    }

    // Evicts the oldest entry once the map is full
    private static <T> void putBounded(Map<UUID, T> values, UUID id, T value) {
        // The oldest entry is the first inserted, because LinkedHashMap iterates in insertion
        // order. Replacing an existing id never evicts anything and keeps that entry's position.
        if (!values.containsKey(id) && values.size() >= MAX_SNAPSHOTS)
            values.remove(values.keySet().iterator().next());
        values.put(id, value);
    }

    /**
     * Stored positions and times only make sense within one level, so switching levels discards
     * them.
     */
    private static void prepareWorld(ClientLevel current) {
        if (world != current) {
            LIVE.clear();
            TAILS.clear();
            world = current;
        }
    }

    /**
     * A tail is created only from a visible snapshot captured within two ticks of now. For
     * example, observed 100.4 and now 102.0 differ by 1.6, so a tail starts at 102.0; a snapshot
     * at 99.5 would be dropped.
     */
    private static void retire(UUID id, double now) {
        Live live = LIVE.remove(id);
        if (live != null && live.snapshot() != null
                && now - live.snapshot().observed() <= 2d
                && live.snapshot().opacity() > 0f)
            putBounded(TAILS, id, new Tail(live.snapshot(),
                    Math.max(now, live.snapshot().observed())));
    }

    /**
     * Registers an afterimage posed from another model; its tree must yield parts in the same
     * count and order as renderedParts, or renderTail will misapply them. It uses no doorway
     * plane, no material effects, the tint 0.62, 0.34, 1 and no overlay.
     */
    public static void rememberAfterimage(UUID id, SageModel<?> source, Vec3 position,
            float yaw, Vec3 travel, int light, float opacity, double now, long expiry) {
        prepareWorld(Minecraft.m_91087_().f_91073_);
        if (world == null || currentRenderer == null)
            return;
        // A new snapshot supersedes any fading tail under the same id.
        TAILS.remove(id);
        if (LIVE.containsKey(id) || LIVE.size() < MAX_SNAPSHOTS) {
            Snapshot snapshot = new Snapshot(position, yaw, travel, null, yaw,
                    source.m_142109_().m_171331_().map(Part::capture).toList(),
                    new GeomancyBodyMaterial.State(false, false, false),
                    light, OverlayTexture.f_118083_, 0.62f, 0.34f, 1f,
                    opacity, now, expiry);
            LIVE.put(id, new Live(now, snapshot));
        }
    }

    public static void retireAfterimage(UUID id, double now) {
        retire(id, now);
    }

    /**
     * Retires a projection leaving the tracked level at whole-tick time, so a recent snapshot
     * still becomes a tail.
     */
    @SubscribeEvent
    public static void untrack(EntityLeaveLevelEvent event) {
        if (event.getLevel() == world
                && event.getEntity() instanceof SageProjectionEntity clone)
            retire(clone.m_20148_(), world.m_46467_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase.
        if (event.phase != TickEvent.Phase.END)
            return;
        prepareWorld(Minecraft.m_91087_().f_91073_);
        if (world == null)
            return;
        double now = world.m_46467_();
        // LIVE entries go away once their clone's expiry tick is reached, even if retire never
        // ran.
        LIVE.entrySet().removeIf(entry -> entry.getValue().snapshot() == null
                || entry.getValue().snapshot().expires() <= now);
        // Tails live eight ticks: start 200 is removed once now reaches 208. A start later than
        // now, such as after time moves backwards, is removed at once.
        TAILS.entrySet().removeIf(entry -> now >= entry.getValue().start() + 8
                || now < entry.getValue().start());
    }

    @SubscribeEvent
    public static void renderTails(RenderLevelStageEvent event) {
        // Tails are drawn after entities, never into a mirror capture.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || currentRenderer == null || MirrorReflectionRenderer.isCapturing())
            return;
        Minecraft minecraft = Minecraft.m_91087_();
        prepareWorld(minecraft.f_91073_);
        if (world == null || TAILS.isEmpty())
            return;
        double now = world.m_46467_() + (double) event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        for (Tail tail : TAILS.values()) {
            float opacity = SageCloneOpacity.tail(tail.start(), now, tail.snapshot().opacity());
            // Skips faded tails and tails more than 128 blocks from the camera, comparing squared
            // distance against 16384.
            if (opacity <= 0f || tail.snapshot().position().m_82557_(camera) > 128d * 128d)
                continue;
            currentRenderer.renderTail(tail.snapshot(), opacity, camera,
                    event.getPoseStack(), minecraft.m_91269_().m_110104_());
        }
    }

    /**
     * Poses the shared model from the snapshot and restores the live pose captured first, so later
     * draws of real clones are unaffected.
     */
    private void renderTail(Snapshot snapshot, float opacity, Vec3 camera,
            PoseStack pose, MultiBufferSource buffers) {
        List<Part> current = renderedParts.stream().map(Part::capture).toList();
        pose.m_85836_();
        try {
            Vec3 relative = snapshot.position().m_82546_(camera);
            pose.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
            // The plane is built relative to the snapshot position before the travel translation,
            // so the clip stays at the doorway while the body moves through it.
            if (snapshot.planeAnchor() != null) {
                Vec3 point = snapshot.planeAnchor().m_82546_(snapshot.position());
                f_115290_.setDoorwayPlane(SageRenderer.doorwayPlane(pose, new Vector3f(
                        (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_),
                        snapshot.planeYaw()));
            }
            pose.m_85837_(snapshot.travel().f_82479_, snapshot.travel().f_82480_,
                    snapshot.travel().f_82481_);
            // Rotation, axis flip and the 1.501 drop line up the model origin with the entity's
            // feet, as in a living entity draw.
            pose.m_252781_(Axis.f_252436_.m_252977_(180f - snapshot.yaw()));
            pose.m_85841_(-1f, -1f, 1f);
            pose.m_85837_(0d, -1.501d, 0d);
            for (int i = 0; i < renderedParts.size(); i++)
                snapshot.parts().get(i).apply(renderedParts.get(i));
            f_115290_.setOpacity(opacity);
            // Alpha is passed as 1 because the fade comes from the model opacity set just above.
            f_115290_.m_7695_(pose, GeomancyBodyMaterial.buffer(buffers, RenderType.m_110470_(TEXTURE),
                    TEXTURE, snapshot.material(), false),
                    snapshot.light(), snapshot.overlay(), snapshot.red(), snapshot.green(),
                    snapshot.blue(), 1f);
        } finally {
            // Restore the live model pose after drawing the afterimage
            for (int i = 0; i < renderedParts.size(); i++)
                current.get(i).apply(renderedParts.get(i));
            f_115290_.setOpacity(1f);
            f_115290_.setDoorwayPlane(null);
            pose.m_85849_();
        }
    }

    /**
     * Logging out drops all snapshots and forgets the level, so the next level starts empty.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        LIVE.clear();
        TAILS.clear();
        world = null;
    }

    @Override
    public ResourceLocation m_5478_(SageProjectionEntity clone) {
        return TEXTURE;
    }

}
