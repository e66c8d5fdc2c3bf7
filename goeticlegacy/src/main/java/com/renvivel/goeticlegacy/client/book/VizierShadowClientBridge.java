/*
 * Bridges the vizier shadow between server packets and client play. receive passes a matching
 * PacketVizierShadow to the local player when it implements VizierShadowProjection. On every
 * client tick, that projection's state drives a screen effect and a double-tap jump that sends
 * PacketVizierShadowFlightToggle. jumpDown and jumpTriggerTime are shared by receive, tick and
 * logout, and each of them can reset a pending tap.
 */
package com.renvivel.goeticlegacy.client.book;

import com.renvivel.goeticlegacy.client.render.ScreenEffectDirector;
import com.renvivel.goeticlegacy.common.item.book.VizierShadowProjection;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketVizierShadow;
import com.renvivel.goeticlegacy.network.book.PacketVizierShadowFlightToggle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VizierShadowClientBridge {
    private static final String SCREEN_EFFECT_SOURCE = "vizier_shadow_book";
    /**
     * Jump key state from the previous tick, so only a press edge (up, then down) counts as a tap.
     */
    private static boolean jumpDown;
    /**
     * Ticks left in the double-tap window; 0 means no first press is pending.
     */
    private static int jumpTriggerTime;

    private VizierShadowClientBridge() {
    }

    public static void receive(PacketVizierShadow packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null &&
                player.m_20148_().equals(packet.player()) &&
                player.m_9236_().m_46472_().m_135782_().equals(packet.dimension()) &&
                player instanceof VizierShadowProjection) {
            // A matching shadow packet cancels any half-finished double tap, so a press made
            // before the update cannot pair with one made after it.
            jumpTriggerTime = 0;
        }
        if (player != null &&
                player.m_20148_().equals(packet.player()) &&
                player.m_9236_().m_46472_().m_135782_().equals(packet.dimension()) &&
                player instanceof VizierShadowProjection projection) {
            projection.goeticlegacy$receiveShadow(
                    packet.revision(),
                    packet.dimension(),
                    packet.remainingTicks(),
                    packet.hand(),
                    packet.flightEnabled()
            );
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the effect and the tap window advance exactly one step
        // per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        boolean active = minecraft.f_91074_ instanceof VizierShadowProjection projection &&
                projection.goeticlegacy$hasShadowProjection();
        updateFlightToggle(minecraft, active);
        // The effect is requested on every active tick and released on every inactive one, both
        // keyed by SCREEN_EFFECT_SOURCE, so the release names the same source as the request.
        if (active) {
            ScreenEffectDirector.request(
                    SCREEN_EFFECT_SOURCE,
                    ScreenEffectDirector.Profile.SPIRIT_OBSERVATION
            );
        } else {
            ScreenEffectDirector.release(SCREEN_EFFECT_SOURCE);
        }
    }

    // A second jump press while the trigger window is still open toggles shadow flight.
    private static void updateFlightToggle(Minecraft minecraft, boolean active) {
        // Any blocking condition clears both fields, so a press started before focus or the shadow
        // was lost can never complete a toggle later.
        if (!active ||
                minecraft.f_91074_ == null ||
                minecraft.f_91074_.m_150110_().f_35936_ ||
                minecraft.f_91080_ != null ||
                !minecraft.m_91302_()) {
            jumpDown = false;
            jumpTriggerTime = 0;
            return;
        }
        if (jumpTriggerTime > 0) {
            jumpTriggerTime--;
        }
        boolean down = minecraft.f_91066_.f_92089_.m_90857_();
        if (down && !jumpDown) {
            // Example: a first press sets the window to 7, and it is decremented before each later
            // check, so a second press k ticks later sees 7 - k and toggles only when k is at most
            // 6.
            if (jumpTriggerTime > 0) {
                ModNetwork.INSTANCE.sendToServer(new PacketVizierShadowFlightToggle());
                jumpTriggerTime = 0;
            } else {
                jumpTriggerTime = 7;
            }
        }
        jumpDown = down;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the effect and the tap state so a new session never starts with a pending first
        // press.
        ScreenEffectDirector.release(SCREEN_EFFECT_SOURCE);
        jumpDown = false;
        jumpTriggerTime = 0;
    }
}
