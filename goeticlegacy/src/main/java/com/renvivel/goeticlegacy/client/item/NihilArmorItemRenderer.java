/*
 * Draws Nihil armor items in two layers: the plain base model, then the same geometry again
 * through a custom vortex shader. The shader is created on the mod event bus during shader
 * registration and held in a static field. The vortex render type reads that field through a
 * supplier each time it is used. When the shader is missing, only the base layer is drawn. The
 * shader's GameTime uniform is driven by world time, or by wall-clock time when no world is
 * loaded, so the effect animates.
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

/**
 * Subscribes on the mod bus, which is where the shader registration event is delivered.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NihilArmorItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "nihil_item_vortex");
    /**
     * The order helmet, chestplate, leggings, boots must match the indices chosen in baseModel.
     */
    private static final ModelResourceLocation[] BASE_MODELS = {
            model("nihil_helmet_base"),
            model("nihil_chestplate_base"),
            model("nihil_leggings_base"),
            model("nihil_boots_base")
    };

    /**
     * Null until the registration callback delivers the compiled shader.
     */
    private static ShaderInstance shader;
    /**
     * Uses the shader through a supplier, the block atlas without blur or mipmaps, alpha blending,
     * lightmap and overlay, no face culling, and color writes without depth writes. The vortex
     * therefore lays over the base without hiding what lies behind it.
     */
    private static final RenderType VORTEX = RenderType.m_173215_(
            "goeticlegacy:nihil_item_vortex",
            DefaultVertexFormat.f_85811_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_173290_(new RenderStateShard.TextureStateShard(
                            TextureAtlas.f_118259_, false, false))
                    .m_110685_(new RenderStateShard.TransparencyStateShard(
                            "nihil_item_vortex_transparency",
                            () -> {
                                RenderSystem.enableBlend();
                                // Color blends by source alpha; the alpha channel adds source
                                // alpha over the inverse of the existing alpha.
                                RenderSystem.blendFuncSeparate(
                                        GlStateManager.SourceFactor.SRC_ALPHA,
                                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                        GlStateManager.SourceFactor.ONE,
                                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                            },
                            () -> {
                                // Restores blending to its default after the draw.
                                RenderSystem.disableBlend();
                                RenderSystem.defaultBlendFunc();
                            }))
                    .m_110671_(new RenderStateShard.LightmapStateShard(true))
                    .m_110677_(new RenderStateShard.OverlayStateShard(true))
                    .m_110661_(new RenderStateShard.CullStateShard(false))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    public NihilArmorItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    @SubscribeEvent
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        // Cleared first so the vortex pass is skipped until the new shader is delivered.
        shader = null;
        event.registerShader(new ShaderInstance(event.getResourceProvider(), SHADER_ID,
                DefaultVertexFormat.f_85811_), value -> shader = value);
    }

    @Override
    public void m_108829_(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        ItemRenderer renderer = minecraft.m_91291_();
        BakedModel model = baseModel(minecraft, stack);
        // Stacks that are not one of the four armor items draw nothing.
        if (model == null) {
            return;
        }
        renderBase(renderer, model, stack, pose, buffers, light, overlay);
        if (shader == null) {
            // The vortex shader is not loaded yet; only the base is drawn.
            return;
        }
        // Time is in ticks. Without a world, wall-clock milliseconds within the hour are divided
        // by 50: 1,000 ms gives 20.0, and the value stays below 72,000.
        float time = minecraft.f_91073_ == null
                ? (System.currentTimeMillis() % 3_600_000L) / 50.0F
                : minecraft.f_91073_.m_46467_() + minecraft.getPartialTick();
        shader.m_173356_("GameTime").m_5985_(time);
        VertexConsumer vortex = buffers.m_6299_(VORTEX);
        // The same passes are drawn a second time with the same pose into the vortex buffer.
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            // 15728880: full-bright packed light
            renderer.m_115189_(pass, stack, 15728880,
                    OverlayTexture.f_118083_, pose, vortex);
        }
    }

    private static BakedModel baseModel(Minecraft minecraft, ItemStack stack) {
        int index = -1;
        if (stack.m_150930_(ModItems.NIHIL_HELMET.get())) {
            index = 0;
        } else if (stack.m_150930_(ModItems.NIHIL_CHESTPLATE.get())) {
            index = 1;
        } else if (stack.m_150930_(ModItems.NIHIL_LEGGINGS.get())) {
            index = 2;
        } else if (stack.m_150930_(ModItems.NIHIL_BOOTS.get())) {
            index = 3;
        }
        // An index of -1 means an unknown item, which yields null.
        return index < 0 ? null : minecraft.m_91304_().m_119422_(BASE_MODELS[index]);
    }

    private static void renderBase(
            ItemRenderer renderer,
            BakedModel model,
            ItemStack stack,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            // Each pass is drawn once for every render type it reports, with the glint flag taken
            // from the stack.
            for (RenderType type : pass.getRenderTypes(stack, false)) {
                renderer.m_115189_(pass, stack, light, overlay, pose,
                        ItemRenderer.m_115222_(buffers, type, false, stack.m_41790_()));
            }
        }
    }

    private static ModelResourceLocation model(String path) {
        // Names the inventory variant of the model at the given path in the mod's namespace.
        return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", path), "inventory");
    }
}
