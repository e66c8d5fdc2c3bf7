/*
 * Stops Goety's BurrowingLaserRenderer.renderLaser before it draws anything, for selected casters.
 * The check runs on each call, so the choice can change from frame to frame.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.Polarice3.Goety.client.render.BurrowingLaserRenderer;
import com.renvivel.goeticlegacy.client.visual.beam.BurrowingRayAdapter;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Goety's laser render for casters designated by
 * {@link BurrowingRayAdapter#replaces} when gfbs_gltf is loaded. Other casters
 * render through Goety.
 */
@Mixin(BurrowingLaserRenderer.class)
public abstract class BurrowingLaserRendererMixin {
    /**
     * remap is false because renderLaser belongs to Goety's class, not to Minecraft, so its name
     * is used as written.
     */
    @Inject(method = "renderLaser", at = @At("HEAD"), cancellable = true, remap = false)
    private static void goeticlegacy$replace(
        RenderLevelStageEvent event, Player caster, float partialTick, CallbackInfo ci
    ) {
        // The && order means BurrowingRayAdapter.replaces is consulted only when gfbs_gltf is
        // loaded. Otherwise Goety always renders.
        if (ModList.get().isLoaded("gfbs_gltf") && BurrowingRayAdapter.replaces(caster)) {
            ci.cancel();
        }
    }
}
