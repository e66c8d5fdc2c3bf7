package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.visual.lantern.FloatingLanternMotion;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulAnchors;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulBodyBounds;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulFlame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws a waist lantern floating at a FloatingLanternMotion frame: the body model at world light
 * and its glow model as an additive flame layer. The flame leans, flickers and dims in water from
 * the frame; while a lantern soul visual runs for the lantern, the soul layer (LanternSoulFlame)
 * deforms and tints the glow instead. Held lanterns use the soul layer through drawHeldSoulGlow.
 */
public final class FloatingLanternRenderer {
    private static final ModelResourceLocation DARK_BODY = model("dark_alloy_lantern_waist");
    private static final ModelResourceLocation DARK_GLOW = model("dark_alloy_lantern_waist_glow");
    private static final ModelResourceLocation CURSED_BODY = model("cursed_metal_lantern_body");
    private static final ModelResourceLocation CURSED_GLOW = model("cursed_metal_lantern_body_glow");
    private static final ModelResourceLocation DARK_HELD_GLOW = model("dark_alloy_lantern_body_glow");
    private static final ModelResourceLocation CURSED_HELD_GLOW = model("cursed_metal_lantern_body_glow");
    /** Colour the soul layer tints toward, the green of the lantern soul visuals. */
    private static final Vector3f JADE = new Vector3f(0.045F, 0.34F, 0.09F);
    /** 15728880 is full-bright packed light. */
    private static final int FULL_BRIGHT = 15728880;

    /**
     * The soul layer's cache: the glow quads of each model, gathered once per model bake.
     */
    private static final Map<ModelResourceLocation, List<BakedQuad>> GLOW_QUADS = new HashMap<>();

    private FloatingLanternRenderer() {
    }

    /** Draws the body and the glow in one go, for frames without a shader pack. */
    public static void draw(boolean dark, ItemStack stack, FloatingLanternMotion.Frame frame, PoseStack pose,
                            int light, UUID owner) {
        drawBase(dark, stack, frame, pose, light, owner);
        drawGlow(dark, stack, frame, pose, owner);
    }

    /**
     * Draws the body model centred on the frame position and publishes its pose as a slot anchor
     * (display context NONE) for the lantern soul visuals.
     */
    public static void drawBase(boolean dark, ItemStack stack, FloatingLanternMotion.Frame frame, PoseStack pose,
                                int light, UUID owner) {
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        pose.m_85836_();
        try {
            centre(stack, pose);
            LanternSoulAnchors.publish(owner, stack, ItemDisplayContext.NONE, pose.m_85850_().m_252922_());
            LanternPartRenderer.renderBase(dark ? DARK_BODY : CURSED_BODY, stack, pose, buffers, light,
                    OverlayTexture.f_118083_);
            buffers.m_109911_();
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Draws the glow model additively at full brightness. A running soul visual for this lantern
     * (capture visuals excepted, as for any functional slot) takes over the flame.
     */
    public static void drawGlow(boolean dark, ItemStack stack, FloatingLanternMotion.Frame frame, PoseStack pose,
                                UUID owner) {
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        LanternSoulBodyBounds.Bounds bounds = LanternSoulBodyBounds.get(stack);
        LanternSoulFlame.State soul = LanternSoulFlame.current(owner, stack, true);
        pose.m_85836_();
        try {
            centre(stack, pose);
            VertexConsumer out = buffers.m_6299_(ModRenderTypes.lanternGlowAdditive());
            if (soul != null) {
                emitSoul(dark ? DARK_GLOW : CURSED_GLOW, pose, out, bounds, soul);
            } else {
                // Water slows and dims the flame; the clock drives a slight flicker.
                float wet = (float) Mth.m_14008_(frame.wet(), 0.0, 1.0);
                float flicker = 0.92F + 0.08F * Mth.m_14031_((float) frame.clock() * 11.0F);
                float intensity = (1.0F - 0.75F * wet) * flicker;
                emit(dark ? DARK_GLOW : CURSED_GLOW, pose, out, bounds, frame.lean(), null,
                        intensity, intensity, intensity);
            }
            buffers.m_109911_();
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Replaces a held lantern's body glow while a soul visual of that lantern runs. Returns false,
     * drawing nothing, when there is none, so the caller draws its plain glow.
     */
    public static boolean drawHeldSoulGlow(boolean dark, ItemStack stack, PoseStack pose, UUID owner,
                                           MultiBufferSource buffers) {
        LanternSoulFlame.State soul = LanternSoulFlame.current(owner, stack, false);
        if (soul == null) {
            return false;
        }
        emitSoul(dark ? DARK_HELD_GLOW : CURSED_HELD_GLOW, pose, buffers.m_6299_(ModRenderTypes.lanternGlowAdditive()),
                LanternSoulBodyBounds.get(stack), soul);
        return true;
    }

    /** Drops the soul layer's cached glow quads, so the next draw gathers them again. */
    public static void resetSoulLayer() {
        GLOW_QUADS.clear();
    }

    /** Moves the body's centre onto the origin, or the model's block centre when bounds are unknown. */
    private static void centre(ItemStack stack, PoseStack pose) {
        LanternSoulBodyBounds.Bounds bounds = LanternSoulBodyBounds.get(stack);
        Vec3 centre = bounds == null ? new Vec3(0.5, 0.5, 0.5) : bounds.center();
        pose.m_85837_(-centre.f_82479_, -centre.f_82480_, -centre.f_82481_);
    }

    /** The soul flame adds light (gain) and tints toward jade. */
    private static void emitSoul(ModelResourceLocation glow, PoseStack pose, VertexConsumer out,
                                 LanternSoulBodyBounds.Bounds bounds, LanternSoulFlame.State soul) {
        float jade = (float) Mth.m_14008_(soul.jade(), 0.0, 1.0);
        float gain = (float) (1.0 + soul.gain());
        emit(glow, pose, out, bounds, Vec3.f_82478_, soul,
                Mth.m_14179_(jade, 1.0F, JADE.x) * gain,
                Mth.m_14179_(jade, 1.0F, JADE.y) * gain,
                Mth.m_14179_(jade, 1.0F, JADE.z) * gain);
    }

    /**
     * Emits every glow quad with its vertices moved in body space: by the soul deformation when
     * one is given, otherwise by the flame lean, which grows with the square of the height above
     * the body centre (in half extents).
     */
    private static void emit(ModelResourceLocation glow, PoseStack pose, VertexConsumer out,
                             LanternSoulBodyBounds.Bounds bounds, Vec3 lean, LanternSoulFlame.State soul,
                             float red, float green, float blue) {
        List<BakedQuad> quads = quads(glow);
        if (quads.isEmpty()) {
            return;
        }
        Vec3 centre = bounds == null ? new Vec3(0.5, 0.5, 0.5) : bounds.center();
        Vec3 half = bounds == null ? new Vec3(0.5, 0.5, 0.5) : bounds.half();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normalMatrix = pose.m_85850_().m_252943_();
        float r = Mth.m_14036_(red, 0.0F, 1.0F);
        float g = Mth.m_14036_(green, 0.0F, 1.0F);
        float b = Mth.m_14036_(blue, 0.0F, 1.0F);
        for (BakedQuad quad : quads) {
            int[] data = quad.m_111303_();
            int stride = data.length / 4;
            Direction face = quad.m_111306_();
            Vector3f normal = face == null ? new Vector3f(0.0F, 1.0F, 0.0F)
                    : new Vector3f(face.m_122429_(), face.m_122430_(), face.m_122431_());
            normalMatrix.transform(normal);
            for (int i = 0; i < 4; i++) {
                int base = i * stride;
                Vector3f local = new Vector3f(Float.intBitsToFloat(data[base]), Float.intBitsToFloat(data[base + 1]),
                        Float.intBitsToFloat(data[base + 2]));
                // Body space: relative to the centre, in half extents, so the top of the body is
                // at y = 1.
                Vector3f body = new Vector3f((float) ((local.x - centre.f_82479_) / half.f_82479_),
                        (float) ((local.y - centre.f_82480_) / half.f_82480_),
                        (float) ((local.z - centre.f_82481_) / half.f_82481_));
                Vector3f offset;
                if (soul != null) {
                    offset = soul.deform(body);
                } else {
                    float h = Math.max(0.0F, body.y);
                    offset = new Vector3f((float) lean.f_82479_, 0.0F, (float) lean.f_82481_).mul(0.05F * h * h);
                }
                local.add((float) (offset.x * half.f_82479_), (float) (offset.y * half.f_82480_),
                        (float) (offset.z * half.f_82481_));
                Vector4f position = matrix.transform(new Vector4f(local.x, local.y, local.z, 1.0F));
                out.m_5954_(position.x(), position.y(), position.z(), r, g, b, 1.0F,
                        Float.intBitsToFloat(data[base + 4]), Float.intBitsToFloat(data[base + 5]),
                        OverlayTexture.f_118083_, FULL_BRIGHT, normal.x(), normal.y(), normal.z());
            }
        }
    }

    /** All quads of a glow model, every side plus the unculled ones; empty for a missing model. */
    private static List<BakedQuad> quads(ModelResourceLocation location) {
        return GLOW_QUADS.computeIfAbsent(location, key -> {
            Minecraft minecraft = Minecraft.m_91087_();
            BakedModel model = minecraft.m_91304_().m_119422_(key);
            if (model == null || model == minecraft.m_91304_().m_119409_()) {
                return List.of();
            }
            List<BakedQuad> quads = new ArrayList<>();
            for (Direction direction : Direction.values()) {
                quads.addAll(model.m_213637_(null, direction, RandomSource.m_216335_(42L)));
            }
            quads.addAll(model.m_213637_(null, null, RandomSource.m_216335_(42L)));
            return List.copyOf(quads);
        });
    }

    private static ModelResourceLocation model(String path) {
        return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", path), "inventory");
    }
}
