package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin accessor to swap the main RenderTarget field on the Minecraft client instance.
 */
@Mixin(Minecraft.class)
public interface MinecraftRenderTargetAccessor {

    @Accessor("mainRenderTarget")
    @Mutable
    void goeticlegacy$setMainRenderTarget(RenderTarget renderTarget);
}
