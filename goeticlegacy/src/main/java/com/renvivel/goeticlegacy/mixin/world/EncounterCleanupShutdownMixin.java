/*
 * Hooks the very start of MinecraftServer.stopServer and tells PrefabJobRuntime the server is
 * stopping, so its work runs before any of stopServer's own shutdown steps.
 */
package com.renvivel.goeticlegacy.mixin.world;

import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class EncounterCleanupShutdownMixin {
    /**
     * The injection at HEAD never cancels the callback, so the normal shutdown continues unchanged
     * after PrefabJobRuntime.stopping returns.
     */
    @Inject(method = "stopServer", at = @At("HEAD"))
    private void goeticlegacy$drainEncounterCleanupBeforeWorldSave(CallbackInfo callback) {
        PrefabJobRuntime.stopping((MinecraftServer)(Object)this);
    }
}
