/*
 * Covers the client side of the duel debug stick's trial editor: Z opens TrialScreen only for a
 * player allowed to edit, and opening sends one TrialNetwork.Action request to the server. setUp
 * puts a stick carrying an ID from TrialTool.ensureId in the local player's main hand. releaseZ
 * lets go of Z and clears the screen after every test, so neither a held key nor an open editor
 * carries over. requests counts the Action messages sent on TrialNetwork.CHANNEL and is compared
 * before and after the press.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.common.trial.TrialTool;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class TrialClientEventsTest {
    private static final InputConstants.Key Z = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_Z);
    private Minecraft minecraft;
    private LocalPlayer player;
    private ItemStack stick;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        player = TestGame.localPlayer("Client Trial");
        minecraft.m_91152_(null);
        stick = new ItemStack(ModItems.ENTITY_DUEL_DEBUG_STICK.get());
        // The stick gets its ID up front so that TrialTool.id(stick) can be compared with the ID
        // the open request carries.
        TrialTool.ensureId(stick);
        player.m_21008_(InteractionHand.MAIN_HAND, stick);
    }

    @AfterEach
    void releaseZ() {
        TestGame.press(Z, false);
        minecraft.m_91152_(null);
    }

    private static void pressZ() {
        TestGame.press(Z, true);
    }

    private static int requests() {
        return TrialNetwork.CHANNEL.getMessages().stream().filter(m -> m.getType() == TrialNetwork.Action.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void aCreativePlayerOpensTheTrialEditorWithZAndItAsksTheServerForTheCoreOnce() {
        // With f_35937_ set true, the press must open the editor and raise the request count by
        // exactly one, neither zero nor two.
        player.m_150110_().f_35937_ = true;
        int sent = requests();
        pressZ();
        assertInstanceOf(TrialScreen.class, minecraft.f_91080_);
        assertEquals(sent + 1, requests());
        TrialNetwork.Action open = TestGame.lastSent(TrialNetwork.CHANNEL, TrialNetwork.Action.class);
        // The request carries the action "open", the stick's ID and the main hand it sits in.
        assertEquals("open", open.action());
        assertEquals(TrialTool.id(stick), open.tool());
        assertEquals(InteractionHand.MAIN_HAND, open.hand());
    }

    @Test
    void aSurvivalPlayerMadeAnOperatorOpensTheTrialEditorWithZ() {
        ServerLevel level = TestGame.level();
        // A server player with the same name holds a copy of the stick and is given permission
        // level 2 inside withClient, while the local player's f_35937_ is left as setUp had it.
        ServerPlayer joined = TestGame.player(level, "Client Trial");
        joined.m_21008_(InteractionHand.MAIN_HAND, stick.m_41777_());
        TestGame.withClient(() -> level.m_7654_().m_6846_().setPermissionLevel(joined.m_36316_(), 2));
        pressZ();
        assertInstanceOf(TrialScreen.class, minecraft.f_91080_, "his client knows he is an operator");
    }

    @Test
    void aSurvivalPlayerWithoutPermissionGetsNoEditor() {
        // With f_35937_ false and no permission, Z opens nothing and sends no request.
        player.m_150110_().f_35937_ = false;
        int sent = requests();
        pressZ();
        assertNull(minecraft.f_91080_);
        assertEquals(sent, requests());
    }

    private static MultiLineEditBox jsonBox(TrialScreen screen) {
        return screen.m_6702_().stream().filter(MultiLineEditBox.class::isInstance).map(MultiLineEditBox.class::cast)
                .findFirst().orElseThrow();
    }

    @Test
    void anUnappliedEditOnTheJsonPageIsKeptWhenAResetReplyRedrawsTheEditor() throws Exception {
        player.m_150110_().f_35937_ = true;
        pressZ();
        TrialScreen screen = assertInstanceOf(TrialScreen.class, minecraft.f_91080_);
        TrialNetwork.Action open = TestGame.lastSent(TrialNetwork.CHANNEL, TrialNetwork.Action.class);
        String starter;
        // The starter trial JSON is read from the test classpath as UTF-8 and sent back in a View
        // reply for the same hand, slot, tool and target that the open request named.
        try (InputStream in = TrialClientEventsTest.class.getResourceAsStream("/data/goeticlegacy/trials/starter.json")) {
            starter = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        TestGame.sendToClient(TrialNetwork.CHANNEL, new TrialNetwork.View(open.hand(), open.slot(), open.tool(),
                open.target(), 1, "open", true, starter, ""));
        // The JSON page's button is found by its exact label string and clicked 2 px inside its
        // corner.
        Button json = screen.m_6702_().stream().filter(child -> child instanceof Button button
                        && button.m_6035_().getString().equals("\u5bfc\u5165\u4e0e JSON"))
                .map(Button.class::cast).findFirst().orElseThrow();
        assertTrue(screen.m_6375_(json.m_252754_() + 2, json.m_252907_() + 2, 0));
        // The edit inserts an "unsaved" entry after the first brace and puts the text in the box
        // without applying it.
        String edited = jsonBox(screen).m_239249_().replaceFirst("\\{", "{\n  \"unsaved\": 1,");
        jsonBox(screen).m_240159_(edited);

        // A second View with the action "reset" redraws the editor; the box must still hold the
        // edited text instead of being refilled.
        TestGame.sendToClient(TrialNetwork.CHANNEL, new TrialNetwork.View(open.hand(), open.slot(), open.tool(),
                open.target(), 1, "reset", true, "", "reset"));
        assertEquals(edited, jsonBox(screen).m_239249_());
    }
}
