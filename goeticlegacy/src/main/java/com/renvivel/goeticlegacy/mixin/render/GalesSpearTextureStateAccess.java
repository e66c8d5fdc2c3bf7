/*
 * Invoker for cutoutTexture on EmptyTextureStateShard, returning an Optional texture location. It
 * is the final link from a composite render type's state down to a texture.
 */
package com.renvivel.goeticlegacy.mixin.render;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface GalesSpearTextureStateAccess {
    @Invoker("cutoutTexture")
    Optional<ResourceLocation> goeticlegacy$echoLocation();
}
