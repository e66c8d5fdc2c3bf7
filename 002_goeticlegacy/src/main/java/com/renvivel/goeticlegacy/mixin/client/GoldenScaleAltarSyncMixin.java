/*
 * After the altar block entity finishes reading a network sync tag, passes the altar and that
 * tag's "GoeticScaleView" compound to GoldenScaleVisual.receive.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.renvivel.goeticlegacy.client.visual.dice.GoldenScaleVisual;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DarkAltarBlockEntity.class, remap = false)
public abstract class GoldenScaleAltarSyncMixin {
    @Inject(method = "readNetwork(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"), require = 1, allow = 1)
    private void goeticlegacy$readScaleView(net.minecraft.nbt.CompoundTag tag, CallbackInfo ci) {
        DarkAltarBlockEntity altar = (DarkAltarBlockEntity) (Object) this;
        // Receive runs only when the altar has a level and that level's f_46443_ flag is set; the
        // null check comes first, so an altar without a level is skipped.
        if (altar.m_58904_() != null && altar.m_58904_().f_46443_) {
            GoldenScaleVisual.receive(altar, tag.m_128469_("GoeticScaleView"));
        }
    }
}
