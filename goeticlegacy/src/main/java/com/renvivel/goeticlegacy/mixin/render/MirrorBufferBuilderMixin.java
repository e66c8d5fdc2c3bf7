/*
 * Makes every BufferBuilder a MirrorCaptureBuffers.Allocation. Each instance registers itself with
 * MirrorCaptureBuffers when constructed, and it exposes its backing ByteBuffer's capacity and a
 * way to free that storage.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.client.megastructure.MirrorCaptureBuffers;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BufferBuilder.class)
abstract class MirrorBufferBuilderMixin implements MirrorCaptureBuffers.Allocation {
    /**
     * The backing buffer, read and replaced here; null means no storage is held.
     */
    @Shadow
    private ByteBuffer f_85648_;

    // Registers every newly constructed builder with the mirror capture tracker.
    @Inject(method = "<init>", at = @At("RETURN"))
    private void goeticlegacy$trackMirrorBuilder(int initialCapacity, CallbackInfo callback) {
        MirrorCaptureBuffers.track(this);
    }

    @Override
    public int goeticlegacy$mirrorCapacity() {
        // Capacity in bytes, or 0 when the buffer is null.
        return f_85648_ == null ? 0 : f_85648_.capacity();
    }

    // Frees the builder's direct storage and returns the capacity that was released.
    @Override
    public int goeticlegacy$freeMirrorStorage() {
        if (f_85648_ == null) {
            return 0;
        }
        int capacity = f_85648_.capacity();
        // The native memory at the buffer's address is released through LWJGL's allocator.
        MemoryUtil.getAllocator(false).free(MemoryUtil.memAddress0(f_85648_));
        // Clearing the field makes a second call return 0 instead of freeing the same address
        // again, and makes later capacity reads report 0.
        f_85648_ = null;
        return capacity;
    }
}
