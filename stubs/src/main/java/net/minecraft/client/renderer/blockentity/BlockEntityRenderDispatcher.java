// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (host/library type; only what the mod uses).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.HitResult;

/** The renderer of each block entity type, and the level/camera the frame is drawn for. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new ConcurrentHashMap<>();
    public Level f_112248_;
    public Camera f_112249_;
    public HitResult f_112250_;

    /**
     * Host: the resource reload's part: a renderer of each block entity type from the providers given (those mods
     * registered on Forge's RegisterRenderers), built with the client's models and renderers.
     */
    public void reload(Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers) {
        Minecraft minecraft = Minecraft.m_91087_();
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(this,
                minecraft.blockRenderer, minecraft.itemRenderer, minecraft.entityRenderDispatcher,
                minecraft.entityModels, minecraft.font);
        providers.forEach((type, provider) -> renderers.put(type, provider.m_173570_(context)));
    }

    public void m_173564_(Level level, Camera camera, HitResult cameraHitResult) {
        this.f_112248_ = level;
        this.f_112249_ = camera;
        this.f_112250_ = cameraHitResult;
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
    }

    /**
     * Draws the block entity (the pose at its block) by its renderer, if it has one, it is in a level and the
     * renderer draws it from the camera, in the level's light at its block.
     */
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack poseStack,
                                                  MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = m_112265_(blockEntity);
        if (renderer == null || !blockEntity.m_58898_() || !renderer.m_142756_(blockEntity, f_112249_.m_90583_())) {
            return;
        }
        renderer.m_6922_(blockEntity, partialTick, poseStack, buffers,
                LevelRenderer.m_109541_(blockEntity.m_58904_(), blockEntity.m_58899_()), OverlayTexture.f_118083_);
    }
}
