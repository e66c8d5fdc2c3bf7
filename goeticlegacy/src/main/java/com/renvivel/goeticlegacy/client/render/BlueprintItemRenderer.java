/*
 * Draws the blueprint item with one of three baked models, chosen by the state read from the
 * stack. In the READY state, and outside the GUI, the same model's quads are drawn a second time
 * through a star shader. The model locations are built when the class loads, in MODEL_NAMES order,
 * and are indexed by the state's ordinal, so that enum's order and this array must line up. The
 * star pass flushes a BufferSource first, sets uniforms from level time and the player's view
 * angles, then feeds each pass's quads to the star render type.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

@SuppressWarnings("deprecation")
public class BlueprintItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * The index in this array is the ordinal of BlueprintState. A state whose ordinal is 3 or more
     * has no entry here.
     */
    private static final String[] MODEL_NAMES = {"old_world_echo_empty", "old_world_echo_ready", "old_world_echo_deployed"};

    private static final ModelResourceLocation[] MODEL_MRLS = new ModelResourceLocation[3];
    static {
        for (int i = 0; i < 3; i++) {
            MODEL_MRLS[i] = new ModelResourceLocation(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", MODEL_NAMES[i]), "inventory");
        }
    }

    public BlueprintItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
    }

    /**
     * The model is looked up on every call and not cached. The caller returns without drawing when
     * the result is null.
     */
    private BakedModel getOverrideModel(PrefabBlueprintItem.BlueprintState state) {
        return Minecraft.m_91087_().m_91304_().m_119422_(MODEL_MRLS[state.ordinal()]);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack,
                             MultiBufferSource buffer, int combinedLight, int combinedOverlay) {

        Minecraft mc = Minecraft.m_91087_();
        ItemRenderer itemRenderer = mc.m_91291_();
        PrefabBlueprintItem.BlueprintState state = PrefabBlueprintItem.getState(stack);
        BakedModel model = getOverrideModel(state);

        if (model == null) return;

        RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);

        // The true flag is passed both when picking passes and render types and when building the
        // consumer, so the two steps stay consistent.
        for (BakedModel pass : model.getRenderPasses(stack, true)) {
            for (RenderType renderType : pass.getRenderTypes(stack, true)) {
                VertexConsumer vc = ItemRenderer.m_115222_(
                        buffer, renderType, true, stack.m_41790_());
                itemRenderer.m_115189_(pass, stack, combinedLight, combinedOverlay, poseStack, vc);
            }
        }

        // Stars overlay: the model's quads are drawn again with the blueprint star shader.
        if (state == PrefabBlueprintItem.BlueprintState.READY && transformType != ItemDisplayContext.GUI) {
            if (buffer instanceof MultiBufferSource.BufferSource bs) {
                bs.m_109911_(); // Force-flush 3D model draws before binding shader for stars
            }
            var shader = ModShaders.getBlueprintStarShader();
            if (shader != null) {
                float partialTick = mc.getPartialTick();
                // Without a level, the time uniform falls back to 0.
                float ticksExisted = mc.f_91073_ != null ? mc.f_91073_.m_46467_() + partialTick : 0f;

                float yaw = 0f, pitch = 0f;
                if (mc.f_91074_ != null) {
                    // Degrees to radians, doubled
                    yaw = (float)(mc.f_91074_.m_146908_() * 2.0f * Math.PI / 360.0f);
                    // Pitch is negated before conversion. For example, a yaw of 90 gives 90 × 2π /
                    // 360 = π/2, about 1.571.
                    pitch = (float)(-mc.f_91074_.m_146909_() * 2.0f * Math.PI / 360.0f);
                }

                // Each uniform is fetched by name on every draw. Alpha 0.75, the tint (0.4, 0.3,
                // 0.8) and richness 1.0 are fixed, so only the time and view angles change between
                // frames.
                shader.m_173356_("GameTime").m_5985_(ticksExisted);
                shader.m_173356_("Alpha").m_5985_(0.75f);
                shader.m_173356_("ColorTint").m_5889_(0.4f, 0.3f, 0.8f);
                shader.m_173356_("ColorRichness").m_5985_(1.0f);
                shader.m_173356_("uYaw").m_5985_(yaw);
                shader.m_173356_("uPitch").m_5985_(pitch);

                // One consumer is shared by all passes below, so every pass's quads go into the
                // same star render type.
                VertexConsumer shaderConsumer = buffer.m_6299_(ModRenderTypes.blueprintStar());

                var rand = RandomSource.m_216327_();
                for (BakedModel pass : model.getRenderPasses(stack, true)) {
                    // The seed is reset to 42 before each pass, so any quad choice that depends on
                    // the random source comes out the same each frame.
                    rand.m_188584_(42L);
                    List<BakedQuad> quads = pass.m_213637_(null, null, rand);
                    if (quads.isEmpty()) continue;
                    // Light 15728640 and overlay f_118083_ are fixed, so the stars ignore
                    // combinedLight and combinedOverlay.
                    itemRenderer.m_115162_(poseStack, shaderConsumer, quads, stack, 15728640, OverlayTexture.f_118083_);
                }
            }
        }
    }
}
