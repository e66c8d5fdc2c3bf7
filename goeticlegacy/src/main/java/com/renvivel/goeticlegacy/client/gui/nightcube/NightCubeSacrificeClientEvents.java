/*
 * Forwards a sacrifice-success packet to the Forge event bus as a Success event. It does so only
 * when a client level exists and its dimension id equals the packet's, so listeners see only
 * sacrifices in the dimension the player is in.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSacrificeSuccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public final class NightCubeSacrificeClientEvents {
    private NightCubeSacrificeClientEvents() {
    }

    public static void receive(PacketNightCubeSacrificeSuccess result) {
        // A null level drops the packet without posting anything.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null && level.m_46472_().m_135782_().equals(result.dimension())) {
            MinecraftForge.EVENT_BUS.post(new Success(result));
        }
    }

    public static final class Success extends Event {
        private final PacketNightCubeSacrificeSuccess result;

        /**
         * Private, so only receive() creates this event, always carrying the packet it checked.
         */
        private Success(PacketNightCubeSacrificeSuccess result) {
            this.result = result;
        }

        public PacketNightCubeSacrificeSuccess result() {
            return result;
        }
    }
}
