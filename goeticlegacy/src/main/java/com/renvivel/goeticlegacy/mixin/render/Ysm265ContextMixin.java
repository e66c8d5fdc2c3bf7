/*
 * Makes instances of a third-party class implement WeaponActionContext by attaching a weapon
 * action snapshot. When a constructor returns, if the shadowed field Oo0Oo0o00O00Oo0OOoOOoooo
 * holds an Entity, the snapshot keyed by that entity's m_20148_ value is stored. Otherwise the
 * EMPTY default remains. The interface method returns the stored value and does not refresh it.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.renvivel.goeticlegacy.client.visual.action.WeaponActionAnimationApi;
import com.renvivel.goeticlegacy.client.visual.action.WeaponActionContext;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.elfmcys.yesstevemodel.O0O00Oo0o0oO0oo0oO00OOoO", remap = false)
public abstract class Ysm265ContextMixin implements WeaponActionContext {
    @Shadow(remap = false)
    @Final
    protected Object Oo0Oo0o00O00Oo0OOoOOoooo;

    /**
     * The EMPTY default stays in place whenever the shadowed field is not an Entity.
     */
    @Unique private WeaponActionAnimationApi.Snapshot goeticlegacy$actions = WeaponActionAnimationApi.EMPTY;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void goeticlegacy$snapshot(CallbackInfo ci) {
        if (Oo0Oo0o00O00Oo0OOoOOoooo instanceof Entity entity) {
            goeticlegacy$actions = WeaponActionAnimationApi.snapshot(entity.m_20148_());
        }
    }

    @Override public WeaponActionAnimationApi.Snapshot goeticlegacy$weaponActions() {
        return goeticlegacy$actions;
    }
}
