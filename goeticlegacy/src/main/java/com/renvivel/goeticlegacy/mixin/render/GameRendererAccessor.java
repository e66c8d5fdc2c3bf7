/*
 * Exposes GameRenderer's private getFov, called on a GameRenderer cast to this interface with a
 * camera, partial ticks and whether the FOV setting applies.
 */
package com.renvivel.goeticlegacy.mixin.render;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for GameRenderer's private getFov method.
 */
@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Invoker("getFov")
    double goeticlegacy$getFov(Camera camera, float partialTicks, boolean useFovSetting);
}
