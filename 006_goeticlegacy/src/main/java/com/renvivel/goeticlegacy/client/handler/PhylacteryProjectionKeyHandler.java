/*
 * Client-only Forge event listener that, on every key input event, checks the Phylactery
 * projection key mapping and has the projection toggle packet class send to the server when that
 * check returns true.
 */
package com.renvivel.goeticlegacy.client.handler;

import com.renvivel.goeticlegacy.network.phylactery.PacketProjectionToggle;
import com.renvivel.goeticlegacy.registries.ModKeyMappings;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles the Phylactery projection toggle keybind.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhylacteryProjectionKeyHandler {
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // This runs for every key event, whichever key fired, so only the mapping's own check
        // decides whether a toggle packet goes out.
        if (ModKeyMappings.PHYLACTERY_PROJECTION_KEY.m_90859_()) {
            PacketProjectionToggle.sendToServer();
        }
    }
}
