/*
 * Short-circuits Iris's getCurrentDimension to report the overworld when the client sky option is
 * on and the location read from the client's level is goeticlegacy with path personal_court or
 * mind_court; every other case falls through to Iris's own result.
 */
package com.renvivel.goeticlegacy.mixin.sky;

import com.renvivel.goeticlegacy.client.personalcourt.ClientSkyConfig;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.DimensionId;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Iris.class, remap = false)
public abstract class IrisDimensionCompatMixin {
    @Inject(method = "getCurrentDimension", at = @At("HEAD"), cancellable = true, require = 0)
    private static void goeticLegacy$fakeOverworld(CallbackInfoReturnable<NamespacedId> cir) {
        // With the option off, Iris always keeps its own answer.
        if (!ClientSkyConfig.oculusSky()) return;

        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded there is no location to check, so the hook does nothing.
        if (mc.f_91073_ == null) return;

        ResourceLocation dim = mc.f_91073_.m_46472_().m_135782_();
        if (!"goeticlegacy".equals(dim.m_135827_())) return;

        String path = dim.m_135815_();
        if ("personal_court".equals(path) || "mind_court".equals(path)) {
            cir.setReturnValue(DimensionId.OVERWORLD);
        }
    }
}
