package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor interface to read private fields from LevelRenderer
 * without resorting to reflection.
 */
@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {

    /**
     * The field name is taken from the getter name, so renaming this method changes which field it
     * targets.
     */
    @Accessor
    VertexBuffer getSkyBuffer();

    @Accessor
    int getTicks();
}
