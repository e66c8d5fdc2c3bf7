/*
 * Draws an animated particle-orbit shader around certain items in GUI slots: Holy armor pieces and
 * the golden dream card while it is reversed. prepare decides whether a stack gets an orbit and
 * captures one time and seed snapshot. The caller then passes that same Frame to draw twice, once
 * with front false and once with front true, so both layers share their animation state. draw
 * renders one blended quad inside a GuiEffectScope, after GuiItemDrawBoundary.beforeImmediate has
 * agreed to the draw.
 */
package com.renvivel.goeticlegacy.client.item;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.buffer.GuiEffectScope;
import com.renvivel.goeticlegacy.client.render.buffer.GuiItemDrawBoundary;
import com.renvivel.goeticlegacy.common.cards.GoldenCardItem;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/** Draws the armor-particles orbit shader around an item in the GUI. */
public final class FlawlessItemOrbit {
    /**
     * Set when the class loads. Frame times are seconds elapsed since then.
     */
    private static final long START_MS = Util.m_137550_();

    private FlawlessItemOrbit() {}

    /** Shared time/seed snapshot captured once before an item's front/back layers are emitted. */
    public record Frame(float time, int seed) {}

    /** Returns the snapshot for an item that gets an orbit, or null when none should be drawn. */
    public static Frame prepare(ItemStack stack) {
        // Without a loaded shader, no stack gets an orbit.
        if (ModShaders.getArmorParticlesShader() == null) {
            return null;
        }
        if (stack.m_41720_() instanceof HolyArmorItem armor) {
            // The seed is the piece's m_266204_ ordinal plus one, so armor seeds start at 1 and
            // the card's fixed seed of 5 does not collide with ordinals 0–3.
            return new Frame(
                    (Util.m_137550_() - START_MS) / 1000.0f,
                    armor.m_266204_().ordinal() + 1);
        }
        if (stack.m_150930_(ModItems.GOLDEN_CARD_DREAM.get())
                && GoldenCardItem.isReversed(stack)) {
            return new Frame((Util.m_137550_() - START_MS) / 1000.0f, 5);
        }
        return null;
    }

    /**
     * Draws the front or back orbit layer over a 24x24 area centred on the 16x16 item slot.
     */
    public static void draw(GuiGraphics gui, int x, int y, Frame frame, boolean front) {
        ShaderInstance program = ModShaders.getArmorParticlesShader();
        // When the boundary refuses the immediate draw, nothing is drawn and no GL state is
        // touched.
        if (program == null || !GuiItemDrawBoundary.beforeImmediate(gui)) {
            return;
        }
        try (GuiEffectScope ignored = GuiEffectScope.composite(0)) {
            RenderSystem.enableBlend();
            // Alpha-blend the layer over what is already drawn.
            GuiEffectScope.setBlendAttachmentZero(true);
            // Colour uses standard alpha blending. Destination alpha keeps its existing value, and
            // source alpha is added to it.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            RenderSystem.setShader(() -> program);
            program.m_173356_("Time").m_5985_(frame.time());
            program.m_173356_("Seed").m_5985_(frame.seed());
            // The shader gets 1.0 for the front layer and 0.0 for the back layer.
            program.m_173356_("Layer").m_5985_(front ? 1.0f : 0.0f);

            Matrix4f matrix = gui.m_280168_().m_85850_().m_252922_();
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // Set once the build has begun, so the finally block aborts a build that is still open
            // if emitting the vertices throws.
            boolean building = false;
            try {
                buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
                building = true;
                // The quad runs from 4 px before the slot to 4 px past its 16 px edge, 24 px in
                // total. UVs run −0.25 to 1.25, so the slot itself maps to 0–1.
                buffer.m_252986_(matrix, x - 4, y - 4, 0.0f).m_7421_(-0.25f, -0.25f).m_5752_();
                buffer.m_252986_(matrix, x - 4, y + 20, 0.0f).m_7421_(-0.25f, 1.25f).m_5752_();
                buffer.m_252986_(matrix, x + 20, y + 20, 0.0f).m_7421_(1.25f, 1.25f).m_5752_();
                buffer.m_252986_(matrix, x + 20, y - 4, 0.0f).m_7421_(1.25f, -0.25f).m_5752_();
                BufferBuilder.RenderedBuffer rendered = buffer.m_231175_();
                // Cleared once the buffer has been ended, so a failed upload does not trigger an
                // abort of a build that is already finished.
                building = false;
                BufferUploader.m_231202_(rendered);
            } finally {
                if (building) {
                    GuiEffectScope.abortBuilding(buffer);
                }
            }
        }
    }
}
