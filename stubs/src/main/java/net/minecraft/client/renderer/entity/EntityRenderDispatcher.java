// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.joml.Quaternionf;

/** The renderer of each entity type; render places the entity and calls its renderer. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new ConcurrentHashMap<>();
    private Level level;
    private Camera camera;
    private Entity crosshairPickEntity;
    private boolean shouldRenderShadow = true;

    public void register(EntityType<?> type, EntityRenderer<?> renderer) {
        renderers.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity, R extends EntityRenderer<? super T>> R m_114382_(T entity) {
        return (R) renderers.get(entity.m_6095_());
    }

    /** The camera's rotation, for billboards that face the camera. */
    public Quaternionf m_253208_() {
        return camera == null ? new Quaternionf() : camera.m_253121_();
    }

    public void m_114408_(Level level, Camera camera, Entity crosshairPickEntity) {
        this.level = level;
        this.camera = camera;
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public void m_114468_(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float rotationYaw,
                                             float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                                             int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, rotationYaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }
}
