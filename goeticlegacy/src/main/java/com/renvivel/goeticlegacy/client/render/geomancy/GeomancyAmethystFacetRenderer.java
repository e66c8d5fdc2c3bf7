/*
 * Draws the geomancy amethyst item in GUI slots with a custom animated shader instead of its baked
 * quads, when the model is still the plain flat item shape. The shader is loaded through the mod
 * event bus and stored in a static field. render checks the stack and model and returns false so
 * the caller keeps its normal path whenever anything is off. Only when every check passes does it
 * look up the two texture ids and call draw, which sets up GL state, emits one quad and then puts
 * back every piece of state it changed.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GeomancyAmethystFacetRenderer {
    /**
     * Applied one after the other in draw's cleanup, right before the saved raw blend settings are
     * written back.
     */
    private static final BlendMode VANILLA_BLEND = new BlendMode();
    private static final BlendMode GUI_BLEND = new BlendMode(770, 771, 32774);
    /**
     * Sprite name the model, its particle sprite and every quad must use; draw gets its atlas UV
     * bounds from that sprite.
     */
    private static final ResourceLocation SPRITE = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "item/geomancy_amethyst");
    /**
     * Full texture bound as the second shader texture, next to the block atlas.
     */
    private static final ResourceLocation REFERENCE = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/item/geomancy_amethyst.png");

    /**
     * Null until the load callback runs; render refuses to draw while it is null.
     */
    private static ShaderInstance shader;

    private GeomancyAmethystFacetRenderer() {
    }

    /**
     * The callback replaces the static field each time the shader is loaded, so render always
     * reads the latest instance.
     */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "geomancy_amethyst_facet"),
                DefaultVertexFormat.f_85817_), loaded -> shader = loaded);
    }

    /**
     * Returns true only after drawing; any false result means nothing was drawn and the caller
     * must render the stack itself.
     */
    public static boolean render(
            GuiGraphics guiGraphics,
            ItemStack stack,
            PoseStack poseStack,
            BakedModel model) {
        // Read once into a local so a reload mid-call cannot swap the program between the null
        // check and the draw.
        ShaderInstance program = shader;
        if (program == null
                || stack.m_41619_()
                || !stack.m_150930_(ModItems.GEOMANCY_AMETHYST.get())
                || stack.m_41790_()) {
            return false;
        }

        // The GUI transform is applied to a throwaway stack: any change to its pose would be lost
        // by the fixed flat quad drawn below, so a non-identity result bails out.
        PoseStack transformStack = new PoseStack();
        BakedModel transformed = model.applyTransform(ItemDisplayContext.GUI, transformStack, false);
        if (!transformStack.m_85850_().m_252922_().equals(new Matrix4f()) || !isSupportedModel(transformed)) {
            return false;
        }
        // A flagged quad that gets an item color other than -1 would be recolored by the normal
        // path, which the shader does not reproduce, so such stacks are left to it.
        for (BakedQuad quad : transformed.m_213637_(null, null, RandomSource.m_216335_(42L))) {
            if (quad.m_111304_()
                    && Minecraft.m_91087_().getItemColors().m_92676_(stack, quad.m_111305_()) != -1) {
                return false;
            }
        }

        guiGraphics.m_280262_();
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        int atlasTexture = textureId(textureManager, TextureAtlas.f_118259_);
        int facetTexture = textureId(textureManager, REFERENCE);
        // Wraps the clock into 0 to 5.5 so it lines up with draw's default period of 5.5; a value
        // of 12_345 gives 1_845, then 1.845.
        float time = Util.m_137550_() % 5_500L / 1_000.0F;
        draw(
                poseStack,
                program,
                transformed.m_6160_(),
                atlasTexture,
                facetTexture,
                time);
        return true;
    }

    static boolean isSupportedModel(BakedModel model) {
        return isSupportedModel(model, SPRITE);
    }

    /**
     * Accepts only the exact SimpleBakedModel class (not subclasses), with the three flags false,
     * every directional face list empty and all quads in the unculled list. It needs exactly one
     * south quad, at most one north quad, and any number of other quads that pass
     * isGeneratedGeometry.
     */
    static boolean isSupportedModel(BakedModel model, ResourceLocation expectedSprite) {
        if (model.getClass() != SimpleBakedModel.class
                || model.m_7539_()
                || model.m_7521_()
                || model.m_7547_()
                || !model.m_6160_().m_245424_().m_246162_().equals(expectedSprite)) {
            return false;
        }
        // A fixed seed keeps the quad lists the same from call to call.
        RandomSource random = RandomSource.m_216335_(42L);
        for (Direction direction : Direction.values()) {
            if (!model.m_213637_(null, direction, random).isEmpty()) {
                return false;
            }
        }
        int front = 0;
        int back = 0;
        for (BakedQuad quad : model.m_213637_(null, null, RandomSource.m_216335_(42L))) {
            if (!quad.m_173410_().m_245424_().m_246162_().equals(expectedSprite) || !isGeneratedGeometry(quad)) {
                return false;
            }
            // The pre-increment counts each north quad, so a second one fails at once.
            if (quad.m_111306_() == Direction.NORTH && ++back > 1) {
                return false;
            }
            if (quad.m_111306_() != Direction.SOUTH) {
                continue;
            }
            front++;
            int corners = 0;
            int[] data = quad.m_111303_();
            int stride = data.length / 4;
            TextureAtlasSprite sprite = quad.m_173410_();
            float atlasShrink = sprite.m_118417_();
            // UVs are accepted with either the atlas shrink ratio alone or with a small extra inset on top of it.
            float shrink = atlasShrink + (1.0F - atlasShrink) * 0.002F;
            boolean vanillaShrink = true;
            boolean atlasRatioShrink = true;
            for (int vertex = 0; vertex < 4; vertex++) {
                // The front quad must fill the whole unit square at z 0.53125, which is 8.5
                // sixteenths.
                float x = Float.intBitsToFloat(data[vertex * stride]);
                float y = Float.intBitsToFloat(data[vertex * stride + 1]);
                float z = Float.intBitsToFloat(data[vertex * stride + 2]);
                if ((x != 0.0F && x != 1.0F)
                        || (y != 0.0F && y != 1.0F)
                        || z != 0.53125F) {
                    return false;
                }
                // Expected UVs pull each edge toward the sprite centre at 8: x 0 maps to 8 ×
                // shrink and x 1 to 16 − 8 × shrink. V flips y, so y 1 is the top.
                float u = sprite.m_118367_(x * 16.0F * (1.0F - shrink) + 8.0F * shrink);
                float v = sprite.m_118393_((1.0F - y) * 16.0F * (1.0F - shrink) + 8.0F * shrink);
                // UVs are read at offsets 4 and 5 of each vertex, after the three position floats
                // and the slot at offset 3.
                float actualU = Float.intBitsToFloat(data[vertex * stride + 4]);
                float actualV = Float.intBitsToFloat(data[vertex * stride + 5]);
                vanillaShrink &= Math.abs(actualU - u) <= 0.000_001F
                        && Math.abs(actualV - v) <= 0.000_001F;
                float ratioU = sprite.m_118367_(x * 16.0F * (1.0F - atlasShrink)
                        + 8.0F * atlasShrink);
                float ratioV = sprite.m_118393_((1.0F - y) * 16.0F * (1.0F - atlasShrink)
                        + 8.0F * atlasShrink);
                // The two flags are separate so the quad passes if all four vertices agree with
                // either inset. A mix, where some vertices match one and some the other, fails.
                atlasRatioShrink &= Math.abs(actualU - ratioU) <= 0.000_001F
                        && Math.abs(actualV - ratioV) <= 0.000_001F;
                // Shifts by the sum, because + binds tighter than <<: (0,0) sets bit 0, (1,0) bit
                // 1, (0,1) bit 2 and (1,1) bit 3. 0b1111 therefore means each corner appears
                // exactly once.
                corners |= 1 << (x == 1.0F ? 1 : 0) + (y == 1.0F ? 2 : 0);
            }
            if (corners != 0b1111 || !vanillaShrink && !atlasRatioShrink) {
                return false;
            }
        }
        return front == 1;
    }

    /**
     * Checks that a quad fits the flat item shape. Each vertex needs -1 at offset 3 and x and y
     * inside 0 to 1 on whole sixteenths. Every z must be 0.53125 or 0.46875, half a sixteenth
     * either side of 0.5.
     */
    private static boolean isGeneratedGeometry(BakedQuad quad) {
        int[] data = quad.m_111303_();
        int stride = data.length / 4;
        Direction direction = quad.m_111306_();
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * stride;
            float x = Float.intBitsToFloat(data[offset]);
            float y = Float.intBitsToFloat(data[offset + 1]);
            float z = Float.intBitsToFloat(data[offset + 2]);
            if (data[offset + 3] != -1
                    || x < 0.0F || x > 1.0F
                    || y < 0.0F || y > 1.0F
                    || x * 16.0F != Math.round(x * 16.0F)
                    || y * 16.0F != Math.round(y * 16.0F)
                    || z != 0.46875F && z != 0.53125F) {
                return false;
            }
            // The back quad must span the full square and sit on the rear plane only.
            if (direction == Direction.NORTH
                    && (z != 0.46875F || (x != 0.0F && x != 1.0F) || (y != 0.0F && y != 1.0F))) {
                return false;
            }
            // Quads facing along X must keep the same x at every vertex, compared by raw bits, and
            // Y-facing quads the same for y.
            if (direction.m_122434_() == Direction.Axis.X && data[offset] != data[0]) {
                return false;
            }
            if (direction.m_122434_() == Direction.Axis.Y && data[offset + 1] != data[1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the active unit and its 2D binding, then puts both back in finally, so the caller's GL
     * binding is unchanged even if the lookup throws.
     */
    static int textureId(TextureManager textures, ResourceLocation location) {
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            return textures.m_118506_(location).m_117963_();
        } finally {
            RenderSystem.activeTexture(activeTexture);
            RenderSystem.bindTexture(binding);
        }
    }

    static void draw(
            PoseStack poseStack,
            ShaderInstance program,
            TextureAtlasSprite sprite,
            int atlasTexture,
            int facetTexture,
            float time) {
        draw(poseStack, program, sprite, atlasTexture, facetTexture, time, 5.5F);
    }

    static void draw(
            PoseStack poseStack,
            ShaderInstance program,
            TextureAtlasSprite sprite,
            int atlasTexture,
            int facetTexture,
            float time,
            float period) {
        // Captures shader, shader textures, per-unit GL bindings, color, enable flags, depth mask
        // and separate blend functions and equations. The finally block can then restore all of
        // them even if drawing throws.
        ShaderInstance previousShader = RenderSystem.getShader();
        int previousTexture0 = RenderSystem.getShaderTexture(0);
        int previousTexture1 = RenderSystem.getShaderTexture(1);
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Both units are queried by switching to them, then the original active unit is selected
        // again.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int binding0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        RenderSystem.activeTexture(GL13.GL_TEXTURE1);
        int binding1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        RenderSystem.activeTexture(activeTexture);
        // Cloned so that setting white below cannot change the saved copy.
        float[] previousShaderColor = RenderSystem.getShaderColor().clone();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int blendSourceColor = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int blendDestinationColor = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int blendSourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int blendDestinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int blendEquationColor = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int blendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.setShaderTexture(0, atlasTexture);
            RenderSystem.setShaderTexture(1, facetTexture);
            RenderSystem.setShader(() -> program);

            // The quad's UVs run 0 to 1, so the shader gets the sprite's atlas bounds and frame
            // size to map them onto the atlas region.
            program.m_173356_("SpriteUV").m_5805_(
                    sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(), sprite.m_118412_());
            program.m_173356_("FrameSize").m_7971_(sprite.m_245424_().m_246492_(), sprite.m_245424_().m_245330_());
            program.m_173356_("Time").m_5985_(time);
            program.m_173356_("Period").m_5985_(period);
            program.m_173356_("Strength").m_5985_(1.0F);
            program.m_173356_("FacetStrength").m_5985_(1.0F);
            program.m_173356_("RuneStrength").m_5985_(1.0F);

            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // A unit quad centred on the origin at z 0.03125, which is the front face's 0.53125
            // minus 0.5. Corners go top-left, bottom-left, bottom-right, top-right, with v 0 at
            // the top.
            buffer.m_252986_(matrix, -0.5F, 0.5F, 0.031_25F).m_7421_(0.0F, 0.0F).m_5752_();
            buffer.m_252986_(matrix, -0.5F, -0.5F, 0.031_25F).m_7421_(0.0F, 1.0F).m_5752_();
            buffer.m_252986_(matrix, 0.5F, -0.5F, 0.031_25F).m_7421_(1.0F, 1.0F).m_5752_();
            buffer.m_252986_(matrix, 0.5F, 0.5F, 0.031_25F).m_7421_(1.0F, 0.0F).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            VANILLA_BLEND.m_85526_();
            GUI_BLEND.m_85526_();
            RenderSystem.depthMask(depthWrite);
            if (depthTest) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            // Written after the blend modes are applied, so these saved values are what remain in
            // effect.
            RenderSystem.blendFuncSeparate(
                    blendSourceColor,
                    blendDestinationColor,
                    blendSourceAlpha,
                    blendDestinationAlpha);
            GL20.glBlendEquationSeparate(blendEquationColor, blendEquationAlpha);
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.setShaderColor(
                    previousShaderColor[0], previousShaderColor[1],
                    previousShaderColor[2], previousShaderColor[3]);
            RenderSystem.setShaderTexture(0, previousTexture0);
            RenderSystem.setShaderTexture(1, previousTexture1);
            RenderSystem.setShader(() -> previousShader);
            if (previousShader != null) {
                previousShader.m_173362_();
            }
            // Bindings are restored last, after the shader texture calls, and the active unit is
            // restored after both units so the caller ends on its original unit.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(binding0);
            RenderSystem.activeTexture(GL13.GL_TEXTURE1);
            RenderSystem.bindTexture(binding1);
            RenderSystem.activeTexture(activeTexture);
        }
    }
}
