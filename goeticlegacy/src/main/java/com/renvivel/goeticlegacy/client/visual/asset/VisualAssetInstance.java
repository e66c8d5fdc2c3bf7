package com.renvivel.goeticlegacy.client.visual.asset;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.animation.VisualAnimationController;
import com.renvivel.goeticlegacy.client.visual.node.VisualNodeHandle;
import com.renvivel.goeticlegacy.client.visual.render.VisualRenderOptions;
import com.renvivel.goeticlegacy.client.visual.render.VisualWorldRenderContext;

import net.minecraft.resources.ResourceLocation;

/** Mutable render-owned source pose state. Close it to clear its private overrides and release the instance. */
public interface VisualAssetInstance extends AutoCloseable {
    ResourceLocation assetId();
    VisualNodeHandle requireNodePath(String path);
    VisualAnimationController animations();
    VisualRenderOptions renderOptions();
    /**
     * Renders with no world context, so no projection, frustum or camera position reach the
     * backend; use renderWorld when the backend should handle visibility and culling.
     */
    void render(PoseStack pose, int packedLight, int packedOverlay);
    /** GFBS owns visibility and batch culling; other backends may ignore the world context. */
    void renderWorld(PoseStack pose, int packedLight, int packedOverlay, VisualWorldRenderContext context);
    @Override void close();
}
