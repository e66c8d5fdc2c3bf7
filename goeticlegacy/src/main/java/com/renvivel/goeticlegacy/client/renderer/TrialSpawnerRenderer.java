/*
 * Draws a trial spawner block entity as a glow cube around the block, with a bobbing, spinning
 * item floating above its center. It also registers the renderer and the block's render layer
 * through mod-bus events. Each frame the render method takes a wrapped time from game time and
 * uses it for the glow alpha, the bob and the spin. It also uses the time to pick which display
 * item to show. face and vertex write the six quads of the cube into one vertex consumer.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.trial.TrialSpawnerBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class TrialSpawnerRenderer implements BlockEntityRenderer<TrialSpawnerBlockEntity> {

    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "textures/block/misc/statues/statue_core_glow.png");

    /**
     * Shown when the block entity reports no display items.
     */
    private static final ItemStack FALLBACK_ITEM = new ItemStack(Items.f_42616_);

    public TrialSpawnerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.TRIAL_SPAWNER.get(),
                TrialSpawnerRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the layer change later, on the main thread, instead of during parallel
        // mod setup.
        event.enqueueWork(() -> ItemBlockRenderTypes.setRenderLayer(
                ModBlocks.TRIAL_SPAWNER.get(), RenderType.m_110463_()));
    }

    @Override
    public void m_6922_(TrialSpawnerBlockEntity core, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Game time comes from m_58904_, so without it nothing is drawn.
        if (core.m_58904_() == null) {
            return;
        }

        long gameTime = core.m_58904_().m_46467_();
        // Wrapping keeps t small enough for float precision: gameTime 7205 with partialTick 0.5
        // gives 5.5. Both spin rates make whole turns over 7200 ticks (30240 and 17280 degrees),
        // so the rotation does not jump at the wrap.
        float t = (gameTime % 7200L) + partialTick;

        float brightness = core.activeView()
                ? 0.9F + 0.1F * Mth.m_14031_(t * 0.22F)
                : 0.72F + 0.16F * Mth.m_14031_(t * 0.08F);
        // With the oscillating term at zero, an active spawner gets alpha 229 and an idle one 183.
        // The clamp keeps alpha at 140 or above.
        int alpha = Mth.m_14045_((int) (brightness * 255.0F), 140, 255);

        pose.m_85836_();
        try {
            // Together with the scale, this maps the cube 0..1 to -0.0003..1.0003, so the glow
            // sits just outside the block's own faces.
            pose.m_85837_(-0.0003D, -0.0003D, -0.0003D);
            pose.m_85841_(1.0006F, 1.0006F, 1.0006F);

            VertexConsumer glow = buffers.m_6299_(RenderType.m_110488_(GLOW));

            // Each call gives a face normal and four unit-cube corners. This one is the z = 0
            // face.
            face(pose, glow, 0, 0, -1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, alpha);
            face(pose, glow, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, alpha);
            face(pose, glow, -1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, alpha);
            face(pose, glow, 1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, alpha);
            face(pose, glow, 0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, alpha);
            face(pose, glow, 0, -1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, alpha);
        } finally {
            // Popped in finally so the stack stays balanced even if writing vertices throws.
            pose.m_85849_();
        }

        List<ItemStack> items = core.displayItems();
        ItemStack shown;
        if (items.isEmpty()) {
            shown = FALLBACK_ITEM;
        } else if (items.size() == 1) {
            shown = items.get(0);
        } else {
            // Cycle through the items every 60 ticks, offset per block position.
            long pos = core.m_58899_().m_121878_() * 31L;
            // Adding |pos % 60| shifts each block's 60-tick window. With an offset of 20, gameTime
            // 100 and 140 both give slot 2, and slot 3 begins at 160.
            long slot = Math.floorDiv(gameTime + Math.abs(pos % 60L), 60L);
            long hash = (slot ^ (pos >>> 7)) * -7046029254386353131L;
            // The hashed index can repeat across consecutive slots. floorMod keeps it within
            // 0..size-1 even when the hash is negative.
            int index = Math.floorMod((int) (hash ^ (hash >>> 32)), items.size());
            shown = items.get(index);
        }
        // The glow is already drawn at this point; only the item is skipped.
        if (shown.m_41619_()) {
            return;
        }

        float bob = 0.04F * Mth.m_14031_(t * 0.12F);
        float degrees = (core.activeView() ? 4.2F : 2.4F) * t;

        pose.m_85836_();
        try {
            // Centers the item horizontally and raises it by 0.3, plus a bob of at most 0.04
            // either way.
            pose.m_85837_(0.5D, 0.3D + bob, 0.5D);
            pose.m_252781_(Axis.f_252436_.m_252977_(degrees % 360.0F));
            pose.m_85841_(0.85F, 0.85F, 0.85F);
            // 15728880 is full-bright packed light.
            Minecraft.m_91087_().m_91291_().m_269128_(shown, ItemDisplayContext.GROUND,
                    15728880, OverlayTexture.f_118083_, pose, buffers,
                    core.m_58904_(), 0);
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Corners a, b, c and d get UVs (0,0), (0,1), (1,1) and (1,0), so the whole texture covers the
     * face.
     */
    private static void face(PoseStack pose, VertexConsumer out,
                             float nx, float ny, float nz,
                             float ax, float ay, float az,
                             float bx, float by, float bz,
                             float cx, float cy, float cz,
                             float dx, float dy, float dz, int alpha) {
        vertex(pose, out, ax, ay, az, 0, 0, nx, ny, nz, alpha);
        vertex(pose, out, bx, by, bz, 0, 1, nx, ny, nz, alpha);
        vertex(pose, out, cx, cy, cz, 1, 1, nx, ny, nz, alpha);
        vertex(pose, out, dx, dy, dz, 1, 0, nx, ny, nz, alpha);
    }

    private static void vertex(PoseStack pose, VertexConsumer out,
                               float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, int alpha) {
        // Position and normal go through the current pose, so the translate and scale above apply.
        // The color is white with varying alpha, and the light is the same full-bright value used
        // for the item.
        out.m_252986_(pose.m_85850_().m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz)
                .m_5752_();
    }
}
