// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Draws one kind of entity; the base draws nothing of its own. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;
    private final Font font;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    /**
     * Whether the entity is drawn from the camera: near enough for it (the entity's own rule), and its culling
     * box, half a block larger, in the frustum unless it is never culled.
     */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.m_6000_(camX, camY, camZ)) {
            return false;
        }
        return entity.f_19811_ || frustum.m_113029_(entity.m_6921_().m_82400_(0.5D));
    }

    public Vec3 m_7860_(T entity, float partialTick) {
        return Vec3.f_82478_;
    }

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                        int packedLight) {
    }

    public abstract ResourceLocation m_5478_(T entity);

    /** The packed light the entity is drawn in: the level's at its place, with the block light this renderer gives it. */
    public final int m_114505_(T entity, float partialTick) {
        BlockPos pos = BlockPos.m_274446_(entity.m_20318_(partialTick));
        return LevelRenderer.m_109541_(entity.m_9236_(), pos) & 0xFFFF0000 | m_6086_(entity, pos) << 4;
    }

    /** The block light at the entity: the level's. */
    protected int m_6086_(T entity, BlockPos pos) {
        return LevelRenderer.m_109541_(entity.m_9236_(), pos) >> 4 & 15;
    }
}
