/*
 * Routes presses of this mod's tool-menu, tool-radial and echoes-pack key mappings to the client
 * handler for whichever supported item the player holds, ahead of other listeners. Keyboard and
 * mouse events both build an InputConstants.Key and share one path: presses go to routeMatching,
 * and releases go to releaseRadial. A routed press drains that mapping's queued clicks and also
 * clears Goety mappings bound to the same key. A successful radial press records its key in shared
 * static state, which isRadialKeyPhysicallyDown later polls until the matching release clears it.
 */
package com.renvivel.goeticlegacy.client.input;

import com.Polarice3.Goety.init.ModKeybindings;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.MyriadTesseractClientEvents;
import com.renvivel.goeticlegacy.client.gui.biome.ClientWildBiomeStaffEvents;
import com.renvivel.goeticlegacy.client.gui.prefabtool.ClientStaffEvents;
import com.renvivel.goeticlegacy.client.gui.structureworkshop.WorkshopClientEvents;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.registries.ModKeyMappings;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GoeticLegacyKeyRouter {
    /**
     * Key that last opened a radial through routeMatching; it stays set after release, and only
     * radialHeld is cleared.
     */
    private static InputConstants.Key radialHeldKey;
    private static boolean radialHeld;

    private GoeticLegacyKeyRouter() {
    }

    /**
     * HIGHEST priority puts this handler ahead of lower-priority Forge listeners for the same key
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(InputEvent.Key event) {
        InputConstants.Key input = InputConstants.m_84827_(event.getKey(), event.getScanCode());
        // Releases are handled before, and apart from, the guard in routeMatching, so the radial
        // flag clears even while f_91080_ is set.
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            releaseRadial(input);
            return;
        }
        // Any action other than press or release, such as a repeat, is ignored.
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        routeMatching(input);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouse(InputEvent.MouseButton.Post event) {
        InputConstants.Key input = InputConstants.Type.MOUSE.m_84895_(event.getButton());
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            releaseRadial(input);
            return;
        }
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        routeMatching(input);
    }

    private static void routeMatching(InputConstants.Key input) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is routed unless f_91074_ and f_91073_ are set and f_91080_ is null.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
            return;
        }
        // The else-if chain routes at most one action per press, in the order menu, radial, echoes
        // pack; if a mapping matches but its route returns false, the next mapping is tried.
        if (matches(ModKeyMappings.TOOL_MENU_KEY, input) && routeMenu(minecraft)) {
            consume(ModKeyMappings.TOOL_MENU_KEY);
            suppressGoetyOnKey(input);
        } else if (matches(ModKeyMappings.TOOL_RADIAL_KEY, input) && routeRadial(minecraft)) {
            // Marks the radial as held so isRadialKeyPhysicallyDown reports true until a release
            // of this same key arrives.
            radialHeldKey = input;
            radialHeld = true;
            consume(ModKeyMappings.TOOL_RADIAL_KEY);
            suppressGoetyOnKey(input);
        } else if (matches(ModKeyMappings.ECHOES_PACK_KEY, input) && routeEchoesPack(minecraft)) {
            consume(ModKeyMappings.ECHOES_PACK_KEY);
            suppressGoetyOnKey(input);
        }
    }

    /**
     * Prefab interaction takes precedence over the held item and calls the staff menu with false;
     * a held VoidShapingStaff makes the same call with true.
     */
    private static boolean routeMenu(Minecraft minecraft) {
        if (PrefabInteractionClient.active()) {
            return ClientStaffEvents.openMenuFromKey(minecraft, false);
        }
        ItemStack target = firstSupportedHeldItem(minecraft);
        if (target.m_41720_() instanceof MyriadTesseractItem) {
            return MyriadTesseractClientEvents.openMenuFromKey();
        }
        if (target.m_41720_() instanceof VoidShapingStaff) {
            return ClientStaffEvents.openMenuFromKey(minecraft, true);
        }
        if (target.m_41720_() instanceof WildBiomeStaff) {
            return ClientWildBiomeStaffEvents.openMenuFromKey(minecraft);
        }
        if (target.m_41720_() instanceof StructureWorkshopToolItem) {
            return WorkshopClientEvents.openMenuFromKey(minecraft, target);
        }
        return false;
    }

    private static boolean routeRadial(Minecraft minecraft) {
        ItemStack target = firstSupportedHeldItem(minecraft);
        if (target.m_41720_() instanceof MyriadTesseractItem) {
            return MyriadTesseractClientEvents.openRadialFromKey(target);
        }
        if (target.m_41720_() instanceof VoidShapingStaff) {
            return ClientStaffEvents.openRadialFromKey(minecraft);
        }
        if (target.m_41720_() instanceof WildBiomeStaff) {
            return ClientWildBiomeStaffEvents.openRadialFromKey(minecraft);
        }
        if (target.m_41720_() instanceof StructureWorkshopToolItem) {
            return WorkshopClientEvents.openRadialFromKey(minecraft);
        }
        return false;
    }

    private static boolean routeEchoesPack(Minecraft minecraft) {
        // Either hand may hold the staff, and the && short-circuits, so openEchoesPackFromKey runs
        // only when a staff is held.
        return (minecraft.f_91074_.m_21205_().m_41720_() instanceof VoidShapingStaff
                || minecraft.f_91074_.m_21206_().m_41720_() instanceof VoidShapingStaff)
                && ClientStaffEvents.openEchoesPackFromKey(minecraft);
    }

    /**
     * The main-hand stack wins when both hands hold supported items; when neither does, the
     * f_41583_ stack is returned instead of null.
     */
    private static ItemStack firstSupportedHeldItem(Minecraft minecraft) {
        ItemStack main = minecraft.f_91074_.m_21205_();
        if (isSupported(main)) {
            return main;
        }
        ItemStack off = minecraft.f_91074_.m_21206_();
        return isSupported(off) ? off : ItemStack.f_41583_;
    }

    private static boolean isSupported(ItemStack stack) {
        return stack.m_41720_() instanceof MyriadTesseractItem
                || stack.m_41720_() instanceof VoidShapingStaff
                || stack.m_41720_() instanceof WildBiomeStaff
                || stack.m_41720_() instanceof StructureWorkshopToolItem;
    }

    private static boolean matches(KeyMapping mapping, InputConstants.Key input) {
        // All three mapping checks must pass, including Forge's isActiveAndMatches against this
        // exact key.
        return !mapping.m_90862_()
                && mapping.isActiveAndMatches(input)
                && mapping.m_90857_();
    }

    private static void consume(KeyMapping mapping) {
        // Loops until the mapping reports no more pending clicks, so a press routed here leaves
        // none for other readers of the mapping.
        while (mapping.m_90859_()) {
            // Drain queued clicks.
        }
    }

    private static void suppressGoetyOnKey(InputConstants.Key input) {
        // Goety's mapping array may be null or hold null entries, and both cases are skipped.
        if (ModKeybindings.keyBindings == null) {
            return;
        }
        for (KeyMapping goety : ModKeybindings.keyBindings) {
            if (goety == null || !input.equals(goety.getKey())) {
                continue;
            }
            // Each Goety mapping bound to the same key is set to false and drained, so none of
            // them keeps a pending press from this event.
            goety.m_7249_(false);
            consume(goety);
        }
    }

    /**
     * Polls the live window instead of relying only on the release event: KEYSYM keys are checked
     * through InputConstants, mouse buttons through GLFW, and scancode keys fall back to the
     * radialHeld flag.
     */
    public static boolean isRadialKeyPhysicallyDown() {
        if (!radialHeld || radialHeldKey == null) {
            return false;
        }
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return switch (radialHeldKey.m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, radialHeldKey.m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, radialHeldKey.m_84873_()) == GLFW.GLFW_PRESS;
            case SCANCODE -> radialHeld;
        };
    }

    private static void releaseRadial(InputConstants.Key input) {
        // Only a release of the exact key that opened the radial clears the flag; other releases
        // leave it set.
        if (input.equals(radialHeldKey)) {
            radialHeld = false;
        }
    }
}
