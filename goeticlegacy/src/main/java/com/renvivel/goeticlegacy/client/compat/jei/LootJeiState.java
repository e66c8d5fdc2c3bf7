/*
 * Supplies the LootDisplaySnapshot for JEI loot pages. A snapshot delivered through
 * LootDisplayBridge replaces local values until the player logs out, after which values() falls
 * back to a fresh local capture on every call.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import com.renvivel.goeticlegacy.loot.LootDisplayBridge;
import com.renvivel.goeticlegacy.loot.LootDisplaySnapshot;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class LootJeiState {
    /**
     * Last snapshot received through the bridge; null before any arrives and after logout.
     */
    private static LootDisplaySnapshot remote;

    // Prefers the snapshot received from the server, else captures local values.
    public static LootDisplaySnapshot values() {
        return remote == null ? LootDisplaySnapshot.capture() : remote;
    }

    public static void receive(LootDisplaySnapshot snapshot) {
        remote = snapshot;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        remote = null;
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Installed as enqueued work during client setup; from then on the bridge hands each
            // snapshot to receive.
            event.enqueueWork(() -> LootDisplayBridge.install(LootJeiState::receive));
        }
    }

    private LootJeiState() {
    }
}
