/*
 * Cancels Mob.setTarget at its head when the mob is a Spider and the new target is a player for
 * whom SpiderSpecimenBookItem.hasSpiderBook is true, so the spider keeps whatever target it had
 * before.
 */
package com.renvivel.goeticlegacy.mixin;

import com.renvivel.goeticlegacy.content.item.book.SpiderSpecimenBookItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public class SpiderNeutralMixin {

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$preventSpiderTargetingPlayer(LivingEntity target, CallbackInfo ci) {
        // The mixin applies to every Mob, so non-spiders leave at once.
        if (!((Object) this instanceof Spider)) return;
        // A null target fails the instanceof test, so clearing a target is never blocked.
        if (target instanceof Player player && SpiderSpecimenBookItem.hasSpiderBook(player)) {
            ci.cancel();
        }
    }
}
