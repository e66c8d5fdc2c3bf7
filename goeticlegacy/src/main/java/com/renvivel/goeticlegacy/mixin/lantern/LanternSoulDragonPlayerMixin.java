/*
 * Adds a synced dragon-form boolean to every player and lets a player in that form start fall
 * flying even when the elytra check fails. The accessor is registered once for Player, entered
 * with false when the player's synced data is defined, and read and written through
 * LanternSoulDragonState. The wrapped check in tryToStartFallFlying consults it.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulDragonState;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class LanternSoulDragonPlayerMixin implements LanternSoulDragonState {

    @Unique
    private static final EntityDataAccessor<Boolean> GOETICLEGACY$DRAGON =
            SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135035_);

    /**
     * Runs at the end of defineSynchedData and adds the entry with false, so a new player starts
     * outside dragon form.
     */
    @Inject(method = "defineSynchedData", at = @At("RETURN"), require = 1)
    private void goeticlegacy$defineDragon(CallbackInfo ci) {
        ((Player) (Object) this).m_20088_().m_135372_(GOETICLEGACY$DRAGON, false);
    }

    @Override
    public boolean goeticlegacy$dragonForm() {
        return ((Player) (Object) this).m_20088_().m_135370_(GOETICLEGACY$DRAGON);
    }

    @Override
    public void goeticlegacy$dragonForm(boolean value) {
        ((Player) (Object) this).m_20088_().m_135381_(GOETICLEGACY$DRAGON, value);
    }

    @WrapOperation(
            method = "tryToStartFallFlying",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;canElytraFly(Lnet/minecraft/world/entity/LivingEntity;)Z",
                    remap = false
            ),
            require = 1,
            allow = 1
    )
    private boolean goeticlegacy$start(ItemStack stack, LivingEntity entity, Operation<Boolean> original) {
        // If the item check already passes, active is not called; otherwise dragon form alone is
        // enough to start flying.
        return original.call(stack, entity) || LanternSoulDragonState.active(entity);
    }
}
