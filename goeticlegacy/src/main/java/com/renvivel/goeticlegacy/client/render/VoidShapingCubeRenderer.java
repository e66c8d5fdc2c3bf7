/*
 * Draws the void shaping cube item: two baked body models, then a floating top made of a spinning
 * background cube, two passes of textured shells and a counter-spinning core cube. The top's
 * shader uniforms are set immediately before each draw, and when the buffer is a BufferSource, the
 * draw's batch is ended right away so those values apply to it. Outside the GUI, a shader pack or
 * an active charge causes the model-view, normal and projection matrices to be captured. A charge
 * sends these to VoidFocusBloomRenderer. A shader pack stores them in the static PENDING list,
 * which renderPendingWorld and renderPendingHands later replay and clear, one first-person group
 * at a time.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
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

public final class VoidShapingCubeRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ModelResourceLocation BODY_BASE = model("void_shaping_sphere_body_base");
    private static final ModelResourceLocation BODY_GLOW = model("void_shaping_sphere_body_glow");
    private static final ResourceLocation BODY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "textures/item/3d/void_shaping_sphere.png"
    );
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "textures/item/3d/void_shaping_sphere_glow.png"
    );
    private static final ResourceLocation GEOMETRY_SPACE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "textures/item/cosmic/void_geometry_space.png"
    );

    /**
     * The top is raised by 0.055 blocks above its mesh position, and the bob is added on top of
     * this.
     */
    private static final float TOP_LIFT = 0.055F;
    private static final float CENTER_X = 0.5F;
    /**
     * The pivot is the shared centre of every mesh cube in block units; both rotations and the
     * core scale are taken around it.
     */
    private static final float CENTER_Y = 6.0F / 16.0F;
    private static final float CENTER_Z = 0.5F;
    /**
     * The static list is shared by all renders. Entries are added during item rendering and are
     * only removed by renderPending, one firstPerson group at a time.
     */
    private static final List<PendingCube> PENDING = new ArrayList<>();

    public VoidShapingCubeRenderer(BlockEntityRenderDispatcher blockEntityRenderDispatcher, EntityModelSet entityModelSet) {
        super(blockEntityRenderDispatcher, entityModelSet);
    }

    @Override
    public void m_108829_(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        renderModel(BODY_BASE, stack, poseStack, buffer, packedLight, packedOverlay);
        // The glow model always uses the fixed 15728880 light value instead of packedLight.
        renderModel(BODY_GLOW, stack, poseStack, buffer, 15728880, packedOverlay);

        Minecraft minecraft = Minecraft.m_91087_();
        float partialTick = minecraft.getPartialTick();
        // Without a level, wall-clock milliseconds are wrapped at one hour and divided by 50,
        // giving a value from 0 up to 72,000. This keeps the animation moving on menu screens.
        float time = minecraft.f_91073_ == null
                ? (System.currentTimeMillis() % 3_600_000L) / 50.0F
                : minecraft.f_91073_.m_46467_() + partialTick;
        // The bob is a sine of time, so the top sways up and down by at most 0.010 blocks, with a
        // period of about 2π / 0.075 ≈ 84 time units.
        float bob = Mth.m_14031_(time * 0.075F) * 0.010F;
        float geometryRichness = echoRichness(stack);
        float chargeProgress = chargeProgress(stack, partialTick);
        // The GUI uses a detail scale of 0.12, while every other display context uses 1.0.
        float detailScale = displayContext == ItemDisplayContext.GUI ? 0.12F : 1.0F;
        // With a shader pack active, the top is replayed later with the captured matrices
        boolean deferShaderRendering = displayContext != ItemDisplayContext.GUI
                && Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());

        if (displayContext != ItemDisplayContext.GUI && (deferShaderRendering || chargeProgress > 0.01F)) {
            // The captured pose multiplies the current model-view matrix by the stack pose, so a
            // replay must set model-view to identity. Copies are taken so that later changes to
            // RenderSystem matrices do not affect the captured values.
            Matrix4f pose = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(new Matrix4f(poseStack.m_85850_().m_252922_()));
            Matrix3f normal = new Matrix3f(RenderSystem.getModelViewMatrix()).mul(new Matrix3f(poseStack.m_85850_().m_252943_()));
            Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            // The charge threshold of 0.01 matches the condition above. An uncharged cube with no
            // shader pack never reaches this block.
            if (chargeProgress > 0.01F) {
                VoidFocusBloomRenderer.submitCube(
                        displayContext.m_269069_(),
                        pose,
                        normal,
                        projection,
                        time,
                        bob,
                        packedOverlay,
                        geometryRichness,
                        chargeProgress,
                        detailScale
                );
            }
            if (deferShaderRendering) {
                PENDING.add(new PendingCube(
                        displayContext.m_269069_(),
                        pose,
                        normal,
                        projection,
                        time,
                        bob,
                        packedOverlay,
                        geometryRichness,
                        chargeProgress,
                        detailScale
                ));
                // When the render is deferred, the top is not drawn here at all; only
                // renderPending draws it.
                return;
            }
        }

        renderTop(poseStack, buffer, time, bob, packedOverlay, geometryRichness, chargeProgress, detailScale);
    }

    /**
     * Draws the cube's body models and an uncharged top into a BufferSource, as
     * VoidShapingStaffRenderer.renderGuiBackdrop does for the staff: the models are flushed first,
     * before the top's passes set shader uniforms.
     */
    public static void renderGuiBackdrop(ItemStack stack, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                         float ticks, int overlay) {
        renderModel(BODY_BASE, stack, pose, buffers, 15728880, overlay);
        renderModel(BODY_GLOW, stack, pose, buffers, 15728880, overlay);
        buffers.m_109911_();
        // The charge is 0 and the detail scale is 1.0, so this backdrop is drawn at full detail,
        // unlike the 0.12 used by GUI item rendering.
        renderTop(pose, buffers, ticks, Mth.m_14031_(ticks * 0.075F) * 0.010F, overlay, echoRichness(stack), 0.0F, 1.0F);
    }

    /**
     * Edge length in blocks of the outermost shell of VoidShapingCubeMesh, 4.9 to 11.1 pixels on
     * every axis; tower nodes scale the top by their own edge length over this.
     */
    public static float towerShellEdgeLength() {
        // (11.1 − 4.9) / 16 = 0.3875 blocks.
        return (11.1F - 4.9F) / 16.0F;
    }

    /**
     * Draws the cube top centred on the caller's origin, as VoidShapingStaffRenderer.renderTowerTop
     * does for the sphere: no bob or charge, fixed richness, full detail.
     */
    public static void renderTowerTop(PoseStack pose, MultiBufferSource buffers, float ticks, int overlay) {
        pose.m_85836_();
        // After renderTop adds TOP_LIFT with no bob, the top's centre sits at (0.5, 0.055 + 0.375,
        // 0.5). Subtracting that here moves the centre onto the caller's origin.
        pose.m_252880_(-CENTER_X, -(TOP_LIFT + CENTER_Y), -CENTER_Z);
        renderTop(pose, buffers, ticks, 0.0F, overlay, 0.65F, 0.0F, 1.0F);
        pose.m_85849_();
    }

    private static void renderTop(
            PoseStack poseStack,
            MultiBufferSource buffer,
            float time,
            float bob,
            int packedOverlay,
            float geometryRichness,
            float chargeProgress,
            float detailScale
    ) {
        // Batches are only flushed when the buffer is a BufferSource. Any other buffer draws
        // whenever its owner flushes, which may be after the uniforms have changed.
        MultiBufferSource.BufferSource sourceBuffer = buffer instanceof MultiBufferSource.BufferSource source ? source : null;

        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        // The background and shells turn by 1.1 degrees per time unit, while the core below turns
        // the opposite way at 1.65 degrees.
        rotateAroundCenter(poseStack, time * 1.1F);

        ShaderInstance backgroundShader = ModShaders.getVoidSphereCosmicShader();
        if (backgroundShader != null) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Uniforms are written to the shared shader instance before the draw. ColorRichness is
            // scaled by 0.42 (the idle 0.55 gives 0.231), and the charge is scaled by 0.30.
            backgroundShader.m_173350_("NebulaSampler", minecraft.m_91097_().m_118506_(GEOMETRY_SPACE));
            backgroundShader.m_173356_("GameTime").m_5985_(time);
            backgroundShader.m_173356_("Alpha").m_5985_(0.96F);
            backgroundShader.m_173356_("ColorTint").m_5889_(0.10F, 0.018F, 0.19F);
            backgroundShader.m_173356_("ColorRichness").m_5985_(geometryRichness * 0.42F);
            backgroundShader.m_173356_("ChargeProgress").m_5985_(chargeProgress * 0.30F);
            backgroundShader.m_173356_("BloomPass").m_5985_(0.0F);
            backgroundShader.m_173356_("CubeStyle").m_5985_(1.0F);
            backgroundShader.m_173356_("uYaw").m_5985_(time * 0.002F);
            backgroundShader.m_173356_("uPitch").m_5985_(0.05F);
            // Flushing every pending batch first means the background draw starts from an empty
            // buffer. Ending its own batch right after the draw sends it while these uniform
            // values are still set.
            if (sourceBuffer != null) {
                sourceBuffer.m_109911_();
            }
            VoidShapingCubeMesh.renderBackground(buffer.m_6299_(ModRenderTypes.voidSphereCosmic()), poseStack.m_85850_());
            if (sourceBuffer != null) {
                sourceBuffer.m_109912_(ModRenderTypes.voidSphereCosmic());
            }
        } else {
            // Without the cosmic shader, the background falls back to a flat opaque colour cube,
            // and the same batch-end pattern applies.
            VoidShapingCubeMesh.renderSolidBackground(buffer.m_6299_(ModRenderTypes.orrerySolid()), poseStack.m_85850_(), 0x19, 0x04, 0x30);
            if (sourceBuffer != null) {
                sourceBuffer.m_109912_(ModRenderTypes.orrerySolid());
            }
        }

        RenderType shellType = ModRenderTypes.staffCutoutCull(BODY_TEXTURE);
        // Shell colour moves linearly from idle to charged. At charge 0.5, red becomes
        // round(lerp(0.5, 210, 244)) = 227.
        VoidShapingCubeMesh.renderTexturedShells(
                buffer.m_6299_(shellType),
                poseStack.m_85850_(),
                15728880,
                packedOverlay,
                lerpColor(210, 244, chargeProgress),
                lerpColor(190, 220, chargeProgress),
                lerpColor(225, 255, chargeProgress)
        );
        if (sourceBuffer != null) {
            sourceBuffer.m_109912_(shellType);
        }

        RenderType glowType = ModRenderTypes.staffCutoutCull(GLOW_TEXTURE);
        // The same three shells are drawn again with the glow texture, using brighter idle
        // colours.
        VoidShapingCubeMesh.renderTexturedShells(
                buffer.m_6299_(glowType),
                poseStack.m_85850_(),
                15728880,
                packedOverlay,
                lerpColor(178, 255, chargeProgress),
                lerpColor(150, 225, chargeProgress),
                lerpColor(195, 255, chargeProgress)
        );
        if (sourceBuffer != null) {
            sourceBuffer.m_109912_(glowType);
        }

        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        rotateAroundCenter(poseStack, -time * 1.65F);
        poseStack.m_252880_(CENTER_X, CENTER_Y, CENTER_Z);
        poseStack.m_85841_(0.94F, 0.94F, 0.94F);
        // With no charge, the pulse is exactly 1. At full charge it ranges from 1.008 to 1.028 as
        // the sine swings, so the core scale stays between about 0.948 and 0.966.
        float corePulse = 1.0F + chargeProgress * (0.018F + 0.010F * Mth.m_14031_(time * 0.24F));
        poseStack.m_85841_(corePulse, corePulse, corePulse);
        poseStack.m_252880_(-CENTER_X, -CENTER_Y, -CENTER_Z);

        ShaderInstance coreShader = ModShaders.getVoidCubeCoreShader();
        if (coreShader != null) {
            coreShader.m_173356_("EffectTime").m_5985_(time);
            coreShader.m_173356_("DetailScale").m_5985_(detailScale);
            coreShader.m_173356_("ChargeProgress").m_5985_(chargeProgress);
            coreShader.m_173356_("BloomPass").m_5985_(0.0F);
            if (sourceBuffer != null) {
                sourceBuffer.m_109911_();
            }
            VoidShapingCubeMesh.renderCore(buffer.m_6299_(ModRenderTypes.voidCubeCore()), poseStack.m_85850_());
            if (sourceBuffer != null) {
                sourceBuffer.m_109912_(ModRenderTypes.voidCubeCore());
            }
        } else {
            // The solid core fallback uses outward winding, while the solid background uses inward
            // winding.
            VoidShapingCubeMesh.renderSolidCore(buffer.m_6299_(ModRenderTypes.orrerySolid()), poseStack.m_85850_(), 0x99, 0x49, 0xEE, false);
            if (sourceBuffer != null) {
                sourceBuffer.m_109912_(ModRenderTypes.orrerySolid());
            }
        }

        poseStack.m_85849_();
    }

    /**
     * Redraws only the core with BloomPass set to 1 for a bloom source. The transform steps below
     * copy those in renderTop, so the bloom lines up with the visible core only while both stay
     * identical.
     */
    static void renderBloomSource(
            PoseStack poseStack,
            MultiBufferSource.BufferSource sourceBuffer,
            float time,
            float bob,
            int packedOverlay,
            float chargeProgress,
            float detailScale
    ) {
        ShaderInstance coreShader = ModShaders.getVoidCubeCoreShader();
        // With no core shader, there is no solid fallback here, so nothing is drawn.
        if (coreShader == null) {
            return;
        }

        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        rotateAroundCenter(poseStack, -time * 1.65F);
        poseStack.m_252880_(CENTER_X, CENTER_Y, CENTER_Z);
        poseStack.m_85841_(0.94F, 0.94F, 0.94F);
        float corePulse = 1.0F + chargeProgress * (0.018F + 0.010F * Mth.m_14031_(time * 0.24F));
        poseStack.m_85841_(corePulse, corePulse, corePulse);
        poseStack.m_252880_(-CENTER_X, -CENTER_Y, -CENTER_Z);

        coreShader.m_173356_("EffectTime").m_5985_(time);
        coreShader.m_173356_("DetailScale").m_5985_(detailScale);
        coreShader.m_173356_("ChargeProgress").m_5985_(chargeProgress);
        coreShader.m_173356_("BloomPass").m_5985_(1.0F);
        VoidShapingCubeMesh.renderCore(sourceBuffer.m_6299_(ModRenderTypes.voidCubeCore()), poseStack.m_85850_());
        // The batch is ended before BloomPass is reset, so the bloom value is in effect for this
        // draw only. The reset to 0 keeps later core draws in normal mode.
        sourceBuffer.m_109912_(ModRenderTypes.voidCubeCore());
        coreShader.m_173356_("BloomPass").m_5985_(0.0F);

        poseStack.m_85849_();
    }

    /**
     * Translating to the centre, rotating, then translating back turns the geometry about its own
     * centre. The yaw is applied first and a fixed 9-degree tilt on a second axis follows it.
     */
    private static void rotateAroundCenter(PoseStack poseStack, float yawDegrees) {
        poseStack.m_252880_(CENTER_X, CENTER_Y, CENTER_Z);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yawDegrees));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(9.0F));
        poseStack.m_252880_(-CENTER_X, -CENTER_Y, -CENTER_Z);
    }

    private static int lerpColor(int idle, int charged, float progress) {
        // The interpolation result is rounded and clamped to 0–255, so a progress value outside
        // 0–1 cannot produce an invalid colour channel.
        return Mth.m_14045_(Math.round(Mth.m_14179_(progress, idle, charged)), 0, 255);
    }

    public static void renderPendingWorld() {
        renderPending(false);
    }

    public static void renderPendingHands() {
        renderPending(true);
    }

    /**
     * Replays the deferred tops whose firstPerson flag matches, then drops them. Entries in the
     * other group stay in the list for the other call.
     */
    private static void renderPending(boolean firstPerson) {
        if (PENDING.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level or player, the matching entries are discarded without being drawn.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            PENDING.removeIf(entry -> entry.firstPerson == firstPerson);
            return;
        }

        // The global matrices are copied here so the finally block can restore them after each
        // entry overwrites the projection matrix.
        Matrix4f oldModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        MultiBufferSource.BufferSource sourceBuffer = minecraft.m_91269_().m_110104_();
        try {
            // Flushes anything already queued so it draws under the original matrices before
            // model-view is cleared.
            sourceBuffer.m_109911_();
            // Captured poses already include the model-view transform
            RenderSystem.getModelViewMatrix().identity();
            for (PendingCube pending : PENDING) {
                if (pending.firstPerson != firstPerson) {
                    continue;
                }
                RenderSystem.getProjectionMatrix().set(pending.projection);
                PoseStack replayPose = new PoseStack();
                // A fresh PoseStack is loaded with the captured pose and normal matrices, which
                // stand in for the stack state at capture time.
                replayPose.m_85850_().m_252922_().set(pending.pose);
                replayPose.m_85850_().m_252943_().set(pending.normal);
                renderTop(replayPose, sourceBuffer, pending.time, pending.bob, pending.overlay, pending.richness, pending.charge, pending.detail);
            }
            // Flushes any remaining replayed batches while the last entry's projection is still
            // set.
            sourceBuffer.m_109911_();
        } finally {
            // Runs even if drawing throws, so the list never keeps a stale group and the global
            // matrices are always put back.
            PENDING.removeIf(entry -> entry.firstPerson == firstPerson);
            RenderSystem.getModelViewMatrix().set(oldModelView);
            RenderSystem.getProjectionMatrix().set(oldProjection);
        }
    }

    /**
     * Reads slot 0 of the item handler capability. A missing capability or an empty slot gives
     * 0.55, and any item that is not a blueprint gives 1.0.
     */
    private static float echoRichness(ItemStack stack) {
        ItemStack echo = stack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(items -> items.getStackInSlot(0))
                .orElse(ItemStack.f_41583_);
        if (echo.m_41619_()) {
            return 0.55F;
        }
        if (!(echo.m_41720_() instanceof PrefabBlueprintItem)) {
            return 1.0F;
        }
        // Blueprint states map EMPTY to 0.45 and DEPLOYED to 0.65; every other state maps to 1.0.
        return switch (PrefabBlueprintItem.getState(echo)) {
            case EMPTY -> 0.45F;
            case DEPLOYED -> 0.65F;
            default -> 1.0F;
        };
    }

    private static float chargeProgress(ItemStack rendered, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_6117_()) {
            return 0.0F;
        }
        ItemStack used = minecraft.f_91074_.m_21211_();
        // The cube counts as charging when the used stack is the same instance as the rendered
        // stack, or when the two pass the ItemStack equality check.
        if (used != rendered && !ItemStack.m_150942_(used, rendered)) {
            return 0.0F;
        }
        // The duration is floored at 1 to avoid dividing by zero. For example, a duration of 20
        // with 15 ticks remaining and a partial tick of 0.5 gives 5.5 / 20 = 0.275.
        int duration = Math.max(1, used.m_41779_());
        float elapsed = duration - minecraft.f_91074_.m_21212_() + partialTick;
        return Mth.m_14036_(elapsed / duration, 0.0F, 1.0F);
    }

    private static void renderModel(
            ModelResourceLocation modelLocation,
            ItemStack stack,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel model = minecraft.m_91304_().m_119422_(modelLocation);
        // If the model manager returns its missing model, no body is drawn for that location.
        if (model == minecraft.m_91304_().m_119409_()) {
            return;
        }
        ItemRenderer itemRenderer = minecraft.m_91291_();
        for (BakedModel passModel : model.getRenderPasses(stack, false)) {
            for (RenderType renderType : passModel.getRenderTypes(stack, false)) {
                // Each render pass and render type gets its own consumer, with the foil layer
                // added when the stack has foil.
                VertexConsumer vertexConsumer = ItemRenderer.m_115222_(buffer, renderType, false, stack.m_41790_());
                itemRenderer.m_115189_(passModel, stack, packedLight, packedOverlay, poseStack, vertexConsumer);
            }
        }
    }

    private static ModelResourceLocation model(String name) {
        // The id is built with the "inventory" variant, so the body models are looked up as
        // standalone item models.
        return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", name), "inventory");
    }

    /**
     * Holds everything renderTop needs for one deferred draw. The matrices are the copies taken in
     * m_108829_, and firstPerson selects which replay call draws the entry.
     */
    private record PendingCube(
            boolean firstPerson,
            Matrix4f pose,
            Matrix3f normal,
            Matrix4f projection,
            float time,
            float bob,
            int overlay,
            float richness,
            float charge,
            float detail
    ) {
    }
}
