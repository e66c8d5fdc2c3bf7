/*
 * Turns on the spectator flag passed to LevelRenderer.setupRender when an authorized shadow
 * projection has the camera inside a block, so setupRender treats the view as a spectator's. A
 * flag that is already true is kept as it is.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.renvivel.goeticlegacy.common.item.book.VizierShadowProjection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(LevelRenderer.class)
public abstract class VizierShadowSpectatorVisibilityMixin {
    /**
     * The argument at index 3 is the setupRender spectator boolean. With require = 1, applying the
     * mixin fails if that call cannot be found, rather than the hook being silently dropped.
     */
    @ModifyArg(method = "renderLevel",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;setupRender(Lnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/culling/Frustum;ZZ)V"),
            index = 3,
            require = 1)
    private boolean goeticlegacy$shadowSpectatorVisibility(boolean spectator) {
        Minecraft minecraft = Minecraft.m_91087_();
        return spectator || goeticlegacy$authorizedInsideSolid(minecraft);
    }

    /**
     * Returns false when the player or the level is null, or when VizierShadowProjection does not
     * authorize the player. Only after those checks is the block state at the camera's block
     * position tested against the level and that position.
     */
    private static boolean goeticlegacy$authorizedInsideSolid(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !VizierShadowProjection.authorized(minecraft.f_91074_)) {
            return false;
        }
        BlockPos cameraPos = minecraft.f_91063_.m_109153_().m_90588_();
        return minecraft.f_91073_.m_8055_(cameraPos).m_60804_(minecraft.f_91073_, cameraPos);
    }
}
