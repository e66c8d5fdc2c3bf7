/*
 * Makes a statue follow its player owner after CallFocus or TroopFocus summons it. The wrapper
 * runs the original moveDownToGround first and only then looks up a statue for the moved entity,
 * so the follow order is given from the entity's settled position.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.magic.CallFocus;
import com.Polarice3.Goety.common.items.magic.TroopFocus;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueWandControl;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({CallFocus.class, TroopFocus.class})
public abstract class StatueCallFocusMixin {
    // The handler is static because call is static in both focus classes. require = 2 makes the
    // mixin fail when fewer than two moveDownToGround calls match.
    @WrapOperation(
            method = "call",
            at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/utils/MobUtil;moveDownToGround(Lnet/minecraft/world/entity/Entity;)V"),
            remap = false,
            require = 2
    )
    private static void statue$afterSuccessfulCall(Entity moved, Operation<Void> original) {
        original.call(moved);
        StatueEntity statue = StatueWandControl.statue(moved);
        // No follow order is given unless a statue is found, its true owner is a Player, and both
        // entities return the same m_9236_() object.
        if (!moved.m_213877_()
                && statue != null
                && statue.m_6084_()
                && statue.getTrueOwner() instanceof Player owner
                && owner.m_9236_() == moved.m_9236_()) {
            statue.followPlayer();
        }
    }
}
