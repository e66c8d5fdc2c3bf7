/*
 * For mother Scatter Mines, cancels Goety's redstone mine load sound and plays two sounds at the
 * mine's position instead. All other entities keep Goety's sound.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.ScatterMine;
import com.Polarice3.Goety.utils.SoundUtil;
import com.renvivel.goeticlegacy.common.axis.AxisScatterCarrier;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives mother Scatter Mines their own load sounds in place of Goety's redstone mine sound. Keyed
 * by the synced mother marker, so every other mine keeps Goety's sound.
 */
@Mixin(SoundUtil.class)
public abstract class SoundUtilMixin {
    @Inject(method = "playRedstoneMineLoad", at = @At("HEAD"), cancellable = true, remap = false)
    private static void axis$amethystLoad(Entity entity, CallbackInfo ci) {
        // The cast holds because ScatterMineMixin adds AxisScatterCarrier to ScatterMine, and this
        // reads its synced mother flag.
        if (!(entity instanceof ScatterMine mine) || !((AxisScatterCarrier) mine).axis$isScatterMother()) return;
        // When m_20067_ is true, this returns before cancelling and leaves the call to Goety.
        if (mine.m_20067_()) return;
        ci.cancel();
        Level level = mine.m_9236_();
        // Pitch is 1.0 plus 0.2 times the m_188501_ value, so a value of 0.5 gives 1.1.
        float pitch = 1.0F + level.m_213780_().m_188501_() * 0.2F;
        level.m_6263_(null, mine.m_20185_(), mine.m_20186_(), mine.m_20189_(),
                SoundEvents.f_144245_, mine.m_5720_(), 1.0F, pitch);
        level.m_6263_(null, mine.m_20185_(), mine.m_20186_(), mine.m_20189_(),
                SoundEvents.f_144243_, mine.m_5720_(), 0.7F, 1.2F);
    }
}
