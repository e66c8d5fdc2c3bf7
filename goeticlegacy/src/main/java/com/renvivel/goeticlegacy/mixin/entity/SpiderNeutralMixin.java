/*
 * Keeps a spider from taking a player as its target when the player has the spider specimen book
 * and the spider's m_21233_ is no more than the player's scaled by the configured neutral
 * threshold.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.book.SpiderSpecimenBookItem;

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
        // Runs for every Mob, so non-spiders return at once; a null target fails the Player check
        // and is set normally.
        if (!((Object) this instanceof Spider)) return;
        if (!(target instanceof Player player)) return;
        if (!SpiderSpecimenBookItem.hasSpiderBook(player)) return;

        double threshold = Config.SPIDER_SPECIMEN_BOOK.neutralHealthThreshold.get();
        if (((Spider) (Object) this).m_21233_() > player.m_21233_() * threshold) return;

        ci.cancel();
    }
}
