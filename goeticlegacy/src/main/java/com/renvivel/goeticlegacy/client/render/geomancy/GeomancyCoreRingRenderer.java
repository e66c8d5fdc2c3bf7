/*
 * Draws an animated ring around particular core icons in GUI item slots with one registered
 * shader. prepare decides per stack whether a ring applies: the sage core at scale 1, or a
 * reversed reality golden card at 1.18. It captures the icon's atlas sprite and the current
 * material phases in a Packet. draw later turns that packet into uniforms and emits one 16x16 quad
 * centred on the slot. Nothing is drawn while the shader is unloaded or when
 * GuiItemDrawBoundary.beforeImmediate returns false.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.buffer.GuiEffectScope;
import com.renvivel.goeticlegacy.client.render.buffer.GuiItemDrawBoundary;
import com.renvivel.goeticlegacy.common.cards.GoldenCardItem;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Shader-drawn material rings for GUI core icons.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GeomancyCoreRingRenderer {
    /**
     * Set by the registration callback; while it is null, prepare and draw return without drawing.
     */
    private static ShaderInstance shader;

    private GeomancyCoreRingRenderer() {
    }

    /**
     * draw reads materialPhases at indices 0 to 3, so the array needs at least four entries.
     */
    public record Packet(float time, TextureAtlasSprite sprite, float[] materialPhases, float scale) {
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "geomancy_core_ring"),
            DefaultVertexFormat.f_85817_), loaded -> shader = loaded);
    }

    public static Packet prepare(ItemStack stack, float time) {
        // A null packet means no ring for this stack, so callers must check for it.
        if (shader == null || stack.m_41619_()) {
            return null;
        }
        float scale;
        if (stack.m_150930_(ModItems.SAGE_CORE.get())) {
            scale = 1.0F;
        } else if (stack.m_150930_(ModItems.GOLDEN_CARD_REALITY.get())
            && GoldenCardItem.isReversed(stack)) {
            // The quad is scaled around the slot centre, so the 16-pixel ring grows to about 18.9
            // pixels for the reversed card.
            scale = 1.18F;
        } else {
            return null;
        }
        // Resolve the model with its overrides so the sprite matches the rendered icon.
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91291_()
            .m_174264_(stack, null, null, 0).m_6160_();
        return new Packet(time, sprite, GeomancyCoreMotion.materialPhases(), scale);
    }

    /** Draws the ring quad centred on the 16x16 item slot at (x, y). */
    public static void draw(GuiGraphics gui, int x, int y, Packet packet, boolean overlay) {
        // The field is read once, so the shader lambda and every uniform call use the same program
        // even if a reload replaces the field.
        ShaderInstance program = shader;
        if (program == null || !GuiItemDrawBoundary.beforeImmediate(gui)) {
            return;
        }
        // Every state change below happens inside the scope opened here, which is closed whether
        // draw returns or throws.
        try (GuiEffectScope ignored = GuiEffectScope.composite(1)) {
            RenderSystem.enableBlend();
            GuiEffectScope.setBlendAttachmentZero(true);
            RenderSystem.defaultBlendFunc();
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // The item atlas is bound to unit 0, so the shader can sample the icon inside the
            // SpriteUV bounds.
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
            RenderSystem.setShader(() -> program);

            // Works on a copy, so the GUI pose stack is left unchanged; translating by 8 puts the
            // origin at the slot centre, for example (28, 48) for a slot at (20, 40).
            Matrix4f ringPose = new Matrix4f(gui.m_280168_().m_85850_().m_252922_())
                .translate(x + 8, y + 8, 0);
            // Only x and y are scaled, so the ring keeps its depth.
            if (packet.scale != 1.0F) {
                ringPose.scale(packet.scale, packet.scale, 1.0F);
            }
            program.m_173356_("RingPose").m_5679_(ringPose);
            program.m_173356_("SpriteUV").m_5805_(packet.sprite.m_118409_(), packet.sprite.m_118411_(),
                packet.sprite.m_118410_(), packet.sprite.m_118412_());
            program.m_173356_("Time").m_5985_(packet.time);
            program.m_173356_("MaterialPhases").m_5805_(packet.materialPhases[0], packet.materialPhases[1],
                packet.materialPhases[2], packet.materialPhases[3]);
            // The overlay pass sets Layer to 1, the normal pass sets it to 0.
            program.m_173356_("Layer").m_5985_(overlay ? 1.0F : 0.0F);

            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // Tracks whether the shared builder is in the middle of a build, so a throw before it
            // finishes aborts the build instead of leaving it open.
            boolean building = false;
            try {
                buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
                building = true;
                // UVs equal the positions, so the shader receives pixel offsets from the slot
                // centre, from (-8, -8) to (8, 8).
                buffer.m_5483_(-8, -8, 0).m_7421_(-8, -8).m_5752_();
                buffer.m_5483_(-8, 8, 0).m_7421_(-8, 8).m_5752_();
                buffer.m_5483_(8, 8, 0).m_7421_(8, 8).m_5752_();
                buffer.m_5483_(8, -8, 0).m_7421_(8, -8).m_5752_();
                BufferBuilder.RenderedBuffer rendered = buffer.m_231175_();
                // Cleared once the build has ended, so a failed upload isn't treated as an
                // unfinished build.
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
