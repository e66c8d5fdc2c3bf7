/*
 * Exposes the fixedBuffers map of MultiBufferSource.BufferSource through a getter and a setter.
 * @Mutable lets the setter replace the field even though it is final.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiBufferSource.BufferSource.class)
public interface VoidGlintBufferAccessor {
    @Accessor("fixedBuffers")
    Map<RenderType, BufferBuilder> goeticlegacy$fixedBuffers();

    @Mutable
    @Accessor("fixedBuffers")
    void goeticlegacy$fixedBuffers(Map<RenderType, BufferBuilder> buffers);
}
