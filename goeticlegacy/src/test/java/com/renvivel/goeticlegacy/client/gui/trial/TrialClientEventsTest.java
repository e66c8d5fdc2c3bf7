package com.renvivel.goeticlegacy.client.gui.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.common.trial.TrialTool;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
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
        player.m_150110_().f_35937_ = true;
        int sent = requests();
        pressZ();
        assertInstanceOf(TrialScreen.class, minecraft.f_91080_);
        assertEquals(sent + 1, requests());
        TrialNetwork.Action open = TestGame.lastSent(TrialNetwork.CHANNEL, TrialNetwork.Action.class);
        assertEquals("open", open.action());
        assertEquals(TrialTool.id(stick), open.tool());
        assertEquals(InteractionHand.MAIN_HAND, open.hand());
    }

    @Test
    void aSurvivalPlayerMadeAnOperatorOpensTheTrialEditorWithZ() {
        ServerLevel level = TestGame.level();
        ServerPlayer joined = TestGame.player(level, "Client Trial");
        joined.m_21008_(InteractionHand.MAIN_HAND, stick.m_41777_());
        TestGame.withClient(() -> level.m_7654_().m_6846_().setPermissionLevel(joined.m_36316_(), 2));
        pressZ();
        assertInstanceOf(TrialScreen.class, minecraft.f_91080_, "his client knows he is an operator");
    }

    @Test
    void aSurvivalPlayerWithoutPermissionGetsNoEditor() {
        player.m_150110_().f_35937_ = false;
        int sent = requests();
        pressZ();
        assertNull(minecraft.f_91080_);
        assertEquals(sent, requests());
    }
}
