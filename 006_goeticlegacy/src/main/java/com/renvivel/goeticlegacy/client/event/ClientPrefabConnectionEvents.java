/*
 * Ties client prefab and blueprint state to the server connection: on login it asks the blueprint
 * tab sync to rebuild if needed, passing the reason string "client_login", and on logout it wipes
 * the client-side prefab and blueprint state.
 */
package com.renvivel.goeticlegacy.client.event;

import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.prefab.visual.PrefabVisualDirector;
import com.renvivel.goeticlegacy.client.util.ClientBlueprintCache;
import com.renvivel.goeticlegacy.client.util.ClientBlueprintTabSync;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class ClientPrefabConnectionEvents {
    private ClientPrefabConnectionEvents() {
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        ClientBlueprintTabSync.rebuildIfNeeded("client_login");
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears interaction state, the blueprint cache, the tab sync state and every prefab
        // visual, so nothing from the old connection carries into the next login.
        PrefabInteractionClient.clear();
        ClientBlueprintCache.clear();
        ClientBlueprintTabSync.reset();
        PrefabVisualDirector.clearAll(true);
    }
}
