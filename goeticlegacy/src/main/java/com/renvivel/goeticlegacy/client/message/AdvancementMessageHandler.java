package com.renvivel.goeticlegacy.client.message;

import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shows a centre-screen message on the earner's client when either of two mod advancements is
 * earned. The event fires on the server, so the message is sent to the earner's client in the
 * CENTER slot (0).
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class AdvancementMessageHandler {

    private static final ResourceLocation UNWILLING_CREATION =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unwilling_creation");
    private static final ResourceLocation FULL_CAPACITY =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "full_capacity");

    @SubscribeEvent
    public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        Advancement advancement = event.getAdvancement();
        ResourceLocation id = advancement.m_138327_();

        // Both messages last 180 ticks; other advancement ids are ignored.
        if (UNWILLING_CREATION.equals(id)) {
            PacketShowPrefabMessage.sendToPlayer((ServerPlayer) event.getEntity(),
                    Component.m_237115_("message.goeticlegacy.unwilling_creation"), 0, 180);
        } else if (FULL_CAPACITY.equals(id)) {
            PacketShowPrefabMessage.sendToPlayer((ServerPlayer) event.getEntity(),
                    Component.m_237115_("message.goeticlegacy.full_capacity"), 0, 180);
        }
    }
}
