package com.renvivel.goeticlegacy.mixin.sky;

import com.renvivel.goeticlegacy.client.personalcourt.ClientSkyConfig;

import net.irisshaders.iris.shaderpack.DimensionId;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Compatibility: with an Oculus/Iris shaderpack active, our personal/mind
 * courts are reported to Iris as {@link DimensionId#OVERWORLD} by
 * short-circuiting {@code getCurrentDimension()}, so shaderpacks take their
 * overworld branch in the courts.
 *
 * <p>{@code require = 0} so a missing target method does not fail.</p>
 */
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public abstract class IrisDimensionCompatMixin
{
    /**
     * Static because the target is static; outside the courts the callback returns without setting
     * a value, so Iris computes the dimension as usual.
     */
    @Inject(method = "getCurrentDimension", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void goeticLegacy$fakeOverworld(
            CallbackInfoReturnable<NamespacedId> cir)
    {
        // Config gate (see ClientSkyConfig.oculusSky).
        if (!ClientSkyConfig.oculusSky()) return;
        // Only our courts are forced to overworld.
        Minecraft mc = Minecraft.m_91087_();
        // No level is loaded on the title screen or while joining, and Iris may still ask for the
        // dimension then.
        if (mc.f_91073_ == null) return;
        ResourceLocation dim = mc.f_91073_.m_46472_().m_135782_();
        if (!"goeticlegacy".equals(dim.m_135827_())) return;
        if ("personal_court".equals(dim.m_135815_())
            || "mind_court".equals(dim.m_135815_()))
        {
            // Only the two court paths are overridden; any other goeticlegacy dimension is left to
            // Iris.
            cir.setReturnValue(DimensionId.OVERWORLD);
        }
    }
}
