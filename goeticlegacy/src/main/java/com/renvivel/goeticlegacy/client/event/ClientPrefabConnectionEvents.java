/*
 * Resets client prefab state whenever the connection changes. Login clears staff preferences and
 * asks tab sync to rebuild if needed. Logout clears interaction state, preferences, the blueprint
 * cache, tab sync and all visuals. A player clone reapplies preferences to the new player entity.
 */
package com.renvivel.goeticlegacy.client.event;

import com.renvivel.goeticlegacy.client.prefab.ClientStaffPreferences;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.prefab.visual.PrefabVisualDirector;
import com.renvivel.goeticlegacy.client.util.ClientBlueprintCache;
import com.renvivel.goeticlegacy.client.util.ClientBlueprintTabSync;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * No bus is given, so the Forge event bus is used, which is where ClientPlayerNetworkEvent is
 * posted.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class ClientPrefabConnectionEvents {
    private ClientPrefabConnectionEvents() {
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        ClientStaffPreferences.clear();
        // Preferences are cleared before the rebuild.
        ClientBlueprintTabSync.rebuildIfNeeded("client_login");
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        PrefabInteractionClient.clear();
        ClientStaffPreferences.clear();
        // Only logout clears the blueprint cache, resets tab sync and drops prefab visuals; login
        // leaves all three alone.
        ClientBlueprintCache.clear();
        ClientBlueprintTabSync.reset();
        PrefabVisualDirector.clearAll(true);
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // Clone hands over a new player object. Preferences are reapplied to it rather than
        // cleared, unlike login and logout.
        ClientStaffPreferences.reapply(event.getNewPlayer());
    }
}
