/*
 * Keeps the server told of the client's left-click wave setting for the Nihil sword, and turns
 * attack-key presses into sword attack packets when that setting is on. syncMode remembers the
 * connection and setting it last sent. A new connection or a changed setting therefore sends
 * exactly one mode packet. It runs at the end of every client tick and again just before each
 * attack packet. When the setting is off, clicking empty air with the sword only plays a swing
 * sound on this client.
 */
package com.renvivel.goeticlegacy.client.input;

import com.renvivel.goeticlegacy.common.item.NihilSwordItem;
import com.renvivel.goeticlegacy.common.item.nihilsword.NihilSwordInput;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordAttack;
import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordMode;
import com.renvivel.goeticlegacy.registries.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilSwordInputClient {
    /**
     * Connection the mode was last sent on; null forces a resend on the next sync.
     */
    private static ClientPacketListener syncedConnection;
    private static boolean syncedMode;

    private NihilSwordInputClient() {
    }

    /** Sends the left-click wave mode to the server whenever the connection or the setting has changed. */
    public static void syncMode() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener connection = minecraft.m_91403_();
        // With no connection or player, the record is dropped so a later session always gets a
        // fresh mode packet.
        if (connection == null || minecraft.f_91074_ == null) {
            syncedConnection = null;
            return;
        }
        boolean leftClickWave = ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.get();
        // The connection is compared by identity, so a reconnect resends the mode even if the
        // setting is unchanged.
        if (connection != syncedConnection || leftClickWave != syncedMode) {
            ModNetwork.INSTANCE.sendToServer(new PacketNihilSwordMode(leftClickWave));
            syncedConnection = connection;
            syncedMode = leftClickWave;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            syncMode();
        }
    }

    /**
     * Lowest priority lets other handlers see the key press first; the event is not canceled here,
     * so normal attack handling continues.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!event.isAttack()
                || minecraft.f_91080_ != null
                || minecraft.f_91074_ == null
                || !ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.get()
                || !NihilSwordInput.canLaunch(minecraft.f_91074_)) {
            return;
        }
        // Syncing first puts the mode packet ahead of the attack packet, so the server knows wave
        // mode is on when the attack arrives.
        syncMode();
        ModNetwork.INSTANCE.sendToServer(new PacketNihilSwordAttack());
    }

    @SubscribeEvent
    public static void miss(PlayerInteractEvent.LeftClickEmpty event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the local player's own empty swing with the sword counts, and only with wave mode
        // off, since wave mode already sends an attack packet.
        if (event.getEntity() != minecraft.f_91074_
                || minecraft.f_91080_ != null
                || minecraft.f_91074_ == null
                || minecraft.f_91074_.m_5833_()
                || !(minecraft.f_91074_.m_21205_().m_41720_() instanceof NihilSwordItem)
                || ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.get()) {
            return;
        }
        // Pitch is 0.97 plus up to 0.06 of random spread, roughly 0.97 to 1.03, at volume 0.7 and
        // the player's position.
        minecraft.f_91073_.m_7785_(minecraft.f_91074_.m_20185_(), minecraft.f_91074_.m_20186_(), minecraft.f_91074_.m_20189_(), ModSounds.NIHIL_SWORD_SWING.get(), SoundSource.PLAYERS, 0.7F, 0.97F + minecraft.f_91074_.m_217043_().m_188501_() * 0.06F, false);
    }
}
