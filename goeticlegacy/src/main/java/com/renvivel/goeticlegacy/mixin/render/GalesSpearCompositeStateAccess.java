/*
 * Accessor for the textureState field of RenderType.CompositeState, typed as an
 * EmptyTextureStateShard. It is the middle link from a composite render type, to its state, to its
 * texture shard.
 */
package com.renvivel.goeticlegacy.mixin.render;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface GalesSpearCompositeStateAccess {
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard goeticlegacy$echoTexture();
}
