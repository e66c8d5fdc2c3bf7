/*
 * Replaces the body of each target class's onLoadComplete with a wrapper. The wrapper hands the
 * original call to EnigmaticBrewingRegistration.run as a lambda.
 */
package com.renvivel.goeticlegacy.mixin.enigmatic;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticBrewingRegistration;

import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/// Runs the `onLoadComplete` handlers of Enigmatic Legacy and EnigmaticAddons
/// through {@link EnigmaticBrewingRegistration} so their registration work
/// does not run concurrently.
@Pseudo
@Mixin(
    targets = {
        "com.aizistral.enigmaticlegacy.EnigmaticLegacy",
        "auviotre.enigmatic.addon.EnigmaticAddons"
    },
    remap = false
)
public abstract class EnigmaticLoadCompleteMixin {

    // require = 1 makes Mixin report a failure when this wrapper cannot be applied to a target
    // method with that descriptor.
    @WrapMethod(
        method = "onLoadComplete(Lnet/minecraftforge/fml/event/lifecycle/FMLLoadCompleteEvent;)V",
        require = 1
    )
    private void goeticlegacy$serializeEnigmaticRegistration(FMLLoadCompleteEvent event, Operation<Void> original) {
        // The mod's own handler runs unchanged, at whatever point run invokes the lambda.
        EnigmaticBrewingRegistration.run(() -> original.call(event));
    }
}
