/*
 * Accessor for the state field of RenderType$CompositeRenderType, which is targeted by its binary
 * name string. It is the first link, yielding the CompositeState that the textureState accessor
 * reads.
 */
package com.renvivel.goeticlegacy.mixin.render;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public interface GalesSpearCompositeTypeAccess {
    @Accessor("state")
    RenderType.CompositeState goeticlegacy$echoState();
}
