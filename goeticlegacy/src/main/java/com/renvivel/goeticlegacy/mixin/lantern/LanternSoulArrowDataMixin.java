/*
 * Gives every AbstractArrow a synced boolean that marks it as an apostle soul arrow, read and
 * written through the LanternSoulArrowAppearance methods this mixin adds. The value is registered
 * in synced data with a default of false, written to the save tag only when true, and restored
 * from the tag on load.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulArrowAppearance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class LanternSoulArrowDataMixin implements LanternSoulArrowAppearance {
    /**
     * The accessor is static, so a single accessor created at class load and registered against
     * AbstractArrow serves all arrows.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> goeticlegacy$APOSTLE_ARROW =
            SynchedEntityData.m_135353_(AbstractArrow.class, EntityDataSerializers.f_135035_);

    @Unique
    private static final String goeticlegacy$ARROW_TAG = "goeticlegacy:apostle_soul_arrow_visual";

    /**
     * This must run before get or set is used on an arrow. Injecting at TAIL places the entry
     * after the vanilla ones.
     */
    @Inject(method = "defineSynchedData()V", at = @At("TAIL"), require = 1)
    private void goeticlegacy$defineAppearance(CallbackInfo ci) {
        ((AbstractArrow) (Object) this).m_20088_().m_135372_(goeticlegacy$APOSTLE_ARROW, false);
    }

    @Override
    public boolean goeticlegacy$apostleArrow() {
        return ((AbstractArrow) (Object) this).m_20088_().m_135370_(goeticlegacy$APOSTLE_ARROW);
    }

    @Override
    public void goeticlegacy$setApostleArrow(boolean apostleArrow) {
        ((AbstractArrow) (Object) this).m_20088_().m_135381_(goeticlegacy$APOSTLE_ARROW, apostleArrow);
    }

    @Inject(method = "addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"), require = 1)
    private void goeticlegacy$saveAppearance(CompoundTag tag, CallbackInfo ci) {
        // False is not written, so saves of plain arrows carry no extra key.
        if (goeticlegacy$apostleArrow()) tag.m_128379_(goeticlegacy$ARROW_TAG, true);
    }

    @Inject(method = "readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"), require = 1)
    private void goeticlegacy$readAppearance(CompoundTag tag, CallbackInfo ci) {
        // Whatever the tag read returns replaces the synced value, false as well as true.
        goeticlegacy$setApostleArrow(tag.m_128471_(goeticlegacy$ARROW_TAG));
    }
}
