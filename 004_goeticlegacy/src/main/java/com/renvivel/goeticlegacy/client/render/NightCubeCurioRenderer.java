/*
 * Draws a three-layer cube that circles the wearer while spinning and tilted, reached either
 * through the Curios render hook or from an entity's root pose through renderFromEntityRoot. Both
 * entry points interpolate the entity's body yaw, turn the PoseStack to face it, and then hand off
 * to the shared renderOrbit. They bracket that work between the same pair of PoseStack calls. The
 * model and the texture registration are set up lazily on the first render and reused after that.
 * A single time value drives every angle, so the orbit and the spin advance together with ticks.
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

/**
 * 夜之方块的 Curio 渲染器。
 *
 * <p>方块围绕佩戴者公转，同时自转并倾斜。
 * 另提供 renderFromEntityRoot，从实体根坐标系渲染同一公转效果。</p>
 */
public class NightCubeCurioRenderer implements ICurioRenderer {

    // ---- 资源路径（3D 立方体贴图）----
    private static final ResourceLocation BASE_TEX =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/3d/night_cube");
    private static final ResourceLocation GLOW_TEX =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/3d/night_cube_layer");
    private static final ResourceLocation OUTLINE_TEX =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/3d/night_cube_outline");

    // ---- 动画参数 ----
    private static final float ORBIT_SPEED  = 0.04F;   // 绕身体公转（弧度/tick）
    private static final float ORBIT_RADIUS = 1.0F;     // 离玩家中心的水平距离
    private static final float Y_OFFSET     = 0.6F;     // 高于玩家中心
    private static final float Z_OFFSET     = 0.0F;     // 沿身体朝向的偏移（0=正好在身旁）
    /**
     * Both rotations are about Y and are applied one after the other, so relative to the body
     * frame the cube turns at 0.04 + 0.03 = 0.07 rad/tick.
     */
    private static final float SELF_ROT_SPEED = 0.03F;  // 自身自转（弧度/tick）
    /**
     * This value is in degrees and goes to the degree-based rotation call. The two speeds above
     * are radians and go to the radian-based one.
     */
    private static final float TILT_X       = 15.0F;   // 绕 X 轴倾斜 15 度
    private static final float SCALE        = 0.675F;  // 缩放系数

    // ---- 模型（延迟初始化）----
    private NightCubeModel<?> model;
    /**
     * Kept per instance, so a second renderer instance would call registerTextures once more.
     */
    private boolean texturesReady;

    /**
     * Builds the model on first use from the layer ModModelLayers.NIGHT_CUBE, so the layer lookup
     * happens at render time rather than at construction.
     */
    private NightCubeModel<?> getModel() {
        if (model == null) {
            model = new NightCubeModel<>(
                    Minecraft.m_91087_().m_167973_().m_171103_(ModModelLayers.NIGHT_CUBE));
        }
        return model;
    }

    /** 首次渲染前注册一次材质（与物品渲染同一入口）。 */
    private void ensureTextures() {
        if (!texturesReady) {
            NightCubeItemRenderer.registerTextures();
            texturesReady = true;
        }
    }

    // ---- ICurioRenderer ----

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack, SlotContext slotContext, PoseStack ps,
            RenderLayerParent<T, M> parentRenderer, MultiBufferSource buf,
            int light, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Textures are registered before the model is fetched, so the first frame's layers can
        // resolve their texture paths.
        ensureTextures();
        NightCubeModel<?> cubeModel = getModel();
        // Example: with ageInTicks = 100, the orbit angle is 100 × 0.04 = 4 rad and the self-spin
        // is 100 × 0.03 = 3 rad.
        float time = ageInTicks;
        // 沿身体朝向公转——yaw 来自实体
        LivingEntity entity = slotContext.entity();
        // Interpolated by partialTicks between f_20884_ and f_20883_. Example: with 10 and 20 at
        // partialTicks 0.5, bodyYaw is 15 and the pose turns by 180 − 15 = 165 degrees.
        float bodyYaw = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);

        ps.m_85836_();
        // Aligning the frame with the body makes the orbit's zero angle and Z_OFFSET follow the
        // direction the entity faces.
        ps.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        renderOrbit(cubeModel, ps, buf, light, time);
        ps.m_85849_();
    }

    // ---- 从实体根坐标系渲染 ----

    public void renderFromEntityRoot(PoseStack ps, MultiBufferSource buf, LivingEntity entity,
                                     int light, float partialTicks) {
        ensureTextures();
        NightCubeModel<?> cubeModel = getModel();
        float bodyYaw = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);

        ps.m_85836_();
        ps.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        // flip XY + 下移到 entity 中心
        ps.m_85841_(-1.0F, -1.0F, 1.0F);
        // The extra 0.001 beyond 1.5 is part of the move to the entity centre named in the comment
        // above.
        ps.m_252880_(0.0F, -1.501F, 0.0F);
        ps.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        // The time here comes from the entity's f_19797_ plus partialTicks, whereas render uses
        // the ageInTicks it is given.
        renderOrbit(cubeModel, ps, buf, light, entity.f_19797_ + partialTicks);
        ps.m_85849_();
    }

    /** 公转逻辑（两个入口共用） */
    private static void renderOrbit(NightCubeModel<?> model, PoseStack ps,
                                    MultiBufferSource buf, int light, float time) {
        // 1. 公转到位：Y 轴转 + 水平/Y 偏移
        ps.m_252781_(Axis.f_252436_.m_252961_(time * ORBIT_SPEED));
        // The rotation comes before the translation, so the offset is carried around a circle of
        // radius ORBIT_RADIUS. In the reverse order the cube would stay at one fixed spot.
        ps.m_252880_(-ORBIT_RADIUS, Y_OFFSET, Z_OFFSET);

        // 2. 自转 + 倾斜
        ps.m_252781_(Axis.f_252436_.m_252961_(time * SELF_ROT_SPEED));
        // The tilt follows the spin, so the tilted axis rotates along with the cube.
        ps.m_252781_(Axis.f_252529_.m_252977_(TILT_X));

        // 3. 缩放
        ps.m_85841_(SCALE, SCALE, SCALE);

        // 4. 渲染 3 层（body / glow 用模型渲染类型，outline 用发光类型，glow 与 outline 全亮）
        model.renderBody(ps, buf.m_6299_(model.m_103119_(BASE_TEX)),
                light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        model.renderBody(ps, buf.m_6299_(model.m_103119_(GLOW_TEX)),
                15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        model.renderOutline(ps, buf.m_6299_(ModRenderTypes.glowEyesLequal(OUTLINE_TEX)),
                15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
