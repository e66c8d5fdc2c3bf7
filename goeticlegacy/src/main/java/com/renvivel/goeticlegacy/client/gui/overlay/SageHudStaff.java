/*
 * Draws a staff and two crystal models into the HUD at a given centre, in two phases. draw shows
 * the amethyst with the core crystal orbiting it. drawPhaseTwo shows the staff base, glow and core
 * together, then splits them apart as the retire value advances. Both phases go through crystal or
 * part, which build a transform and hand model names to renderModels. renderModels can only find
 * models that registerModels added at startup.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Staff and crystal models drawn live into the HUD, using the staff item's
 * render passes and render types.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SageHudStaff {
    /**
     * Every name passed to crystal or part must be in this list, or renderModels finds no baked
     * model for it and skips it.
     */
    private static final String[] MODELS = {
            "axis_mundi_base", "axis_mundi_glow", "axis_mundi_core",
            "geomancy_core_3d", "geomancy_amethyst_3d"
    };
    /**
     * Added to hy, so the phase-one cluster sits this many GUI units below the given centre.
     */
    private static final float PHASE_ONE_CRYSTAL_Y_OFFSET = 2.0F;

    private SageHudStaff() {
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Registering these extra models gets them baked, so renderModels can look them up later
        // by the same location.
        for (String m : MODELS) event.register(location(m));
    }

    public static void draw(GuiGraphics g, int hx, int hy, float gt, float open, float retire) {
        // A retire of 1 or more means the exit has finished, and a near-zero open means nothing is
        // visible yet.
        if (retire >= 1.0F || open < 0.01F) return;
        // A negative retire means no exit is under way, so the flight factor stays 0 and appear
        // equals open.
        float fly = retire < 0 ? 0f : SageHudGlass.flight(retire);
        float appear = open * (1f - fly);

        // the small core crystal orbits the amethyst on a tilted ellipse
        float spread = gt * 0.7853982f;               // radians
        float tilt = (float) Math.toRadians(-38.0);   // the orbit axis, tilted
        float ex = 12f * (float) Math.cos(spread);    // wide ellipse
        float ey = 3.5f * (float) Math.sin(spread);
        // Rotates the ellipse point by the tilt, e.g. at spread = pi/2, ex = 0 and ey = 3.5 give
        // wx ≈ 2.15 and wy ≈ 2.76.
        float wx = ex * (float) Math.cos(tilt) - ey * (float) Math.sin(tilt);
        float wy = ex * (float) Math.sin(tilt) + ey * (float) Math.cos(tilt);
        // The sign of wz picks the drawing order below: at spread = pi/2 wz is 6 (front), and at
        // 3pi/2 it is -6 (behind).
        float wz = 6.0f * (float) Math.sin(spread);
        float cy = hy + PHASE_ONE_CRYSTAL_Y_OFFSET;
        // on the far side of the orbit the core is drawn before the amethyst, otherwise after it
        if (wz < 0) crystal(g, hx + wx, cy + wy, gt, appear,
                14.425f, 22.5f, wz, "geomancy_core_3d", 0.5f, 0.5158213f, 0.53125f);
        crystal(g, hx, cy, gt, appear,
                37.42f, 6f, 0, "geomancy_amethyst_3d", 0.4625f, 1.18125f, 0.5328125f);
        if (wz >= 0) crystal(g, hx + wx, cy + wy, gt, appear,
                14.425f, 22.5f, wz, "geomancy_core_3d", 0.5f, 0.5158213f, 0.53125f);
    }

    public static void drawPhaseTwo(GuiGraphics g, int hx, int hy, float gt, float open, float retire) {
        float fly = retire < 0 ? 0f : SageHudGlass.flight(retire);
        // Unlike draw, there is no open check here, because part returns early for near-zero open.
        if (retire >= 1.0F) return;
        if (fly == 0f) {
            part(g, hx, hy, gt, open, 0, 0, 0, "axis_mundi_base", "axis_mundi_glow", "axis_mundi_core");
            return;
        }
        // base and glow fade out early in the flight; the crystals drift apart and shrink late
        if (fly < 0.30f) {
            // Base and glow shrink linearly to nothing by fly = 0.30, e.g. fly = 0.15 halves them.
            float staffOpen = open * (1f - fly / 0.30f);
            part(g, hx, hy, gt, staffOpen, -fly * 46f, fly * 62f, fly * 65f,
                    "axis_mundi_base", "axis_mundi_glow");
        }
        // Crystals stay full size until fly = 0.65, then shrink to zero at fly = 1, e.g. fly =
        // 0.825 gives half size.
        float crystalOpen = open * (1f - Math.max(0f, (fly - 0.65f) / 0.35f));
        part(g, hx, hy, gt, crystalOpen, -fly * 16f, fly * 42f, -fly * 28f,
                "geomancy_core_3d");
        part(g, hx, hy, gt, crystalOpen, fly * 20f, fly * 30f, fly * 38f,
                "geomancy_amethyst_3d");
    }

    private static void crystal(GuiGraphics g, float x, float y, float gt, float open,
                                float s, float twistDeg, float z, String model, float px, float py, float pz) {
        // Below this threshold the scale is close to zero, so the model is skipped.
        if (open < 0.01f) return;
        g.m_280262_();
        g.m_280168_().m_85836_();
        // The matching call in finally runs even if rendering throws, so the shared transform is
        // not left changed.
        try {
            // Depth starts at 80, and z moves the orbiting core in front of or behind the
            // amethyst.
            g.m_280168_().m_252880_(x, y, 80F + z);
            // The negated y scale flips the model upright, because GUI y grows downward.
            g.m_280168_().m_85841_(s * open, -s * open, s * open);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-9f));
            g.m_280168_().m_252781_(Axis.f_252529_.m_252977_(14f));
            g.m_280168_().m_252781_(Axis.f_252436_.m_252977_(35f + gt * twistDeg));
            // Offsetting by the pivot makes the scale and rotations above act around that point of
            // the model.
            g.m_280168_().m_252880_(-px, -py, -pz);
            renderModels(g, model);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private static void part(GuiGraphics g, int hx, int hy, float gt, float open,
                             float dx, float dy, float extra, String... models) {
        if (open < 0.01f) return;
        g.m_280262_();
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(hx + dx, hy + dy, 80F);
            g.m_280168_().m_85841_(18f * open, -18f * open, 18f * open);
            // The first rotation sways by up to 4 degrees over time, plus the extra tilt used
            // during flight.
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-45f + 4f * (float) Math.sin(gt * 0.4f) + extra));
            g.m_280168_().m_252781_(Axis.f_252529_.m_252977_(8f));
            g.m_280168_().m_252781_(Axis.f_252436_.m_252977_(35f + gt * 6f));
            g.m_280168_().m_85837_(-0.5, -0.326, -0.53125);
            renderModels(g, models);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private static void renderModels(GuiGraphics g, String... modelNames) {
        Minecraft mc = Minecraft.m_91087_();
        // each model's item render passes and layers, drawn into the current GUI pose stack
        ItemStack stack = new ItemStack(ModItems.AXIS_MUNDI.get());
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        for (String name : modelNames) {
            BakedModel base = mc.m_91304_().m_119422_(location(name));
            // A name that resolves to the fallback model from m_119409_ is skipped rather than
            // drawn.
            if (base == mc.m_91304_().m_119409_()) continue;
            for (BakedModel passModel : base.getRenderPasses(stack, false)) {
                for (RenderType type : passModel.getRenderTypes(stack, false)) {
                    mc.m_91291_().m_115189_(passModel, stack, 0xF000F0, OverlayTexture.f_118083_,
                            g.m_280168_(), ItemRenderer.m_115222_(g.m_280091_(), type, false, false));
                }
            }
        }
        g.m_280262_();
    }

    private static ModelResourceLocation location(String name) {
        return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", name), "inventory");
    }
}
