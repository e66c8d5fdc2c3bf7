/*
 * Surrounds vanilla humanoid animation setup with the speech pose. The pose first restores the
 * model parts, then vanilla poses them, and then the speech pose is laid on top.
 */
package com.renvivel.goeticlegacy.mixin.book;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.client.book.GodfatherSpeechPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Restores the speech pose before vanilla humanoid setup and applies it afterwards. */
@Mixin(HumanoidModel.class)
public abstract class GodfatherSpeechHumanoidMixin<T extends LivingEntity> {

    /**
     * One pose object per model instance, reused across every setupAnim call on that model.
     */
    @Unique
    private final GodfatherSpeechPose goeticlegacy$speechPose =
            new GodfatherSpeechPose();

    @WrapMethod(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V")
    private void goeticlegacy$speech(T entity, float walking, float amount,
                                     float ageInTicks, float yaw, float pitch,
                                     Operation<Void> original) {
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        // Restore runs before vanilla so vanilla works from the restored parts. Apply runs after
        // it so the speech pose wins over vanilla's result.
        goeticlegacy$speechPose.restore(model);
        original.call(entity, walking, amount, ageInTicks, yaw, pitch);
        goeticlegacy$speechPose.apply(model, entity, ageInTicks);
    }
}
