/*
 * Tags the banner that a raider servant builds for its leader, but only when that servant is a
 * phylactery projection, so ProjectionInventoryPolicy can later recognise the item as one made for
 * a projection.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.ally.illager.raider.RaiderServant;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.ProjectionInventoryPolicy;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RaiderServant.class)
public abstract class ProjectionBannerMixin {

    @Inject(method = "getLeaderBannerInstance", at = @At("RETURN"), remap = false, require = 1)
    private void phylactery$markManufacturedBanner(CallbackInfoReturnable<ItemStack> cir) {
        if (PhylacteryItem.isProjectionEntity(((RaiderServant) (Object) this))) {
            // This runs at each return of getLeaderBannerInstance and marks the stack being
            // returned, so the caller gets the item already marked; require = 1 makes loading fail
            // if the target method is not found.
            ProjectionInventoryPolicy.mark(cir.getReturnValue());
        }
    }
}
