package com.renvivel.goeticlegacy.mixin.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When Sculk Heart is active, players are immune to sculk sensor vibrations.
 * Cancels vibration detection by VibrationSystem when the vibration source is a "muffled" player.
 */
@Mixin(VibrationSystem.Listener.class)
public class SculkSensorImmunityMixin {

    /**
     * Runs before the listener's own logic, so a cancelled call never lets the vibration reach the
     * sensor.
     */
    @Inject(method = "handleGameEvent", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$onHandleGameEvent(ServerLevel level, GameEvent gameEvent,
                                                GameEvent.Context context,
                                                Vec3 sourcePos,
                                                CallbackInfoReturnable<Boolean> cir) {
        Entity entity = context.f_223711_();
        // instanceof is false for a null source entity, so sourceless and non-player events fall
        // through to normal handling.
        if (!(entity instanceof Player player)) return;

        // Check if the source player was muffled at the time of the event
        if (player.getPersistentData().m_128471_("SculkHeartMuffled")) {
            // Setting a return value on a cancellable inject also cancels, so the listener reports
            // the event as not handled.
            cir.setReturnValue(false);
        }
    }
}
