/*
 * Runs the Wither shield and Watcher soul hooks. Projectile impacts are checked first so a shield
 * deflection can cancel them, and final damage is fed to the Watcher at LOWEST. The shield gets a
 * per-player tick, and Watcher work is closed at the end of each server tick. Both clear a
 * player's state on death, logout and dimension change, the shield cooldown is carried to a cloned
 * player, and both stop with the server.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulWatcherEffects;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulWitherShield;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// LanternSoulPriorityEvents — Wither shield projectile deflection and Watcher
// damage observation, with their per-player cleanup.
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulPriorityEvents {
    private LanternSoulPriorityEvents() {}

    // Runs at HIGHEST so a deflection cancels the impact before other handlers see it.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void projectile(ProjectileImpactEvent event) {
        // A projectile already deflected this tick does not impact again.
        if (LanternSoulWitherShield.deflectedThisTick(event.getEntity())) {
            // Returns before any further check, so an already deflected projectile is never run
            // through deflect a second time.
            event.setCanceled(true);
            return;
        }
        // An impact cancelled by another handler is left alone. Only entity hits are considered,
        // so block hits never reach the shield.
        if (!event.isCanceled()
                && event.getRayTraceResult() instanceof EntityHitResult hit
                && LanternSoulWitherShield.deflect(event.getEntity(), hit)) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST means the Watcher sees the amount after the goblet LOW scaling and the other damage
     * handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        LanternSoulWatcherEffects.observe(event);
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player) {
            // END phase on the server side only, once per player per tick.
            LanternSoulWitherShield.onlineTick(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // LOWEST on the END phase means this runs after the NORMAL end-of-tick work of the
            // Apostle and Minister handlers.
            LanternSoulWatcherEffects.finishTick(event.getServer());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // At LOWEST a death cancelled by an earlier handler is already marked, and then the
        // player's state is kept.
        if (!event.isCanceled()
                && event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout and dimension change clear the same state as a real death.
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    // The Wither shield cooldown carries over; Watcher state is cleared on both players.
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer player) {
            // Only the shield cooldown is copied. Watcher state is wiped on both players, so the
            // clone starts with none.
            LanternSoulWitherShield.cloneCooldown(original, player);
            LanternSoulWatcherEffects.clear(original);
            LanternSoulWatcherEffects.clear(player);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Both modules get the stopped server so server-wide state can be dropped.
        LanternSoulWitherShield.stop(event.getServer());
        LanternSoulWatcherEffects.stop(event.getServer());
    }

    /**
     * Shared by death, logout and dimension change. There is no login hook in this class.
     */
    private static void clear(ServerPlayer player) {
        LanternSoulWitherShield.clear(player);
        LanternSoulWatcherEffects.clear(player);
    }
}
