/*
 * Client-only Forge listener that checks the sculk heart key mapping on every key input event and,
 * when the check returns true, has the spellstone packet class send to the server.
 */
package com.renvivel.goeticlegacy.client.handler;

import com.renvivel.goeticlegacy.network.spellstone.PacketSculkHeartActive;
import com.renvivel.goeticlegacy.registries.ModKeyMappings;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SculkHeartClientHandler {

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // Any key event triggers this check, not just presses of the bound key.
        if (ModKeyMappings.SCULK_HEART_ACTIVE_KEY.m_90859_()) {
            PacketSculkHeartActive.sendToServer();
        }
    }
}
