/*
 * Routes Forge events to the lantern soul services. The capture service observes damage and
 * deaths, finishes its work at the end of each server tick, and tracks living entities as they
 * join and leave. Its state is cleared on logout, on dimension change and, together with all
 * health state, on server stop. Generic effects are refreshed at player tick start, login, join
 * and hurt. Health is refreshed on every living tick, join and hurt, and forgotten on leave. The
 * capture filter is copied to the new entity on clone and sent to the client on login, respawn and
 * dimension change.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureFilter;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulGenericEffects;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulHealth;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulWitherEffects;
import com.renvivel.goeticlegacy.network.lantern.PacketSyncLanternCaptureFilter;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * No bus is named, so the default Forge event bus is used.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulEvents {
    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private LanternSoulEvents() {
    }

    /**
     * LOWEST priority makes this the last listener, so it acts after the others have handled the
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applicable(final MobEffectEvent.Applicable event) {
        LanternSoulWitherEffects.applicable(event);
    }

    @SubscribeEvent
    public static void playerTick(final TickEvent.PlayerTickEvent event) {
        // START with a ServerPlayer only: generic effects are refreshed before the wither tick
        // work runs, once per tick.
        if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
            LanternSoulGenericEffects.refresh(player);
            LanternSoulWitherEffects.startTick(player);
        }
    }

    /**
     * LOWEST priority sees the damage after other listeners have changed it, and canceled damage
     * events are not delivered here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(final LivingDamageEvent event) {
        LanternSoulCaptureService.observeDamage(event);
    }

    /**
     * receiveCanceled lets deaths that another listener canceled still reach the capture service.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(final LivingDeathEvent event) {
        LanternSoulCaptureService.observe(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(final TickEvent.ServerTickEvent event) {
        // END phase processes what the damage and death handlers recorded during the tick.
        if (event.phase == TickEvent.Phase.END) {
            LanternSoulCaptureService.finishTick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void stop(final ServerStoppedEvent event) {
        // Both server-wide and per-entity health state are dropped, so nothing carries over to the
        // next server start.
        LanternSoulCaptureService.clear(event.getServer());
        LanternSoulHealth.clearAll();
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A player's capture state does not outlive their session.
            LanternSoulCaptureService.clear(player);
        }
    }

    @SubscribeEvent
    public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Capture state is cleared here, while the filter sync for this same event is in
            // changedDimension.
            LanternSoulCaptureService.clear(player);
        }
    }

    @SubscribeEvent
    public static void login(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LanternSoulGenericEffects.refresh(player);
            // Effects are refreshed before the filter is sent, so the client receives the filter
            // for an already set up player.
            PacketSyncLanternCaptureFilter.send(player);
        }
    }

    @SubscribeEvent
    public static void clone(final PlayerEvent.Clone event) {
        // Copies the capture filter from the old entity, so the filter survives the player being
        // replaced by a new one.
        LanternSoulCaptureFilter.copyOnClone(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void respawn(final PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The respawned player is a new entity, so its copied filter is sent to the client
            // again.
            PacketSyncLanternCaptureFilter.send(player);
        }
    }

    @SubscribeEvent
    public static void changedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketSyncLanternCaptureFilter.send(player);
        }
    }

    @SubscribeEvent
    public static void livingTick(final LivingEvent.LivingTickEvent event) {
        // Runs for every living entity on every tick, with no side check, unlike join and leave.
        LanternSoulHealth.refreshOnTick(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(final EntityJoinLevelEvent event) {
        // Only living entities are handled, and only when the level's f_46443_ flag is not set.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living) {
            LanternSoulCaptureService.joined(living);
            if (living instanceof ServerPlayer player) {
                LanternSoulGenericEffects.refresh(player);
            }
            // Health is refreshed after the capture service has registered the entity.
            LanternSoulHealth.refresh(living);
        }
    }

    @SubscribeEvent
    public static void leave(final EntityLeaveLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living) {
            LanternSoulCaptureService.left(living);
            // Dropping per-entity health state keeps it from being held after the entity leaves.
            LanternSoulHealth.forget(living);
        }
    }

    /**
     * HIGHEST priority brings a player's effects and health up to date before other hurt listeners
     * act on the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(final LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LanternSoulGenericEffects.refresh(player);
        }
        LanternSoulHealth.refresh(event.getEntity());
    }
}
