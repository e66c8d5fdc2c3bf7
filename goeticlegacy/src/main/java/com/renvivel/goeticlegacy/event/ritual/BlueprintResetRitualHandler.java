/*
 * Checks the blueprint reset ritual both at start and at finish. The activation blueprint may be
 * reset only if it is not DEPLOYED and, when it has a stable id, its registry record is READY;
 * otherwise the start is halted or the finish hands back the stack unchanged. The echo ritual
 * skips these checks and drops two empty blueprints above the altar.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Blueprint operations (reset / echo) with lifecycle checks.
 */
@Mod.EventBusSubscriber
public class BlueprintResetRitualHandler {
    private static final ResourceLocation RESET_RECIPE = ResourceLocation.parse("goeticlegacy:ritual/blueprint_reset");
    private static final ResourceLocation ECHO_RECIPE = ResourceLocation.parse("goeticlegacy:ritual/old_world_echo");

    private BlueprintResetRitualHandler() {
    }

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        if (!RESET_RECIPE.equals(event.getRecipeId())) {
            return;
        }
        // Only server players are checked; for anyone else the ritual goes on to the finish
        // handler unchecked.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        if (!canReset(player, event.getActivationItem())) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.goeticlegacy.blueprint_reset.deployed"), true);
            event.getAltar().stopRitual(false);
        }
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        ResourceLocation id = event.getRecipeId();
        if (id.equals(RESET_RECIPE)) {
            // Default to reset
            if (event.getPlayer() instanceof ServerPlayer player && !canReset(player, event.getActivationItem())) {
                event.setResult(event.getActivationItem().m_41777_()); // Revert
                return;
            }
            ItemStack empty = com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem
                    .createEmpty(ModItems.PREFAB_BLUEPRINT.get());
            event.setResult(empty);
        } else if (id.equals(ECHO_RECIPE)) {
            // Spawns two empty blueprints at the altar's x and z plus 0.5 and y plus 1.0;
            // setResult is never called for this recipe.
            for (int i = 0; i < 2; i++) {
                ItemStack extra = com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem
                        .createEmpty(ModItems.PREFAB_BLUEPRINT.get());
                net.minecraft.world.Containers.m_18992_(
                        event.getLevel(),
                        event.getPos().m_123341_() + 0.5,
                        event.getPos().m_123342_() + 1.0,
                        event.getPos().m_123343_() + 0.5,
                        extra);
            }
        }
    }

    /**
     * A blueprint with no stable id has no registry entry to consult, so it is allowed. One with
     * an id needs an existing record whose lifecycle is READY, so a missing record denies the
     * reset. The registry is read from the player's m_284548_.
     */
    private static boolean canReset(ServerPlayer player, ItemStack stack) {
        if (PrefabBlueprintItem.getState(stack) == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
            return false;
        }
        UUID id = PrefabBlueprintItem.getStableBlueprintId(stack);
        if (id == null)
            return true;
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        BlueprintRecord record = registry.get(id);
        return record != null && record.lifecycle() == BlueprintLifecycle.READY;
    }
}
