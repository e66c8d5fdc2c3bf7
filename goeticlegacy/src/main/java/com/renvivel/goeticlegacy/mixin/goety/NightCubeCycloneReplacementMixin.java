/*
 * Lets NightCubeSummonUtil decide how the entity that fakeRemove adds is spawned for Cyclone and
 * Fire Tornado, and keeps a night-cube summon in the world when that add fails. The wrap around
 * addFreshEntity records its result in a per-instance flag, and the inject at remove() reads that
 * flag.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.Cyclone;
import com.Polarice3.Goety.common.entities.projectiles.FireTornado;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the entity that {@code fakeRemove} adds to {@link NightCubeSummonUtil}. Cyclone and Fire
 * Tornado share the same {@code fakeRemove} shape, so both use this replacement handoff.
 */
@Mixin({Cyclone.class, FireTornado.class})
public abstract class NightCubeCycloneReplacementMixin {
    // Only the wrap writes this flag, so the remove() check sees this call's result only if
    // addFreshEntity ran earlier in the same fakeRemove. Before any add it is false.
    @Unique
    private boolean nightcube$replacementAdded;

    @WrapOperation(method = "fakeRemove", remap = false, at = @At(
            value = "INVOKE",
            remap = true,
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean nightcube$replace(Level level, Entity next, Operation<Boolean> original) {
        // The original add is passed as a callback, so whether it runs is up to replace. Its
        // boolean is both stored and returned to fakeRemove.
        nightcube$replacementAdded = NightCubeSummonUtil.replace((Entity) (Object) this, next,
                () -> original.call(level, next));
        return nightcube$replacementAdded;
    }

    @Inject(method = "fakeRemove", remap = false, cancellable = true, at = {
            @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/entities/projectiles/Cyclone;remove()V", remap = false),
            @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/entities/projectiles/FireTornado;remove()V", remap = false)
    })
    private void nightcube$keepOriginalOnFailure(double x, double y, double z, CallbackInfo ci) {
        if (!nightcube$replacementAdded && NightCubeSummonUtil.isNightCubeSummoned((Entity) (Object) this)) {
            // Exits fakeRemove before remove(), so a night-cube summon whose replacement failed
            // stays. Every other case is removed as usual.
            ci.cancel();
        }
    }
}
