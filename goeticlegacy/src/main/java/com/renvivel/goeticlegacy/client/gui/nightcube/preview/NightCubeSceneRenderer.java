/*
 * Renders an animated cube-and-orbits scene that fills a tooltip as one full-tooltip quad; shader
 * uniforms carry all of its geometry. orbitWidth and orbitHeight size the orbit ellipse from the
 * tooltip dimensions, and render passes both to the shader. orbitWidth keeps the last width,
 * height and result in static fields, so repeat calls with the same size skip the search. occludes
 * ray-marches the cube pose that render sets when the cube is fully revealed, not slid, not offset
 * and at scale 1. Until a shader is registered, render does nothing beyond the optional backdrop
 * fill.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.preview;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NightCubeSceneRenderer extends RenderType {
    private static ShaderInstance shader;
    private static int cachedOrbitWidth = -1;
    private static int cachedOrbitHeight = -1;
    private static int cachedOrbitRadius;

    private NightCubeSceneRenderer() {
        super("goeticlegacy:nightcube_ui_scene", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
            256, false, false, () -> {
            }, () -> {
            });
    }

    @SubscribeEvent
    public static void register(final RegisterShadersEvent event) throws IOException {
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nightcube_ui_scene"),
                DefaultVertexFormat.f_85815_),
            newShader -> shader = newShader);
    }

    /**
     * Bisects 18 times over radius in [0, min(0.44 × width, height)] to find the largest radius
     * whose stacked extent fits in half the height minus 28. It then floors that radius and raises
     * it to at least 24. Example: width 300 and height 200 give a budget of 72. Below a radius of
     * 166 the comet term is 19.851 and each cloud term 14.95, so 0.36r + 54.751 ≤ 72 gives r ≈
     * 47.91 and a result of 47. A height of 80 leaves a budget of 12 that no radius meets, so the
     * result is 24.
     */
    public static int orbitWidth(final int tooltipWidth, final int tooltipHeight) {
        // The cache holds only one size pair, and it is bypassed whenever the telemetry switch
        // disables caches.
        if (!NightCubePerformanceTelemetry.disableCaches()
                && tooltipWidth == cachedOrbitWidth && tooltipHeight == cachedOrbitHeight) return cachedOrbitRadius;
        float low = 0.0F;
        float high = Math.min(tooltipWidth * 0.44F, tooltipHeight);
        for (int candidate = 0; candidate < 18; candidate++) {
            final float radius = (low + high) / 2.0F;
            final float comet = Math.max(7.5F, radius * 0.045F) * 1.14F * 1.5F * 1.08F + 6.0F;
            final float clouds = Math.max(6.5F, radius * 0.034F) * 1.3F + 6.5F;
            final float total = radius * 0.36F + comet + clouds * 2.0F + 5.0F;
            if (total <= tooltipHeight * 0.5F - 28.0F) {
                low = radius;
            } else high = radius;
        }
        cachedOrbitWidth = tooltipWidth;
        cachedOrbitHeight = tooltipHeight;
        cachedOrbitRadius = Math.max(24, (int) low);
        return cachedOrbitRadius;
    }

    public static int orbitHeight(final int tooltipHeight) {
        // Truncated 22% of the height, never below 12: height 200 gives 44, and height 40 gives
        // 12.
        return Math.max(12, (int) (tooltipHeight * 0.22));
    }

    /** Ray-marches the rounded cube under the pointer to test whether it covers that point. */
    public static boolean occludes(final int tooltipWidth, final int tooltipHeight, final float seconds,
            final double pointerX, final double pointerY) {
        final float spin = seconds * 0.16F;
        // Builds the same rotation that render uses for the cube. Transposing the rotation matrix
        // inverts it, which moves the eye and the ray into the cube's own frame.
        final var inverseCubeRotation = new Matrix3f().rotation(new Quaternionf()
                .rotateX(-(spin * 0.7F + 0.5F)).rotateY(spin)).transpose();
        final var origin = inverseCubeRotation.transform(new Vector3f(0.0F, 0.0F, 3.85F));
        // Takes the pointer's offset from the tooltip centre, divides it by the height and by the
        // 0.13 scene scale, and flips y because screen y grows downward.
        final var direction = inverseCubeRotation.transform(new Vector3f(
                (float) (pointerX - tooltipWidth * 0.5) / tooltipHeight * 1.1F / 0.13F,
                (float) (tooltipHeight * 0.5 - pointerY) / tooltipHeight * 1.1F / 0.13F,
                -2.55F).normalize());
        float distance = 2.9F;
        // The march ends as a miss after 48 steps or once the distance reaches 4.8.
        for (int step = 0; step < 48 && distance < 4.8F; ++step) {
            final float x = Math.abs(direction.x * distance + origin.x) - 0.39F + 0.032F;
            final float y = Math.abs(direction.y * distance + origin.y) - 0.39F + 0.032F;
            final float z = Math.abs(direction.z * distance + origin.z) - 0.39F + 0.032F;
            // Signed distance to a rounded box. The 0.39 half-extent is shrunk by the 0.032 corner
            // radius and the radius is added back as a rounded shell; the value is negative
            // inside.
            final float field = (float) Math.sqrt(Math.max(0.0F, x) * Math.max(0.0F, x)
                    + Math.max(0.0F, y) * Math.max(0.0F, y) + Math.max(0.0F, z) * Math.max(0.0F, z))
                    + Math.min(0.0F, Math.max(x, Math.max(y, z))) - 0.032F;
            if (field < 0.001F) return true;
            // Each step is at least 0.001, so a ray grazing the surface still advances.
            distance += Math.max(0.001F, field);
        }
        return false;
    }

    public static void render(final GuiGraphics graphics, final int tooltipWidth, final int tooltipHeight,
            final float seconds, final float reveal, final float cubeTransition, final int pointerX, final int pointerY,
            final float confirmationReveal, final int drawLayer, final float[] orbitSizes,
            final float[] orbitPhases, final float[] orbitTilts, final float[] orbitFocus) {
        render(graphics, tooltipWidth, tooltipHeight, seconds, reveal, cubeTransition, pointerX, pointerY,
                confirmationReveal, drawLayer, orbitSizes, orbitPhases, orbitTilts, orbitFocus, 0.0F, 0.0F, 1.0F);
    }

    public static void render(final GuiGraphics graphics, final int tooltipWidth, final int tooltipHeight,
            final float seconds, final float reveal, final float cubeTransition, final int pointerX, final int pointerY,
            final float confirmationReveal, final int drawLayer, final float[] orbitSizes,
            final float[] orbitPhases, final float[] orbitTilts, final float[] orbitFocus, final float cubeOffsetX,
            final float cubeOffsetY, final float cubeScale) {
        // Layer 0 paints the opaque backdrop before the shader check, so the backdrop appears even
        // without a shader.
        if (drawLayer == 0) graphics.m_280509_(0, 0, tooltipWidth, tooltipHeight, 0xFF090612);
        final ShaderInstance active = shader;
        if (active == null) return;
        final float slide = Math.max(0.0F, Math.min(1.0F, cubeTransition));
        final float opening = Math.max(0.0F, Math.min(1.0F, reveal));
        final float entrance = 1.0F - opening;
        // Cubic ease-out of reveal: reveal 0.5 gives 1 - 0.125 = 0.875.
        final float eased = 1.0F - entrance * entrance * entrance;
        final float overshootPhase = 1.5707964F - 3.2F * eased;
        // At reveal 0 the phase is π/2. Yaw is then 0, pitch is 0.324 × orbit radius + 0.6 ×
        // height, and ballScale is 1 + 2.6 + 2.2 = 5.8. At reveal 1 the three values settle to 0,
        // 0 and 1.
        final float ballYaw = (float) Math.cos(overshootPhase)
                * orbitWidth(tooltipWidth, tooltipHeight) * 0.9F * (1.0F - eased);
        final float ballPitch = (float) Math.sin(overshootPhase)
                * orbitWidth(tooltipWidth, tooltipHeight) * 0.36F * 0.9F * (1.0F - eased) + (1.0F - eased) * tooltipHeight * 0.6F;
        final float ballScale = 1.0F + (1.0F - eased) * (2.6F + 2.2F * (float) Math.sin(overshootPhase));
        final float sway = (float) Math.sin(slide * Math.PI);
        final float arrivalX = ballYaw * (1.0F - slide);
        final float arrivalY = ballPitch * (1.0F - slide);
        // Slide carries the cube from the centre toward 98% of the width and 52% of the height,
        // bowed up and left by the sine bump, while the arrival offsets fade out.
        final float cubeX = tooltipWidth * (0.5F + slide * 0.48F) - tooltipHeight * sway * 0.09F + arrivalX;
        final float cubeY = tooltipHeight * (0.5F + slide * 0.02F) - tooltipHeight * sway * 0.08F + arrivalY;
        final float spin = seconds * 0.16F;
        final var cubeRotation = new Quaternionf().rotateX(-(spin * 0.7F + 0.5F)).rotateY(spin);
        final var labelRotation = new Quaternionf().rotateY(-(0.56F + seconds * 0.076624215F))
                .rotateX(-(0.42F + (float) Math.sin(seconds * 0.03F) * 0.03F)).rotateZ(0.08F);
        // Blends the spinning pose into the label pose as slide goes from 0 to 1.
        cubeRotation.slerp(labelRotation, slide);
        active.m_173356_("EffectTime").m_5985_(seconds / 60.0F);
        active.m_173356_("TooltipSize").m_7971_(tooltipWidth, tooltipHeight);
        active.m_173356_("RevealProgress").m_5985_(opening);
        // Positions are sent relative to the tooltip centre, divided by the height, with y
        // pointing up, so a centred cube with no offset sends (0, 0).
        active.m_173356_("SceneCenter").m_7971_((cubeX + cubeOffsetX - tooltipWidth * 0.5F) / tooltipHeight,
                (tooltipHeight * 0.5F - cubeY - cubeOffsetY) / tooltipHeight);
        // Runs from 0.13 × ballScale when not slid to 1.53 when fully slid, then is multiplied by
        // cubeScale.
        active.m_173356_("SceneScale").m_5985_((0.13F * ballScale * (1.0F - slide) + slide * 1.53F) * cubeScale);
        active.m_173356_("SceneRotation").m_200759_(new Matrix3f().rotation(cubeRotation));
        active.m_173356_("OrbitRadii").m_7971_((float) orbitWidth(tooltipWidth, tooltipHeight) / tooltipHeight,
                (float) orbitHeight(tooltipHeight) / tooltipHeight);
        active.m_173356_("OrbitIntensity").m_5985_(1.0F - slide);
        active.m_173356_("FocusCenter").m_7971_((pointerX - tooltipWidth * 0.5F) / tooltipHeight,
                (tooltipHeight * 0.5F - pointerY) / tooltipHeight);
        active.m_173356_("ConfirmationProgress").m_5985_(confirmationReveal);
        active.m_173356_("DrawLayer").m_5985_(drawLayer);
        // Each orbit array needs at least six values: indices 0 to 2 fill the main uniforms and 3
        // to 5 the Extra ones. Sizes are divided by the height, like positions.
        active.m_173356_("OrbitSizes").m_142276_(new Vector3f(orbitSizes[0], orbitSizes[1], orbitSizes[2]).div(tooltipHeight));
        active.m_173356_("OrbitPhases").m_142276_(new Vector3f(orbitPhases));
        active.m_173356_("OrbitTilts").m_142276_(new Vector3f(orbitTilts));
        active.m_173356_("OrbitFocus").m_142276_(new Vector3f(orbitFocus));
        active.m_173356_("OrbitSizesExtra").m_142276_(new Vector3f(orbitSizes[3], orbitSizes[4], orbitSizes[5]).div(tooltipHeight));
        active.m_173356_("OrbitPhasesExtra").m_5889_(orbitPhases[3], orbitPhases[4], orbitPhases[5]);
        active.m_173356_("OrbitTiltsExtra").m_5889_(orbitTilts[3], orbitTilts[4], orbitTilts[5]);
        active.m_173356_("OrbitFocusExtra").m_5889_(orbitFocus[3], orbitFocus[4], orbitFocus[5]);
        final Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        final VertexConsumer vertices = graphics.m_280091_().m_6299_(SURFACE);
        // Each corner's first two colour values mirror its 0 or 1 position across and down the
        // tooltip.
        vertices.m_252986_(matrix, 0.0F, 0.0F, 0.0F).m_85950_(0.0F, 0.0F, 0.0F, 1.0F).m_5752_();
        vertices.m_252986_(matrix, 0.0F, tooltipHeight, 0.0F).m_85950_(0.0F, 1.0F, 0.0F, 1.0F).m_5752_();
        vertices.m_252986_(matrix, tooltipWidth, tooltipHeight, 0.0F).m_85950_(1.0F, 1.0F, 0.0F, 1.0F).m_5752_();
        vertices.m_252986_(matrix, tooltipWidth, 0.0F, 0.0F).m_85950_(1.0F, 0.0F, 0.0F, 1.0F).m_5752_();
        graphics.m_280262_();
    }

    /**
     * The shader state reads the static field through a supplier at draw time, so it uses a shader
     * registered after this class loaded.
     */
    private static final RenderType SURFACE = RenderType.m_173215_("goeticlegacy:nightcube_ui_scene",
            DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_173290_(new RenderStateShard.TextureStateShard(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/nightcube_preview_orbit.png"), true, false))
                    .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
}
