/*
 * Adds weapon action posing to HumanoidModel and exposes it through GalesWakePosedModel. Each
 * setupAnim call restores the model through this instance's WeaponActionModelPose, then lets
 * vanilla pose the parts, then applies the weapon pose at the tail using the entity and age.
 * Separately, setupAttackAnimation is cancelled for entities where suppressVanillaSwing holds, so
 * vanilla's attack swing is skipped for them.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.renvivel.goeticlegacy.client.visual.action.WeaponActionModelPose;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakePosedModel;

import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class WeaponActionHumanoidMixin<T extends LivingEntity>
        implements GalesWakePosedModel {
    /**
     * There is one pose object per model instance, shared by restore, apply and the Gales Wake
     * query.
     */
    @Unique
    private final WeaponActionModelPose goeticlegacy$weaponPose =
            new WeaponActionModelPose();

    /**
     * Answers for the given player UUID from this model's pose object.
     */
    @Override
    public boolean goeticlegacy$hasGalesWakePose(UUID player) {
        return goeticlegacy$weaponPose.hasGalesWakePose(player);
    }

    /**
     * This head injection runs before vanilla posing, so restore acts on the parts as the previous
     * call left them.
     */
    @Inject(method = "setupAnim", at = @At("HEAD"))
    private void goeticlegacy$restore(T entity, float limbSwing, float limbSwingAmount,
            float age, float headYaw, float headPitch, CallbackInfo ci) {
        goeticlegacy$weaponPose.restore((HumanoidModel<?>) (Object) this);
    }

    @Inject(method = "setupAttackAnimation", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$swing(T entity, float attackTime, CallbackInfo ci) {
        if (WeaponActionModelPose.suppressVanillaSwing(entity)) ci.cancel();
    }

    /**
     * This tail injection runs after vanilla has set the parts, so vanilla does not overwrite the
     * weapon pose within this call.
     */
    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void goeticlegacy$pose(T entity, float limbSwing, float limbSwingAmount,
            float age, float headYaw, float headPitch, CallbackInfo ci) {
        goeticlegacy$weaponPose.apply(
                (HumanoidModel<?>) (Object) this, entity, age);
    }
}
