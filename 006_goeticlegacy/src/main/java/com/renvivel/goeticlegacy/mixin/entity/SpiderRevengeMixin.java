/*
 * Stops a spider from recording a player as its last attacker when that player has the spider
 * specimen book and the spider's m_21233_ is no higher than the player's scaled by the configured
 * neutral threshold.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.book.SpiderSpecimenBookItem;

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
        // The injection runs for every LivingEntity, so non-spiders leave at once, and a null
        // attacker fails the Player test.
        if (!(self instanceof Spider)) return;
        if (!(attacker instanceof Player player)) return;
        if (!SpiderSpecimenBookItem.hasSpiderBook(player)) return;

        // Example: with threshold 0.5 and a player value of 20, the limit is 10; a spider at 16
        // keeps vanilla behaviour, and a spider at 8 cancels the call.
        double threshold = Config.SPIDER_SPECIMEN_BOOK.neutralHealthThreshold.get();
        if (self.m_21233_() > player.m_21233_() * threshold) return;

        ci.cancel();
    }
}
