/*
 * Records where the staff tip was actually drawn each frame, so the beam origin follows the
 * animated item instead of a fixed offset. During item rendering, with the owner set through
 * pushOwner, capture pushes a fixed model-space point through the model-view and pose matrices and
 * stores it per owner, hand and perspective. beginFrame, at the AFTER_SKY stage, advances the
 * frame counter, caches the inverse projection, and drops samples older than three frames. resolve
 * returns the stored point only when it is at most two frames and two ticks old. Otherwise it
 * falls back to a point beside the owner's shoulder.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.common.item.AxisMundiItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Keeps the beam origin on the staff as it animates. Third-person samples are
 * stored relative to the owner's position; first-person samples keep the
 * clip-space anchor and are unprojected again with the current camera.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StaffBeamSocket {
    /**
     * First-person and third-person samples are kept apart because they are stored in different
     * spaces.
     */
    private record Key(UUID owner, InteractionHand hand, boolean firstPerson) {
    }

    /**
     * relative is used for third person, while clip and viewDepth are used for first person. frame
     * and tick decide whether the sample is fresh.
     */
    private record Sample(Vec3 relative, Vector4f clip, float viewDepth,
                          long frame, long tick) {
    }

    /**
     * A static map shared by capture, beginFrame and resolve. It is cleared on level change or
     * when it grows past 128 entries.
     */
    private static final Map<Key, Sample> SAMPLES = new HashMap<>();
    private static LivingEntity renderingOwner;
    private static ClientLevel level;
    private static long frame;
    /**
     * Replaced once per frame in beginFrame and used by resolve to unproject first-person samples.
     */
    private static Matrix4f inverseProjection = new Matrix4f();

    private StaffBeamSocket() {
    }

    /**
     * Returns the previous owner so the caller can restore it after rendering, which lets nested
     * renders keep the right owner.
     */
    public static LivingEntity pushOwner(LivingEntity owner) {
        LivingEntity previous = renderingOwner;
        renderingOwner = owner;
        return previous;
    }

    public static LivingEntity renderingOwner() {
        return renderingOwner;
    }

    @SubscribeEvent
    public static void beginFrame(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // Samples from another level are meaningless, so all of them are dropped when the level
        // changes.
        if (level != current) {
            SAMPLES.clear();
            level = current;
        }
        ++frame;
        // The projection matrix is copied before invert so the event's own matrix is not changed.
        inverseProjection = new Matrix4f(event.getProjectionMatrix()).invert();
        SAMPLES.entrySet().removeIf(entry ->
                frame - entry.getValue().frame > 3);
    }

    public static void capture(ItemDisplayContext context, PoseStack pose) {
        // Items drawn into a mirror reflection are skipped, since their pose is not the real one.
        if (MirrorReflectionRenderer.isCapturing()) return;
        LivingEntity owner = renderingOwner;
        Minecraft minecraft = Minecraft.m_91087_();
        // The owner and the tracked level must both match the current level. Otherwise the stored
        // frame and tick values would be compared against the wrong level.
        if (owner == null || owner.m_9236_() != minecraft.f_91073_
                || level != minecraft.f_91073_) {
            return;
        }
        boolean firstPerson = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        boolean thirdPerson = context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (!firstPerson && !thirdPerson) return;
        boolean leftContext = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // The left-hand context is the main hand only for a left-handed owner. For a right-handed
        // owner, a left context maps to the off hand.
        boolean mainContext = leftContext == (owner.m_5737_() == HumanoidArm.LEFT);
        InteractionHand hand = mainContext ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (!(owner.m_21120_(hand).m_41720_() instanceof AxisMundiItem)) return;

        Vector4f point = new Vector4f(0.5322104F, 1.177985F, 0.53125F, 1F);
        // Model-view times the item pose moves the fixed point into camera view space.
        new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(pose.m_85850_().m_252922_()).transform(point);
        // The view space looks down −Z, so the negated z over w is a positive distance in front of
        // the camera.
        float viewDepth = -point.z / point.w;
        // point is copied because it is transformed again below, back into world space.
        Vector4f clip = new Matrix4f(RenderSystem.getProjectionMatrix())
                .transform(new Vector4f(point));
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Only the camera rotation is undone here; adding the camera position afterwards gives a
        // world point.
        new Matrix4f(cameraView()).invert().transform(point);
        Vec3 world = new Vec3(point.x, point.y, point.z).m_82549_(camera);
        // Non-finite points are rejected, as are third-person points more than 6 blocks from the
        // owner (36 squared). First person is exempt, since its view space can differ.
        if (!Double.isFinite(world.m_82556_())
                || !firstPerson && world.m_82557_(owner.m_20182_()) > 36.0) return;
        if (SAMPLES.size() > 128) SAMPLES.clear();
        // The sample is stored relative to the owner position for this partial tick, so resolve
        // can re-attach it to a later interpolated position.
        SAMPLES.put(new Key(owner.m_20148_(), hand, firstPerson), new Sample(
                world.m_82546_(owner.m_20318_(minecraft.getPartialTick())),
                clip, viewDepth, frame, level.m_46467_()));
    }

    public static Vec3 resolve(LivingEntity owner, float partialTick, Vec3 fallback) {
        if (owner == null) return fallback;
        // The hand comes from m_7655_ while m_6117_ is true. Otherwise it is the main hand if that
        // hand holds the staff, and the off hand if not.
        InteractionHand activeHand = owner.m_6117_()
                ? owner.m_7655_()
                : owner.m_21205_().m_41720_() instanceof AxisMundiItem
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (!(owner.m_21120_(activeHand).m_41720_() instanceof AxisMundiItem)) return fallback;
        Minecraft minecraft = Minecraft.m_91087_();
        boolean firstPerson = owner == minecraft.m_91288_()
                && minecraft.f_91066_.m_92176_().m_90612_();
        Sample sample = SAMPLES.get(new Key(owner.m_20148_(), activeHand, firstPerson));
        // The sample is used only when it was captured in this level within the last two frames
        // and two ticks; older samples would lag behind the item.
        if (level == minecraft.f_91073_ && sample != null
                && frame - sample.frame <= 2 && level.m_46467_() - sample.tick <= 2) {
            if (!firstPerson) return owner.m_20318_(partialTick).m_82549_(sample.relative);
            // First-person samples are unprojected with the current camera, so the origin stays on
            // screen where the staff was drawn. Results more than 6 blocks away are discarded.
            Vec3 result = BeamSocketMath.unproject(sample.clip, sample.viewDepth,
                    inverseProjection, new Matrix4f(cameraView()).invert(),
                    minecraft.f_91063_.m_109153_().m_90583_());
            if (result != null && result.m_82557_(owner.m_20182_()) < 36.0) return result;
        }
        // Fallback point: 0.4 blocks up and 0.4 sideways from m_20299_. At yaw 0 the offset is
        // (−0.4 × side, 0.4, 0), and side flips the sign for the other hand.
        double yaw = Math.toRadians(owner.m_146908_());
        boolean mainHand = activeHand == InteractionHand.MAIN_HAND;
        boolean mainArm = owner.m_5737_() == HumanoidArm.RIGHT;
        double side = mainHand == mainArm ? 1.0 : -1.0;
        return owner.m_20299_(partialTick).m_82520_(-Math.cos(yaw) * 0.4 * side,
                0.4, -Math.sin(yaw) * 0.4 * side);
    }

    /**
     * Pitch and yaw only, matching the view in CorruptionBeamVisuals, because positions are
     * handled relative to the camera.
     */
    private static Matrix4f cameraView() {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        return new Matrix4f()
                .rotateX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180F));
    }
}
