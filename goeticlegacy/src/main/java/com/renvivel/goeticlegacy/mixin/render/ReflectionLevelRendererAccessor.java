/*
 * Opens private LevelRenderer state to mod code: the render buffers and the transparency chain can
 * be read and replaced, while the visible chunk list, view area and next full update time are read
 * only.
 */
package com.renvivel.goeticlegacy.mixin.render;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor interface to read/write private fields from LevelRenderer.
 */
@Mixin(LevelRenderer.class)
public interface ReflectionLevelRendererAccessor {

    @Accessor("renderBuffers")
    RenderBuffers goeticlegacy$getRenderBuffers();

    @Mutable
    @Accessor("renderBuffers")
    void goeticlegacy$setRenderBuffers(RenderBuffers renderBuffers);

    /**
     * The getter may return null, and the setter below accepts null.
     */
    @Accessor("transparencyChain")
    @Nullable
    PostChain goeticlegacy$getTransparencyChain();

    @Accessor("transparencyChain")
    void goeticlegacy$setTransparencyChain(@Nullable PostChain chain);

    @Accessor("renderChunksInFrustum")
    ObjectArrayList<?> goeticlegacy$getRenderChunksInFrustum();

    @Accessor("viewArea")
    ViewArea goeticlegacy$getViewArea();

    /**
     * The AtomicLong itself is returned, so callers can change the time in place without a setter.
     */
    @Accessor("nextFullUpdateMillis")
    AtomicLong goeticlegacy$getNextFullUpdateMillis();
}
