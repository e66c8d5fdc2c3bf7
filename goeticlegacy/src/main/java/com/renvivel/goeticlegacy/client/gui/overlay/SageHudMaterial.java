/*
 * Draws the Sage boss HUD through one custom shader, registered on the mod bus and kept in a
 * static field that stays null until loading succeeds. Each public entry point picks its uniforms
 * and a mesh builder and hands them to render. render flushes pending GUI drawing, saves the GL
 * and RenderSystem state it touches, binds four textures, draws one triangle batch and then
 * restores that state. Boolean results report whether the shader drew, so callers can fall back to
 * static drawing on false, and a failed draw clears the shader until the next registration.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SageHudMaterial {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final BlendMode VANILLA_BLEND = new BlendMode();
    private static final ResourceLocation[] TEXTURES = {
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/sage_phase_one_fill_mask_v3.png"),
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/sage_phase_one_frame_v3.png"),
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/sage_phase_one_cracks_v3.png")
    };
    private static final ResourceLocation PHASE_TWO_FRAME = ResourceLocation.fromNamespaceAndPath(
        "goeticlegacy",
        "textures/gui/sage_phase_two_frame_r30.png"
    );
    private static final ResourceLocation PHASE_TWO_FILL_MASK = ResourceLocation.fromNamespaceAndPath(
        "goeticlegacy",
        "textures/gui/sage_phase_two_fill_mask_r30.png"
    );
    private static final ResourceLocation PHASE_TWO_RITUAL_MASK = ResourceLocation.fromNamespaceAndPath(
        "goeticlegacy",
        "textures/gui/sage_phase_two_ritual_mask_r30.png"
    );
    /**
     * Phase two draws the bar 44 units tall instead of 31, shifted 6 units up.
     */
    static final int PHASE_TWO_HEIGHT = 44;
    static final int PHASE_TWO_Y_OFFSET = -6;
    /**
     * Only the registration callback sets this; it is cleared on reload and after a failed draw,
     * and while it is null every render returns false.
     */
    private static ShaderInstance shader;

    private SageHudMaterial() {
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        // Shader registration runs on each resource reload, so the nameplate capture target is
        // released and the old shader dropped before the new one loads.
        SageHudNameplate.release();
        shader = null;
        try {
            event.registerShader(
                new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sage_boss_hud"),
                    DefaultVertexFormat.f_85817_
                ),
                loaded -> shader = loaded
            );
        } catch (IOException | RuntimeException exception) {
            // The shader stays null here, so every draw returns false until a later registration
            // succeeds.
            LOGGER.warn("Sage HUD material unavailable; retaining static progress rendering", exception);
        }
    }

    public static boolean draw(
        GuiGraphics graphics,
        int x,
        int y,
        float progress,
        float reveal,
        float changeFrom,
        float changeAge,
        float seconds,
        boolean phaseTwo,
        float flash
    ) {
        // The bar quad is 220 wide; the crack and cast inputs are fixed at 0 and -1, and opacity
        // at 1.
        return render(graphics, progress, reveal, changeFrom, changeAge, seconds, phaseTwo, flash, 0, 1, false, -1, 0, 0, buffer -> quad(
            buffer,
            graphics.m_280168_().m_85850_().m_252922_(),
            x,
            y + (phaseTwo ? PHASE_TWO_Y_OFFSET : 0),
            220,
            phaseTwo ? PHASE_TWO_HEIGHT : 31
        ));
    }

    public static void backdrop(
        GuiGraphics graphics,
        int centerX,
        int centerY,
        float reveal,
        float seconds,
        float castAge,
        float castDuration
    ) {
        // Draws a 160 by 160 square centred on the given point; reveal drives Opacity, and the
        // frost flag selects Backdrop mode 1.
        render(graphics, 0, 1, 0, 1, seconds, false, 0, 0, reveal, true, castAge, castDuration, 0, buffer -> quad(
            buffer,
            graphics.m_280168_().m_85850_().m_252922_(),
            centerX - 80,
            centerY - 80,
            160,
            160
        ));
    }

    public static boolean glass(
        GuiGraphics graphics,
        int x,
        int y,
        float age,
        float seconds,
        int screenHeight
    ) {
        return glass(graphics, x, y, age, seconds, screenHeight, false);
    }

    public static boolean glass(
        GuiGraphics graphics,
        int x,
        int y,
        float age,
        float seconds,
        int screenHeight,
        boolean phaseTwo
    ) {
        float flight = SageHudGlass.flight(age);
        // Crack reaches 1 at age 0.05, just as flight begins, and Opacity fades over the last 0.18
        // of age, so age 0.91 gives 0.5.
        return render(graphics, 0, 1, 0, 1, seconds, phaseTwo, 0,
            Math.min(1, age / .05f),
            Mth.m_14036_((1 - age) / .18f, 0, 1), false, -1, 0, 0, buffer -> {
                Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
                for (SageHudGlass.Pane pane : SageHudGlass.PANES) {
                    // Fans each pane out from vertex 0: a quad gives triangles 0,1,2 and 0,2,3,
                    // while a triangle pane gives only 0,1,2.
                    for (int tri = 1; tri < pane.points().size() - 1; tri++) {
                        for (int index : new int[]{0, tri, tri + 1}) {
                            SageHudGlass.Point source = pane.points().get(index);
                            // The fall distance is the gap from the bar down to the screen bottom
                            // plus 100 units, which puts the shards well below the screen at
                            // flight 1.
                            SageHudGlass.Point point = SageHudGlass.transform(
                                pane,
                                source,
                                flight,
                                screenHeight - y + 100
                            );
                            // In phase two, 13/31 of the source y is added and 6 is subtracted,
                            // stretching the 31-unit shape onto the 44-unit bar; a bottom vertex
                            // at rest lands at 38. Texture coordinates come from the unmoved
                            // vertex, so each shard keeps its own piece of the texture.
                            float sourceY = point.y()
                                + (phaseTwo ? PHASE_TWO_Y_OFFSET + source.y() * 0.4193548f : 0f);
                            buffer.m_252986_(pose, x + point.x(), y + sourceY, 0)
                                .m_7421_(source.x() / 220f, source.y() / 31f).m_5752_();
                        }
                    }
                }
            });
    }

    public static boolean nameplateGlass(
        GuiGraphics graphics,
        float age,
        float seconds,
        int texture,
        Consumer<BufferBuilder> mesh
    ) {
        // Sampler 0 gets the given texture and Backdrop mode 2, and the caller supplies the mesh.
        return render(graphics, 0, 1, 0, 1, seconds, false, 0,
            Math.min(1, age / .05f),
            Mth.m_14036_((1 - age) / .18f, 0, 1), false, -1, 0, texture, mesh);
    }

    private static void quad(BufferBuilder buffer, Matrix4f pose, int x, int y, int width, int height) {
        // Corners 0 to 3 are top-left, bottom-left, bottom-right and top-right, sent as two
        // triangles to match the TRIANGLES batch.
        for (int index : new int[]{0, 1, 2, 0, 2, 3}) {
            float u = index == 0 || index == 1 ? 0 : 1;
            float v = index == 0 || index == 3 ? 0 : 1;
            buffer.m_252986_(pose, x + width * u, y + height * v, 0).m_7421_(u, v).m_5752_();
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean render(
        GuiGraphics graphics,
        float progress,
        float change,
        float previous,
        float changeAge,
        float time,
        boolean phaseTwo,
        float flash,
        float break_,
        float opacity,
        boolean frost,
        float cast,
        float castDuration,
        int nameplateTexture,
        Consumer<BufferBuilder> mesh
    ) {
        ShaderInstance active = shader;
        // Only these five inputs are checked for NaN and infinity; a false return here means
        // nothing was drawn and no state was changed.
        if (active == null || !Float.isFinite(progress) || !Float.isFinite(change)
            || !Float.isFinite(previous) || !Float.isFinite(changeAge) || !Float.isFinite(time)) {
            return false;
        }

        // Flushing first lets queued GUI geometry draw under its own state before the shader state
        // below is set.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        try {
            graphics.m_280262_();
        } finally {
            // Put the depth test back to its state from before the flush.
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
        }

        // Saves everything that is changed below. Reading a unit's GL binding requires that unit
        // to be active, so the active unit is saved first and restored after the loop.
        ShaderInstance restoredShader = RenderSystem.getShader();
        int[] textures = new int[4];
        int[] bindings = new int[4];
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (int index = 0; index < textures.length; index++) {
            textures[index] = RenderSystem.getShaderTexture(index);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + index);
            bindings[index] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        RenderSystem.activeTexture(activeTexture);
        float[] color = RenderSystem.getShaderColor().clone();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean writeDepth = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int blendSourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int blendDestinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int blendSourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int blendDestinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int blendEquationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int blendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);

        try {
            for (int index = 0; index < 4; index++) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + index);
                // Unit 0 gets the nameplate capture if one is given, otherwise a fill mask. Unit 1
                // gets the frame and unit 2 the cracks. Unit 3 gets the phase-two ritual mask, or
                // the cracks again outside phase two.
                int texture = index == 0 && nameplateTexture != 0
                    ? nameplateTexture
                    : Minecraft.m_91087_().m_91097_()
                    .m_118506_(index == 0 && phaseTwo
                        ? PHASE_TWO_FILL_MASK
                        : index == 1 && phaseTwo
                        ? PHASE_TWO_FRAME
                        : index == 3 && phaseTwo
                        ? PHASE_TWO_RITUAL_MASK
                        : index < TEXTURES.length ? TEXTURES[index] : TEXTURES[2])
                    .m_117963_();
                RenderSystem.setShaderTexture(index, texture);
                RenderSystem.bindTexture(texture);
                // Each texture is recorded on RenderSystem, bound to its unit and passed to the
                // matching SamplerN uniform.
                active.m_173350_("Sampler" + index, texture);
            }
            // Sets standard alpha blending with the depth test, depth writes and culling all off,
            // so the flat GUI mesh draws whatever its winding or depth.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.setShader(() -> active);

            // Most uniforms are clamped to [0,1]. Time wraps below 3600 to stay small. CastAge and
            // CastDuration pass through unchanged, and the cast age is -1 outside backdrop calls.
            active.m_173356_("Progress").m_5985_(Mth.m_14036_(progress, 0, 1));
            active.m_173356_("Reveal").m_5985_(Mth.m_14036_(change, 0, 1));
            active.m_173356_("ChangeFrom").m_5985_(Mth.m_14036_(previous, 0, 1));
            active.m_173356_("ChangeAge").m_5985_(Mth.m_14036_(changeAge, 0, 1));
            active.m_173356_("Time").m_5985_(time % 3600);
            active.m_173356_("PhaseTwo").m_5985_(phaseTwo ? 1.0F : 0.0F);
            active.m_173356_("Flash").m_5985_(Mth.m_14036_(flash, 0, 1));
            active.m_173356_("Crack").m_5985_(Mth.m_14036_(break_, 0, 1));
            active.m_173356_("Opacity").m_5985_(Mth.m_14036_(opacity, 0, 1));
            // Backdrop selects the shader mode: 2 for a nameplate texture, 1 for frost, and 0 for
            // the bar and the glass.
            active.m_173356_("Backdrop").m_5985_(nameplateTexture != 0 ? 2.0F : frost ? 1.0F : 0.0F);
            active.m_173356_("CastAge").m_5985_(cast);
            active.m_173356_("CastDuration").m_5985_(castDuration);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            mesh.accept(buffer);
            BufferUploader.m_231202_(buffer.m_231175_());
            return true;
        } catch (RuntimeException exception) {
            // A failure drops the shader until the next registration, so later calls return false
            // instead of failing every frame.
            shader = null;
            LOGGER.warn("Sage HUD material draw failed; retaining static progress rendering", exception);
            return false;
        } finally {
            VANILLA_BLEND.m_85526_();
            RenderSystem.depthMask(writeDepth);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            // blendEquation sets both channels to the RGB equation, so an alpha equation that
            // differed is put back with the separate call.
            RenderSystem.blendFuncSeparate(blendSourceRgb, blendDestinationRgb, blendSourceAlpha, blendDestinationAlpha);
            RenderSystem.blendEquation(blendEquationRgb);
            if (blendEquationAlpha != blendEquationRgb) {
                GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShader(() -> restoredShader);
            if (restoredShader != null) {
                restoredShader.m_173362_();
            }
            // Restores texture bindings unit by unit, since each one needs its unit active, and
            // selects the saved active unit last so that later GL calls target it.
            for (int index = 0; index < textures.length - 1; index++) {
                RenderSystem.setShaderTexture(index, textures[index]);
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + index);
                RenderSystem.bindTexture(bindings[index]);
            }
            RenderSystem.setShaderTexture(3, textures[3]);
            RenderSystem.activeTexture(GL13.GL_TEXTURE3);
            RenderSystem.bindTexture(bindings[3]);
            RenderSystem.activeTexture(activeTexture);
        }
    }
}
