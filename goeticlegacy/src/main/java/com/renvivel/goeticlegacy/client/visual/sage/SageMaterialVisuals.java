/*
 * Replaces the sage's body, staff, crystal and accessory rendering with a gold/void shader. Submit
 * methods run only between the AFTER_SKY and AFTER_ENTITIES stages. Each one checks the shared
 * draw budget, renders the model into pooled Capture consumers and queues one Draw per non-empty
 * capture. On any failure it rolls the queue and capture cursor back and returns false, so the
 * caller keeps its authored rendering. The queue is flushed at AFTER_PARTICLES when no shader pack
 * and no death visuals are active, otherwise at AFTER_LEVEL ahead of the death, relic, tower and
 * seal visuals. Shader registration, logout and client level unload tear the pool down.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.client.render.model.SageLaurelModel;
import com.renvivel.goeticlegacy.client.render.model.SageRobeModel;
import com.renvivel.goeticlegacy.client.render.model.sage.SageModel;
import com.renvivel.goeticlegacy.client.render.model.sage.cloth.SageClothModel;
import com.renvivel.goeticlegacy.client.renderer.SageArcaneTowerVisuals;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.spear.GalesSpearEquipmentEcho;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Captures sage model geometry during the world frame and redraws it later with the gold/void material shader.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SageMaterialVisuals {

    /**
     * Sage body albedo and mask, used by the short Draw constructors and by crystal draws with a
     * texel size of 128; EYES is bound once per draw call as the Eyes sampler.
     */
    private static final ResourceLocation TEXTURE = id("textures/entity/sage/geomancer.png");
    private static final ResourceLocation MASK = id("textures/entity/sage/geomancer_mask.png");
    private static final ResourceLocation EYES = id("textures/entity/sage/geomancer_eyes.png");
    /**
     * Accessory albedo/mask pairs passed through submitAccessory, which always queues them with a
     * texel size of 64 and eyes disabled.
     */
    private static final ResourceLocation ROBE = id("textures/item/3d/sage_robe.png");
    private static final ResourceLocation ROBE_MASK = id("textures/item/3d/sage_robe_mask.png");
    private static final ResourceLocation LAUREL = id("textures/item/3d/sage_laurel.png");
    private static final ResourceLocation LAUREL_MASK = id("textures/item/3d/sage_laurel_mask.png");
    /**
     * Vertex layout shared by the shader instance and every upload: position, a four-float generic
     * slot named Color, and UV0. Capture.upload writes elements in exactly this order, so a change
     * here needs the same change in that loop.
     */
    private static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("Color", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                    VertexFormatElement.Usage.GENERIC, 4))
            .put("UV0", DefaultVertexFormat.f_85806_)
            .build());

    /**
     * Shader tuning values sent as uniforms on every draw call; nothing in this class changes them
     * after initialisation.
     */
    private static float goldFlowStrength = 1.0F;
    private static float voidBase = 0.38F;
    private static float voidStrength = 0.8F;

    /**
     * One queued shader draw. mvp and view are snapshots taken at submission, because the
     * render-system matrices differ by flush time. A negative deathAge or transitionAge means that
     * effect is off. emissionGate admits the draw to emission passes, lining marks a reversed
     * inner capture, and staffCrystals admits it to extract emission passes.
     */
    private record Draw(Matrix4f mvp, float time, Capture vertices, boolean emissionGate, boolean lining,
                        float deathAge, float transitionAge, Vector3f transitionCentre,
                        ResourceLocation albedo, float texelSize, ResourceLocation mask, boolean eyesEnabled,
                        boolean staffCrystals, Matrix4f view) {

        /** Uses the current model-view matrix as the view. */
        Draw(Matrix4f mvp, float time, Capture vertices, boolean emissionGate, boolean lining,
             float deathAge, float transitionAge, Vector3f transitionCentre,
             ResourceLocation albedo, float texelSize, ResourceLocation mask, boolean eyesEnabled) {
            // The view is copied so later changes to the shared model-view matrix cannot alter
            // this queued draw.
            this(mvp, time, vertices, emissionGate, lining, deathAge, transitionAge, transitionCentre,
                    albedo, texelSize, mask, eyesEnabled, false, new Matrix4f(RenderSystem.getModelViewMatrix()));
        }

        /** Uses the sage body texture and mask. */
        Draw(Matrix4f mvp, float time, Capture vertices, boolean emissionGate, boolean lining,
             float deathAge, float transitionAge, Vector3f transitionCentre) {
            // Eyes end up enabled only for the gated outer body: the body draw yields true, while
            // the lining (lining set) and the staff (no gate) yield false.
            this(mvp, time, vertices, emissionGate, lining, deathAge, transitionAge, transitionCentre,
                    TEXTURE, 128.0F, MASK, emissionGate && !lining);
        }
    }

    /**
     * Caps both queued draws and pooled captures for one frame; a full sage submit reserves four
     * of them before starting.
     */
    private static final int MAX_DRAWS = 16;
    /**
     * Per-capture vertex limit; at 11 floats each a full buffer holds 720,896 floats.
     */
    private static final int MAX_CAPTURE_VERTICES = 65_536;

    /**
     * Floats per captured vertex: position at 0-2, UV at 3-4, colour at 5-7, normal at 8-10.
     */
    private static final int STRIDE = 11;
    /**
     * Splits each captured quad, vertices 0 to 3, into two triangles.
     */
    private static final int[] TRIANGLE = {0, 1, 2, 0, 2, 3};

    /**
     * Reusable capture pool indexed by captureCursor; slots are created lazily in acquire and
     * closed only in clearPool.
     */
    private static final Capture[] CAPTURES = new Capture[MAX_DRAWS];
    /**
     * Null until registration completes or after a failed load; every submit returns false while
     * it is null.
     */
    private static ShaderInstance shader;
    /**
     * Set at AFTER_SKY and cleared at AFTER_ENTITIES; every submit path refuses work outside this
     * window.
     */
    private static boolean worldFrame;
    /**
     * Number of pool slots handed out this frame; rollback walks it back down.
     */
    private static int captureCursor;
    /**
     * Limits capture failure logging to one warning until clearPool resets it.
     */
    private static boolean failureLogged;

    /**
     * Draws in submission order; draw() rebinds textures only when consecutive entries differ.
     */
    private static final List<Draw> QUEUE = new java.util.ArrayList<>();

    /** Per-thread nesting depth of replacement renders. */
    private static final ThreadLocal<Integer> REPLACEMENT_DEPTH = ThreadLocal.withInitial(() -> 0);

    private SageMaterialVisuals() {
    }

    /** True while the current world frame accepts submissions (after the sky, before entities end). */
    public static boolean isWorldFrame() {
        return worldFrame;
    }

    /** Queues the robe for the material shader. */
    public static boolean submitRobe(SageRobeModel model, PoseStack poses, float time) {
        return submitAccessory(model, poses, time, ROBE, ROBE_MASK);
    }

    /** Queues the laurel for the material shader. */
    public static boolean submitLaurel(SageLaurelModel model, PoseStack poses, float time) {
        return submitAccessory(model, poses, time, LAUREL, LAUREL_MASK);
    }

    /**
     * Shared robe/laurel path. It returns true only when the body capture is non-empty and queued;
     * false means the caller renders the authored accessory. A robe needs two slots (body plus
     * reversed lining) and anything else one, and both the queue and the pool must have that room
     * before any work starts.
     */
    private static boolean submitAccessory(EntityModel<?> model, PoseStack poses, float time,
                                              ResourceLocation albedo, ResourceLocation mask) {
        int needed = model instanceof SageRobeModel ? 2 : 1;
        // Capture overflow keeps the authored model rather than submitting a partial set.
        if (!worldFrame || shader == null || QUEUE.size() + needed > MAX_DRAWS || captureCursor + needed > MAX_DRAWS) {
            return false;
        }
        int queueMark = QUEUE.size();
        int captureMark = captureCursor;
        // Kept so the finally block can call m_85849_ until m_85850_ returns this same pose again,
        // even when the model throws mid-render.
        PoseStack.Pose snapshot = poses.m_85850_();
        // A null checkpoint selects the robe's combined body-and-lining render; on failure the
        // echo state is rolled back to this checkpoint.
        GalesSpearEquipmentEcho.Checkpoint echoMark = GalesSpearEquipmentEcho.checkpoint();
        boolean complete = false;
        try {
            // Projection times model-view, fixed at submission time.
            Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
            Capture body = acquire();
            if (model instanceof SageRobeModel robe && echoMark == null) {
                Capture lining = acquire();
                lining.reversed = true;
                robe.renderBodyAndLining(poses, body, lining, 0xF000F0, 0, 1.0F, 1.0F, 1.0F, 1.0F);
                // An empty body returns false with complete still unset, so the finally block
                // releases both slots.
                if (body.size() == 0) return false;
                QUEUE.add(new Draw(mvp, time, body, true, false, -1.0F, -1.0F, new Vector3f(),
                        albedo, 64.0F, mask, false));
                // An empty lining is simply not queued; its slot stays claimed until the next
                // rollback.
                if (lining.size() > 0) {
                    QUEUE.add(new Draw(mvp, time, lining, true, true, -1.0F, -1.0F, new Vector3f(),
                            albedo, 64.0F, mask, false));
                }
            } else {
                // Every other case renders through GalesSpearEquipmentEcho.accessory wrapped
                // around the body capture; a robe then gets its lining from a separate
                // renderLining call.
                model.m_7695_(poses, GalesSpearEquipmentEcho.accessory(body, albedo), 0xF000F0,
                        0, 1.0F, 1.0F, 1.0F, 1.0F);
                if (body.size() == 0) return false;
                QUEUE.add(new Draw(mvp, time, body, true, false, -1.0F, -1.0F, new Vector3f(),
                        albedo, 64.0F, mask, false));
                if (model instanceof SageRobeModel robe) {
                    Capture lining = acquire();
                    lining.reversed = true;
                    robe.renderLining(poses, GalesSpearEquipmentEcho.accessory(lining, albedo));
                    if (lining.size() > 0) {
                        QUEUE.add(new Draw(mvp, time, lining, true, true, -1.0F, -1.0F, new Vector3f(),
                                albedo, 64.0F, mask, false));
                    }
                }
            }
            complete = true;
            return true;
        } catch (RuntimeException failure) {
            // Overflow is an expected budget miss and is never logged; any other failure is logged
            // once.
            if (!(failure instanceof CaptureOverflow) && !failureLogged) {
                failureLogged = true;
                LogUtils.getLogger().warn("Sage accessory capture failed; retaining authored material", failure);
            }
            return false;
        } finally {
            while (poses.m_85850_() != snapshot) poses.m_85849_();
            // Every exit without complete, including the early empty-body returns, discards this
            // call's draws and captures so a partial set is never flushed.
            if (!complete) {
                rollback(queueMark, captureMark);
                GalesSpearEquipmentEcho.rollback(echoMark);
            }
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /** Ordinary-material renderer entry point. Any failure retains the authored model. */
    public static boolean submit(SageModel<?> model, PoseStack poses, float time) {
        // -1 disables the death effect.
        return submit(model, poses, time, -1.0F);
    }

    public static boolean submit(SageModel<?> model, PoseStack poses, float time, float deathAge) {
        // -1 disables the transition.
        return submit(model, poses, time, deathAge, -1.0F);
    }

    /**
     * Main sage path. One call can queue up to four draws: outer body, reversed lining, staff with
     * its crystals hidden, and the crystals alone. It returns true whenever nothing threw, even if
     * some captures came out empty and were not queued.
     */
    public static boolean submit(SageModel<?> model, PoseStack poses, float time, float deathAge,
                                 float transitionAge) {
        // Success requires every part to be captured; overflow retains the authored model.
        if (!worldFrame || shader == null || QUEUE.size() + 4 > MAX_DRAWS || captureCursor + 4 > MAX_DRAWS) {
            return false;
        }
        int queueMark = QUEUE.size();
        int captureMark = captureCursor;
        PoseStack.Pose snapshot = poses.m_85850_();
        boolean complete = false;
        try {
            Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
            // Computed once from the caller's pose and shared as the transition centre by every
            // draw of this call.
            Vector3f centre = model.bodyCentre(poses);
            // Negative means no transition; otherwise the clock starts 2.1 later, clamped at zero.
            transitionAge = transitionAge < 0.0F ? -1.0F : Math.max(0.0F, transitionAge - 2.1F);
            ModelPart staff = staffPart(model);
            ModelPart body = bodyPart(model);
            // A missing part counts as visible, and the restore steps check for null, so only real
            // parts have their flags touched.
            boolean staffVisible = staff == null || staff.f_104207_;
            boolean bodyVisible = body == null || body.f_104207_;
            try {
                // Hides the staff so the body and lining captures contain no staff geometry.
                if (staff != null) staff.f_104207_ = false;
                Capture bodyCapture = acquire();
                Capture lining = acquire();
                lining.reversed = true;
                model.renderBodyAndLining(poses, bodyCapture, lining, 0xF000F0, 0,
                        1.0F, 1.0F, 1.0F, 1.0F);
                if (bodyCapture.size() > 0) {
                    QUEUE.add(new Draw(mvp, time, bodyCapture, true, false, deathAge, transitionAge, centre));
                }
                if (lining.size() > 0) {
                    QUEUE.add(new Draw(mvp, time, lining, true, true, deathAge, transitionAge, centre));
                }
                // The staff pass runs only if the staff was visible on entry; hiding the body and
                // showing the staff makes m_7695_ record the staff alone.
                if (staff != null && staffVisible) {
                    if (body != null) body.f_104207_ = false;
                    staff.f_104207_ = true;
                    Capture staffCapture = acquire();
                    ModelPart[] crystals = crystalParts(staff);
                    // Each crystal's flag is saved, hidden for the staff capture, and restored in
                    // finally even if rendering throws.
                    boolean[] visible = new boolean[crystals.length];
                    try {
                        for (int index = 0; index < crystals.length; index++) {
                            visible[index] = crystals[index].f_104207_;
                            crystals[index].f_104207_ = false;
                        }
                        model.m_7695_(poses, staffCapture, 0xF000F0, 0,
                                1.0F, 1.0F, 1.0F, 1.0F);
                    } finally {
                        for (int index = 0; index < crystals.length; index++) {
                            crystals[index].f_104207_ = visible[index];
                        }
                    }
                    if (staffCapture.size() > 0) {
                        // With no gate, no eyes and no crystal flag, this draw appears only in
                        // non-emission passes.
                        QUEUE.add(new Draw(mvp, time, staffCapture, false, false, deathAge, transitionAge, centre));
                    }

                    // Crystals get their own capture so their draw can carry staffCrystals and
                    // reach extract emission passes.
                    Capture crystalCapture = acquire();
                    captureCrystals(model, poses, crystalCapture);
                    if (crystalCapture.size() > 0) {
                        QUEUE.add(crystalDraw(mvp, time, crystalCapture, deathAge, centre));
                    }
                }
            } finally {
                // Restores entry visibility after all passes, including when one of them throws.
                if (staff != null) staff.f_104207_ = staffVisible;
                if (body != null) body.f_104207_ = bodyVisible;
            }
            complete = true;
            return true;
        } catch (RuntimeException failure) {
            if (!(failure instanceof CaptureOverflow) && !failureLogged) {
                failureLogged = true;
                LogUtils.getLogger().warn("Sage material capture failed; falling back to the authored skin", failure);
            }
            return false;
        } finally {
            while (poses.m_85850_() != snapshot) {
                poses.m_85849_();
            }
            if (!complete) rollback(queueMark, captureMark);
        }
    }

    /** Queues only the staff crystals. */
    public static boolean submitCrystals(SageModel<?> model, PoseStack poses, float time) {
        // Needs one free draw and one free capture.
        if (!worldFrame || shader == null || QUEUE.size() >= MAX_DRAWS || captureCursor >= MAX_DRAWS) {
            return false;
        }
        ModelPart staff = staffPart(model);
        // A missing or hidden staff returns false before any slot is claimed.
        if (staff == null || !staff.f_104207_) return false;
        int queueMark = QUEUE.size();
        int captureMark = captureCursor;
        PoseStack.Pose snapshot = poses.m_85850_();
        boolean complete = false;
        try {
            Capture capture = acquire();
            captureCrystals(model, poses, capture);
            if (capture.size() == 0) return false;
            Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
            // No death age, a zero centre, and crystalDraw turns the transition off.
            QUEUE.add(crystalDraw(mvp, time, capture, -1.0F, new Vector3f()));
            complete = true;
            return true;
        } catch (RuntimeException failure) {
            if (!(failure instanceof CaptureOverflow) && !failureLogged) {
                failureLogged = true;
                LogUtils.getLogger().warn("Sage crystal capture failed; retaining authored skin", failure);
            }
            return false;
        } finally {
            while (poses.m_85850_() != snapshot) poses.m_85849_();
            if (!complete) rollback(queueMark, captureMark);
        }
    }

    /**
     * Crystal draws use the body texture set, never the emission gate or eyes, with the transition
     * off; staffCrystals limits them to non-emission passes and extract emission passes.
     */
    private static Draw crystalDraw(Matrix4f mvp, float time, Capture capture, float deathAge, Vector3f centre) {
        return new Draw(mvp, time, capture, false, false, deathAge, -1.0F, centre,
                TEXTURE, 128.0F, MASK, false, true, new Matrix4f(RenderSystem.getModelViewMatrix()));
    }

    /** The orb and the two crystal parts under orb2. */
    private static ModelPart[] crystalParts(ModelPart staff) {
        // Any exception from these child lookups propagates to the submit caller's catch, which
        // rolls back.
        ModelPart orb2 = staff.m_171324_("orb2");
        return new ModelPart[] {staff.m_171324_("orb"), orb2.m_171324_("cube_outline_r4"), orb2.m_171324_("cube_r14")};
    }

    /** Renders the staff with the body, handle and ring hidden, restoring their visibility afterwards. */
    private static void captureCrystals(SageModel<?> model, PoseStack poses, Capture capture) {
        // Only the body, handle and ring are hidden; the orb and the two crystal parts keep their
        // current visibility, so they are what this capture records.
        ModelPart staff = staffPart(model);
        ModelPart body = bodyPart(model);
        if (staff == null) return;
        ModelPart handle = staff.m_171324_("handle");
        ModelPart ring = staff.m_171324_("orb2").m_171324_("cube_r15");
        // An absent body is recorded as false, but the restore is guarded by the same null check.
        boolean bodyVisible = body != null && body.f_104207_;
        boolean handleVisible = handle.f_104207_;
        boolean ringVisible = ring.f_104207_;
        try {
            if (body != null) body.f_104207_ = false;
            handle.f_104207_ = false;
            ring.f_104207_ = false;
            model.m_7695_(poses, capture, 0xF000F0, 0, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            if (body != null) body.f_104207_ = bodyVisible;
            handle.f_104207_ = handleVisible;
            ring.f_104207_ = ringVisible;
        }
    }

    /**
     * Any RuntimeException from the lookup is treated as an absent part and yields null.
     */
    private static ModelPart staffPart(SageModel<?> model) {
        try {
            return model.m_142109_().m_171324_("staff");
        } catch (RuntimeException absent) {
            return null;
        }
    }

    private static ModelPart bodyPart(SageModel<?> model) {
        try {
            return model.m_142109_().m_171324_("bone");
        } catch (RuntimeException absent) {
            return null;
        }
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // Each world frame starts by releasing whatever the previous frame left claimed and
        // opening the submission window.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            resetFrame();
            worldFrame = true;
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            worldFrame = false;
            // Requests depth for the arcane tower effect only when draws are queued, a tower
            // effect is pending and a shader pack is active, matching the depth-pass condition in
            // flushBody.
            if (!QUEUE.isEmpty() && SageArcaneTowerVisuals.hasPending()
                    && Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
                WorldEffectDepth.request();
            }
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        // The early flush passes no event, so it never runs the depth pass. In every other case
        // the queue waits for sealStage at AFTER_LEVEL.
        if (!Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive()) && SageDeathVisuals.isEmpty()) {
            flushBody();
            return;
        }
    }

    private static void flushBody() {
        flushBody(null);
    }

    /** Draws the queued captures, then optionally writes their depth for the arcane tower effect. */
    private static void flushBody(RenderLevelStageEvent event) {
        if (QUEUE.isEmpty()) return;
        // Copying then clearing gives the batch callbacks a fixed list and leaves the queue empty
        // even if drawing throws.
        List<Draw> draws = List.copyOf(QUEUE);
        QUEUE.clear();
        try {
            // Sampler ids from the batch callback are kept for the depth pass that runs after the
            // batch returns.
            int[] samplers = new int[2];
            RiftMainRenderer.renderSurfaceBatch(Minecraft.m_91087_().m_91385_(), (noise, cracks) -> {
                samplers[0] = noise;
                samplers[1] = cracks;
                return new RiftMainRenderer.BatchPass() {
                    // The bodies pass draws every non-empty capture; the emission passes filter by
                    // gate, and the two-argument form forwards its flag as extract.
                    @Override public void bodies(boolean srgb) { draw(draws, srgb, false, false, noise, cracks); }
                    @Override public void emission(boolean srgb) { draw(draws, srgb, true, false, noise, cracks); }
                    @Override public void emission(boolean srgb, boolean only) {
                        draw(draws, srgb, true, only, noise, cracks);
                    }
                };
            });
            // The depth pass needs the event to open a WorldEffectDepth scope, so only the
            // AFTER_LEVEL flush can run it.
            if (event != null && SageArcaneTowerVisuals.hasPending()
                    && Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
                try (EffectRenderState state = new EffectRenderState();
                     WorldEffectDepth.Scope depth = WorldEffectDepth.begin(event)) {
                    // Depth-only pass
                    RenderSystem.colorMask(false, false, false, false);
                    // The remaining calls set the depth test and turn off scissor, colour logic
                    // op, polygon offset and two raw GL capabilities; both resources close after
                    // the redraw.
                    RenderSystem.depthFunc(515);
                    RenderSystem.disableScissor();
                    RenderSystem.disableColorLogicOp();
                    RenderSystem.disablePolygonOffset();
                    GL11.glDisable(2960);
                    GL11.glDisable(36281);
                    // A non-emission call, so every non-empty draw is included and depth writing
                    // is on while colour writes stay masked.
                    draw(draws, true, false, false, samplers[0], samplers[1]);
                }
            }
        } finally {
            // Releases every capture claimed this frame, even if a pass threw; the queue was
            // already emptied.
            rollback(0, 0);
        }
    }

    /**
     * Draws a list in one pass. Non-emission passes include every non-empty draw; emission passes
     * include only gated draws, eye draws, and crystal draws when extract is set. For example,
     * with emission on and extract off, a staff draw and a crystal draw are skipped while the
     * outer body draw is drawn.
     */
    private static void draw(List<Draw> draws, boolean srgb, boolean emission, boolean extract, int noise, int cracks) {
        if (shader == null || draws.isEmpty()) return;
        // This pre-scan uses the same filter as the loop below, so GL state and uniforms are left
        // untouched when nothing would draw.
        boolean hasWork = false;
        for (Draw d : draws) {
            if (d.vertices().size() == 0) continue;
            if (!emission || d.emissionGate() || d.eyesEnabled()
                    || (d.staffCrystals() && extract)) {
                hasWork = true;
                break;
            }
        }
        if (!hasWork) return;
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        // Emission passes leave depth unchanged and blend onto existing output; body passes write
        // depth with blending off.
        RenderSystem.depthMask(!emission);
        if (emission) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(1, 1, 0, 1);
        } else {
            RenderSystem.disableBlend();
        }

        // Pass-wide uniforms are set once here; per-draw uniforms follow inside the loop.
        shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1.0F : 0.0F);
        shader.m_173356_("Emission").m_5985_(emission ? 1.0F : 0.0F);
        shader.m_173356_("Extract").m_5985_(extract ? 1.0F : 0.0F);
        shader.m_173356_("GoldFlowStrength").m_5985_(goldFlowStrength);
        shader.m_173356_("VoidBase").m_5985_(voidBase);
        shader.m_173356_("VoidStrength").m_5985_(voidStrength);
        shader.m_173350_("Noise", noise);
        shader.m_173350_("Cracks", cracks);
        shader.m_173356_("Surge").m_5985_(0.0F);

        TextureManager textures = Minecraft.m_91087_().m_91097_();
        textures.m_174784_(EYES);
        shader.m_173350_("Eyes", textures.m_118506_(EYES).m_117963_());
        RenderSystem.setShader(() -> shader);
        ResourceLocation boundAlbedo = null;
        ResourceLocation boundMask = null;
        for (Draw d : draws) {
            Capture capture = d.vertices();
            if (capture.size() == 0) continue;
            if (emission && !d.emissionGate() && !d.eyesEnabled()
                    && !(d.staffCrystals() && extract)) continue;
            shader.m_173356_("Time").m_5985_(d.time());
            shader.m_173356_("Mvp").m_5679_(d.mvp());
            shader.m_173356_("View").m_5679_(d.view());
            shader.m_173356_("StaffCrystals").m_5985_(d.staffCrystals() ? 1.0F : 0.0F);
            // Textures are rebound only on change, so a body, lining and staff run sharing TEXTURE
            // binds albedo and mask once.
            if (!d.albedo().equals(boundAlbedo)) {
                boundAlbedo = d.albedo();
                textures.m_174784_(boundAlbedo);
                shader.m_173350_("Albedo", textures.m_118506_(boundAlbedo).m_117963_());
            }
            if (!d.mask().equals(boundMask)) {
                boundMask = d.mask();
                textures.m_174784_(boundMask);
                shader.m_173350_("Mask", textures.m_118506_(boundMask).m_117963_());
            }
            shader.m_173356_("EmissionGate").m_5985_(d.emissionGate() ? 1.0F : 0.0F);
            shader.m_173356_("Lining").m_5985_(d.lining() ? 1.0F : 0.0F);
            shader.m_173356_("TexelSize").m_5985_(d.texelSize());
            shader.m_173356_("EyesEnabled").m_5985_(d.eyesEnabled() ? 1.0F : 0.0F);
            shader.m_173356_("DeathAge").m_5985_(d.deathAge());
            shader.m_173356_("TransitionData").m_5805_(d.transitionAge(),
                    d.transitionCentre().x, d.transitionCentre().y, d.transitionCentre().z);
            try {
                // Uploads lazily on the first pass that reaches this capture; later passes in the
                // same flush reuse it, and reset clears the flag for the next frame.
                if (!capture.uploaded) {
                    capture.upload();
                }
                capture.gpu.m_85921_();
                // The shader's Mvp and View uniforms come from the Draw, while the render-system
                // matrices go in as the call's arguments.
                capture.gpu.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader);
            } finally {
                // The static call runs in finally, even if binding or drawing throws.
                VertexBuffer.m_85931_();
            }
        }
        // Turns blending back off after an emission pass.
        if (emission) RenderSystem.disableBlend();
    }

    /**
     * Hands out the next pool slot, creating it on first use and resetting its state. When all 16
     * are taken it throws the shared CaptureOverflow, which the submit paths treat as a silent
     * failure.
     */
    private static Capture acquire() {
        if (captureCursor >= MAX_DRAWS) {
            throw CaptureOverflow.INSTANCE;
        }
        Capture capture = CAPTURES[captureCursor];
        if (capture == null) {
            CAPTURES[captureCursor] = capture = new Capture();
        }
        capture.reset();
        captureCursor++;
        return capture;
    }

    /** Records model vertices into a float array for later upload as triangles. */
    private static final class Capture implements VertexConsumer {

        /**
         * Kept across frames and reused by later uploads; only closeGpu releases it.
         */
        private VertexBuffer gpu;
        /**
         * True once gpu holds the current data; reset and closeGpu clear it.
         */
        private boolean uploaded;
        /** Reverses triangle winding and negates the normals. */
        private boolean reversed;
        /**
         * Starts at 128 vertices and doubles as m_5752_ fills it.
         */
        private float[] data = new float[128 * STRIDE];
        private int inputVertices;

        /**
         * Index count from complete quads only: 10 captured vertices give 2 quads and 12 indices,
         * and the trailing partial quad is ignored, as in upload.
         */
        private int size() {
            return inputVertices / 4 * 6;
        }

        /**
         * Current vertex attributes, set by the consumer methods and copied out by m_5752_; colour
         * defaults to white.
         */
        private float x;
        private float y;
        private float z;
        private float u;
        private float v;
        private float r = 1;
        private float g = 1;
        private float b = 1;
        private float nx;
        private float ny;
        private float nz;

        /**
         * Clears counts and attributes but keeps the data array and GPU buffer for reuse; clearing
         * uploaded forces a fresh upload.
         */
        private void reset() {
            uploaded = false;
            reversed = false;
            inputVertices = 0;
            nz = 0.0F;
            ny = 0.0F;
            nx = 0.0F;
            v = 0.0F;
            u = 0.0F;
            z = 0.0F;
            y = 0.0F;
            x = 0.0F;
            b = 1.0F;
            g = 1.0F;
            r = 1.0F;
        }

        /**
         * Releases the GPU buffer; the next upload creates a new one.
         */
        private void closeGpu() {
            if (gpu != null) {
                gpu.close();
                gpu = null;
            }
            uploaded = false;
        }

        /**
         * Rebuilds the triangle buffer from the captured quads. When reversed, ordinals
         * 0,1,2,0,2,3 become 3,2,1,3,1,0, flipping the winding. The four Color floats carry
         * captured red followed by the normal, negated when reversed; green and blue are not
         * written.
         */
        private void upload() {
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            boolean building = false;
            try {
                builder.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
                building = true;
                float[] vertices = data;
                for (int quad = 0; quad < inputVertices / 4; quad++) {
                    for (int ordinal : TRIANGLE) {
                        int v4 = reversed ? 3 - ordinal : ordinal;
                        int offset = quad * 4 * STRIDE + v4 * STRIDE;
                        builder.m_5483_(vertices[offset], vertices[offset + 1], vertices[offset + 2]);
                        builder.m_5832_(0, vertices[offset + 5]);
                        float s = reversed ? -1.0F : 1.0F;
                        builder.m_5832_(4, vertices[offset + 8] * s);
                        builder.m_5832_(8, vertices[offset + 9] * s);
                        builder.m_5832_(12, vertices[offset + 10] * s);
                        builder.m_5751_();
                        builder.m_7421_(vertices[offset + 3], vertices[offset + 4]).m_5752_();
                    }
                }
                // Building ends here, so the catch block must not end the builder a second time.
                BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
                building = false;
                // Once handed to the upload call the buffer is not freed here; otherwise finally
                // frees it.
                boolean handedToUpload = false;
                try {
                    if (gpu == null) {
                        gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
                    }
                    gpu.m_85921_();
                    handedToUpload = true;
                    gpu.m_231221_(rendered);
                    uploaded = true;
                } finally {
                    if (!handedToUpload) rendered.m_231200_();
                }
            } catch (RuntimeException failure) {
                // Ends and frees the builder if it was still building, then closes gpu so a
                // half-filled buffer is not reused, and rethrows to the caller.
                try {
                    if (building) builder.m_231175_().m_231200_();
                } finally {
                    closeGpu();
                }
                throw failure;
            }
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Scales 0-255 channels to 0-1; alpha is ignored.
            this.r = r / 255.0F;
            this.g = g / 255.0F;
            this.b = b / 255.0F;
            return this;
        }

        /**
         * Integer pairs passed to these two methods are accepted and discarded.
         */
        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            // The normal is kept per vertex and later negated for reversed captures.
            this.nx = x;
            this.ny = y;
            this.nz = z;
            return this;
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            m_6122_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            // Restores the white default colour.
            r = 1;
            g = 1;
            b = 1;
        }

        /**
         * Appends the current attributes as one 11-float record. It throws CaptureOverflow at
         * 65,536 vertices before writing; the array grows 1,408, 2,816 floats and onward, capped
         * at 720,896.
         */
        @Override
        public void m_5752_() {
            if (inputVertices >= MAX_CAPTURE_VERTICES) {
                throw CaptureOverflow.INSTANCE;
            }
            int offset = inputVertices * STRIDE;
            if (offset + STRIDE > data.length) {
                data = Arrays.copyOf(data, Math.min(MAX_CAPTURE_VERTICES * STRIDE, data.length * 2));
            }
            data[offset] = x;
            data[offset + 1] = y;
            data[offset + 2] = z;
            data[offset + 3] = u;
            data[offset + 4] = v;
            data[offset + 5] = r;
            data[offset + 6] = g;
            data[offset + 7] = b;
            data[offset + 8] = nx;
            data[offset + 9] = ny;
            data[offset + 10] = nz;
            inputVertices++;
        }
    }

    /**
     * Shared exception for budget overflows; the submit catches skip logging for it.
     */
    private static final class CaptureOverflow extends RuntimeException {

        private static final CaptureOverflow INSTANCE = new CaptureOverflow();

        private CaptureOverflow() {
            // No cause, with suppression and stack trace disabled, so the singleton carries no
            // per-throw state.
            super("Sage capture budget exceeded", null, false, false);
        }
    }

    /**
     * Drops queued draws from queueMark onward and resets pool slots back to captureMark. For
     * example, marks 3 and 5 with cursor 8 reset slots 7, 6 and 5 and leave the cursor at 5.
     */
    private static void rollback(int queueMark, int captureMark) {
        QUEUE.subList(queueMark, QUEUE.size()).clear();
        while (captureCursor > captureMark) {
            CAPTURES[--captureCursor].reset();
        }
    }

    /**
     * Frame-level reset: releases all captures and clears the companion visuals' per-frame data
     * while keeping GPU buffers.
     */
    private static void resetFrame() {
        rollback(0, 0);
        SageSealVisuals.clearFrame();
        SageDeathVisuals.clearFrame();
        SageRelicVisuals.clear();
    }

    /**
     * Mod-bus registrar, separate from the Forge-bus handlers of the outer class.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // Drop the shader and pooled captures before registering again.
            shader = null;
            clearPool();
            SageClothModel.clear();
            SageSealVisuals.register(event);
            SageDeathVisuals.register(event);
            try {
                // The field is set only by this callback once loading completes; after an
                // IOException it stays null and every submit declines.
                event.registerShader(new ShaderInstance(event.getResourceProvider(), id("sage_gold_void"), FORMAT),
                        loaded -> shader = loaded);
            } catch (IOException failure) {
                LogUtils.getLogger().warn("Sage gold/void shader unavailable; keeping the authored skin", failure);
            }
        }
    }

    public static void submitRelic(PoseStack poses, float clock, float remaining, boolean core) {
        if (!worldFrame) return;
        // Only the current pose matrix goes to the relic visuals; 1.8F is passed through as given.
        SageRelicVisuals.submit(poses.m_85850_().m_252922_(), clock, 1.8F, remaining, core);
    }

    /** Forwards the model's death anchors and current pose to the death visuals. */
    public static void submitDeath(SageModel<?> model, PoseStack poses, float age, float yaw) {
        if (!worldFrame) return;
        // The pose matrix is copied, so later changes to the stack do not reach the queued death
        // submission.
        SageDeathVisuals.submit(model.deathAnchors(poses), new Matrix4f(poses.m_85850_().m_252922_()), age, yaw);
    }

    public static void submitSeal(PoseStack poses, float age) {
        if (worldFrame) SageSealVisuals.submit(poses, age);
    }

    public static void submitHeadSeal(PoseStack poses, float clock, float restingScale, float finaleAge) {
        if (worldFrame) SageSealVisuals.submitHead(poses, clock, restingScale, finaleAge);
    }

    public static void submitTransitionSeal(PoseStack poses, Matrix4f head, Vector3f chest,
                                            float clock, float age) {
        if (worldFrame) SageSealVisuals.submitTransition(poses, head, chest, clock, age);
    }

    /**
     * Full teardown: clears player seals, resets the frame, clears companion pools, closes every
     * capture's GPU buffer and empties the pool so acquire creates fresh slots. It also re-arms
     * the one-time failure warning.
     */
    private static void clearPool() {
        PlayerSealVisuals.clear();
        resetFrame();
        SageSealVisuals.clearPool();
        SageDeathVisuals.clearPool();
        for (Capture capture : CAPTURES) {
            if (capture != null) capture.closeGpu();
        }
        Arrays.fill(CAPTURES, null);
        worldFrame = false;
        failureLogged = false;
    }

    /**
     * LOWEST priority runs this after other AFTER_LEVEL handlers. It flushes sage bodies first,
     * then death, relic, tower and player seal visuals, and finally the seal visuals in their own
     * batch. The finally block clears seals on every exit, including the early return and any
     * throw.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sealStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        try {
            flushBody(event);
            SageDeathVisuals.flush();
            SageRelicVisuals.flush();
            SageArcaneTowerVisuals.flush(event);
            PlayerSealVisuals.submit(event);
            if (SageSealVisuals.isEmpty()) return;
            RiftMainRenderer.renderSurfaceBatch(Minecraft.m_91087_().m_91385_(),
                    (noise, cracks) -> new RiftMainRenderer.BatchPass() {
                        @Override public void bodies(boolean srgb) { SageSealVisuals.draw(srgb, false); }
                        @Override public void emission(boolean srgb) {}
                        // Seals draw in the bodies pass and in extract emission passes only.
                        @Override public void emission(boolean srgb, boolean extract) {
                            if (extract) SageSealVisuals.draw(srgb, true);
                        }
                    });
        } finally {
            SageSealVisuals.clearFrame();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearPool();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Returns at once unless m_5776_ is true for this level.
        if (!event.getLevel().m_5776_()) return;
        LevelAccessor level = event.getLevel();
        Runnable clear = () -> {
            ClientLevel current = Minecraft.m_91087_().f_91073_;
            // Clears only when no level is current or the unloading level is the current one, so
            // unloading a different level leaves live buffers alone.
            if (current == null || current == level) {
                clearPool();
            }
        };

        // GPU resources are released on the render thread.
        if (RenderSystem.isOnRenderThread()) {
            clear.run();
        } else {
            Minecraft.m_91087_().execute(clear);
        }
    }

    public static void beginReplacement() {
        // Increments this thread's nesting depth; each call should be paired with endReplacement.
        REPLACEMENT_DEPTH.set(REPLACEMENT_DEPTH.get() + 1);
    }

    public static void endReplacement() {
        int depth = REPLACEMENT_DEPTH.get() - 1;
        // At zero or below the ThreadLocal is removed, so an extra end call leaves the depth at 0
        // rather than negative.
        if (depth <= 0) {
            REPLACEMENT_DEPTH.remove();
        } else {
            REPLACEMENT_DEPTH.set(depth);
        }
    }

    public static boolean isReplacementActive() {
        // True while this thread is inside at least one begin/end pair.
        return REPLACEMENT_DEPTH.get() > 0;
    }
}
