/*
 * Draws a worn cube that circles the wearer while spinning on its own axis. The first render bakes
 * the model and registers textures. Each frame builds one pose (body yaw, orbit, outward offset,
 * spin, tilt, scale) and draws three layers in it: a base with world light, then a glow and an
 * outline at full brightness.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.model.NightCubeModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public class NightCubeCurioRenderer implements ICurioRenderer {

    private static final ResourceLocation BASE_TEX = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/item/3d/night_cube");

    private static final ResourceLocation GLOW_TEX = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/item/3d/night_cube_layer");

    private static final ResourceLocation OUTLINE_TEX = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/item/3d/night_cube_outline");

    /**
     * Speeds are in radians per tick. At 0.04 a full orbit takes about 157 ticks, near 7.9 seconds
     * at 20 ticks per second; the 0.03 self spin takes about 209 ticks.
     */
    private static final float ORBIT_SPEED = 0.04f;
    private static final float ORBIT_RADIUS = 1.0f;
    private static final float Y_OFFSET = 0.6f;
    private static final float Z_OFFSET = 0.0f;
    private static final float SELF_ROT_SPEED = 0.03f;
    private static final float TILT_X = 15.0f;
    private static final float SCALE = 0.675f;

    /**
     * Built on first use, so constructing the renderer never touches the client's model set.
     */
    private NightCubeModel<?> model;
    /**
     * Makes the shared texture registration run once per renderer instance.
     */
    private boolean texturesReady;

    private NightCubeModel<?> getModel() {
        if (model == null) {
            model = new NightCubeModel<>(Minecraft.m_91087_()
                    .m_167973_().m_171103_(ModModelLayers.NIGHT_CUBE));
        }
        return model;
    }

    private void ensureTextures() {
        if (!texturesReady) {
            NightCubeItemRenderer.registerTextures();
            texturesReady = true;
        }
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack, SlotContext slotContext, PoseStack ps,
            RenderLayerParent<T, M> parent, MultiBufferSource buf,
            int light, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {

        ensureTextures();
        NightCubeModel<?> m = getModel();

        float t = ageInTicks;
        LivingEntity entity = slotContext.entity();
        // Interpolates between the entity's two body-rotation fields by partialTicks, so the orbit
        // follows the body smoothly between ticks.
        float bodyYaw = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);

        // Paired with the pop at the end, so none of these transforms leak into later rendering.
        ps.m_85836_();

        ps.m_252781_(Axis.f_252436_.m_252977_(180.0f - bodyYaw));

        // Orbit around the wearer (radians)
        ps.m_252781_(Axis.f_252436_.m_252961_(t * ORBIT_SPEED));
        // The offset comes before the self spin, so the cube turns about its own centre. Vertices
        // see these steps in reverse: scale, tilt, spin, offset, orbit, body alignment.
        ps.m_252880_(-ORBIT_RADIUS, Y_OFFSET, Z_OFFSET);

        // Spin around its own axis (radians)
        ps.m_252781_(Axis.f_252436_.m_252961_(t * SELF_ROT_SPEED));

        ps.m_252781_(Axis.f_252529_.m_252977_(TILT_X));

        ps.m_85841_(SCALE, SCALE, SCALE);

        m.renderBody(ps, buf.m_6299_(m.m_103119_(BASE_TEX)),
                light, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);

        // 0x00F000F0 packs block and sky light 15, so the glow and outline ignore world darkness.
        m.renderBody(ps, buf.m_6299_(m.m_103119_(GLOW_TEX)),
                0x00F000F0, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);

        m.renderOutline(ps, buf.m_6299_(ModRenderTypes.glowEyesLequal(OUTLINE_TEX)),
                0x00F000F0, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);

        ps.m_85849_();
    }

}
