/*
 * Injects at the head of markNetworkDirty on RitualBlockEntity, a type several Goety block
 * entities share, and filters the calls down to plain pedestals. For those, on the server side, it
 * reports a contents change at the pedestal's position to NihilRodFields before the original
 * method continues.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.RitualBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.VoidShrineBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.NihilRodFields;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RitualBlockEntity.class, remap = false)
public abstract class PedestalSlotChangeMixin {

	/**
	 * Notifies Nihil rod fields on the server when a plain pedestal marks its network dirty.
	 */
	@Inject(method = "markNetworkDirty", at = @At("HEAD"), require = 1, allow = 1)
	private void goeticlegacy$onPedestalNetworkDirty(CallbackInfo ci) {
		// The hook sits on the shared type, so this instanceof chain is what limits the
		// notification. An altar or void shrine that also counts as a pedestal is skipped.
		if (!((Object) this instanceof PedestalBlockEntity pedestal) || (Object) pedestal instanceof DarkAltarBlockEntity || (Object) pedestal instanceof VoidShrineBlockEntity) {
			return;
		}

		Level level = pedestal.m_58904_();
		// Notification needs a level to be present and runs only on the server side, as the method
		// comment states.
		if (level != null && !level.f_46443_) {
			NihilRodFields.onPedestalContentsChanged(level, pedestal.m_58899_());
		}
	}
}
