/*
 * Multiplies an illager servant's training speed by a configured factor when its owner is a player
 * holding the Vizier book, or has it stored in the night cube.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractIllagerServant.class)
public class IllagerTrainSpeedMixin {
    /**
     * 主人持有维齐尔之书（参考 {@link InventoryQueryUtils}）或其在枢密库立方中时，
     * 将训练速度乘以配置因子。
     */
    @Inject(method = "trainSpeed", at = @At("RETURN"), cancellable = true, remap = false)
    private void goeticlegacy$boostTrainSpeed(EntityType<?extends Mob> entityType, CallbackInfoReturnable<Integer> cir) {
        AbstractIllagerServant self = (AbstractIllagerServant) (Object) this;
        if (self.getTrueOwner() instanceof Player owner) {
            if (InventoryQueryUtils.hasBook(owner, ModItems.VIZIER_BOOK.get())
                    || InventoryQueryUtils.hasItemInNightCube(owner, BuiltInRegistries.f_257033_.m_7981_(ModItems.VIZIER_BOOK.get()))) {
                int multiplier = Config.VIZIER_BOOK.trainSpeedMultiplier.get();
                cir.setReturnValue(cir.getReturnValue() * multiplier);
            }
        }
    }
}
