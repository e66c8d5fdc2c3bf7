// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Draws a living entity with its model and layers, between Forge's RenderLivingEvent.Pre (cancelled: not
 * drawn) and Post: turns it to its body rotation, flips it into model space, poses the model for the walk
 * and look, then draws the model and each layer.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = Lists.newArrayList();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    @SuppressWarnings("unchecked")
    public final boolean m_115326_(RenderLayer<?, ?> layer) {
        return f_115291_.add((RenderLayer<T, M>) layer);
    }

    /** Host: the layers, in the order they are drawn. */
    public List<RenderLayer<T, M>> getLayers() {
        return f_115291_;
    }

    /** Packed overlay coordinates: the white flash amount, and red while hurt or dying. */
    public static int m_115338_(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.pack((int) (whiteOverlayProgress * 15.0F), entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                        int packedLight) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, poseStack, buffers,
                packedLight))) {
            return;
        }
        poseStack.m_85836_();
        float bodyRot = entity.f_20884_ + (entity.f_20883_ - entity.f_20884_) * partialTick;
        float headYaw = entity.f_20886_ + (entity.f_20885_ - entity.f_20886_) * partialTick - bodyRot;
        float ageInTicks = entity.f_19797_ + partialTick;
        m_7523_(entity, poseStack, ageInTicks, bodyRot, partialTick);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, poseStack, partialTick);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        // Limb swing and its amount are passed as zero here, so models are never posed for
        // walking, unlike vanilla, which derives them from the entity's walk animation.
        f_115290_.m_6839_(entity, 0.0F, 0.0F, partialTick);
        f_115290_.m_6973_(entity, 0.0F, 0.0F, ageInTicks, headYaw, entity.m_146909_());
        boolean bodyVisible = !entity.m_20145_();
        RenderType type = m_7225_(entity, bodyVisible, false, false);
        if (type != null) {
            f_115290_.m_7695_(poseStack, buffers.m_6299_(type), packedLight,
                    m_115338_(entity, m_6931_(entity, partialTick)),
                    1.0F, 1.0F, 1.0F, 1.0F);
        }
        for (RenderLayer<T, M> layer : f_115291_) {
            layer.m_6494_(poseStack, buffers, packedLight, entity, 0.0F, 0.0F, partialTick, ageInTicks, headYaw,
                    entity.m_146909_());
        }
        poseStack.m_85849_();
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, poseStack, buffers,
                packedLight));
    }

    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // The translucent and glowing flags are ignored here, while vanilla gives a translucent
        // type or an outline type for them.
        return bodyVisible ? f_115290_.m_103119_(m_5478_(entity)) : null;
    }

    protected void m_7523_(T entity, PoseStack poseStack, float ageInTicks, float bodyRot, float partialTick) {
        // Only the body turn is applied here, while vanilla also tips a dying entity over and
        // turns sleeping ones.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
    }

    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {
    }

    protected float m_6441_(T entity) {
        return 90.0F;
    }

    protected float m_6931_(T entity, float partialTick) {
        return 0.0F;
    }
}
