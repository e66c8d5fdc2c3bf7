package com.renvivel.goeticlegacy.mixin.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin accessor to read and swap the RenderBuffers field on the Minecraft client instance.
 */
@Mixin(Minecraft.class)
public interface MinecraftRenderBuffersAccessor {

    @Accessor("renderBuffers")
    RenderBuffers goeticlegacy$getRenderBuffers();

    @Mutable
    @Accessor("renderBuffers")
    void goeticlegacy$setRenderBuffers(RenderBuffers renderBuffers);
}
