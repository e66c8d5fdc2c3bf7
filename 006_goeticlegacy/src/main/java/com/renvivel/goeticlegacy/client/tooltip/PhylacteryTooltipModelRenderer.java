/*
 * Draws a custom tooltip panel for phylactery stacks: a dark gradient background, a clipped 3D
 * model of the bonded servant, a left-side fade behind the text, and a two-tone border with corner
 * marks. render picks one palette from the stack's deep-bond state and draws the layers at rising
 * z (z, z+0.5, z+0.75, z+1), so each later layer lies over the earlier ones. The servant model
 * comes from one static cached Mob plus its key, type and level; buildGhost reuses it while the
 * servant's UUID, type and client level match and clears all four on every failure. Model opacity,
 * bond progress and tint reach the shader through uniforms in ModShaders.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.BondedServantRecord;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.mixin.render.LivingEntityRendererAccessor;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class PhylacteryTooltipModelRenderer {
    /**
     * Pixels trimmed from each panel edge for the model clip area, the model's size budget and the
     * text fade; a 100x60 panel leaves a 96x56 inner area.
     */
    private static final float PANEL_INSET = 2.0F;
    /**
     * The model's scale is the smaller of two limits: this share of inner height divided by entity
     * height, and MODEL_WIDTH_FRACTION of inner width divided by entity width.
     */
    private static final float MODEL_HEIGHT_FRACTION = 0.62F;
    private static final float MODEL_WIDTH_FRACTION = 0.24F;
    /**
     * Distance of the model origin from the panel's right edge, as a share of inner width.
     */
    private static final float MODEL_RIGHT_FRACTION = 0.13F;
    private static final float FRONT_FACING_YAW = 0.0F;
    private static final float SWAY_DEGREES = 10.0F;
    /**
     * Length of one full sway cycle in seconds; SWAY_DEGREES scales the periodic value added to
     * FRONT_FACING_YAW.
     */
    private static final float SWAY_PERIOD_SECONDS = 7.0F;

    /**
     * Cached ghost entity, rebuilt only when the bonded servant or the client
     * level changes, so the tooltip does not create a new entity every frame.
     */
    private static Mob ghost;
    /**
     * Cache key for ghost; buildGhost sets all three together with ghost, and clearGhost resets
     * all four together.
     */
    private static UUID ghostKey;
    private static ResourceLocation ghostType;
    private static ClientLevel ghostLevel;

    private PhylacteryTooltipModelRenderer() {}

    /**
     * Stacks of other items and panels with no positive width or height draw nothing. The ghost is
     * drawn only when a client level exists and buildGhost succeeds, while the background, text
     * fade and border are drawn either way.
     */
    public static void render(TooltipRenderContext context) {
        ItemStack stack = context.stack();
        if (!(stack.m_41720_() instanceof PhylacteryItem) || context.width() <= 0.0F || context.height() <= 0.0F) {
            return;
        }

        VisualState state = visualState(stack, context.alpha());

        drawPanelBackground(context, state);

        Minecraft mc = Minecraft.m_91087_();
        // mc.f_91073_ is the ClientLevel that buildGhost stores as ghostLevel; without one no
        // entity can be created.
        if (mc.f_91073_ != null && buildGhost(mc, stack)) {
            drawClippedGhostModel(context, mc, stack, state);
        }

        drawTextReadabilityOverlay(context, state);
        drawPanelBorder(context, state);
        context.graphics().m_280262_();
    }

    /**
     * Both palettes share the same alpha and differ only in the awakened flag, the three tint
     * floats and the three ARGB border colours.
     */
    private static VisualState visualState(ItemStack stack, float contextAlpha) {
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        // A deep bond switches the panel, border and model tint to the awakened palette.
        boolean awakened = handler.isDeepBondReached();
        float alpha = Mth.m_14036_(contextAlpha, 0.0F, 1.0F);
        return awakened
                ? new VisualState(true, alpha, 0.84F, 0.68F, 0.38F,
                        0xFF302719, 0xFFA8874F, 0xFFC5A461)
                : new VisualState(false, alpha, 0.58F, 0.46F, 0.70F,
                        0xFF24162E, 0xFF694B80, 0xFF85629E);
    }

    /**
     * Vertical gradient from a lighter purple at the top to a darker shade at the bottom, both at
     * 90 percent of the panel alpha.
     */
    private static void drawPanelBackground(TooltipRenderContext context, VisualState state) {
        drawGradientQuad(
                context,
                context.left(), context.top(), context.right(), context.bottom(), context.z(),
                0.082F, 0.051F, 0.114F,
                0.035F, 0.027F, 0.051F,
                0.90F * state.alpha(), 0.90F * state.alpha()
        );
    }

    /**
     * The inset rectangle gets whole-number edges; if it has no area, for example a 4-pixel-wide
     * panel at whole-number coordinates, nothing is drawn.
     */
    private static void drawClippedGhostModel(TooltipRenderContext context, Minecraft mc, ItemStack stack, VisualState state) {
        int left = Mth.m_14167_(context.left() + PANEL_INSET);
        int top = Mth.m_14167_(context.top() + PANEL_INSET);
        int right = Mth.m_14143_(context.right() - PANEL_INSET);
        int bottom = Mth.m_14143_(context.bottom() - PANEL_INSET);
        if (right <= left || bottom <= top) return;

        context.graphics().m_280262_();
        // m_280588_ takes the inset rectangle and is paired with m_280618_ in the finally block,
        // so the pairing holds even if drawGhostModel throws.
        context.graphics().m_280588_(left, top, right, bottom);
        try {
            // Clearing depth before drawing lets the model's depth test start fresh over earlier
            // tooltip content; clearing again afterwards stops the overlay and border from being
            // tested against the model's depth.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            drawGhostModel(context, mc, stack, state);
            context.graphics().m_280262_();
        } finally {
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            context.graphics().m_280618_();
        }
    }

    /**
     * Runs only after buildGhost returned true, so ghost is non-null here. The model is read
     * through the LivingEntityRendererAccessor mixin, and anything other than a
     * LivingEntityRenderer with a model is skipped.
     */
    private static void drawGhostModel(TooltipRenderContext context, Minecraft mc, ItemStack stack, VisualState state) {
        EntityRenderer<?> renderer = mc.m_91290_().m_114382_(ghost);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) return;

        EntityModel<?> model = ((LivingEntityRendererAccessor) livingRenderer).goeticlegacy$getModel();
        if (model == null) return;

        ResourceLocation texture = ((LivingEntityRenderer) livingRenderer).m_5478_(ghost);
        float reveal = TooltipRevealTracker.revealProgress(stack);
        // Opacity multiplies the palette base, the reveal progress and the panel alpha; awakened
        // with reveal 0.5 and alpha 1.0 gives 0.96 * 0.5 = 0.48. Each uniform is set only when it
        // exists.
        float modelAlpha = (state.awakened() ? 0.96F : 0.88F) * reveal * state.alpha();
        if (ModShaders.lifeVesselEntityAlpha != null) ModShaders.lifeVesselEntityAlpha.m_5985_(modelAlpha);
        if (ModShaders.lifeVesselEntityProgress != null) {
            ModShaders.lifeVesselEntityProgress.m_5985_(state.awakened() ? 1.0F : 0.0F);
        }
        if (ModShaders.lifeVesselEntityColorTint != null) {
            ModShaders.lifeVesselEntityColorTint.m_5805_(
                    state.tintR(), state.tintG(), state.tintB(), 1.0F
            );
        }

        // The raw cast lets the ghost be passed to a model whose entity type is unknown here.
        @SuppressWarnings("unchecked")
        EntityModel<Entity> rawModel = (EntityModel<Entity>) model;
        // Both model calls get zeros for every argument except the one taken from mc.m_91296_();
        // the two flags copied in between come from the ghost itself.
        rawModel.m_6839_(ghost, 0.0F, 0.0F, mc.m_91296_());
        rawModel.f_102610_ = ghost.m_6162_();
        rawModel.f_102609_ = ghost.m_20159_();
        rawModel.m_6973_(ghost, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

        // Floors on inner size and entity size keep the scale finite. With a 96x56 inner area and
        // a 0.6x1.95 entity, the height limit 56*0.62/1.95 = 17.8 beats the width limit
        // 96*0.24/0.6 = 38.4.
        float innerWidth = Math.max(1.0F, context.width() - PANEL_INSET * 2.0F);
        float innerHeight = Math.max(1.0F, context.height() - PANEL_INSET * 2.0F);
        float entityWidth = Math.max(0.35F, ghost.m_20205_());
        float entityHeight = Math.max(0.50F, ghost.m_20206_());
        float scale = Math.min(
                (innerHeight * MODEL_HEIGHT_FRACTION) / entityHeight,
                (innerWidth * MODEL_WIDTH_FRACTION) / entityWidth
        );

        // With right = 200 and an inner width of 96, the origin x is 200 - 12.48 = 187.52; the
        // origin y sits 44 percent down the inner height.
        float modelOriginX = context.right() - (innerWidth * MODEL_RIGHT_FRACTION);
        float modelOriginY = context.top() + PANEL_INSET + innerHeight * 0.44F;
        // Dividing by 20 ticks per second makes the sway period real seconds; the angle argument
        // grows by 6.2831855 over each SWAY_PERIOD_SECONDS.
        float seconds = (mc.f_91073_.m_46467_() + mc.m_91296_()) / 20.0F;
        float sway = Mth.m_14031_(seconds * 6.2831855F / SWAY_PERIOD_SECONDS) * SWAY_DEGREES;
        PoseStack pose = context.graphics().m_280168_();
        pose.m_85836_();
        pose.m_252880_(modelOriginX, modelOriginY, context.z() + 0.5F);
        // Z is scaled by -scale, so depth is mirrored relative to x and y.
        pose.m_85841_(scale, scale, -scale);
        pose.m_252781_(Axis.f_252436_.m_252977_(FRONT_FACING_YAW + sway));

        // The lifeVesselEntity render type carries the uniforms set above. All vertex colour
        // components are 1.0, so tint and opacity come only from those uniforms.
        VertexConsumer consumer = context.graphics().m_280091_().m_6299_(ModRenderTypes.lifeVesselEntity(texture));
        rawModel.m_7695_(
                pose,
                consumer,
                15728880,
                OverlayTexture.f_118083_,
                1.0F,
                1.0F,
                1.0F,
                1.0F
        );
        // Pops the push made before translating; without it the model transform would leak into
        // the overlay and border drawn after.
        pose.m_85849_();
    }

    /**
     * Darkens the left 76 percent of the panel, fading from 0.18 of panel alpha at the inset left
     * edge to zero at fadeEnd; a 200-wide panel fades out at left + 152. It sits at z+0.75, over
     * the model.
     */
    private static void drawTextReadabilityOverlay(TooltipRenderContext context, VisualState state) {
        float fadeEnd = context.left() + context.width() * 0.76F;
        drawHorizontalGradientQuad(
                context,
                context.left() + PANEL_INSET, context.top() + PANEL_INSET,
                fadeEnd, context.bottom() - PANEL_INSET,
                context.z() + 0.75F,
                0.025F, 0.018F, 0.035F,
                0.18F * state.alpha(), 0.0F
        );
    }

    /**
     * Draws an outer 1-pixel ring, an inner ring inset by 1, and four 3x1 corner marks inside the
     * inner ring. The small z steps keep each piece in front of the one before.
     */
    private static void drawPanelBorder(TooltipRenderContext context, VisualState state) {
        float z = context.z() + 1.0F;
        float l = context.left();
        float t = context.top();
        float r = context.right();
        float b = context.bottom();

        drawRectOutline(context, l, t, r, b, 1.0F, z, withAlpha(state.outerBorder(), state.alpha()));
        drawRectOutline(context, l + 1.0F, t + 1.0F, r - 1.0F, b - 1.0F, 1.0F, z + 0.01F,
                withAlpha(state.innerBorder(), state.alpha()));

        int corner = withAlpha(state.cornerColor(), state.alpha());
        drawSolidQuad(context, l + 1.0F, t + 1.0F, l + 4.0F, t + 2.0F, z + 0.02F, corner);
        drawSolidQuad(context, r - 4.0F, t + 1.0F, r - 1.0F, t + 2.0F, z + 0.02F, corner);
        drawSolidQuad(context, l + 1.0F, b - 2.0F, l + 4.0F, b - 1.0F, z + 0.02F, corner);
        drawSolidQuad(context, r - 4.0F, b - 2.0F, r - 1.0F, b - 1.0F, z + 0.02F, corner);
    }

    /**
     * Top and bottom strips span the full width, and the side strips fill only between them, so no
     * corner pixel is covered twice. The min and max calls keep strips inside a rectangle thinner
     * than twice the width.
     */
    private static void drawRectOutline(TooltipRenderContext context, float left, float top, float right, float bottom, float width, float z, int color) {
        if (right <= left || bottom <= top) return;
        drawSolidQuad(context, left, top, right, Math.min(bottom, top + width), z, color);
        drawSolidQuad(context, left, Math.max(top, bottom - width), right, bottom, z, color);
        drawSolidQuad(context, left, top + width, Math.min(right, left + width), bottom - width, z, color);
        drawSolidQuad(context, Math.max(left, right - width), top + width, right, bottom - width, z, color);
    }

    /**
     * Vertices go left-top, left-bottom, right-bottom, right-top, transformed by the current pose
     * matrix, so translations pushed by callers apply.
     */
    private static void drawSolidQuad(TooltipRenderContext context, float left, float top, float right, float bottom, float z, int color) {
        if (right <= left || bottom <= top) return;
        Matrix4f matrix = context.graphics().m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = context.graphics().m_280091_().m_6299_(RenderType.m_286086_());
        consumer.m_252986_(matrix, left, top, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, left, bottom, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, right, bottom, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, right, top, z).m_193479_(color).m_5752_();
    }

    /**
     * Vertical gradient: both top vertices take the top colour and alpha, both bottom vertices
     * take the bottom ones.
     */
    private static void drawGradientQuad(
            TooltipRenderContext context,
            float left,
            float top,
            float right,
            float bottom,
            float z,
            float topR,
            float topG,
            float topB,
            float bottomR,
            float bottomG,
            float bottomB,
            float topA,
            float bottomA
    ) {
        Matrix4f matrix = context.graphics().m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = context.graphics().m_280091_().m_6299_(RenderType.m_286086_());
        consumer.m_252986_(matrix, left, top, z).m_85950_(topR, topG, topB, topA).m_5752_();
        consumer.m_252986_(matrix, left, bottom, z).m_85950_(bottomR, bottomG, bottomB, bottomA).m_5752_();
        consumer.m_252986_(matrix, right, bottom, z).m_85950_(bottomR, bottomG, bottomB, bottomA).m_5752_();
        consumer.m_252986_(matrix, right, top, z).m_85950_(topR, topG, topB, topA).m_5752_();
    }

    /**
     * Horizontal gradient: both left vertices take leftAlpha and both right vertices take
     * rightAlpha, with one shared colour.
     */
    private static void drawHorizontalGradientQuad(
            TooltipRenderContext context,
            float left,
            float top,
            float right,
            float bottom,
            float z,
            float r,
            float g,
            float b,
            float leftAlpha,
            float rightAlpha
    ) {
        Matrix4f matrix = context.graphics().m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = context.graphics().m_280091_().m_6299_(RenderType.m_286086_());
        consumer.m_252986_(matrix, left, top, z).m_85950_(r, g, b, leftAlpha).m_5752_();
        consumer.m_252986_(matrix, left, bottom, z).m_85950_(r, g, b, leftAlpha).m_5752_();
        consumer.m_252986_(matrix, right, bottom, z).m_85950_(r, g, b, rightAlpha).m_5752_();
        consumer.m_252986_(matrix, right, top, z).m_85950_(r, g, b, rightAlpha).m_5752_();
    }

    /**
     * Scales only the alpha byte and keeps the RGB bits. For 0xFF302719 at 0.5, 255 * 0.5 = 127.5
     * rounds to 128, giving 0x80302719. The unsigned shift stops the sign bit from spreading.
     */
    private static int withAlpha(int color, float alpha) {
        int scaledAlpha = Mth.m_14045_(Math.round((color >>> 24) * alpha), 0, 255);
        return (color & 0x00FFFFFF) | (scaledAlpha << 24);
    }

    /**
     * Returns whether ghost is usable. A missing record or type, an unknown registry id, a non-Mob
     * entity or any exception during creation clears the cache and returns false, so no stale
     * ghost from an earlier servant stays drawn.
     */
    private static boolean buildGhost(Minecraft mc, ItemStack stack) {
        BondedServantRecord record = new PhylacteryHandler(stack).getBondedServant();
        if (record == null || record.entityType() == null) {
            clearGhost();
            return false;
        }
        // The level is compared by identity, so changing or reloading the world rebuilds the ghost
        // even for the same servant.
        if (ghost != null
                && ghostKey != null
                && ghostKey.equals(record.entityUUID())
                && record.entityType().equals(ghostType)
                && ghostLevel == mc.f_91073_) {
            return true;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(record.entityType());
        if (type == null) {
            clearGhost();
            return false;
        }
        try {
            Entity entity = type.m_20615_(mc.f_91073_);
            if (!(entity instanceof Mob mob)) {
                clearGhost();
                return false;
            }
            // ForgeData (tag type 10, a compound) is merged into the mob's persistent data before
            // the full source NBT is passed to m_7378_.
            if (record.sourceNBT().m_128425_("ForgeData", 10)) {
                mob.getPersistentData().m_128391_(record.sourceNBT().m_128469_("ForgeData"));
            }
            mob.m_7378_(record.sourceNBT());
            ghost = mob;
            ghostKey = record.entityUUID();
            ghostType = record.entityType();
            ghostLevel = mc.f_91073_;
            return true;
        } catch (Exception ignored) {
            clearGhost();
            return false;
        }
    }

    /**
     * Resetting all four fields at once keeps the cache key from matching a ghost that no longer
     * exists.
     */
    private static void clearGhost() {
        ghost = null;
        ghostKey = null;
        ghostType = null;
        ghostLevel = null;
    }

    /**
     * The border values are ARGB ints whose alpha withAlpha rescales; the tint floats go to the
     * shader's colour uniform.
     */
    private record VisualState(
            boolean awakened,
            float alpha,
            float tintR,
            float tintG,
            float tintB,
            int outerBorder,
            int innerBorder,
            int cornerColor
    ) {}
}
