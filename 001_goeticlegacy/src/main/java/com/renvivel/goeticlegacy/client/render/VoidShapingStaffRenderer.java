/*
 * Draws the staff item as two baked models plus a layered sphere: a glass shell, a solid orb, a
 * shader-driven cosmic window, a tilted disc and a second glass pass. m_108829_ works out an
 * animation clock, a bob offset, a richness value from the stack's first handler slot and a charge
 * fraction from the player's active use. Outside the GUI with a shader pack reported active, it
 * stores the composed matrices in PENDING so that renderPendingWorld and renderPendingHands can
 * draw the sphere later; otherwise it draws the sphere at once. Charging spheres also go to
 * VoidFocusBloomRenderer. The ModShaders shader objects are shared, so every draw sets its
 * uniforms just before it draws.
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
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The constructor only forwards to the superclass. All sphere drawing is static, so renderTowerTop
 * and the pending queue can draw spheres without a renderer instance.
 */
public final class VoidShapingStaffRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Both models come from model(), which uses the goeticlegacy namespace and the inventory
     * variant; renderModel skips a model whose lookup returns the m_119409_ object.
     */
    private static final ModelResourceLocation BASE =
            model("void_shaping_sphere_body_base");
    private static final ModelResourceLocation GLOW =
            model("void_shaping_sphere_body_glow");
    /**
     * Added together with bob before the 0.5/0.375/0.5 centring in every sphere transform.
     * renderTowerTop's -0.435 offset cancels 0.375 + 0.060, so its sphere sits at the caller's
     * origin.
     */
    private static final float TOP_LIFT = 0.060F;
    /**
     * Uniform scale applied after centring to glass, orb and disc alike. Changing it in one
     * transform chain but not the others would misalign the layers.
     */
    private static final float ORB_SCALE = 1.20F;
    /**
     * Bound as NebulaSampler on the cosmic shader for both the normal window draw and the bloom
     * draw.
     */
    private static final ResourceLocation GEOMETRY_SPACE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "textures/item/cosmic/void_geometry_space.png"
    );
    /**
     * Static queue shared by every renderer instance. m_108829_ fills it when drawing is deferred,
     * and renderPending drains the entries whose firstPerson flag matches the caller.
     */
    private static final List<PendingSphere> PENDING = new ArrayList<>();

    public VoidShapingStaffRenderer(BlockEntityRenderDispatcher blockEntityRenderDispatcher,
                                    EntityModelSet modelSet) {
        super(blockEntityRenderDispatcher, modelSet);
    }

    /**
     * Both models are drawn first. GLOW uses the fixed light 15_728_880 rather than packedLight,
     * so the scene light does not dim it. The sphere is then drawn now, or deferred to PENDING and
     * skipped here.
     */
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int packedLight, int packedOverlay) {
        renderModel(BASE, stack, pose, buffers, packedLight, packedOverlay, null);
        renderModel(GLOW, stack, pose, buffers, 15_728_880, packedOverlay, null);
        var minecraft = Minecraft.m_91087_();
        float partialTick = minecraft.getPartialTick();
        // With no level, wall-clock time wraps every 3,600,000 ms and is divided by 50. For
        // example, 1,234,567 ms gives 24,691.34, so the clock stays in 0 to 72,000.
        float ticks = minecraft.f_91073_ == null
                ? (System.currentTimeMillis() % 3_600_000L) / 50.0F
                : minecraft.f_91073_.m_46467_() + partialTick;
        float bob = Mth.m_14031_(ticks * 0.075F) * 0.018F;
        float richness = echoRichness(stack);
        float charge = chargeProgress(stack, partialTick);
        // Boolean.TRUE.equals keeps a null detector result from counting as active. GUI rendering
        // is never deferred.
        boolean deferred = context != ItemDisplayContext.GUI
                && Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
        if (context != ItemDisplayContext.GUI && (deferred || charge > 0.01F)) {
            // The captured model-view already has the pose folded in, which is why renderPending
            // sets the model-view to identity before replaying. Matrices are copied so later
            // changes to RenderSystem or pose state cannot alter them.
            var mv = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(new Matrix4f(pose.m_85850_().m_252922_()));
            var normal = new Matrix3f(RenderSystem.getModelViewMatrix()).mul(new Matrix3f(pose.m_85850_().m_252943_()));
            var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            if (charge > 0.01F) {
                // The 0.01 threshold keeps idle or barely started charges from submitting bloom
                // spheres.
                VoidFocusBloomRenderer.submitSphere(context.m_269069_(), mv, normal, projection, ticks, bob, packedOverlay, richness, charge);
            }
            if (deferred) {
                // The early return means a deferred sphere is drawn only when renderPending runs;
                // the models above are still drawn now.
                PENDING.add(new PendingSphere(context.m_269069_(), mv, normal, projection,
                        ticks, bob, packedOverlay, richness, charge));
                return;
            }
        }
        renderSphereAssembly(pose, buffers, ticks, bob, packedOverlay, richness, charge);
    }

    /**
     * Entry point for callers outside item rendering. It uses bob 0, a fixed richness of 0.65 and
     * charge 0, and restores pose afterwards.
     */
    public static void renderTowerTop(PoseStack pose, MultiBufferSource buffers, float ticks, int light) {
        pose.m_85836_();
        pose.m_252880_(-0.5F, -0.435F, -0.5F);
        renderSphereAssembly(pose, buffers, ticks, 0.0F, light, 0.65F, 0.0F);
        pose.m_85849_();
    }

    /**
     * Draw order: glass with GlassPass 0, solid orb, cosmic window, accretion disc, glass with
     * GlassPass 1. The two glass passes therefore bracket the orb and disc.
     */
    private static void renderSphereAssembly(PoseStack pose, MultiBufferSource buffers, float ticks,
                                             float bob, int light, float richness, float charge) {
        var minecraft = Minecraft.m_91087_();
        // flux is non-null only when buffers is a MultiBufferSource.BufferSource; with any other
        // source every flux call below is skipped.
        var flux = buffers instanceof MultiBufferSource.BufferSource source ? source : null;
        renderGlass(pose, buffers, flux, bob, ticks, light, 0.0F, charge);
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 1.65F));
        pose.m_252781_(Axis.f_252529_.m_252977_(17.0F + Mth.m_14031_(ticks * 0.035F) * 5.0F));
        // A solid colored copy of the orb mesh under the same transform. It is drawn even when the
        // cosmic shader is missing.
        VoidShapingSphereMesh.ORB.renderColor(buffers.m_6299_(ModRenderTypes.orrerySolid()),
                pose.m_85850_(), 48, 15, 82, 255);
        if (flux != null) flux.m_109912_(ModRenderTypes.orrerySolid());
        // When the cosmic shader is absent the window draw is skipped, but the disc and second
        // glass pass still run.
        var orb = ModShaders.getVoidSphereCosmicShader();
        if (orb != null) {
            orb.m_173350_("NebulaSampler",
                    minecraft.m_91097_().m_118506_(GEOMETRY_SPACE));
            orb.m_173356_("GameTime").m_5985_(ticks);
            orb.m_173356_("Alpha").m_5985_(0.96F);
            orb.m_173356_("ColorTint").m_5889_(0.38F, 0.16F, 0.72F);
            orb.m_173356_("ColorRichness").m_5985_(richness);
            orb.m_173356_("ChargeProgress").m_5985_(charge);
            // BloomPass is forced to 0 so a value left by renderBloomSource cannot leak into the
            // normal draw.
            orb.m_173356_("BloomPass").m_5985_(0.0F);
            orb.m_173356_("CubeStyle").m_5985_(0.0F);
            orb.m_173356_("uYaw").m_5985_(ticks * 0.0035F);
            orb.m_173356_("uPitch").m_5985_(Mth.m_14031_(ticks * 0.010F) * 0.12F);
            if (flux != null) flux.m_109911_();
            VoidShapingSphereMesh.ORB.renderWindow(buffers.m_6299_(
                            ModRenderTypes.voidSphereCosmic()),
                    pose.m_85850_(), 15_728_880, light);
            if (flux != null)
                flux.m_109912_(ModRenderTypes.voidSphereCosmic());
        }
        pose.m_85849_();
        var disc = ModShaders.getVoidSphereAccretionShader();
        if (disc != null) {
            // The disc clock runs at a twentieth of the orb's. For example, ticks 200 gives the
            // disc GameTime 10.
            disc.m_173356_("GameTime").m_5985_(ticks / 20.0F);
            disc.m_173356_("Alpha").m_5985_(0.90F);
            disc.m_173356_("ChargeProgress").m_5985_(charge);
            disc.m_173356_("BloomPass").m_5985_(0.0F);
            if (flux != null) {
                flux.m_109911_();
            }
            pose.m_85836_();
            pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
            pose.m_252880_(0.5F, 0.375F, 0.5F);
            pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
            // Same lift, centring and scale as the orb, plus a small drop of 0.014. It then spins
            // at ticks * 0.72 with two fixed tilts instead of the orb's wobble.
            pose.m_252880_(0.0F, -0.014F, 0.0F);
            pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 0.72F));
            pose.m_252781_(Axis.f_252529_.m_252977_(34.0F));
            pose.m_252781_(Axis.f_252403_.m_252977_(-18.0F));
            VoidShapingSphereMesh.DISC.renderDisc(buffers.m_6299_(
                            ModRenderTypes.voidSphereAccretion()),
                    pose.m_85850_());
            pose.m_85849_();
            if (flux != null)
                flux.m_109912_(ModRenderTypes.voidSphereAccretion());
        }
        // Second glass pass over the orb and disc, distinguished from the first only by GlassPass
        // 1.
        renderGlass(pose, buffers, flux, bob, ticks, light, 1.0F, charge);
    }

    /**
     * Redraws only the cosmic window and disc with Alpha 1 and BloomPass 1, with no glass or solid
     * orb. The transforms must stay identical to renderSphereAssembly's so the bloom copy lines
     * up. A missing cosmic shader skips the disc too.
     */
    static void renderBloomSource(PoseStack pose, MultiBufferSource.BufferSource source,
                                  float ticks, float bob, int light, float richness, float charge) {
        var mc = Minecraft.m_91087_();
        var orb = ModShaders.getVoidSphereCosmicShader();
        if (orb == null) {
            return;
        }
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 1.65F));
        pose.m_252781_(Axis.f_252529_.m_252977_(17.0F + Mth.m_14031_(ticks * 0.035F) * 5.0F));
        orb.m_173350_("NebulaSampler",
                mc.m_91097_().m_118506_(GEOMETRY_SPACE));
        orb.m_173356_("GameTime").m_5985_(ticks);
        orb.m_173356_("Alpha").m_5985_(1.0F);
        orb.m_173356_("ColorTint").m_5889_(0.38F, 0.16F, 0.72F);
        orb.m_173356_("ColorRichness").m_5985_(richness);
        orb.m_173356_("ChargeProgress").m_5985_(charge);
        orb.m_173356_("BloomPass").m_5985_(1.0F);
        orb.m_173356_("CubeStyle").m_5985_(0.0F);
        orb.m_173356_("uYaw").m_5985_(ticks * 0.0035F);
        orb.m_173356_("uPitch").m_5985_(Mth.m_14031_(ticks * 0.010F) * 0.12F);
        VoidShapingSphereMesh.ORB.renderWindow(
                source.m_6299_(ModRenderTypes.voidSphereCosmic()),
                pose.m_85850_(),
                15_728_880,
                light
        );
        source.m_109912_(ModRenderTypes.voidSphereCosmic());
        // BloomPass is reset after the draw because the shader object is shared with normal sphere
        // draws.
        orb.m_173356_("BloomPass").m_5985_(0.0F);
        pose.m_85849_();

        var disc = ModShaders.getVoidSphereAccretionShader();
        if (disc == null) {
            return;
        }
        disc.m_173356_("GameTime").m_5985_(ticks / 20.0F);
        disc.m_173356_("Alpha").m_5985_(1.0F);
        disc.m_173356_("ChargeProgress").m_5985_(charge);
        disc.m_173356_("BloomPass").m_5985_(1.0F);
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252880_(0.0F, -0.014F, 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 0.72F));
        pose.m_252781_(Axis.f_252529_.m_252977_(34.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(-18.0F));
        VoidShapingSphereMesh.DISC.renderDisc(
                source.m_6299_(ModRenderTypes.voidSphereAccretion()),
                pose.m_85850_()
        );
        pose.m_85849_();
        source.m_109912_(ModRenderTypes.voidSphereAccretion());
        // Same reset for the shared disc shader, so the next regular draw does not inherit bloom
        // mode.
        disc.m_173356_("BloomPass").m_5985_(0.0F);
    }

    public static void renderPendingWorld() {
        renderPending(false);
    }

    public static void renderPendingHands() {
        renderPending(true);
    }

    /**
     * Replays the queued spheres with the matching flag. Each sphere gets its own captured pose,
     * normal and projection matrices under an identity model-view.
     */
    private static void renderPending(boolean firstPerson) {
        if (PENDING.isEmpty()) return;
        var minecraft = Minecraft.m_91087_();
        // When minecraft.f_91073_ or minecraft.f_91074_ is null, matching entries are dropped
        // without drawing, so the queue cannot grow across frames.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            PENDING.removeIf(p -> p.firstPerson == firstPerson);
            return;
        }
        // Copies of the current matrices, written back in finally after the per-sphere overrides.
        var mv = new Matrix4f(RenderSystem.getModelViewMatrix());
        var p = new Matrix4f(RenderSystem.getProjectionMatrix());
        var flux = minecraft.m_91269_().m_110104_();
        try {
            flux.m_109911_();
            // Stored poses already include the capture-time model-view, so leaving it set would
            // apply it twice.
            RenderSystem.getModelViewMatrix().identity();
            for (var sphere : PENDING) {
                if (sphere.firstPerson != firstPerson) continue;
                RenderSystem.getProjectionMatrix().set(sphere.projection);
                var local = new PoseStack();
                local.m_85850_().m_252922_().set(sphere.pose);
                local.m_85850_().m_252943_().set(sphere.normal);
                renderSphereAssembly(local, flux, sphere.ticks, sphere.bob,
                        sphere.overlay, sphere.richness, sphere.charge);
            }
            flux.m_109911_();
        } finally {
            // Runs even if a draw throws, so matching entries are always consumed. Entries with
            // the other flag stay for the other call.
            PENDING.removeIf(sphere -> sphere.firstPerson == firstPerson);
            RenderSystem.getModelViewMatrix().set(mv);
            RenderSystem.getProjectionMatrix().set(p);
        }
    }

    /**
     * Snapshot of everything renderSphereAssembly needs. The overlay value is passed on as the
     * light argument when replayed.
     */
    private record PendingSphere(boolean firstPerson, Matrix4f pose, Matrix3f normal,
                                 Matrix4f projection, float ticks, float bob, int overlay,
                                 float richness, float charge) {
    }

    /**
     * Draws the glass mesh with the same transform chain as the orb. pass becomes the GlassPass
     * uniform and selects between the two layers; a missing glass shader skips the layer entirely.
     */
    private static void renderGlass(PoseStack pose,
                                    MultiBufferSource buffers,
                                    MultiBufferSource.BufferSource flux,
                                    float bob,
                                    float ticks,
                                    int light,
                                    float pass,
                                    float charge) {
        var glass = ModShaders.getVoidSphereGlassShader();
        if (glass == null) {
            return;
        }
        glass.m_173356_("GlassPass").m_5985_(pass);
        glass.m_173356_("ChargeProgress").m_5985_(charge);
        if (flux != null) {
            flux.m_109911_();
        }
        pose.m_85836_();
        pose.m_252880_(0.0F, TOP_LIFT + bob, 0.0F);
        pose.m_252880_(0.5F, 0.375F, 0.5F);
        pose.m_85841_(ORB_SCALE, ORB_SCALE, ORB_SCALE);
        pose.m_252781_(Axis.f_252436_.m_252977_(ticks * 1.65F));
        pose.m_252781_(Axis.f_252529_.m_252977_(17.0F + Mth.m_14031_(ticks * 0.035F) * 5.0F));
        VoidShapingSphereMesh.GLASS.renderEntity(buffers.m_6299_(ModRenderTypes.voidSphereGlass()),
                pose.m_85850_(), 15_728_880, light);
        pose.m_85849_();
        if (flux != null) {
            flux.m_109912_(ModRenderTypes.voidSphereGlass());
        }
    }

    /**
     * Reads slot 0 through the item-handler capability. No capability or an empty slot gives 0.55,
     * a non-blueprint item gives 1.0, and a blueprint gives 0 when EMPTY, 0.35 when DEPLOYED and
     * 1.0 in any other state.
     */
    private static float echoRichness(ItemStack staff) {
        var echo = staff.getCapability(ForgeCapabilities.ITEM_HANDLER)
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
     * Returns 0 unless player.m_6117_() holds and the player's active stack is this exact stack or
     * passes ItemStack.m_150942_ against it. Otherwise the result comes from
     * PrefabInteractionChargeTimes.progress.
     */
    private static float chargeProgress(ItemStack rendered, float partialTick) {
        var minecraft = Minecraft.m_91087_();
        var player = minecraft.f_91074_;
        if (player == null || !player.m_6117_()) return 0;
        var active = player.m_21211_();
        if (active != rendered && !ItemStack.m_150942_(active, rendered))
            return 0;
        // Clamped to at least 1 so progress never receives a zero total. For example, a charge
        // time of 0 becomes 1.
        int total = Math.max(1, PrefabInteractionChargeTimes.forOwner(
                StaffState.getBlueprintAction(active), player));
        return PrefabInteractionChargeTimes.progress(total, player.m_21212_(), partialTick);
    }

    /**
     * Draws each render pass of the baked model. A non-null only forces every pass into that one
     * render type; both callers here pass null, so each pass uses its own render types with the
     * stack's m_41790_ flag.
     */
    private static void renderModel(ModelResourceLocation model, ItemStack staff, PoseStack pose,
                                    MultiBufferSource buffers, int light, int overlay, RenderType only) {
        var minecraft = Minecraft.m_91087_();
        var baked = minecraft.m_91304_().m_119422_(model);
        if (baked == minecraft.m_91304_().m_119409_()) {
            return;
        }
        var renderer = minecraft.m_91291_();
        for (var cast : baked.getRenderPasses(staff, false)) {
            if (only != null) {
                renderer.m_115189_(cast, staff, light, overlay, pose,
                        buffers.m_6299_(only));
                continue;
            }
            for (var type : cast.getRenderTypes(staff, false)) {
                renderer.m_115189_(cast, staff, light, overlay, pose,
                        ItemRenderer.m_115222_(buffers, type, false, staff.m_41790_()));
            }
        }
    }

    private static ModelResourceLocation model(String name) {
        return new ModelResourceLocation(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", name), "inventory");
    }
}
