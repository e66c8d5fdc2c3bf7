/*
 * Sends the sculk heart activation to the server each time a key event finds a queued click on its
 * binding.
 */
package com.renvivel.goeticlegacy.client.handler;

import com.renvivel.goeticlegacy.client.input.ModKeyMappings;
import com.renvivel.goeticlegacy.network.spellstone.PacketSculkHeartActive;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class SculkHeartClientHandler {
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // The click is consumed here, so one queued press sends one packet.
        if (ModKeyMappings.SCULK_HEART_ACTIVE_KEY.m_90859_()) {
            PacketSculkHeartActive.sendToServer();
        }
    }
}
