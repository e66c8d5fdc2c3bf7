/*
 * Feeds Alt and the use key to the client with a Patchouli guide book in hand, and counts
 * PacketGuideBookPassive messages on the mod channel. Alt plus use on a book tagged
 * goety:black_book sends one packet per press, naming the hand and the expected book. The game's
 * repeated use while the key is held is swallowed, and a release over a screen opened meanwhile
 * must not start a use once the screen closes. Use without Alt, or on another book id, sends
 * nothing. releaseKeys lets Alt go and undoes the game mode and active window that setUp sets.
 */
package com.renvivel.goeticlegacy.client.book;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketGuideBookPassive;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class GuideBookPassiveInputTest {
    private static final ResourceLocation GUIDE_BOOK = new ResourceLocation("patchouli", "guide_book");
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        player = TestGame.localPlayer("Client Guide Book");
        // A game mode and an active window are needed for the use key to be handled as in play.
        minecraft.f_91072_ = new MultiPlayerGameMode();
        minecraft.windowActive = true;
        minecraft.m_91152_(null);
        // Patchouli's guide book item, as the installed Patchouli registers it.
        if (!ForgeRegistries.ITEMS.containsKey(GUIDE_BOOK)) {
            // The item is registered only once; later tests find the key already there.
            ForgeRegistries.ITEMS.register(GUIDE_BOOK, new Item(new Item.Properties()));
        }
    }

    @AfterEach
    void releaseKeys() {
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, false);
        minecraft.windowActive = false;
        minecraft.f_91072_ = null;
    }

    private static ItemStack book(String id) {
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(GUIDE_BOOK));
        CompoundTag tag = new CompoundTag();
        // The book id goes under the patchouli:book key of the stack's tag, which the packet later
        // reports as the expected book.
        tag.m_128359_("patchouli:book", id);
        stack.m_41751_(tag);
        return stack;
    }

    /** The use key pressed (and held), and the client tick that handles the click. */
    private void pressUse() {
        TestGame.press(minecraft.f_91066_.f_92095_, true);
        TestGame.clientTick();
    }

    private void releaseUse() {
        TestGame.press(minecraft.f_91066_.f_92095_, false);
    }

    private static int sent() {
        // This is the sent count of the PacketGuideBookPassive entry, read before and after each
        // test's presses.
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketGuideBookPassive.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void altUseOnTheBlackBookAsksOnceToToggleItsPassiveUntilUseIsReleased() {
        player.m_21008_(InteractionHand.OFF_HAND, book("goety:black_book"));
        int sent = sent();
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, true);

        pressUse();
        // The last packet of that type sent on the channel.
        PacketGuideBookPassive packet = TestGame.lastSent(ModNetwork.INSTANCE, PacketGuideBookPassive.class);
        assertEquals(InteractionHand.OFF_HAND, packet.hand());
        assertEquals("goety:black_book", packet.expectedBook());
        // Held on: the game's use again every 4 ticks is swallowed.
        for (int i = 0; i < 8; i++) {
            TestGame.clientTick();
        }
        // Eight ticks span two of the game's repeat uses, yet the count rose by one only.
        assertEquals(sent + 1, sent());

        // Released and pressed again, a new press sends a second packet.
        releaseUse();
        pressUse();
        assertEquals(sent + 2, sent());
        // Use let go over a screen opened meanwhile: once it closes, the game does not use again.
        minecraft.m_91152_(new Screen(Component.m_237119_()) {});
        releaseUse();
        minecraft.m_91152_(null);
        for (int i = 0; i < 8; i++) {
            TestGame.clientTick();
        }
        // Eight ticks after the screen closed, no further packet was sent.
        assertEquals(sent + 2, sent());
    }

    @Test
    void useWithoutAltOrOnAnotherBookIsLeftToTheGame() {
        player.m_21008_(InteractionHand.MAIN_HAND, book("goety:black_book"));
        int sent = sent();
        pressUse();
        // Use is let go so the next press starts a new use.
        releaseUse();

        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, true);
        player.m_21008_(InteractionHand.MAIN_HAND, book("patchouli:some_other_book"));
        pressUse();
        releaseUse();
        // Neither press sent a packet.
        assertEquals(sent, sent());
    }
}
