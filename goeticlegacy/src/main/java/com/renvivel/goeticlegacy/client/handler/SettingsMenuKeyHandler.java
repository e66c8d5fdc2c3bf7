/*
 * Opens the client settings screen when its key binding has a queued click and the player is in a
 * world with no screen open.
 */
package com.renvivel.goeticlegacy.client.handler;

import com.renvivel.goeticlegacy.client.gui.settings.ClientSettingsScreen;
import com.renvivel.goeticlegacy.client.input.ModKeyMappings;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SettingsMenuKeyHandler {
    private SettingsMenuKeyHandler() {
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // Consuming the click here also clears it even when the screen is not opened below.
        if (!ModKeyMappings.OPEN_SETTINGS_KEY.m_90859_()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // A null screen means no other GUI is open, and a player and world must exist, so the
        // settings screen never replaces another screen.
        if (minecraft.f_91080_ != null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }

        minecraft.m_91152_(new ClientSettingsScreen());
    }
}
