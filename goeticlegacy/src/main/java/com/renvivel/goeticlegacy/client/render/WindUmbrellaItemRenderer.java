package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.model.WindUmbrellaModel;
import com.renvivel.goeticlegacy.common.item.wind.WindUmbrellaItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Custom BEWLR renderer for the Wind Umbrella item.
 */
public class WindUmbrellaItemRenderer extends BlockEntityWithoutLevelRenderer {

    private static final ResourceLocation TEXTURE_3D = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/item/3d/wind_umbrella.png");
    /**
     * A full swing between 0 and 1 takes 20 frames, since progress steps once per render call.
     */
    private static final int ANIM_TICKS = 20;

    private final WindUmbrellaModel model;
    /**
     * Progress is held per renderer instance, not per stack; the local main hand, the local off
     * hand and all other umbrellas each keep their own value in progressBySlot.
     */
    private float currentProgress = 0f;
    private final float[] progressBySlot = new float[3];

    public WindUmbrellaItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet models) {
        super(dispatcher, models);
        this.model = new WindUmbrellaModel(models.m_171103_(ModModelLayers.WIND_UMBRELLA));
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            MultiBufferSource buffer, int combinedLight, int combinedOverlay) {

        // Nothing is drawn in GUI slots.
        if (displayContext == ItemDisplayContext.GUI) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;

        // Reference equality: only the exact stack object in the local player's hand counts as
        // held.
        boolean isMainHand = player != null && player.m_21205_() == stack;
        boolean isOffHand = player != null && player.m_21206_() == stack;

        float targetProgress;

        // Animation logic based on where the stack is held
        if (isMainHand) {
            // Main hand: 0.0 while an umbrella is being used, otherwise 1.0
            boolean isUsingUmbrella = player.m_6117_() && player.m_21211_().m_41720_() instanceof WindUmbrellaItem;
            // Main hand and off hand take opposite targets while an umbrella is in use.
            targetProgress = isUsingUmbrella ? 0f : 1f;
        } else if (isOffHand) {
            // Off hand: 1.0 while an umbrella is being used, otherwise 0.0
            boolean isUsingUmbrella = player.m_6117_() && player.m_21211_().m_41720_() instanceof WindUmbrellaItem;
            targetProgress = isUsingUmbrella ? 1f : 0f;
        } else {
            // Not held by the local player
            targetProgress = 1f;
        }

        // Smoothly animate the progress
        int slot = isMainHand ? 0 : isOffHand ? 1 : 2;
        currentProgress = progressBySlot[slot];
        float speed = 1f / ANIM_TICKS;
        // Progress steps by 1/20 per frame and is clamped to the target, so it settles exactly on
        // 0 or 1 without overshoot; the rate depends on frame rate, not game ticks.
        if (currentProgress < targetProgress)
            currentProgress = Math.min(currentProgress + speed, targetProgress);
        else if (currentProgress > targetProgress)
            currentProgress = Math.max(currentProgress - speed, targetProgress);
        progressBySlot[slot] = currentProgress;

        poseStack.m_85836_();

        // Pivot point of the model
        poseStack.m_252880_(0.5f, 2f, 0.5f);

        // In first person main hand, shift sideways as the progress drops
        if (isMainHand && (displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND)) {
            // At progress 0 the model moves 0.6 units left; at 1 it stays in place.
            poseStack.m_252880_((1f - currentProgress) * -0.6f, 0f, 0f);
        }

        // Flip Y and Z so the model renders upright
        poseStack.m_85841_(1f, -1f, -1f);

        VertexConsumer vc = buffer.m_6299_(RenderType.m_110452_(TEXTURE_3D));
        model.render(poseStack, vc, combinedLight, combinedOverlay, 1f, 1f, 1f, 1f, currentProgress);

        poseStack.m_85849_();
    }
}
