/*
 * Handles the key and mouse input tied to the phylactery projection binding on the client. Every
 * key and mouse event reaches a single input method. A fresh press of the projection binding sends
 * a projection toggle, unless the settings binding also matches and is held. Pressing the jump key
 * while gliding with the dragon soul state active sends a dragon dash. Each label accessor returns
 * the projection binding's display name.
 */
package com.renvivel.goeticlegacy.client.handler;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.input.ModKeyMappings;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulDragonState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulActive;
import com.renvivel.goeticlegacy.network.phylactery.PacketProjectionToggle;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class LanternSoulActiveKeyHandler {
    private LanternSoulActiveKeyHandler() {
    }

    /**
     * Every per-soul label method delegates here, so each soul's hint shows the same key.
     */
    public static Component activeKeyLabel() {
        return ModKeyMappings.PHYLACTERY_PROJECTION_KEY.m_90863_();
    }

    public static Component dragonKeyLabel() {
        return activeKeyLabel();
    }

    public static Component watcherKeyLabel() {
        return activeKeyLabel();
    }

    public static Component heresiarchKeyLabel() {
        return activeKeyLabel();
    }

    public static Component brood_motherKeyLabel() {
        return activeKeyLabel();
    }

    public static Component redstone_golemKeyLabel() {
        return activeKeyLabel();
    }

    public static Component ministerKeyLabel() {
        return activeKeyLabel();
    }

    public static Component apostleKeyLabel() {
        return activeKeyLabel();
    }

    public static Component vizierKeyLabel() {
        return activeKeyLabel();
    }

    public static Component croneKeyLabel() {
        return activeKeyLabel();
    }

    public static Component witherKeyLabel() {
        return activeKeyLabel();
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        input(InputConstants.m_84827_(event.getKey(), event.getScanCode()), event.getAction());
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Post event) {
        input(InputConstants.Type.MOUSE.m_84895_(event.getButton()), event.getAction());
    }

    /**
     * Both event handlers funnel here, with input already converted to an InputConstants key.
     */
    private static void input(InputConstants.Key input, int action) {
        KeyMapping mapping = ModKeyMappings.PHYLACTERY_PROJECTION_KEY;
        // Clicks are read and drained before any early return, so presses made while a screen is
        // open or on releases don't pile up and fire later.
        boolean clicked = mapping.m_90859_();
        // Drain any remaining queued clicks
        while (mapping.m_90859_()) {
        }
        // Only action 1, a press in GLFW terms, goes further; releases and repeats stop here.
        if (action != 1) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Needs a player and a world, and no screen may be open.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
            return;
        }
        KeyMapping settingsOpenMapping = ModKeyMappings.OPEN_SETTINGS_KEY;
        // When the settings binding matches this input and is held, the event belongs to the
        // settings menu and no projection toggle or dash is sent.
        if (!settingsOpenMapping.m_90862_() && settingsOpenMapping.isActiveAndMatches(input)) {
            if (settingsOpenMapping.m_90857_()) {
                return;
            }
        }
        if (!mapping.m_90862_() && mapping.isActiveAndMatches(input)) {
            // A held match always ends the method; the toggle is sent only if a queued click was
            // drained above, so holding the key does not toggle again.
            if (mapping.m_90857_()) {
                if (clicked) {
                    PacketProjectionToggle.sendToServer();
                }
                return;
            }
        }
        // The dash uses the vanilla jump binding and needs the player to be fall flying and the
        // dragon state to be active.
        if (minecraft.f_91066_.f_92089_.isActiveAndMatches(input) && minecraft.f_91074_.m_21255_() && LanternSoulDragonState.active(minecraft.f_91074_)) {
            ModNetwork.INSTANCE.sendToServer(new PacketLanternSoulActive(PacketLanternSoulActive.Action.DRAGON_DASH));
        }
    }
}
