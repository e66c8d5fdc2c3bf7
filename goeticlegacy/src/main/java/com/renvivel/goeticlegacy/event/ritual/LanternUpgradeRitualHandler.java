/*
 * Acts only on the server for the nerotic_lantern recipe id. It passes the activation item's NBT
 * and the level's game time to PhylacteryContentPolicy.canUpgrade. A true result leaves the ritual
 * untouched.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Guards the Nerotic Lantern ritual: when the activation item cannot be
 * upgraded, the ritual is stopped and the player is shown a message.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternUpgradeRitualHandler {

    private static final ResourceLocation RECIPE =
            ResourceLocation.parse("goeticlegacy:ritual/nerotic_lantern");

    private LanternUpgradeRitualHandler() {}

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        // A null or client-side level returns early, so the policy check, the message and the stop
        // happen only on the server.
        if (event.getLevel() == null || event.getLevel().isClientSide()) return;
        if (!RECIPE.equals(event.getRecipeId())) return;

        // The tag may be null for an item without NBT; it is passed to the policy check as-is.
        CompoundTag tag = event.getActivationItem().getTag();
        boolean upgradable = PhylacteryContentPolicy.canUpgrade(tag, event.getLevel().getGameTime());
        if (upgradable) return; // upgrade allowed — let the ritual proceed

        if (event.getPlayer() instanceof ServerPlayer serverPlayer) {
            PacketShowPrefabMessage.sendToPlayer(serverPlayer,
                    Component.translatable("lantern.message.upgrade_occupied"), 1, 80);
        }
        // The ritual stops whether or not the player was a ServerPlayer who received the message.
        event.getAltar().stopRitual(false);
    }
}
