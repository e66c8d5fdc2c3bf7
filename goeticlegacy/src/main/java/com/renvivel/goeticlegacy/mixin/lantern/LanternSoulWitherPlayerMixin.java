/*
 * Adds a synced wither-shield boolean to every player. It is registered once for Player, entered
 * with false at the end of defineSynchedData, and read and written through the
 * LanternSoulWitherState methods.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulWitherState;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class LanternSoulWitherPlayerMixin implements LanternSoulWitherState {

    @Unique
    private static final EntityDataAccessor<Boolean> GOETICLEGACY$WITHER_SHIELD =
            SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135035_);

    /**
     * allow = 1 fails application if more than one return point matches, so the entry is added
     * once per call.
     */
    @Inject(method = "defineSynchedData()V", at = @At("RETURN"), require = 1, allow = 1)
    private void goeticlegacy$defineWitherShield(CallbackInfo ci) {
        ((Player) (Object) this).m_20088_().m_135372_(GOETICLEGACY$WITHER_SHIELD, false);
    }

    @Override
    public boolean goeticlegacy$witherShield() {
        // The getter and setter share one accessor, so the value read is the last one written or
        // synced.
        return ((Player) (Object) this).m_20088_().m_135370_(GOETICLEGACY$WITHER_SHIELD);
    }

    @Override
    public void goeticlegacy$witherShield(boolean value) {
        ((Player) (Object) this).m_20088_().m_135381_(GOETICLEGACY$WITHER_SHIELD, value);
    }
}
