/*
 * Routes presses of the mod's tool menu, tool radial and echoes-pack keys to whichever supported
 * item the player holds, and reports whether the radial key is still down. Key and mouse events
 * both go through routeMatching on press and releaseRadial on release. A key is routed only if its
 * handler reports success. When it is, the mapping's queued clicks are drained and any Goety
 * binding on the same physical key is silenced. radialHeldKey and radialHeld are static state: a
 * successful radial open sets them, the matching release clears the flag, and
 * isRadialKeyPhysicallyDown reads them.
 */
package com.renvivel.goeticlegacy.client.input;

import com.Polarice3.Goety.init.ModKeybindings;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.MyriadTesseractClientEvents;
import com.renvivel.goeticlegacy.client.gui.biome.ClientWildBiomeStaffEvents;
import com.renvivel.goeticlegacy.client.gui.goblet.GobletRadialScreen;
import com.renvivel.goeticlegacy.client.gui.prefabtool.ClientStaffEvents;
import com.renvivel.goeticlegacy.client.gui.structureworkshop.WorkshopClientEvents;
import com.renvivel.goeticlegacy.client.gui.trial.TrialClientEvents;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.item.debug.EntityDuelDebugStickItem;
import com.renvivel.goeticlegacy.common.item.goblet.DionysusGobletItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.goblet.PacketGobletAction;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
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
     * Key that last opened a radial successfully. It is never reset to null. Only radialHeld is
     * cleared on release, so both must be checked together.
     */
    private static InputConstants.Key radialHeldKey;
    private static boolean radialHeld;

    private GoeticLegacyKeyRouter() {
    }

    /**
     * HIGHEST priority lets this run before lower-priority subscribers to the same event.
     * GLFW_REPEAT actions fall through both branches and are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(final InputEvent.Key event) {
        // Built from both keycode and scancode so it can be matched against mappings and compared
        // with radialHeldKey through equals.
        var key = InputConstants.m_84827_(event.getKey(), event.getScanCode());
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            releaseRadial(key);
        } else if (event.getAction() == GLFW.GLFW_PRESS) {
            routeMatching(key);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouse(final InputEvent.MouseButton.Post event) {
        // Mouse buttons become MOUSE-type keys, so a tool key rebound to a mouse button follows
        // the same press and release path as a keyboard key.
        var key = InputConstants.Type.MOUSE.m_84895_(event.getButton());
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            releaseRadial(key);
        } else if (event.getAction() == GLFW.GLFW_PRESS) {
            routeMatching(key);
        }
    }

    private static void routeMatching(final InputConstants.Key key) {
        var minecraft = Minecraft.m_91087_();
        // Nothing is routed while f_91074_ or f_91073_ is null or while f_91080_ is set.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
            return;
        }

        // Menu, then radial, then echoes pack. If one physical key matches several mappings, the
        // first handler that succeeds wins and the early returns stop the rest.
        if (matches(ModKeyMappings.TOOL_MENU_KEY, key) && routeMenu(minecraft)) {
            consume(ModKeyMappings.TOOL_MENU_KEY);
            suppressGoetyOnKey(key);
            return;
        }
        if (matches(ModKeyMappings.TOOL_RADIAL_KEY, key) && routeRadial(minecraft)) {
            // Stored only after routeRadial succeeds, so a press that opens nothing never marks
            // the radial as held.
            radialHeldKey = key;
            radialHeld = true;
            consume(ModKeyMappings.TOOL_RADIAL_KEY);
            suppressGoetyOnKey(key);
            return;
        }
        if (matches(ModKeyMappings.ECHOES_PACK_KEY, key) && routeEchoesPack(minecraft)) {
            consume(ModKeyMappings.ECHOES_PACK_KEY);
            suppressGoetyOnKey(key);
        }
    }

    /**
     * Returns true only when a handler actually acted. A false result leaves the key unconsumed
     * and Goety's binding untouched.
     */
    private static boolean routeMenu(final Minecraft minecraft) {
        // An active prefab interaction takes precedence over whatever item is held.
        if (PrefabInteractionClient.active()) {
            return ClientStaffEvents.openMenuFromKey(minecraft, false);
        }

        var target = firstSupportedHeldItem(minecraft);
        if (target.m_41720_() instanceof EntityDuelDebugStickItem) {
            return TrialClientEvents.menu(minecraft, target);
        }
        if (target.m_41720_() instanceof DionysusGobletItem) {
            // Uses reference comparison with the m_21205_ stack. Example: sword in main hand and
            // goblet in off hand makes firstSupportedHeldItem return the off-hand stack, so the
            // hand is OFF_HAND.
            var hand = minecraft.f_91074_.m_21205_() == target ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            // Sends f_35977_ for the main hand and 40 for the off hand. It always reports success
            // because the packet is sent unconditionally.
            ModNetwork.INSTANCE.sendToServer(new PacketGobletAction(hand, hand == InteractionHand.MAIN_HAND
                    ? minecraft.f_91074_.m_150109_().f_35977_ : 40, -1, target.m_41777_(), ItemStack.f_41583_));
            return true;
        }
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

    /**
     * Mirrors routeMenu's item order, but has no prefab-interaction branch.
     */
    private static boolean routeRadial(final Minecraft minecraft) {
        var target = firstSupportedHeldItem(minecraft);
        if (target.m_41720_() instanceof EntityDuelDebugStickItem) {
            return TrialClientEvents.radial(minecraft, target);
        }
        if (target.m_41720_() instanceof DionysusGobletItem) {
            minecraft.m_91152_(new GobletRadialScreen(minecraft.f_91074_.m_21205_() == target
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND));
            return true;
        }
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

    /**
     * Checks each hand directly instead of using firstSupportedHeldItem. A tesseract in the main
     * hand with a staff in the off hand still qualifies, although the menu and radial would pick
     * the tesseract.
     */
    private static boolean routeEchoesPack(final Minecraft minecraft) {
        return (minecraft.f_91074_.m_21205_().m_41720_() instanceof VoidShapingStaff
                || minecraft.f_91074_.m_21206_().m_41720_() instanceof VoidShapingStaff)
                && ClientStaffEvents.openEchoesPackFromKey(minecraft);
    }

    /**
     * The main hand wins when both hands hold supported items. ItemStack.f_41583_ is returned when
     * neither does.
     */
    private static ItemStack firstSupportedHeldItem(final Minecraft minecraft) {
        var main = minecraft.f_91074_.m_21205_();
        if (isSupported(main)) {
            return main;
        }
        var off = minecraft.f_91074_.m_21206_();
        return isSupported(off) ? off : ItemStack.f_41583_;
    }

    /**
     * Any item added to routeMenu or routeRadial must also be listed here, or it is never
     * selected.
     */
    private static boolean isSupported(final ItemStack stack) {
        return stack.m_41720_() instanceof MyriadTesseractItem
                || stack.m_41720_() instanceof VoidShapingStaff
                || stack.m_41720_() instanceof WildBiomeStaff
                || stack.m_41720_() instanceof DionysusGobletItem
                || stack.m_41720_() instanceof StructureWorkshopToolItem
                || stack.m_41720_() instanceof EntityDuelDebugStickItem;
    }

    private static boolean matches(final KeyMapping mapping, final InputConstants.Key key) {
        // Short-circuits in order: m_90862_ must be false, then the Forge context and key test,
        // then m_90857_.
        return !mapping.m_90862_() && mapping.isActiveAndMatches(key) && mapping.m_90857_();
    }

    private static void consume(final KeyMapping mapping) {
        // The body is empty on purpose. All work happens in m_90859_, which is called until it
        // returns false.
        while (mapping.m_90859_()) {
        }
    }

    /**
     * For every non-null Goety mapping on the same key, calls m_7249_(false) and drains it. If
     * Goety's bindings array is null, nothing is done.
     */
    private static void suppressGoetyOnKey(final InputConstants.Key key) {
        if (ModKeybindings.keyBindings == null) {
            return;
        }
        for (var goety : ModKeybindings.keyBindings) {
            if (goety != null && key.equals(goety.getKey())) {
                goety.m_7249_(false);
                consume(goety);
            }
        }
    }

    /**
     * For KEYSYM and MOUSE keys, polls the current window state rather than trusting the flag.
     * This catches a release that was never delivered as an event.
     */
    public static boolean isRadialKeyPhysicallyDown() {
        if (!radialHeld || radialHeldKey == null) {
            return false;
        }
        var window = Minecraft.m_91087_().m_91268_().m_85439_();
        return switch (radialHeldKey.m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, radialHeldKey.m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, radialHeldKey.m_84873_()) == GLFW.GLFW_PRESS;
            // Scancode keys cannot be polled here. The result is the flag itself, which is true at
            // this point until releaseRadial sees the matching release.
            case SCANCODE -> radialHeld;
        };
    }

    private static void releaseRadial(final InputConstants.Key key) {
        // Only the release of the exact key stored by the radial clears the flag. Other releases
        // leave it set.
        if (key.equals(radialHeldKey)) radialHeld = false;
    }
}
