/*
 * Draws the staff item as a base model, a glow model and an animated orb assembly: a back glass
 * shell, a solid orb, a cosmic shader window, a tilted accretion disc and a front glass shell.
 * Outside the GUI, when ShaderPackDetector reports an active pack, the assembly is not drawn in
 * place. Instead its camera-space matrices and animation values go into the static PENDING list,
 * which renderPendingWorld or renderPendingHands later replays and drains. A charge above 0.01
 * outside the GUI is also handed to VoidFocusBloomRenderer. Richness comes from the item in
 * handler slot 0, and charge comes from the local player's stack.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class VoidShapingStaffRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Both models are looked up by renderModel each frame, and either one is skipped silently if
     * the manager does not return a real model for it.
     */
    private static final ModelResourceLocation BASE = model("void_shaping_sphere_body_base");
    private static final ModelResourceLocation GLOW = model("void_shaping_sphere_body_glow");
    /**
     * Extra upward offset for every orb part, added to the bob so that all the parts float
     * together.
     */
    private static final float TOP_LIFT = 0.06f;
    /**
     * Uniform scale applied after centring, so the disc's -0.014 drop is also in scaled units.
     */
    private static final float ORB_SCALE = 1.2f;
    private static final ResourceLocation GEOMETRY_SPACE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/cosmic/void_geometry_space.png");
    /**
     * Static queue shared by every render call. Entries stay until renderPending runs with a
     * matching firstPerson flag, and each replay removes only its own group.
     */
    private static final List<PendingSphere> PENDING = new ArrayList<>();

    public VoidShapingStaffRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        renderModel(BASE, stack, pose, buffers, light, overlay, null);
        // Uses a constant light value instead of the incoming light, so the glow layer does not
        // follow the surrounding brightness.
        renderModel(GLOW, stack, pose, buffers, 0xF000F0, overlay, null);
        Minecraft minecraft = Minecraft.m_91087_();
        float partialTick = minecraft.getPartialTick();
        // Without a level, wall-clock milliseconds within one hour are divided by 50 to give 20
        // units per second, so 1000 ms gives 20. The modulo caps the value at 72,000.
        float ticks = minecraft.f_91073_ == null ? (System.currentTimeMillis() % 3_600_000L) / 50.0F : minecraft.f_91073_.m_46467_() + partialTick;
        // Vertical bob of ±0.018 with a period of 2π/0.075, about 84 ticks.
        float bob = Mth.m_14031_(ticks * 0.075F) * 0.018F;
        float richness = echoRichness(stack);
        float charge = chargeProgress(stack, partialTick);
        // Boolean.TRUE.equals treats a null detector result as no pack.
        boolean deferred = context != ItemDisplayContext.GUI && Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
        if (context != ItemDisplayContext.GUI && (deferred || charge > 0.01F)) {
            // The global model-view is folded into the captured pose, so a replay can run with an
            // identity model-view and still land in the same place.
            Matrix4f cameraPose = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(new Matrix4f(pose.m_85850_().m_252922_()));
            Matrix3f cameraNormal = new Matrix3f(RenderSystem.getModelViewMatrix()).mul(new Matrix3f(pose.m_85850_().m_252943_()));
            Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            if (charge > 0.01F) {
                VoidFocusBloomRenderer.submitSphere(context.m_269069_(), cameraPose, cameraNormal, projection, ticks, bob, overlay, richness, charge);
            }
            if (deferred) {
                // The deferred path returns here, so the sphere is not drawn twice in this frame.
                PENDING.add(new PendingSphere(context.m_269069_(), cameraPose, cameraNormal, projection, ticks, bob, overlay, richness, charge));
                return;
            }
        }
        renderSphereAssembly(pose, buffers, ticks, bob, overlay, richness, charge);
    }

    /**
     * Draw order is back glass, solid orb, cosmic window, accretion disc, then front glass. The
     * inner parts sit between the two glass passes. source is null when buffers is not a
     * BufferSource, and then none of the explicit source calls run.
     */
    private static void renderSphereAssembly(PoseStack pose, MultiBufferSource buffers, float ticks, float bob, int overlay, float richness, float charge) {
        Minecraft minecraft = Minecraft.m_91087_();
        MultiBufferSource.BufferSource source = buffers instanceof MultiBufferSource.BufferSource s ? s : null;
        renderGlass(pose, buffers, source, bob, ticks, overlay, 0.0F, charge);
        pose.m_85836_();
        // The lift, centre offset, scale and two rotations here are repeated in renderGlass and
        // renderBloomSource. They must stay identical, or the glass and bloom copies drift off the
        // orb.
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        // Spin of 1.65 degrees per tick, plus a tilt of 17 degrees that sways by ±5.
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 1.65F));
        pose.m_252781_(Axis.f_252529_.m_252977_(17.0F + Mth.m_14031_(ticks * 0.035F) * 5.0F));
        // The solid core is drawn as flat RGBA 48, 15, 82, 255 under the window layer.
        VoidShapingSphereMesh.ORB.renderColor(buffers.m_6299_(ModRenderTypes.orrerySolid()), pose.m_85850_(), 48, 15, 82, 255);
        if (source != null) {
            // The orb's render type is passed back to the source before the cosmic shader's
            // uniforms are changed below.
            source.m_109912_(ModRenderTypes.orrerySolid());
        }
        ShaderInstance shader = ModShaders.getVoidSphereCosmicShader();
        // With no cosmic shader, the window is skipped, but the disc and glass still draw.
        if (shader != null) {
            shader.m_173350_("NebulaSampler", minecraft.m_91097_().m_118506_(GEOMETRY_SPACE));
            shader.m_173356_("GameTime").m_5985_(ticks);
            shader.m_173356_("Alpha").m_5985_(0.96F);
            shader.m_173356_("ColorTint").m_5889_(0.38F, 0.16F, 0.72F);
            shader.m_173356_("ColorRichness").m_5985_(richness);
            shader.m_173356_("ChargeProgress").m_5985_(charge);
            shader.m_173356_("BloomPass").m_5985_(0.0F);
            shader.m_173356_("CubeStyle").m_5985_(0.0F);
            shader.m_173356_("uYaw").m_5985_(ticks * 0.0035F);
            shader.m_173356_("uPitch").m_5985_(Mth.m_14031_(ticks * 0.01F) * 0.12F);
            if (source != null) {
                // The no-argument source call precedes each shader-driven draw, and a call with
                // that draw's render type follows it. The same pairing is used for the disc and
                // the glass.
                source.m_109911_();
            }
            VoidShapingSphereMesh.ORB.renderWindow(buffers.m_6299_(ModRenderTypes.voidSphereCosmic()), pose.m_85850_(), 0xF000F0, overlay);
            if (source != null) {
                source.m_109912_(ModRenderTypes.voidSphereCosmic());
            }
        }
        // Closes the orb transform before the disc builds its own from the unlifted pose.
        pose.m_85849_();
        ShaderInstance accretionShader = ModShaders.getVoidSphereAccretionShader();
        if (accretionShader != null) {
            // The disc gets ticks/20, which is seconds at 20 ticks per second, while the cosmic
            // window gets raw ticks.
            accretionShader.m_173356_("GameTime").m_5985_(ticks / 20.0F);
            accretionShader.m_173356_("Alpha").m_5985_(0.9F);
            accretionShader.m_173356_("ChargeProgress").m_5985_(charge);
            accretionShader.m_173356_("BloomPass").m_5985_(0.0F);
            if (source != null) {
                source.m_109911_();
            }
            pose.m_85836_();
            pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
            pose.m_252880_(0.5F, 0.375F, 0.5F);
            pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
            // Drops the disc slightly below the orb centre. It spins at 0.72 degrees per tick with
            // a fixed 34 and -18 degree tilt, slower than the orb.
            pose.m_252880_(0.0F, -0.014F, 0.0F);
            pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 0.72F));
            pose.m_252781_(Axis.f_252529_.m_252977_(34.0F));
            pose.m_252781_(Axis.f_252403_.m_252977_(-18.0F));
            VoidShapingSphereMesh.DISC.renderDisc(buffers.m_6299_(ModRenderTypes.voidSphereAccretion()), pose.m_85850_());
            pose.m_85849_();
            if (source != null) {
                source.m_109912_(ModRenderTypes.voidSphereAccretion());
            }
        }
        // A glassPass of 1.0 selects the front shell, drawn last so that it covers the interior.
        renderGlass(pose, buffers, source, bob, ticks, overlay, 1.0F, charge);
    }

    /**
     * Redraws only the cosmic window and the disc with Alpha 1 and BloomPass 1 into the given
     * source. If the cosmic shader is missing, nothing is drawn, not even the disc.
     */
    static void renderBloomSource(PoseStack pose, MultiBufferSource.BufferSource source, float ticks, float bob, int overlay, float richness, float charge) {
        Minecraft minecraft = Minecraft.m_91087_();
        ShaderInstance shader = ModShaders.getVoidSphereCosmicShader();
        if (shader == null) {
            return;
        }
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 1.65F));
        pose.m_252781_(Axis.f_252529_.m_252977_(17.0F + Mth.m_14031_(ticks * 0.035F) * 5.0F));
        shader.m_173350_("NebulaSampler", minecraft.m_91097_().m_118506_(GEOMETRY_SPACE));
        shader.m_173356_("GameTime").m_5985_(ticks);
        shader.m_173356_("Alpha").m_5985_(1.0F);
        shader.m_173356_("ColorTint").m_5889_(0.38F, 0.16F, 0.72F);
        shader.m_173356_("ColorRichness").m_5985_(richness);
        shader.m_173356_("ChargeProgress").m_5985_(charge);
        shader.m_173356_("BloomPass").m_5985_(1.0F);
        shader.m_173356_("CubeStyle").m_5985_(0.0F);
        shader.m_173356_("uYaw").m_5985_(ticks * 0.0035F);
        shader.m_173356_("uPitch").m_5985_(Mth.m_14031_(ticks * 0.01F) * 0.12F);
        VoidShapingSphereMesh.ORB.renderWindow(source.m_6299_(ModRenderTypes.voidSphereCosmic()), pose.m_85850_(), 0xF000F0, overlay);
        source.m_109912_(ModRenderTypes.voidSphereCosmic());
        // BloomPass is reset after the draw so that later normal renders with this shared shader
        // are not left in bloom mode.
        shader.m_173356_("BloomPass").m_5985_(0.0F);
        pose.m_85849_();

        ShaderInstance accretionShader = ModShaders.getVoidSphereAccretionShader();
        if (accretionShader == null) {
            return;
        }
        accretionShader.m_173356_("GameTime").m_5985_(ticks / 20.0F);
        accretionShader.m_173356_("Alpha").m_5985_(1.0F);
        accretionShader.m_173356_("ChargeProgress").m_5985_(charge);
        accretionShader.m_173356_("BloomPass").m_5985_(1.0F);
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252880_(0.0F, -0.014F, 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 0.72F));
        pose.m_252781_(Axis.f_252529_.m_252977_(34.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(-18.0F));
        VoidShapingSphereMesh.DISC.renderDisc(source.m_6299_(ModRenderTypes.voidSphereAccretion()), pose.m_85850_());
        pose.m_85849_();
        source.m_109912_(ModRenderTypes.voidSphereAccretion());
        accretionShader.m_173356_("BloomPass").m_5985_(0.0F);
    }

    /**
     * Replays spheres that were captured from contexts not flagged first-person.
     */
    public static void renderPendingWorld() {
        renderPending(false);
    }

    /**
     * Replays spheres captured from contexts flagged first-person.
     */
    public static void renderPendingHands() {
        renderPending(true);
    }

    /**
     * Replays only the entries whose flag equals firstPerson and leaves the others queued for the
     * matching call.
     */
    private static void renderPending(boolean firstPerson) {
        if (PENDING.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            // With no level or player, matching entries are dropped undrawn so the queue does not
            // grow.
            PENDING.removeIf(sphere -> sphere.firstPerson == firstPerson);
            return;
        }
        // Copies are kept because the loop overwrites the global model-view and projection
        // matrices.
        Matrix4f savedModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        MultiBufferSource.BufferSource source = minecraft.m_91269_().m_110104_();
        try {
            source.m_109911_();
            // Identity model-view is needed because each captured pose already includes the
            // model-view of capture time.
            RenderSystem.getModelViewMatrix().identity();
            for (PendingSphere pending : PENDING) {
                if (pending.firstPerson != firstPerson) {
                    continue;
                }
                RenderSystem.getProjectionMatrix().set(pending.projection);
                PoseStack replayPose = new PoseStack();
                // Rebuilds a pose whose top entry holds the captured position and normal matrices,
                // so renderSphereAssembly's own transforms apply on top of them.
                replayPose.m_85850_().m_252922_().set(pending.pose);
                replayPose.m_85850_().m_252943_().set(pending.normal);
                renderSphereAssembly(replayPose, source, pending.ticks, pending.bob, pending.overlay, pending.richness, pending.charge);
            }
            source.m_109911_();
        } finally {
            PENDING.removeIf(sphere -> sphere.firstPerson == firstPerson);
            RenderSystem.getModelViewMatrix().set(savedModelView);
            RenderSystem.getProjectionMatrix().set(savedProjection);
        }
    }

    /**
     * glassPass is 0 for the back shell and 1 for the front shell. It uses the orb's transform so
     * that the shell stays aligned with the spinning orb.
     */
    private static void renderGlass(PoseStack pose, MultiBufferSource buffers, MultiBufferSource.BufferSource source, float bob, float ticks, int overlay, float glassPass, float charge) {
        ShaderInstance shader = ModShaders.getVoidSphereGlassShader();
        if (shader == null) {
            return;
        }
        shader.m_173356_("GlassPass").m_5985_(glassPass);
        shader.m_173356_("ChargeProgress").m_5985_(charge);
        if (source != null) {
            source.m_109911_();
        }
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 1.65F));
        pose.m_252781_(Axis.f_252529_.m_252977_(17.0F + Mth.m_14031_(ticks * 0.035F) * 5.0F));
        VoidShapingSphereMesh.GLASS.renderEntity(buffers.m_6299_(ModRenderTypes.voidSphereGlass()), pose.m_85850_(), 0xF000F0, overlay);
        pose.m_85849_();
        if (source != null) {
            source.m_109912_(ModRenderTypes.voidSphereGlass());
        }
    }

    /**
     * Reads handler slot 0. With no capability or an empty slot the result is 0.55, and a
     * non-blueprint item gives 1.0. Blueprint states map EMPTY to 0, DEPLOYED to 0.35 and any
     * other state to 1.0.
     */
    private static float echoRichness(ItemStack stack) {
        ItemStack echo = stack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(handler -> handler.getStackInSlot(0))
                .orElse(ItemStack.f_41583_);
        if (echo.m_41619_()) {
            return 0.55F;
        }
        if (!(echo.m_41720_() instanceof PrefabBlueprintItem)) {
            return 1.0F;
        }
        return switch (PrefabBlueprintItem.getState(echo)) {
            case EMPTY -> 0.0F;
            case DEPLOYED -> 0.35F;
            default -> 1.0F;
        };
    }

    /**
     * Returns 0 when there is no player or its m_6117_ check fails, or when the player's stack is
     * neither this instance nor equal under m_150942_. Otherwise it returns elapsed/duration
     * clamped to 0..1. With duration 20, m_21212_ at 15 and partialTick 0.5, elapsed is 5.5 and
     * the result is 0.275.
     */
    private static float chargeProgress(ItemStack rendered, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_6117_()) {
            return 0.0F;
        }
        ItemStack used = minecraft.f_91074_.m_21211_();
        if (used != rendered && !ItemStack.m_150942_(used, rendered)) {
            return 0.0F;
        }
        // Math.max(1, …) keeps a zero duration from dividing by zero.
        int duration = Math.max(1, used.m_41779_());
        float elapsed = duration - minecraft.f_91074_.m_21212_() + partialTick;
        return Mth.m_14036_(elapsed / duration, 0.0F, 1.0F);
    }

    private static void renderModel(ModelResourceLocation location, ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay, RenderType forcedType) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel model = minecraft.m_91304_().m_119422_(location);
        // Returns without drawing when the lookup yields the manager's m_119409_ model.
        if (model == minecraft.m_91304_().m_119409_()) {
            return;
        }
        ItemRenderer renderer = minecraft.m_91291_();
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            if (forcedType != null) {
                renderer.m_115189_(pass, stack, light, overlay, pose, buffers.m_6299_(forcedType));
                continue;
            }
            for (RenderType type : pass.getRenderTypes(stack, false)) {
                // Each pass is drawn once for each of its render types, and the stack's m_41790_
                // flag is passed to m_115222_.
                renderer.m_115189_(pass, stack, light, overlay, pose, ItemRenderer.m_115222_(buffers, type, false, stack.m_41790_()));
            }
        }
    }

    private static ModelResourceLocation model(String name) {
        // Builds the location from the goeticlegacy namespace with the inventory variant.
        return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", name), "inventory");
    }

    /**
     * Holds everything a replay needs: the context's m_269069_ flag, camera-space matrices,
     * projection and animation inputs.
     */
    private record PendingSphere(boolean firstPerson, Matrix4f pose, Matrix3f normal, Matrix4f projection, float ticks, float bob, int overlay, float richness, float charge) {}
}
