/*
 * Wires the Apostle support modules to Forge events. Combat adjusts hurt at LOW and burst adjusts
 * damage at NORMAL, then both observe the final damage at LOWEST. Player ticks drive titles,
 * combat and Hellfire, and the end of each server tick closes the combat, burst and Piglin Aid
 * work. Player clone, login, logout and dimension change reset or transfer the per-player state.
 * Server stop hands the stopped server to every module that keeps state.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleBurst;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleCombat;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleHellfire;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostlePiglinAid;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleTitles;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Event registrations for the Apostle support handlers. The LOWEST damage hook
// observes the final damage value.
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulApostleSupportEvents {
    private LanternSoulApostleSupportEvents() {}

    /**
     * LOW puts combat's hurt handling after the HIGH Apostle effects on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) { LanternSoulApostleCombat.hurt(event); }

    /**
     * At NORMAL, burst changes the damage after the HIGH Apostle handler and before the LOW goblet
     * scaling.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void burstDamage(LivingDamageEvent event) { LanternSoulApostleBurst.damage(event); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        // Burst observes before combat, and both see the amount after every higher-priority
        // handler has run.
        LanternSoulApostleBurst.observe(event);
        LanternSoulApostleCombat.observe(event);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server side is handled, so each online player is processed
        // once per tick after its own update.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player) {
            LanternSoulApostleTitles.onlineTick(player);
            LanternSoulApostleCombat.onlineTick(player);
            LanternSoulApostleHellfire.tick(player);
        }
    }

    @SubscribeEvent
    public static void finish(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Called once per server tick after all players have ticked, in the order combat,
            // burst, then Piglin Aid.
            LanternSoulApostleCombat.finishTick(event.getServer());
            LanternSoulApostleBurst.finishTick(event.getServer());
            LanternSoulApostlePiglinAid.tick(event.getServer());
        }
    }

    // Cooldown and combat state carry over to the new player; the original's
    // burst, Piglin Aid and Hellfire cast state is cleared.
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Both the old and the new player must be ServerPlayer instances, otherwise nothing is
        // transferred or cleared.
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer clone) {
            // Titles and combat copy state from the original to the clone. Burst, Piglin Aid and
            // Hellfire clear the original only, leaving the clone with fresh state.
            LanternSoulApostleTitles.cloneCooldown(original, clone);
            LanternSoulApostleBurst.clear(original);
            LanternSoulApostleCombat.cloneState(original, clone);
            LanternSoulApostlePiglinAid.clear(original);
            LanternSoulApostleHellfire.clearCast(original);
        }
    }

    // Ends the title window and clears transient Apostle state when a player
    // logs in, logs out or changes dimension.
    private static void boundary(ServerPlayer player) {
        // Shared reset for login, logout and dimension change. The title window ends first, then
        // every module's transient per-player state is cleared.
        LanternSoulApostleTitles.endWindow(player);
        LanternSoulApostleCombat.clear(player);
        LanternSoulApostleBurst.clear(player);
        LanternSoulApostlePiglinAid.clear(player);
        LanternSoulApostleHellfire.clearCast(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Resetting on login too means state left under that player from an earlier session is not
        // reused.
        if (event.getEntity() instanceof ServerPlayer player) boundary(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) boundary(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) boundary(player);
    }

    // Combat tracks entities joining and leaving levels.
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) { LanternSoulApostleCombat.join(event); }

    /**
     * Combat is told when an entity leaves a level, mirroring the join hook above.
     */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) { LanternSoulApostleCombat.leave(event); }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Runs after the server has stopped, giving each module's stop method the stopped server
        // so it can drop per-server state.
        LanternSoulApostleCombat.stop(event.getServer());
        LanternSoulApostleBurst.stop(event.getServer());
        LanternSoulApostlePiglinAid.stop(event.getServer());
        LanternSoulApostleHellfire.stop(event.getServer());
    }
}
