/*
 * Checks how keys are routed by the item the local player holds. Z asks the server, through
 * PacketMyriadAction, to open the myriad tesseract's menu. X opens the radial screen for the
 * main-hand item, falling back to the off hand. A routed press is taken away from TOOL_MENU_KEY
 * and from a Goety key mapping bound to the same key. A press for an unsupported item, or one made
 * over an open screen, is left in place and sends nothing. One test also hooks the crosshair
 * overlay event to check that the crosshair isn't drawn while a staff's radial is open.
 */
package com.renvivel.goeticlegacy.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.init.ModKeybindings;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.gui.biome.WildBiomeStaffRadialScreen;
import com.renvivel.goeticlegacy.client.gui.goblet.GobletRadialScreen;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class GoeticLegacyKeyRouterTest {
    private static final InputConstants.Key Z = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_Z);
    private static final InputConstants.Key X = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_X);
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        player = TestGame.localPlayer("Client Router");
        minecraft.m_91152_(null);
    }

    @AfterEach
    void releaseKeys() {
        // Keys are released and the Goety wand slot binding is set back to UNKNOWN because one
        // test rebinds it to Z. The empty loop calls m_90859_ on TOOL_MENU_KEY until it returns
        // false, so nothing queued carries into the next test.
        release(Z);
        release(X);
        ModKeybindings.wandSlot().setKey(InputConstants.UNKNOWN);
        while (ModKeyMappings.TOOL_MENU_KEY.m_90859_()) {
        }
    }

    private static void press(InputConstants.Key key) {
        TestGame.press(key, true);
    }

    private static void release(InputConstants.Key key) {
        TestGame.press(key, false);
    }

    private static SimpleChannel.Message<?> myriadActions() {
        // The registered PacketMyriadAction message; tests read its sent count and last sent
        // packet, and orElseThrow fails if the type isn't registered.
        return ModNetwork.INSTANCE.getMessages().stream()
                .filter(message -> message.getType() == PacketMyriadAction.class).findFirst().orElseThrow();
    }

    @Test
    void zWithTheMyriadTesseractInHandAsksTheServerToOpenItsMenu() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MYRIAD_TESSERACT.get()));
        int sent = myriadActions().getSentCount();

        press(Z);

        assertEquals(sent + 1, myriadActions().getSentCount());
        // The packet carries the OPEN action, and the press was taken from TOOL_MENU_KEY, which
        // now reports false.
        assertEquals(PacketMyriadAction.Action.OPEN, ((PacketMyriadAction) myriadActions().getLastSent()).action());
        assertFalse(ModKeyMappings.TOOL_MENU_KEY.m_90859_());
    }

    @Test
    void xOpensTheRadialOfTheMainHandItemBeforeTheOffHandOne() {
        // Both hands hold items the router handles; the main hand wins and the goblet radial
        // opens.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AMETHYST.get()));
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.WILD_BIOME_STAFF.get()));
        press(X);
        assertInstanceOf(GobletRadialScreen.class, minecraft.f_91080_);

        // X is released and the screen reset so the next X press starts over; with Items.f_42413_
        // in the main hand, the off-hand staff's radial opens instead.
        release(X);
        minecraft.m_91152_(null);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42413_));
        press(X);
        assertInstanceOf(WildBiomeStaffRadialScreen.class, minecraft.f_91080_);
    }

    @Test
    void nothingIsRoutedOverAScreenOrForAnUnsupportedItemAndTheClickIsLeftForOthers() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42413_));
        int sent = myriadActions().getSentCount();
        press(Z);
        // With Items.f_42413_ in hand, Z isn't routed, so TOOL_MENU_KEY still reports true.
        assertTrue(ModKeyMappings.TOOL_MENU_KEY.m_90859_());

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MYRIAD_TESSERACT.get()));
        // The item is now supported, but a GobletRadialScreen is passed to m_91152_ first; Z is
        // released and pressed again so this is a new press, and still nothing is sent.
        minecraft.m_91152_(new GobletRadialScreen(InteractionHand.OFF_HAND));
        release(Z);
        press(Z);
        assertEquals(sent, myriadActions().getSentCount());
    }

    @Test
    void aGoetyBindingOnTheSameKeyIsSilencedOnlyWhenTheKeyWasRouted() {
        KeyMapping goety = ModKeybindings.wandSlot();
        goety.setKey(Z);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42413_));
        press(Z);
        // Not routed: the Goety mapping still sees the press through both m_90857_ and m_90859_.
        assertTrue(goety.m_90857_());
        assertTrue(goety.m_90859_());

        release(Z);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MYRIAD_TESSERACT.get()));
        press(Z);
        // Routed: the same press leaves the Goety mapping with nothing.
        assertFalse(goety.m_90857_());
        assertFalse(goety.m_90859_());
    }

    @Test
    void theCrosshairIsNotDrawnWhileTheBiomeStaffsOrTheEchoWheelIsOpen() {
        List<Screen> drawnUnder = new ArrayList<>();
        // Records the current screen each time the crosshair overlay finishes drawing; LOWEST
        // priority runs this after the other listeners.
        Consumer<RenderGuiOverlayEvent.Post> crosshair = event -> {
            if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type()) drawnUnder.add(minecraft.f_91080_);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderGuiOverlayEvent.Post.class, crosshair);
        try {
            // For each staff, X opens its wheel, a frame is drawn with the wheel open, and the
            // screen is reset before X is released, so no crosshair should be recorded during the
            // loop.
            for (Item staff : List.of(ModItems.WILD_BIOME_STAFF.get(), ModItems.PREFAB_BUILDING_TOOL.get())) {
                player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(staff));
                press(X);
                TestGame.renderLevel(0.0F);
                minecraft.m_91152_(null);
                release(X);
            }
            // One frame with no screen open, which should record exactly one null.
            TestGame.renderLevel(0.0F);
        } finally {
            // The listener is removed even if a step fails, so it doesn't keep recording in later
            // tests.
            MinecraftForge.EVENT_BUS.unregister(crosshair);
        }
        // Collections.singletonList is used because List.of rejects a null element.
        assertEquals(Collections.singletonList(null), drawnUnder, "drawn only in the frame with no wheel open");
    }
}
