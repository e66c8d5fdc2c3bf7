/*
 * Cancels LivingEntity.setLastHurtByMob at its head when a Spider is hit by a player for whom
 * SpiderSpecimenBookItem.hasSpiderBook is true, so that player is not recorded as the spider's
 * last attacker.
 */
package com.renvivel.goeticlegacy.mixin;

import com.renvivel.goeticlegacy.content.item.book.SpiderSpecimenBookItem;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class SpiderRevengeMixin {

    @Inject(method = "setLastHurtByMob", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$preventSpiderRevenge(@Nullable LivingEntity attacker, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The method runs for every living entity, so anything other than a spider returns before
        // the book check.
        if (!((Object) self instanceof Spider)) return;

        // A null attacker fails the instanceof test, so resets of the last attacker still go
        // through.
        if (attacker instanceof Player player && SpiderSpecimenBookItem.hasSpiderBook(player)) {
            ci.cancel();
        }
    }
}
