package com.renvivel.goeticlegacy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadTesseractMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MyriadTesseractClientEventsTest {
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        TestGame.clientSubscriber(MyriadTesseractClientEvents.class);
        player = TestGame.localPlayer("Client Myriad");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MYRIAD_TESSERACT.get()));
        player.m_20260_(true);
    }

    @AfterEach
    void releaseAttack() {
        minecraft.f_91066_.f_92096_.m_7249_(false);
        TestGame.clientTick();
    }

    private boolean leftClick(Direction face, Action action) {
        minecraft.f_91066_.f_92096_.m_7249_(true);
        PlayerInteractEvent.LeftClickBlock event = new PlayerInteractEvent.LeftClickBlock(player, BlockPos.f_121853_, face, action);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }

    private static SimpleChannel.Message<?> actions() {
        return ModNetwork.INSTANCE.getMessages().stream()
                .filter(message -> message.getType() == PacketMyriadAction.class).findFirst().orElseThrow();
    }

    @Test
    void sneakClickingATopFaceRecallsTheRowOncePerPressAndNeverMines() {
        int sent = actions().getSentCount();
        assertTrue(leftClick(Direction.UP, Action.START));
        assertEquals(PacketMyriadAction.Action.RECALL_ROW, ((PacketMyriadAction) actions().getLastSent()).action());
        assertTrue(leftClick(Direction.UP, Action.CLIENT_HOLD));
        TestGame.clientTick();
        assertTrue(leftClick(Direction.UP, Action.START));
        assertEquals(sent + 1, actions().getSentCount());

        minecraft.f_91066_.f_92096_.m_7249_(false);
        TestGame.clientTick();
        leftClick(Direction.UP, Action.START);
        assertEquals(sent + 2, actions().getSentCount());
    }

    @Test
    void aSideFaceOrAClickWithoutSneakingMinesAsUsual() {
        int sent = actions().getSentCount();
        assertFalse(leftClick(Direction.NORTH, Action.START));
        player.m_20260_(false);
        assertFalse(leftClick(Direction.UP, Action.START));
        assertEquals(sent, actions().getSentCount());
    }

    @Test
    void theGridScreenDrawsWhenEachOwnerHoldsASingleRow() {
        // Goety's default tesseract capacity of 8: one row per owner, four rows in all.
        assertEquals(4, MyriadStorageResolver.maxRows());
        // The menu key asks the server, which opens the grid on this client.
        ServerLevel level = TestGame.level();
        ServerPlayer server = TestGame.player(level, "Client Myriad");
        server.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MYRIAD_TESSERACT.get()));
        SimpleChannel.setLoopbackSender(() -> server);
        try {
            TestGame.withClient(MyriadTesseractClientEvents::openMenuFromKey);
        } finally {
            SimpleChannel.setLoopbackSender(() -> null);
        }
        assertInstanceOf(MyriadTesseractMenu.class, player.f_36096_);
        minecraft.f_91080_.m_88315_(new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))), 0, 0, 0);
        minecraft.m_91152_(null);
    }
}
