package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Shows the soul source held by a statue core post (its synced supply view) turning above the
 * block. A powered post draws it full-bright and turning faster; an unpowered one at world light.
 */
public final class StatueCoreRenderer implements BlockEntityRenderer<StatueCoreBlockEntity> {
    public StatueCoreRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(StatueCoreBlockEntity core, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        ItemStack shown = core.supplyView();
        // An empty post draws nothing beyond its block model.
        if (shown.m_41619_() || core.m_58904_() == null) {
            return;
        }
        boolean powered = core.poweredView();
        float t = core.m_58904_().m_46467_() + partialTick;
        float bob = 0.05F * Mth.m_14031_(t * 0.1F);
        float degrees = (powered ? 4.0F : 1.5F) * t;

        pose.m_85836_();
        try {
            pose.m_85837_(0.5D, 1.25D + bob, 0.5D);
            pose.m_252781_(Axis.f_252436_.m_252977_(degrees % 360.0F));
            pose.m_85841_(0.75F, 0.75F, 0.75F);
            // 15728880 is full-bright packed light.
            Minecraft.m_91087_().m_91291_().m_269128_(shown, ItemDisplayContext.GROUND,
                    powered ? 15728880 : light, OverlayTexture.f_118083_, pose, buffers,
                    core.m_58904_(), (int) core.m_58899_().m_121878_());
        } finally {
            pose.m_85849_();
        }
    }
}
