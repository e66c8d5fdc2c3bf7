package com.renvivel.goeticlegacy.compat.kubejs;

import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * KubeJS bindings for Goetic:Legacy server-side script APIs.
 * Exposes Goetic:Legacy-specific subtitle, sound, and related operations.
 */
public class GoeticLegacyBindings {

    /**
     * Show a subtitle for a specific slot (0..3).
     * @param player target player
     * @param text subtitle text
     * @param slot stacking slot index (0..3)
     * @param durationTicks duration in ticks
     */
    public static void showSubtitle(Player player, Component text, int slot, int durationTicks) {
        // Non-server players are ignored, so a client-side call does nothing.
        if (player instanceof ServerPlayer sp) {
            PacketShowPrefabMessage.sendToPlayer(sp, text, slot, durationTicks);
        }
    }

    /**
     * Clear the subtitle for a specific slot.
     * @param player target player
     * @param slot stacking slot index (0..3)
     */
    public static void clearSubtitle(Player player, int slot) {
        if (player instanceof ServerPlayer sp) {
            // Sends an empty subtitle with 1-tick duration to expire immediately
            PacketShowPrefabMessage.sendToPlayer(sp, Component.m_237119_(), slot, 1);
        }
    }

    /**
     * Clear all subtitle slots (0..3).
     * @param player target player
     */
    public static void clearAllSubtitles(Player player) {
        if (player instanceof ServerPlayer sp) {
            // Loops over slots 0 to 3, matching the four stacking slots.
            for (int i = 0; i < 4; i++) {
                PacketShowPrefabMessage.sendToPlayer(sp, Component.m_237119_(), i, 1);
            }
        }
    }

    /**
     * Broadcast a subtitle to all players on the server.
     * @param text subtitle text
     * @param slot stacking slot index (0..3)
     * @param durationTicks duration in ticks
     */
    public static void sendSubtitleToAll(Component text, int slot, int durationTicks) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server running, such as on a client-only side, this returns quietly.
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            PacketShowPrefabMessage.sendToPlayer(player, text, slot, durationTicks);
        }
    }

    /**
     * Play a sound at the player's position (audible to nearby players).
     * @param player target player
     * @param soundId resource location of the sound
     * @param volume sound volume
     * @param pitch sound pitch
     */
    public static void playSound(Player player, String soundId, float volume, float pitch) {
        if (player instanceof ServerPlayer sp) {
            // A malformed id gives null and the call is skipped without an error.
            ResourceLocation id = ResourceLocation.m_135820_(soundId);
            if (id == null) return;
            // Ids not in the sound registry also give null and are skipped.
            SoundEvent se = BuiltInRegistries.f_256894_.m_7745_(id);
            if (se == null) return;
            // The null player means the source player hears the sound as well.
            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    se, SoundSource.PLAYERS, volume, pitch);
        }
    }
}
