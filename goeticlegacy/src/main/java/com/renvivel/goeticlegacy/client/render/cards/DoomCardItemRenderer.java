/*
 * Draws a card item as textured quads in the unit item space: a base plane, a portrait window, a
 * frame and, for tier 4 or higher, an alpha-pulsing mask. Each layer is pushed 0.001 further out
 * on both faces so later layers sit on top without depth fighting. The render entry point chooses
 * single-sided flat drawing for the GUI context and two faces plus four thin edge strips
 * elsewhere, then hands geometry to the quad helpers, which all funnel into one vertex writer.
 * Portrait and pulse layers use render types built on first use and kept in static fields of two
 * nested classes, keyed by slot index and by mask texture. Servant and tier checks come from
 * DoomCardData, and portrait and mask textures from DoomCardPortraitCache.
 */
package com.renvivel.goeticlegacy.client.render.cards;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.common.cards.DoomCardData;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the doom card item as a flat, card-like double-sided plane.
 *
 * Pipeline:
 * 1) Card base (front + back)
 * 2) Servant portrait (front + back)
 * 3) Card frame overlay
 * 4) Optional pulse mask for high-tier cards
 */
@OnlyIn(Dist.CLIENT)
public final class DoomCardItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * The base texture feeds both the card faces and the side edge strips; the frame texture is
     * drawn only when the stack has a servant.
     */
    private static final ResourceLocation CARD_BASE_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/doom_card.png");
    private static final ResourceLocation CARD_FRAME_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/doom_card_frame.png");

    /**
     * The full-card faces span x from 0 to 1, so these bounds are used only to place the side
     * edges, 3/16 in from each side, and as the u range of the top and bottom strips.
     */
    private static final float CARD_X0 = 3.0F / 16.0F;
    private static final float CARD_X1 = 13.0F / 16.0F;
    private static final float CARD_Y0 = 0.0F;
    private static final float CARD_Y1 = 1.0F;
    /**
     * Front and back sit 1/16 apart, centred on z = 0.5, which sets the card's thickness for the
     * edge strips.
     */
    private static final float FRONT_Z = 8.5F / 16.0F;
    private static final float BACK_Z = 7.5F / 16.0F;
    /**
     * Layer k is drawn at front + k * step and back - k * step, so for k = 3 the pulse front sits
     * 0.003 in front of the base.
     */
    private static final float LAYER_STEP = 0.001F;

    /**
     * The portrait window is 6/16 wide and 12/16 tall, centred horizontally and leaving 2/16 above
     * and below.
     */
    private static final float WIN_X0 = 5.0F / 16.0F;
    private static final float WIN_X1 = 11.0F / 16.0F;
    private static final float WIN_Y0 = 2.0F / 16.0F;
    private static final float WIN_Y1 = 14.0F / 16.0F;

    /**
     * One full pulse cycle takes 2π / 1.496, about 4.2 seconds.
     */
    private static final double PULSE_ANGULAR_SPEED = 1.496;
    /**
     * Captured when the class is initialised, so every card shares one pulse phase.
     */
    private static final long START_MS = Util.m_137550_();

    public DoomCardItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Flat single-sided quad in the GUI; double-sided with edges everywhere else.
        boolean isGui = context == ItemDisplayContext.GUI;
        // Only non-GUI contexts get back faces and edges, since a GUI slot is seen from the front
        // only.
        boolean draw3d = !isGui;
        // In the GUI the front face sits at 0.498 instead of 8.5/16 = 0.53125, and the upper
        // layers keep their 0.001 steps from that value.
        float baseFrontZ = isGui ? 0.498F : FRONT_Z;

        RenderType baseType = RenderType.m_110458_(CARD_BASE_TEXTURE);
        // Base, portrait, frame and pulse are drawn in this order with growing offsets; reordering
        // the offsets, not the calls, is what changes which layer shows on top.
        drawFullCardQuad(baseType, poseStack, buffer, packedLight, baseFrontZ, BACK_Z, draw3d, 255);
        if (draw3d) {
            drawCardThicknessEdges(baseType, poseStack, buffer, packedLight);
        }

        // A card without a servant shows only the base and edges; the frame and pulse are skipped
        // as well.
        if (!DoomCardData.hasServant(stack)) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // A null handle skips the portrait for this frame while the frame and pulse still draw, so
        // the card stays usable until the portrait is ready.
        DoomCardPortraitCache.PortraitHandle portrait = DoomCardPortraitCache.lookupOrRequest(mc.f_91073_, stack);
        if (portrait != null) {
            drawPortraitQuad(portrait, poseStack, buffer, packedLight, baseFrontZ + LAYER_STEP, BACK_Z - LAYER_STEP, draw3d);
        }

        RenderType frameType = RenderType.m_110458_(CARD_FRAME_TEXTURE);
        drawFullCardQuad(frameType, poseStack, buffer, packedLight, baseFrontZ + LAYER_STEP * 2.0F, BACK_Z - LAYER_STEP * 2.0F, draw3d, 255);

        // Tier 4+ cards get a pulsing overlay mask.
        if (DoomCardData.tier(stack) >= 4) {
            ResourceLocation pulseMask = DoomCardPortraitCache.lookupOrRequestRedPulseMask();
            if (pulseMask != null) {
                // Elapsed time since START_MS feeds a sine, and p maps it into the range 0 to 1.
                double seconds = (Util.m_137550_() - START_MS) / 1000.0;
                float p = 0.5F + 0.5F * (float) Math.sin(seconds * PULSE_ANGULAR_SPEED);
                // Squaring the pulse makes the minimum brightness lower.
                int alpha = Math.max(0, Math.min(255, Math.round(178.5F * p * p)));
                // Near-invisible frames are skipped, so no quad is submitted at the bottom of the
                // pulse.
                if (alpha > 1) {
                    RenderType pulseType = PulseRenderType.forTexture(pulseMask);
                    // 15728880 = full-bright packed light
                    drawFullCardQuad(pulseType, poseStack, buffer, 15728880, baseFrontZ + LAYER_STEP * 3.0F, BACK_Z - LAYER_STEP * 3.0F, draw3d, alpha);
                }
            }
        }
    }

    /**
     * Draws the portrait texture into the center window of the card.
     */
    private static void drawPortraitQuad(DoomCardPortraitCache.PortraitHandle handle, PoseStack poseStack, MultiBufferSource buffer,
                                         int packedLight, float frontZ, float backZ, boolean drawBackFace) {
        // The back-face vertices run right to left so the quad winds toward -z, and u is 0 at
        // WIN_X1, so from behind the portrait reads unmirrored, unlike the full-card back where u
        // follows x.
        PoseStack.Pose last = poseStack.m_85850_();
        Matrix4f pose = last.m_252922_();
        Matrix3f normal = last.m_252943_();

        // The portrait render type comes from the handle's slot, so the handle's slot index must
        // stay within the 32 cached slots.
        VertexConsumer vc = buffer.m_6299_(PortraitRenderType.forSlot(handle.slotIndex(), handle.textureId()));
        vertex(vc, pose, normal, WIN_X0, WIN_Y0, frontZ, 0.0F, 1.0F, packedLight, 255, 0.0F, 0.0F, 1.0F);
        vertex(vc, pose, normal, WIN_X1, WIN_Y0, frontZ, 1.0F, 1.0F, packedLight, 255, 0.0F, 0.0F, 1.0F);
        vertex(vc, pose, normal, WIN_X1, WIN_Y1, frontZ, 1.0F, 0.0F, packedLight, 255, 0.0F, 0.0F, 1.0F);
        vertex(vc, pose, normal, WIN_X0, WIN_Y1, frontZ, 0.0F, 0.0F, packedLight, 255, 0.0F, 0.0F, 1.0F);

        if (drawBackFace) {
            vertex(vc, pose, normal, WIN_X1, WIN_Y0, backZ, 0.0F, 1.0F, packedLight, 255, 0.0F, 0.0F, -1.0F);
            vertex(vc, pose, normal, WIN_X0, WIN_Y0, backZ, 1.0F, 1.0F, packedLight, 255, 0.0F, 0.0F, -1.0F);
            vertex(vc, pose, normal, WIN_X0, WIN_Y1, backZ, 1.0F, 0.0F, packedLight, 255, 0.0F, 0.0F, -1.0F);
            vertex(vc, pose, normal, WIN_X1, WIN_Y1, backZ, 0.0F, 0.0F, packedLight, 255, 0.0F, 0.0F, -1.0F);
        }
    }

    /**
     * Draws one full-card quad (front, optional back) using a single render layer.
     */
    private static void drawFullCardQuad(RenderType renderType, PoseStack poseStack, MultiBufferSource buffer,
                                         int packedLight, float frontZ, float backZ, boolean drawBackFace, int alpha) {
        PoseStack.Pose last = poseStack.m_85850_();
        Matrix4f pose = last.m_252922_();
        Matrix3f normal = last.m_252943_();
        VertexConsumer vc = buffer.m_6299_(renderType);

        // v is 1 at y = 0, so the texture's top row lands at the top of the card.
        vertex(vc, pose, normal, 0.0F, CARD_Y0, frontZ, 0.0F, 1.0F, packedLight, alpha, 0.0F, 0.0F, 1.0F);
        vertex(vc, pose, normal, 1.0F, CARD_Y0, frontZ, 1.0F, 1.0F, packedLight, alpha, 0.0F, 0.0F, 1.0F);
        vertex(vc, pose, normal, 1.0F, CARD_Y1, frontZ, 1.0F, 0.0F, packedLight, alpha, 0.0F, 0.0F, 1.0F);
        vertex(vc, pose, normal, 0.0F, CARD_Y1, frontZ, 0.0F, 0.0F, packedLight, alpha, 0.0F, 0.0F, 1.0F);

        if (drawBackFace) {
            // Reversed winding with the -z normal makes this a face seen from behind; because u
            // still follows x, the image appears mirrored from that side.
            vertex(vc, pose, normal, 1.0F, CARD_Y0, backZ, 1.0F, 1.0F, packedLight, alpha, 0.0F, 0.0F, -1.0F);
            vertex(vc, pose, normal, 0.0F, CARD_Y0, backZ, 0.0F, 1.0F, packedLight, alpha, 0.0F, 0.0F, -1.0F);
            vertex(vc, pose, normal, 0.0F, CARD_Y1, backZ, 0.0F, 0.0F, packedLight, alpha, 0.0F, 0.0F, -1.0F);
            vertex(vc, pose, normal, 1.0F, CARD_Y1, backZ, 1.0F, 0.0F, packedLight, alpha, 0.0F, 0.0F, -1.0F);
        }
    }

    /**
     * Closes the gap between the two faces with four strips at the card's thickness, each with its
     * outward normal, drawn in the base render type passed in.
     */
    private static void drawCardThicknessEdges(RenderType renderType, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        PoseStack.Pose last = poseStack.m_85850_();
        Matrix4f pose = last.m_252922_();
        Matrix3f normal = last.m_252943_();
        VertexConsumer vc = buffer.m_6299_(renderType);

        // Edge UVs intentionally sample fixed border strips from the base card texture.
        float uL0 = 3.0F / 16.0F;
        float uL1 = 4.0F / 16.0F;
        // The left strip stands at x = CARD_X0 with normal -x; u goes from 3/16 at the back to
        // 4/16 at the front across the 1/16 thickness.
        vertex(vc, pose, normal, CARD_X0, CARD_Y0, BACK_Z, uL0, 1.0F, packedLight, 255, -1.0F, 0.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X0, CARD_Y0, FRONT_Z, uL1, 1.0F, packedLight, 255, -1.0F, 0.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X0, CARD_Y1, FRONT_Z, uL1, 0.0F, packedLight, 255, -1.0F, 0.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X0, CARD_Y1, BACK_Z, uL0, 0.0F, packedLight, 255, -1.0F, 0.0F, 0.0F);

        float uR0 = 12.0F / 16.0F;
        float uR1 = 13.0F / 16.0F;
        // The right strip mirrors the left at x = CARD_X1 with normal +x, sampling u from 12/16 to
        // 13/16.
        vertex(vc, pose, normal, CARD_X1, CARD_Y0, FRONT_Z, uR0, 1.0F, packedLight, 255, 1.0F, 0.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X1, CARD_Y0, BACK_Z, uR1, 1.0F, packedLight, 255, 1.0F, 0.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X1, CARD_Y1, BACK_Z, uR1, 0.0F, packedLight, 255, 1.0F, 0.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X1, CARD_Y1, FRONT_Z, uR0, 0.0F, packedLight, 255, 1.0F, 0.0F, 0.0F);

        float vT0 = 0.0F;
        float vT1 = 1.0F / 16.0F;
        // The top strip reuses the x positions as u, so it samples the same columns as the card
        // edge above it, across the first 1/16 of rows.
        vertex(vc, pose, normal, CARD_X0, CARD_Y1, FRONT_Z, CARD_X0, vT1, packedLight, 255, 0.0F, 1.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X1, CARD_Y1, FRONT_Z, CARD_X1, vT1, packedLight, 255, 0.0F, 1.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X1, CARD_Y1, BACK_Z, CARD_X1, vT0, packedLight, 255, 0.0F, 1.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X0, CARD_Y1, BACK_Z, CARD_X0, vT0, packedLight, 255, 0.0F, 1.0F, 0.0F);

        float vB0 = 15.0F / 16.0F;
        float vB1 = 16.0F / 16.0F;
        // The bottom strip samples the last 1/16 of rows, from 15/16 to 1, at the same columns.
        vertex(vc, pose, normal, CARD_X0, CARD_Y0, BACK_Z, CARD_X0, vB1, packedLight, 255, 0.0F, -1.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X1, CARD_Y0, BACK_Z, CARD_X1, vB1, packedLight, 255, 0.0F, -1.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X1, CARD_Y0, FRONT_Z, CARD_X1, vB0, packedLight, 255, 0.0F, -1.0F, 0.0F);
        vertex(vc, pose, normal, CARD_X0, CARD_Y0, FRONT_Z, CARD_X0, vB0, packedLight, 255, 0.0F, -1.0F, 0.0F);
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal, float x, float y, float z,
                               float u, float v, int light, int alpha, float nx, float ny, float nz) {
        // Each vertex goes through the pose matrix for position and the normal matrix for its
        // normal, with a white color so the texture shows unchanged and only alpha varies.
        vc.m_252986_(pose, x, y, z)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Dynamic portrait render type.
     * Texture binding is provided by request-time texture IDs from the portrait cache.
     */
    private static final class PortraitRenderType extends RenderType {
        /**
         * One render type per slot, created on first use; an index outside 0 to 31 throws
         * ArrayIndexOutOfBoundsException.
         */
        private static final RenderType[] SLOT_TYPES = new RenderType[32];

        private PortraitRenderType() {
            super("doom_card_portrait",
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    true,
                    () -> {},
                    () -> {});
        }

        static RenderType forSlot(int slotIndex, ResourceLocation texture) {
            // Once a slot has a type, later calls return it regardless of the texture passed, so a
            // slot keeps the texture it was first created with.
            RenderType existing = SLOT_TYPES[slotIndex];
            if (existing != null) {
                return existing;
            }

            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110691_(false);

            // The slot index goes into the type's name so each slot gets a distinct name.
            RenderType created = RenderType.m_173215_(
                    "goeticlegacy:doom_card_portrait_slot_" + slotIndex,
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    true,
                    state
            );
            // The array is written without locking.
            SLOT_TYPES[slotIndex] = created;
            return created;
        }
    }

    /**
     * Dynamic pulse-overlay render type with transparency for red mask rendering.
     */
    private static final class PulseRenderType extends RenderType {
        private static ResourceLocation cachedLocation;
        private static RenderType cachedType;

        private PulseRenderType() {
            super("doom_card_pulse",
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    true,
                    () -> {},
                    () -> {});
        }

        static RenderType forTexture(ResourceLocation texture) {
            // A single-entry cache: the type is reused only while the mask texture stays the same,
            // and a new texture rebuilds it.
            if (cachedType != null && texture.equals(cachedLocation)) {
                return cachedType;
            }

            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_234323_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110677_(f_110154_)
                    .m_110691_(false);

            // Location and type are replaced together, so the next call compares against the
            // texture this type was built with.
            cachedLocation = texture;
            cachedType = RenderType.m_173215_(
                    "goeticlegacy:doom_card_pulse",
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    true,
                    state
            );
            return cachedType;
        }
    }
}
