/*
 * Connects sculpture blocks to client rendering by registering SculptureMeshes as a reload
 * listener, a block entity renderer, and a lazily built item renderer. Both renderers finish in
 * draw, which takes the loaded mesh for the block's kind and feeds it a render type built from the
 * block's texture path. The reload must have loaded the meshes before anything is drawn, since
 * SculptureMeshes.get throws for any kind it does not hold.
 */
package com.renvivel.goeticlegacy.client.sculpture;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.block.sculpture.SculptureBlock;
import com.renvivel.goeticlegacy.common.block.sculpture.SculptureBlockEntity;
import com.renvivel.goeticlegacy.registries.SculptureBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SculptureClient {
    private SculptureClient() {
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(SculptureMeshes.INSTANCE);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Renderer has no fields, so each context simply gets a fresh instance.
        event.registerBlockEntityRenderer(SculptureBlocks.ENTITY.get(), c -> new Renderer());
    }

    /**
     * The texture path is resolved under goeticlegacy with "textures/" in front, so
     * block.texture() must be relative to that folder; an unloaded kind throws
     * IllegalStateException here.
     */
    private static void draw(SculptureBlock block, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        SculptureMeshes.get(block.kind()).draw(pose, buffers.m_6299_(RenderType.m_110458_(
                new ResourceLocation("goeticlegacy", "textures/" + block.texture()))), light, overlay);
    }

    public static final class Renderer implements BlockEntityRenderer<SculptureBlockEntity> {
        public void m_6922_(SculptureBlockEntity entity, float delta, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            // Draws nothing when the entity's current block state is not a SculptureBlock; the
            // pattern also binds the block that supplies the kind and texture.
            if (!(entity.m_58900_().m_60734_() instanceof SculptureBlock block)) return;
            pose.m_85836_();
            // Moves to the centre of the block's bottom face, so the rotation below turns the mesh
            // about the block's vertical centre line.
            pose.m_85837_(0.5D, 0.0D, 0.5D);
            // The turn is 180 minus the facing's m_122435_ value; a facing that yields 90 gives a
            // 90 degree turn, and one that yields 0 gives 180.
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_58900_().m_61143_(SculptureBlock.f_54117_).m_122435_()));
            draw(block, pose, buffers, light, overlay);
            pose.m_85849_();
        }

        public boolean m_5932_(SculptureBlockEntity entity) {
            return true;
        }

        public int m_142163_() {
            return 128;
        }
    }

    /**
     * The renderer is created on the first getCustomRenderer call rather than up front because its
     * constructor reads from the running Minecraft instance; each extensions object keeps its own
     * instance.
     */
    public static IClientItemExtensions itemExtensions() {
        return new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new ItemRenderer();
                return renderer;
            }
        };
    }

    private static final class ItemRenderer extends BlockEntityWithoutLevelRenderer {
        ItemRenderer() {
            super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        }

        public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            // Stacks that are not block items of a SculptureBlock draw nothing.
            if (!(stack.m_41720_() instanceof BlockItem item) || !(item.m_40614_() instanceof SculptureBlock block)) return;
            var mesh = SculptureMeshes.get(block.kind());
            // Fit the whole sculpture into the item slot
            float scale = 0.8F / Math.max(mesh.itemSpan(), mesh.height() + 1.0F);
            pose.m_85836_();
            // Centre of the item's unit box; the 12 and 205 degree turns pivot about this point.
            pose.m_85837_(0.5D, 0.5D, 0.5D);
            pose.m_252781_(Axis.f_252529_.m_252977_(12.0F));
            pose.m_252781_(Axis.f_252436_.m_252977_(205.0F));
            pose.m_85841_(scale, scale, scale);
            // Applied after scaling, so it moves by half the height in mesh units, which centres a
            // mesh spanning 0 to height on the box centre.
            pose.m_252880_(0.0F, -mesh.height() / 2.0F, 0.0F);
            draw(block, pose, buffers, light, overlay);
            pose.m_85849_();
        }
    }
}
