/*
 * Limits the flight granted by the marble amulet to a window followed by a cooldown, with both
 * countdowns kept in a compound under PlayerPersisted. Each call to tick first handles the
 * cooldown, revoking flight and counting down. Otherwise it grants flight through
 * NightCubeContentHandler under the FLIGHT_SOURCE key and counts down the window once flying
 * starts. revoke removes that grant, the logout listener calls it, and the clone listener carries
 * the countdowns over to a respawned player.
 */
package com.renvivel.goeticlegacy.event.common.enigmaticlegacy;

import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EnigmaticMarbleAmuletFlightHandler {

    private static final String FLIGHT_SOURCE = "enigmatic_marble_amulet";
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String FLIGHT_STATE = "goeticlegacy:enigmatic_marble_flight";
    private static final String WINDOW_TICKS = "WindowTicks";
    private static final String COOLDOWN_TICKS = "CooldownTicks";
    /**
     * Length of the window in calls to tick, counting the call on which flying began.
     */
    private static final int FLIGHT_WINDOW_TICKS = 80;
    /**
     * Stored when the window reaches zero. Each later call takes one off, and on the 120th call
     * the count reaches zero and flight is granted again during that same call.
     */
    private static final int COOLDOWN_TICKS_TOTAL = 120;

    private EnigmaticMarbleAmuletFlightHandler() {
    }

    public static void tick(Player player) {
        if (player.m_9236_().m_5776_() || !EnigmaticLegacyHelper.isLoaded()) return;

        CompoundTag state = getState(player);
        int cooldownTicks = state.m_128451_(COOLDOWN_TICKS);

        // Flight is revoked on every call while the cooldown runs. The call that brings the count
        // to zero does not return but falls through to grant flight.
        if (cooldownTicks > 0) {
            NightCubeContentHandler.revokeFlight(player, FLIGHT_SOURCE);
            cooldownTicks--;
            state.m_128405_(COOLDOWN_TICKS, cooldownTicks);
            saveState(player, state);
            if (cooldownTicks > 0) return;
        }

        NightCubeContentHandler.grantFlight(player, FLIGHT_SOURCE);
        // Flight is granted before these two player checks, so players they match keep flight with
        // no window counted.
        if (player.m_7500_() || player.m_5833_()) return;

        int windowTicks = state.m_128451_(WINDOW_TICKS);
        if (windowTicks > 0) {
            windowTicks--;
            state.m_128405_(WINDOW_TICKS, windowTicks);
            // The end of the window revokes flight at once and starts the cooldown in the same
            // saved state.
            if (windowTicks == 0) {
                state.m_128405_(COOLDOWN_TICKS, COOLDOWN_TICKS_TOTAL);
                NightCubeContentHandler.revokeFlight(player, FLIGHT_SOURCE);
            }
            saveState(player, state);
        } else if (player.m_150110_().f_35935_) {
            // Flying started this tick: open the flight window
            state.m_128405_(WINDOW_TICKS, FLIGHT_WINDOW_TICKS - 1);
            saveState(player, state);
        }
    }

    public static void revoke(Player player) {
        if (!player.m_9236_().m_5776_()) {
            NightCubeContentHandler.revokeFlight(player, FLIGHT_SOURCE);
        }
    }

    /**
     * Highest priority removes the amulet's flight source before other logout listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            revoke(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Carrying the state over to the new entity keeps an active window or cooldown from
        // resetting on respawn.
        CompoundTag oldPersisted = event.getOriginal().getPersistentData().m_128469_(PLAYER_PERSISTED);
        // 10 = compound tag type
        if (!oldPersisted.m_128425_(FLIGHT_STATE, 10)) return;
        CompoundTag newData = event.getEntity().getPersistentData();
        CompoundTag newPersisted = newData.m_128469_(PLAYER_PERSISTED);
        newPersisted.m_128365_(FLIGHT_STATE, oldPersisted.m_128469_(FLIGHT_STATE).m_6426_());
        newData.m_128365_(PLAYER_PERSISTED, newPersisted);
    }

    private static CompoundTag getState(Player player) {
        return player.getPersistentData().m_128469_(PLAYER_PERSISTED).m_128469_(FLIGHT_STATE);
    }

    /**
     * Writes the state and then PlayerPersisted back down the chain, so the values are stored even
     * if either compound was not yet in the player's data.
     */
    private static void saveState(Player player, CompoundTag state) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_(PLAYER_PERSISTED);
        persisted.m_128365_(FLIGHT_STATE, state);
        data.m_128365_(PLAYER_PERSISTED, persisted);
    }
}
