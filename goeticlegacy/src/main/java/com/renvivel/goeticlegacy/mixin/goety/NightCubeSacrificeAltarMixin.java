/*
 * Controls DarkAltarBlockEntity rituals whose ritual is a NightCubeSacrificeRitual, and hooks into
 * altar ticks and clears. startRitual goes ahead only when several checks pass, and it first
 * closes the player's night cube session with the reason "ritual_transfer". Each tick first calls
 * NightCubeSacrificeState.beforeTick. clearRitual abandons the sacrifice state when the altar's
 * persistent data holds the GoeticLegacyNightCubeSacrifice key.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRitual;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeState;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DarkAltarBlockEntity.class, remap = false)
public abstract class NightCubeSacrificeAltarMixin {
    @Inject(method = "startRitual", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$transferCarrier(
            Player player,
            ItemStack activation,
            RitualRecipe recipe,
            CallbackInfo ci
    ) {
        // Any other ritual type starts through the original method untouched.
        if (!(recipe.getRitual() instanceof NightCubeSacrificeRitual)) {
            return;
        }
        DarkAltarBlockEntity altar = (DarkAltarBlockEntity) (Object) this;
        // With a null level or f_46443_ set, this returns without cancelling, so the original
        // startRitual still runs there.
        if (altar.m_58904_() == null || altar.m_58904_().f_46443_) {
            return;
        }

        // Only let the ritual start on an idle, empty altar whose ritual accepts this player
        if (player instanceof ServerPlayer serverPlayer &&
                altar.getCurrentRitualRecipe() == null &&
                !altar.itemStackHandler.map(
                        handler -> !handler.getStackInSlot(0).m_41619_()
                ).orElse(true) &&
                recipe.getRitual().identify(
                        altar.m_58904_(),
                        altar.m_58899_(),
                        player,
                        activation
                )) {
            // The session is closed before the original startRitual body runs.
            NightCubeSessionService.close(serverPlayer, "ritual_transfer");
            return;
        }
        // Reached when any check fails, so no night cube ritual starts.
        ci.cancel();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void goeticlegacy$validateAttempt(CallbackInfo ci) {
        // Runs at the head of every altar's tick, whatever ritual is active. beforeTick receives
        // the altar itself.
        NightCubeSacrificeState.beforeTick((DarkAltarBlockEntity) (Object) this);
    }

    @Inject(method = "clearRitual", at = @At("HEAD"))
    private void goeticlegacy$clearAttempt(CallbackInfo ci) {
        DarkAltarBlockEntity altar = (DarkAltarBlockEntity) (Object) this;
        // Only on a non-null level with f_46443_ unset, and only when the marker key is present.
        // Other clears pass through without touching the sacrifice state.
        if (altar.m_58904_() != null &&
                !altar.m_58904_().f_46443_ &&
                altar.getPersistentData().m_128441_(
                        "GoeticLegacyNightCubeSacrifice"
                )) {
            NightCubeSacrificeState.abandon(altar);
        }
    }
}
