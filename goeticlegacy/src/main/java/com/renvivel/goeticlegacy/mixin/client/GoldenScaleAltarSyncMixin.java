/*
 * After DarkAltarBlockEntity.readNetwork returns, the GoeticScaleView compound from the same tag
 * is passed to GoldenScaleVisual.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.renvivel.goeticlegacy.client.visual.dice.GoldenScaleVisual;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DarkAltarBlockEntity.class, remap = false)
public abstract class GoldenScaleAltarSyncMixin {
    @Inject(method = "readNetwork", at = @At("RETURN"), require = 1, allow = 1)
    private void goeticlegacy$readScaleView(CompoundTag tag, CallbackInfo ci) {
        DarkAltarBlockEntity altar = (DarkAltarBlockEntity) (Object) this;
        // The level can be null, so it is checked before f_46443_ is read. Only when f_46443_ is
        // set is the view forwarded.
        if (altar.m_58904_() != null && altar.m_58904_().f_46443_) {
            GoldenScaleVisual.receive(altar, tag.m_128469_("GoeticScaleView"));
        }
    }
}
