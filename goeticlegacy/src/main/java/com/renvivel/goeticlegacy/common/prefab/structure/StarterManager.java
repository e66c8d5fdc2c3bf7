/*
 * Gives each player starter blueprints once, on a server-side login when at least one starter
 * template exists. The configured mode picks the set: "none" or no value disables it, "all" gives
 * every scanned starter, and any other value gives one at random. Each blueprint is marked as a
 * one-use starter and goes into the inventory, or is dropped when it doesn't fit. A boolean under
 * the PlayerPersisted compound of the player's persistent data records the grant.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages starter prefab distribution on player login.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class StarterManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(StarterManager.class);

    private static final String TAG_PERSISTED_ROOT = "PlayerPersisted";
    private static final String TAG_RECEIVED = "goeticlegacy:receivedStarter";

    /**
     * Lowest priority lets other login handlers run first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        String mode = Config.STARTER_MODE.get();
        if (mode == null || "none".equalsIgnoreCase(mode)) return;

        ServerPlayer player = (ServerPlayer) event.getEntity();

        // Check if player has already received the starter
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_(TAG_PERSISTED_ROOT);
        if (persisted.m_128471_(TAG_RECEIVED)) return;

        // Scan for starter templates
        List<String> starterIds = PrefabTemplateManager.scanStarters();
        // The received flag stays unset here, so the player is checked again at the next login.
        if (starterIds.isEmpty()) {
            LOGGER.info("No starter templates found, skipping starter distribution for player {}",
                    player.m_7755_().getString());
            return;
        }

        List<String> toGive;
        if ("all".equalsIgnoreCase(mode)) {
            toGive = starterIds;
        } else {
            // Pick one random
            toGive = Collections.singletonList(starterIds.get(player.m_217043_().m_188503_(starterIds.size())));
        }

        for (String tpl : toGive) {
            ItemStack starter = PrefabBlueprintItem.createReady(ModItems.PREFAB_BLUEPRINT.get(), tpl, null);
            PrefabBlueprintItem.setSourceType(starter, "starter");
            PrefabBlueprintItem.setOneUse(starter, true);
            boolean added = player.m_150109_().m_36054_(starter);
            if (!added) {
                player.m_36176_(starter, false);
            }
            LOGGER.info("Gave starter '{}' to player {}", tpl, player.m_7755_().getString());
        }

        // Mark as received
        persisted.m_128379_(TAG_RECEIVED, true);
        // Writing the compound back attaches it for a first-time player whose root held no such
        // entry.
        root.m_128365_(TAG_PERSISTED_ROOT, persisted);
    }
}
