// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (host/library type; only what the mod uses).
package net.minecraft.client.renderer.blockentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Camera;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.HitResult;

/** The renderer of each block entity type, and the level/camera the frame is drawn for. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new ConcurrentHashMap<>();
    public Level f_112248_;
    public Camera f_112249_;
    public HitResult f_112250_;

    public void register(BlockEntityType<?> type, BlockEntityRenderer<?> renderer) {
        renderers.put(type, renderer);
    }

    public void m_173564_(Level level, Camera camera, HitResult cameraHitResult) {
        this.f_112248_ = level;
        this.f_112249_ = camera;
        this.f_112250_ = cameraHitResult;
    }
}
