/*
 * Renders void armor items in two passes. First it draws the matching base item model normally,
 * then draws it again through a custom translucent render type driven by the void_item_vortex
 * shader. The shader is built in the mod-bus RegisterShadersEvent handler and kept in a static
 * field. The render type reads that field through a supplier each time its state is applied, so it
 * can be declared before loading. Before the overlay pass, each render writes a time value to the
 * shader's GameTime uniform.
 */
package com.renvivel.goeticlegacy.client.item;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VoidArmorItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_item_vortex");
    /**
     * The order matches the indices in baseModel: helmet 0, chestplate 1, leggings 2, boots 3.
     */
    private static final ModelResourceLocation[] BASE_MODELS = new ModelResourceLocation[]{
            model("void_helmet_base"), model("void_chestplate_base"), model("void_leggings_base"), model("void_boots_base")
    };
    /**
     * Null until the registration callback delivers the instance, and reset to null at the start
     * of each registration; render checks it before the vortex pass.
     */
    private static ShaderInstance shader;
    /**
     * Draws on the block atlas without blur or mipmaps, with blending, lightmap and overlay on and
     * culling off. It writes color but not depth, so the vortex layer does not hide geometry drawn
     * after it.
     */
    private static final RenderType VORTEX = RenderType.m_173215_(
            "goeticlegacy:void_item_vortex",
            DefaultVertexFormat.f_85811_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_173290_(new RenderStateShard.TextureStateShard(TextureAtlas.f_118259_, false, false))
                    .m_110685_(new RenderStateShard.TransparencyStateShard("void_item_vortex_transparency", () -> {
                        RenderSystem.enableBlend();
                        // Color uses standard alpha blending, while destination alpha becomes srcA
                        // + dstA * (1 - srcA).
                        RenderSystem.blendFuncSeparate(
                                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                        );
                    }, () -> {
                        // Restores the default blend state for the render types that follow.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    }))
                    .m_110671_(new RenderStateShard.LightmapStateShard(true))
                    .m_110677_(new RenderStateShard.OverlayStateShard(true))
                    .m_110661_(new RenderStateShard.CullStateShard(false))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false)
    );

    public VoidArmorItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @SubscribeEvent
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        // Cleared first, so if building the new instance throws, shader stays null and render
        // skips the vortex pass instead of using the previous instance.
        shader = null;
        event.registerShader(new ShaderInstance(event.getResourceProvider(), SHADER_ID, DefaultVertexFormat.f_85811_), value -> shader = value);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        ItemRenderer renderer = minecraft.m_91291_();
        BakedModel model = baseModel(minecraft, stack);
        // Stacks that are not one of the four void armor items draw nothing here.
        if (model == null) return;
        renderBase(renderer, model, stack, pose, buffers, light, overlay);
        // The base pass is already drawn, so a missing shader only drops the vortex layer.
        if (shader == null) return;
        // Without a level the animation falls back to wall-clock time in ticks.
        float clock = minecraft.f_91073_ == null ? System.currentTimeMillis() % 3_600_000L / 50.0F : minecraft.f_91073_.m_46467_() + minecraft.getPartialTick();
        shader.m_173356_("GameTime").m_5985_(clock);
        VertexConsumer vortex = buffers.m_6299_(VORTEX);
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            // 15728880 is the full-bright packed light value, so the vortex ignores the light
            // passed in for the base pass.
            renderer.m_115189_(pass, stack, 15728880, OverlayTexture.f_118083_, pose, vortex);
        }
    }

    private static BakedModel baseModel(Minecraft minecraft, ItemStack stack) {
        int index = -1;
        if (stack.m_150930_(ModItems.VOID_HELMET.get())) {
            index = 0;
        } else if (stack.m_150930_(ModItems.VOID_CHESTPLATE.get())) {
            index = 1;
        } else if (stack.m_150930_(ModItems.VOID_LEGGINGS.get())) {
            index = 2;
        } else if (stack.m_150930_(ModItems.VOID_BOOTS.get())) {
            index = 3;
        }
        // Unmatched stacks yield null, which render treats as nothing to draw.
        return index < 0 ? null : minecraft.m_91304_().m_119422_(BASE_MODELS[index]);
    }

    private static void renderBase(ItemRenderer renderer, BakedModel model, ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            for (RenderType type : pass.getRenderTypes(stack, false)) {
                // Each pass is drawn once for every render type it declares, with the buffer
                // chosen using the stack's m_41790_ flag.
                renderer.m_115189_(pass, stack, light, overlay, pose, ItemRenderer.m_115222_(buffers, type, false, stack.m_41790_()));
            }
        }
    }

    private static ModelResourceLocation model(String name) {
        // Refers to the inventory variant of the named item model.
        return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", name), "inventory");
    }
}
