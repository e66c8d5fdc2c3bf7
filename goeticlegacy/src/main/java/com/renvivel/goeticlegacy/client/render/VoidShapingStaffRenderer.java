/*
 * Renders the void shaping staff item as two baked models, a base and a full-bright glow, topped
 * by a layered sphere. The sphere layers are an inner glass pass, a solid-coloured orb, a cosmic
 * shader window, a tilted accretion disc and an outer glass pass, and they share one transform so
 * they line up. Its look depends on the item in the staff's first handler slot (richness) and on
 * how far the local player has charged its use (charge). When a shader pack is active outside the
 * GUI, the sphere is not drawn inline: its matrices and values go into the static PENDING list,
 * and renderPendingWorld and renderPendingHands must be called later to draw and drain it.
 * renderGuiBackdrop and renderTowerTop reuse the same sphere assembly, and renderBloomSource
 * redraws the shader layers with the bloom flag set.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionChargeTimes;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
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
    private static final ModelResourceLocation BASE = model("void_shaping_sphere_body_base");
    private static final ModelResourceLocation GLOW = model("void_shaping_sphere_body_glow");
    /**
     * Raises every sphere layer above the centre point (0.5, 0.375, 0.5). It appears in all four
     * sphere transforms and must match in each of them so that the glass, orb and disc overlap.
     */
    private static final float TOP_LIFT = 0.06F;
    private static final float ORB_SCALE = 1.2F;
    private static final ResourceLocation GEOMETRY_SPACE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/item/cosmic/void_geometry_space.png");
    /**
     * Spheres queued while a shader pack is active. The list is static, so entries from every
     * staff rendered in a frame build up here until the matching world or hands call removes them.
     */
    private static final List<PendingSphere> PENDING = new ArrayList<>();

    public VoidShapingStaffRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        renderModel(BASE, stack, pose, buffers, light, overlay, null);
        // The glow model ignores the incoming light and uses the fixed value 15728880, the same
        // value the sphere layers pass.
        renderModel(GLOW, stack, pose, buffers, 15728880, overlay, null);
        Minecraft minecraft = Minecraft.m_91087_();
        float partial = minecraft.getPartialTick();
        // With no level loaded, time falls back to the wall clock: milliseconds are wrapped at one
        // hour and divided by 50, giving 0 to 72000. For example, 3,601,000 ms wraps to 1000 and
        // gives 1000 / 50 = 20.0.
        float ticks = minecraft.f_91073_ == null
                ? System.currentTimeMillis() % 3_600_000L / 50.0F : minecraft.f_91073_.m_46467_() + partial;
        // bob scales an oscillation of ticks * 0.075 by 0.018 and is added to the sphere's height
        // in every layer.
        float bob = Mth.m_14031_(ticks * 0.075F) * 0.018F;
        float richness = echoRichness(stack);
        float charge = chargeProgress(stack, partial);
        // Boolean.TRUE.equals treats a null detector result as no shader pack, and GUI rendering
        // never counts as shader-pack rendering.
        boolean shaderPack = context != ItemDisplayContext.GUI
                && Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
        // The 0.01 threshold keeps near-zero charge from submitting bloom. The captured view
        // matrix is model-view times the current pose, so it already contains the camera
        // transform.
        if (context != ItemDisplayContext.GUI && (shaderPack || charge > 0.01F)) {
            Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix())
                    .mul(new Matrix4f(pose.m_85850_().m_252922_()));
            Matrix3f normal = new Matrix3f(RenderSystem.getModelViewMatrix())
                    .mul(new Matrix3f(pose.m_85850_().m_252943_()));
            Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            if (charge > 0.01F) {
                // Charge bloom is submitted on top of the normal sphere draw, whether that draw
                // happens inline or from the queue.
                VoidFocusBloomRenderer.submitSphere(context.m_269069_(),
                        view, normal, projection, ticks, bob, overlay, richness, charge);
            }
            if (shaderPack) {
                // With a shader pack active the sphere is queued and drawn later by renderPending.
                PENDING.add(new PendingSphere(context.m_269069_(), view, normal, projection,
                        ticks, bob, overlay, richness, charge));
                // Returning skips the inline draw, so the queued entry is the only sphere for this
                // call. The base and glow models above are still drawn now.
                return;
            }
        }
        renderSphereAssembly(pose, buffers, ticks, bob, overlay, richness, charge);
    }

    /**
     * Draws both models at the fixed light, flushes them, then draws the sphere with zero charge.
     * The caller supplies ticks, and bob is derived from them the same way as in the item render.
     */
    public static void renderGuiBackdrop(ItemStack stack, PoseStack pose,
                                         MultiBufferSource.BufferSource buffers, float ticks, int overlay) {
        renderModel(BASE, stack, pose, buffers, 15728880, overlay, null);
        renderModel(GLOW, stack, pose, buffers, 15728880, overlay, null);
        buffers.m_109911_();
        renderSphereAssembly(pose, buffers, ticks, Mth.m_14031_(ticks * 0.075F) * 0.018F, overlay, echoRichness(stack), 0.0F);
    }

    public static void renderTowerTop(PoseStack pose, MultiBufferSource buffers, float ticks, int overlay) {
        pose.m_85836_();
        // This offset cancels the sphere centring so the orb sits on this pose's origin: y is
        // -0.435 + 0.06 + 0.375 = 0, and x and z are -0.5 + 0.5 = 0.
        pose.m_252880_(-0.5F, -0.435F, -0.5F);
        // Richness is fixed at 0.65 with no bob and no charge, so the tower sphere does not depend
        // on any item.
        renderSphereAssembly(pose, buffers, ticks, 0.0F, overlay, 0.65F, 0.0F);
        pose.m_85849_();
    }

    /**
     * Draws the layers in a fixed order: glass with GlassPass 0, solid orb, cosmic window,
     * accretion disc, then glass with GlassPass 1. When buffers is a BufferSource, each layer is
     * flushed right after it is written, so it draws with the uniforms just set on the shared
     * shader before a later layer changes them. With any other MultiBufferSource nothing is
     * flushed here; for example, both glass passes would then draw with the last GlassPass value.
     */
    private static void renderSphereAssembly(PoseStack pose, MultiBufferSource buffers, float ticks,
                                             float bob, int overlay, float richness, float charge) {
        Minecraft minecraft = Minecraft.m_91087_();
        MultiBufferSource.BufferSource source = buffers instanceof MultiBufferSource.BufferSource value ? value : null;
        renderGlass(pose, buffers, source, bob, ticks, overlay, 0.0F, charge);
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 1.65F));
        pose.m_252781_(Axis.f_252529_.m_252977_(17.0F + Mth.m_14031_(ticks * 0.035F) * 5.0F));
        // The orb is an opaque colour base (48, 15, 82) drawn under the translucent cosmic window,
        // which uses the same transform.
        VoidShapingSphereMesh.ORB.renderColor(buffers.m_6299_(ModRenderTypes.orrerySolid()),
                pose.m_85850_(), 48, 15, 82, 255);
        if (source != null) source.m_109912_(ModRenderTypes.orrerySolid());
        // If the cosmic shader is not loaded, only the window layer is skipped; the solid orb,
        // disc and glass still draw.
        ShaderInstance shader = ModShaders.getVoidSphereCosmicShader();
        if (shader != null) {
            shader.m_173350_("NebulaSampler",
                    minecraft.m_91097_().m_118506_(GEOMETRY_SPACE));
            shader.m_173356_("GameTime").m_5985_(ticks);
            shader.m_173356_("Alpha").m_5985_(0.96F);
            shader.m_173356_("ColorTint").m_5889_(0.38F, 0.16F, 0.72F);
            shader.m_173356_("ColorRichness").m_5985_(richness);
            shader.m_173356_("ChargeProgress").m_5985_(charge);
            shader.m_173356_("BloomPass").m_5985_(0.0F);
            shader.m_173356_("CubeStyle").m_5985_(0.0F);
            shader.m_173356_("uYaw").m_5985_(ticks * 0.0035F);
            shader.m_173356_("uPitch").m_5985_(Mth.m_14031_(ticks * 0.01F) * 0.12F);
            if (source != null) source.m_109911_();
            VoidShapingSphereMesh.ORB.renderWindow(buffers.m_6299_(
                            ModRenderTypes.voidSphereCosmic()),
                    pose.m_85850_(), 15728880, overlay);
            if (source != null) source.m_109912_(ModRenderTypes.voidSphereCosmic());
        }
        pose.m_85849_();

        // The disc spins at 0.72 degrees per tick against the orb's 1.65, with fixed tilts of 34
        // and -18 degrees. Its GameTime is ticks / 20 rather than raw ticks.
        ShaderInstance accretion = ModShaders.getVoidSphereAccretionShader();
        if (accretion != null) {
            accretion.m_173356_("GameTime").m_5985_(ticks / 20.0F);
            accretion.m_173356_("Alpha").m_5985_(0.9F);
            accretion.m_173356_("ChargeProgress").m_5985_(charge);
            accretion.m_173356_("BloomPass").m_5985_(0.0F);
            if (source != null) source.m_109911_();
            pose.m_85836_();
            pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
            pose.m_252880_(0.5F, 0.375F, 0.5F);
            pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
            // This offset is applied after scaling, so the disc sits 0.014 * 1.2 = 0.0168 below
            // the orb centre.
            pose.m_252880_(0.0F, -0.014F, 0.0F);
            pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 0.72F));
            pose.m_252781_(Axis.f_252529_.m_252977_(34.0F));
            pose.m_252781_(Axis.f_252403_.m_252977_(-18.0F));
            VoidShapingSphereMesh.DISC.renderDisc(
                    buffers.m_6299_(ModRenderTypes.voidSphereAccretion()), pose.m_85850_());
            pose.m_85849_();
            if (source != null) source.m_109912_(ModRenderTypes.voidSphereAccretion());
        }

        renderGlass(pose, buffers, source, bob, ticks, overlay, 1.0F, charge);
    }

    /**
     * Redraws only the cosmic window and accretion disc with BloomPass 1 and Alpha 1, using the
     * same transforms as renderSphereAssembly; glass and the solid orb are not drawn. Each layer
     * is flushed at once, then BloomPass is set back to 0 so later normal draws with the shared
     * shaders are not in bloom mode. A missing cosmic shader ends the call before anything is
     * drawn, and a missing accretion shader skips only the disc.
     */
    static void renderBloomSource(PoseStack pose, MultiBufferSource.BufferSource source, float ticks,
                                  float bob, int overlay, float richness, float charge) {
        Minecraft minecraft = Minecraft.m_91087_();
        ShaderInstance shader = ModShaders.getVoidSphereCosmicShader();
        if (shader == null) return;
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 1.65F));
        pose.m_252781_(Axis.f_252529_.m_252977_(17.0F + Mth.m_14031_(ticks * 0.035F) * 5.0F));
        shader.m_173350_("NebulaSampler",
                minecraft.m_91097_().m_118506_(GEOMETRY_SPACE));
        shader.m_173356_("GameTime").m_5985_(ticks);
        shader.m_173356_("Alpha").m_5985_(1.0F);
        shader.m_173356_("ColorTint").m_5889_(0.38F, 0.16F, 0.72F);
        shader.m_173356_("ColorRichness").m_5985_(richness);
        shader.m_173356_("ChargeProgress").m_5985_(charge);
        shader.m_173356_("BloomPass").m_5985_(1.0F);
        shader.m_173356_("CubeStyle").m_5985_(0.0F);
        shader.m_173356_("uYaw").m_5985_(ticks * 0.0035F);
        shader.m_173356_("uPitch").m_5985_(Mth.m_14031_(ticks * 0.01F) * 0.12F);
        VoidShapingSphereMesh.ORB.renderWindow(
                source.m_6299_(ModRenderTypes.voidSphereCosmic()), pose.m_85850_(), 15728880, overlay);
        source.m_109912_(ModRenderTypes.voidSphereCosmic());
        shader.m_173356_("BloomPass").m_5985_(0.0F);
        pose.m_85849_();

        ShaderInstance accretion = ModShaders.getVoidSphereAccretionShader();
        if (accretion == null) return;
        accretion.m_173356_("GameTime").m_5985_(ticks / 20.0F);
        accretion.m_173356_("Alpha").m_5985_(1.0F);
        accretion.m_173356_("ChargeProgress").m_5985_(charge);
        accretion.m_173356_("BloomPass").m_5985_(1.0F);
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252880_(0.0F, -0.014F, 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 0.72F));
        pose.m_252781_(Axis.f_252529_.m_252977_(34.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(-18.0F));
        VoidShapingSphereMesh.DISC.renderDisc(
                source.m_6299_(ModRenderTypes.voidSphereAccretion()), pose.m_85850_());
        pose.m_85849_();
        source.m_109912_(ModRenderTypes.voidSphereAccretion());
        accretion.m_173356_("BloomPass").m_5985_(0.0F);
    }

    /**
     * Each entry point drains only the entries whose firstPerson flag matches, so world and hand
     * spheres queued in the same frame are drawn by separate calls.
     */
    public static void renderPendingWorld() { renderPending(false); }
    public static void renderPendingHands() { renderPending(true); }

    private static void renderPending(boolean firstPerson) {
        if (PENDING.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level or a player nothing is drawn, and the matching entries are dropped
        // rather than kept for a later frame.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            PENDING.removeIf(sphere -> sphere.firstPerson == firstPerson);
            return;
        }
        // The global model-view and projection matrices are overwritten below for each sphere and
        // put back in the finally block.
        Matrix4f savedView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        MultiBufferSource.BufferSource source = minecraft.m_91269_().m_110104_();
        try {
            // Vertices already in the shared buffer source are flushed first so they do not draw
            // with the matrices set for the spheres.
            source.m_109911_();
            // The model-view matrix is set to identity because each stored pose was already
            // multiplied by it when queued; applying it again would double the camera transform.
            RenderSystem.getModelViewMatrix().identity();
            for (PendingSphere sphere : PENDING) {
                if (sphere.firstPerson != firstPerson) continue;
                RenderSystem.getProjectionMatrix().set(sphere.projection);
                PoseStack pose = new PoseStack();
                pose.m_85850_().m_252922_().set(sphere.pose);
                pose.m_85850_().m_252943_().set(sphere.normal);
                renderSphereAssembly(pose, source, sphere.ticks, sphere.bob, sphere.overlay,
                        sphere.richness, sphere.charge);
            }
            source.m_109911_();
        } finally {
            // Clearing in finally keeps a failed draw from leaving entries to be drawn again.
            // Entries for the other pass stay queued.
            PENDING.removeIf(sphere -> sphere.firstPerson == firstPerson);
            RenderSystem.getModelViewMatrix().set(savedView);
            RenderSystem.getProjectionMatrix().set(savedProjection);
        }
    }

    private static void renderGlass(PoseStack pose, MultiBufferSource buffers,
                                    MultiBufferSource.BufferSource source, float bob, float ticks,
                                    int overlay, float passValue, float charge) {
        ShaderInstance shader = ModShaders.getVoidSphereGlassShader();
        if (shader == null) return;
        shader.m_173356_("GlassPass").m_5985_(passValue);
        shader.m_173356_("ChargeProgress").m_5985_(charge);
        if (source != null) source.m_109911_();
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 1.65F));
        pose.m_252781_(Axis.f_252529_.m_252977_(17.0F + Mth.m_14031_(ticks * 0.035F) * 5.0F));
        VoidShapingSphereMesh.GLASS.renderEntity(buffers.m_6299_(
                        ModRenderTypes.voidSphereGlass()), pose.m_85850_(),
                15728880, overlay);
        pose.m_85849_();
        if (source != null) source.m_109912_(ModRenderTypes.voidSphereGlass());
    }

    /**
     * Reads slot 0 of the stack's item handler. No handler or an empty slot gives 0.55, and a
     * non-blueprint item gives 1.0. A blueprint gives 0.0 when EMPTY, 0.35 when DEPLOYED and 1.0
     * for any other state.
     */
    private static float echoRichness(ItemStack stack) {
        ItemStack echo = stack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(handler -> handler.getStackInSlot(0))
                .orElse(ItemStack.f_41583_);
        if (echo.m_41619_()) return 0.55F;
        if (!(echo.m_41720_() instanceof PrefabBlueprintItem)) return 1.0F;
        return switch (PrefabBlueprintItem.getState(echo)) {
            case EMPTY -> 0.0F;
            case DEPLOYED -> 0.35F;
            default -> 1.0F;
        };
    }

    /**
     * Returns nonzero only while the local player is using either this exact stack or one equal to
     * it under ItemStack.m_150942_; other staffs in view stay at zero. The duration is the
     * blueprint action's charge time, clamped to at least 1 so a zero or negative time never
     * reaches progress.
     */
    private static float chargeProgress(ItemStack rendered, float partial) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || !player.m_6117_()) return 0.0F;
        ItemStack used = player.m_21211_();
        if (used != rendered && !ItemStack.m_150942_(used, rendered)) return 0.0F;
        var action = StaffState.getBlueprintAction(used);
        int duration = Math.max(1, PrefabInteractionChargeTimes.forOwner(action, player));
        return PrefabInteractionChargeTimes.progress(duration, player.m_21212_(), partial);
    }

    /**
     * Returns without drawing when the lookup yields the same model as m_119409_(). With solid
     * null, each render pass is drawn once per render type it declares. A non-null solid sends
     * every pass to that one buffer instead.
     */
    private static void renderModel(ModelResourceLocation location, ItemStack stack, PoseStack pose,
                                    MultiBufferSource buffers, int light, int overlay, RenderType solid) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel model = minecraft.m_91304_().m_119422_(location);
        if (model == minecraft.m_91304_().m_119409_()) return;
        ItemRenderer renderer = minecraft.m_91291_();
        for (BakedModel part : model.getRenderPasses(stack, false)) {
            if (solid != null) {
                renderer.m_115189_(part, stack, light, overlay, pose, buffers.m_6299_(solid));
                continue;
            }
            for (RenderType type : part.getRenderTypes(stack, false)) {
                renderer.m_115189_(part, stack, light, overlay, pose,
                        ItemRenderer.m_115222_(buffers, type, false, stack.m_41790_()));
            }
        }
    }

    private static ModelResourceLocation model(String name) {
        return new ModelResourceLocation(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", name), "inventory");
    }

    /**
     * Holds one queued sphere. firstPerson chooses between renderPendingHands and
     * renderPendingWorld, pose already includes the model-view matrix, and the other values are
     * passed unchanged to renderSphereAssembly.
     */
    private record PendingSphere(boolean firstPerson, Matrix4f pose, Matrix3f normal,
                                 Matrix4f projection, float ticks, float bob, int overlay,
                                 float richness, float charge) {}
}
