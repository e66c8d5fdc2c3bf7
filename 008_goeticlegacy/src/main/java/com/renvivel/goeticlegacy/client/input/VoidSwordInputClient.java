/*
 * Keeps the server told of the client's left-click wave setting and turns a qualifying attack key
 * press into a void sword attack packet. syncMode remembers the connection object and value it
 * last sent. It sends on the first tick of a new connection and again only when
 * ClientConfig.VOID_SWORD_LEFT_CLICK_WAVE flips, and the tick handler runs that check every client
 * tick. The attack handler calls syncMode before sending its attack, so the server gets the
 * current mode first. When the wave is off, an empty-air click with a VoidSwordItem held plays a
 * swing sound locally.
 */
package com.renvivel.goeticlegacy.client.input;

import com.renvivel.goeticlegacy.common.item.VoidSwordItem;
import com.renvivel.goeticlegacy.common.item.voidsword.VoidSwordInput;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.voidsword.PacketVoidSwordAttack;
import com.renvivel.goeticlegacy.network.voidsword.PacketVoidSwordMode;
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
public final class VoidSwordInputClient {
    /**
     * Compared by reference, so a new listener object after reconnecting forces a resend even when
     * the mode is unchanged.
     */
    private static ClientPacketListener syncedConnection;
    private static boolean syncedMode;

    private VoidSwordInputClient() {
    }

    // Sends the left-click mode to the server whenever the connection or the config value changes.
    public static void syncMode() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener connection = minecraft.m_91403_();
        if (connection == null || minecraft.f_91074_ == null) {
            // Clearing it means the next live connection always differs from the stored one and
            // triggers a send.
            syncedConnection = null;
            return;
        }
        boolean requested = ClientConfig.VOID_SWORD_LEFT_CLICK_WAVE.get();
        // For example, on the first tick after joining, syncedConnection is null, so the value is
        // sent; later ticks send nothing until the config value toggles.
        if (connection != syncedConnection || requested != syncedMode) {
            ModNetwork.INSTANCE.sendToServer(new PacketVoidSwordMode(requested));
            syncedConnection = connection;
            syncedMode = requested;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the check happens once per tick rather than twice.
        if (event.phase == TickEvent.Phase.END) {
            syncMode();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only attack presses count, and only while f_91080_ is null and f_91074_ is present.
        if (!event.isAttack() || minecraft.f_91080_ != null || minecraft.f_91074_ == null) {
            return;
        }
        // The attack packet goes out only when the wave is enabled and VoidSwordInput.canLaunch
        // accepts the player.
        if (!ClientConfig.VOID_SWORD_LEFT_CLICK_WAVE.get() || !VoidSwordInput.canLaunch(minecraft.f_91074_)) {
            return;
        }
        // Syncing here covers a config change made since the last tick, so the mode packet is
        // queued ahead of the attack packet.
        syncMode();
        ModNetwork.INSTANCE.sendToServer(new PacketVoidSwordAttack());
    }

    @SubscribeEvent
    public static void miss(PlayerInteractEvent.LeftClickEmpty event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the local f_91074_'s own empty clicks are handled, and none while f_91080_ is set
        // or m_5833_ is true.
        if (event.getEntity() != minecraft.f_91074_ || minecraft.f_91080_ != null || minecraft.f_91074_ == null
                || minecraft.f_91074_.m_5833_()) {
            return;
        }
        // Swing sound only plays when the wave is not bound to left click.
        if (!(minecraft.f_91074_.m_21205_().m_41720_() instanceof VoidSwordItem)
                || ClientConfig.VOID_SWORD_LEFT_CLICK_WAVE.get()) {
            return;
        }
        // Volume is 0.7; pitch is 0.97F plus the random value times 0.06F, so a value of 0 gives
        // 0.97 and 0.5 gives 1.00.
        minecraft.f_91073_.m_7785_(
                minecraft.f_91074_.m_20185_(),
                minecraft.f_91074_.m_20186_(),
                minecraft.f_91074_.m_20189_(),
                ModSounds.VOID_SWORD_SWING.get(),
                SoundSource.PLAYERS,
                0.7F,
                0.97F + minecraft.f_91074_.m_217043_().m_188501_() * 0.06F,
                false
        );
    }
}
