/*
 * Plays the Myriad Tesseract's client input through key presses and client ticks against a server
 * level. It checks which clicks become PacketMyriadAction messages and which dig the block as
 * usual. setUp puts a creative, sneaking owner holding the tesseract on a stone block, and each
 * test then changes the game mode, sneak or block as it needs. releaseKeys lets sneak and attack
 * go with one more tick, so no key stays down into the next test. The last two tests drive the
 * grid screen that the server opens on this client.
 */
package com.renvivel.goeticlegacy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.client.gui.myriadtesseract.MyriadTesseractScreen;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadTesseractMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;
import com.renvivel.goeticlegacy.registries.ModBlocks;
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
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class MyriadTesseractClientEventsTest {
    /**
     * This is the block under the players' feet, which stand at y 64; every click aims at one of
     * its faces.
     */
    private static final BlockPos BLOCK = new BlockPos(0, 63, 0);
    private Minecraft minecraft;
    private LocalPlayer player;
    private ServerLevel level;
    private ServerPlayer server;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        // With no screen open, keys go to the game.
        minecraft.m_91152_(null);
        level = TestGame.level();
        server = TestGame.player(level, "Client Myriad");
        server.m_6034_(0.5, 64, 0.5);
        // The hand item and the block are set on the server before localPlayer logs the client in;
        // the servant test later logs in again so the client picks up the changed tesseract.
        server.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MYRIAD_TESSERACT.get()));
        level.m_7731_(BLOCK, Blocks.f_50069_.m_49966_(), 3);
        player = TestGame.localPlayer("Client Myriad");
        // Made a creative player once he has joined: a dig breaks the block at once.
        TestGame.withClient(() -> server.m_143403_(GameType.CREATIVE));
        // Sneaking: the sneak key held through a tick.
        minecraft.f_91066_.f_92090_.m_7249_(true);
        // One tick lets the client see sneak held before any test clicks.
        TestGame.clientTick();
    }

    @AfterEach
    void releaseKeys() {
        minecraft.f_91066_.f_92090_.m_7249_(false);
        TestGame.press(minecraft.f_91066_.f_92096_, false);
        // This tick shows the client both keys up, so a press in the next test counts as new.
        TestGame.clientTick();
    }

    /** The attack key pressed (and held) looking at the block's face, and the client tick that handles the click. */
    private void leftClick(Direction face) {
        // Aims at the centre of the face: the block centre plus half the face normal. For UP that
        // is 0.5, 63.5, 0.5 plus 0, 0.5, 0, which gives 0.5, 64.0, 0.5.
        TestGame.lookAt(Vec3.m_82512_(BLOCK).m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.5D)));
        TestGame.press(minecraft.f_91066_.f_92096_, true);
        TestGame.clientTick();
    }

    /** The attack key held on through client ticks, the server ticking beside the client. */
    private void hold(int ticks) {
        // Each turn gives the client one tick and then the server one, so hold(40) means 40 ticks
        // on each side.
        for (int i = 0; i < ticks; i++) {
            TestGame.clientTick();
            TestGame.tick(level, 1);
        }
    }

    private static SimpleChannel.Message<?> actions() {
        // This is the channel's entry for PacketMyriadAction; tests read its sent count and last
        // sent packet. orElseThrow fails if that type is not registered on the channel.
        return ModNetwork.INSTANCE.getMessages().stream()
                .filter(message -> message.getType() == PacketMyriadAction.class).findFirst().orElseThrow();
    }

    @Test
    void sneakClickingATopFaceRecallsTheRowOncePerPressAndNeverMines() {
        // The counter belongs to the shared channel, so each test compares against its own
        // starting count.
        int sent = actions().getSentCount();
        leftClick(Direction.UP);
        assertEquals(PacketMyriadAction.Action.RECALL_ROW, ((PacketMyriadAction) actions().getLastSent()).action());
        // Clicked again before the key was seen up at a tick's end: the same press.
        leftClick(Direction.UP);
        // Still only one packet for the press.
        assertEquals(sent + 1, actions().getSentCount());

        // Releasing the key and running a tick makes the next click a new press, which recalls
        // again.
        TestGame.press(minecraft.f_91066_.f_92096_, false);
        TestGame.clientTick();
        leftClick(Direction.UP);
        assertEquals(sent + 2, actions().getSentCount());
        // After two recalls the stone is still there, even though the player is creative.
        assertFalse(level.m_8055_(BLOCK).m_60795_());
    }

    @Test
    void aSideFaceOrAClickWithoutSneakingMinesAsUsual() {
        int sent = actions().getSentCount();
        // The client player moves north of the block, to z -1.5, where its north face can be
        // clicked.
        player.m_6034_(0.5, 64, -1.5);
        leftClick(Direction.NORTH);
        // A side face is mined even while sneaking; a creative dig clears it at once on the
        // server.
        assertTrue(level.m_8055_(BLOCK).m_60795_());

        // The stone is put back on both levels, and sneak is released with a tick, before the top
        // face is clicked without sneaking.
        level.m_7731_(BLOCK, Blocks.f_50069_.m_49966_(), 3);
        minecraft.f_91066_.f_92090_.m_7249_(false);
        TestGame.clientTick();
        player.m_9236_().m_7731_(BLOCK, Blocks.f_50069_.m_49966_(), 3);
        leftClick(Direction.UP);
        assertTrue(level.m_8055_(BLOCK).m_60795_());
        // Neither of the two clicks sent an action.
        assertEquals(sent, actions().getSentCount());
    }

    @Test
    void aClickWithoutSneakingBreaksTheBlockAtOnceOnTheClientOfThePlayerTheServerMadeCreative() {
        // Sneak is let go and a tick seen, so the click is a plain dig.
        minecraft.f_91066_.f_92090_.m_7249_(false);
        TestGame.clientTick();
        leftClick(Direction.UP);
        // The check is on the client's level, not the server's.
        assertTrue(player.m_9236_().m_8055_(BLOCK).m_60795_(), "his client breaks the stone at once");
    }

    @Test
    void theCreativeOwnerRespawnedAfterHisDeathBreaksTheBlockAtOnceOnHisNewClientPlayer() {
        minecraft.f_91066_.f_92090_.m_7249_(false);
        TestGame.withClient(() -> {
            ServerPlayer respawned = TestGame.killAndRespawn(server);
            assertEquals(respawned.m_20182_(), minecraft.f_91074_.m_20182_(), "his new client player stands where the server put him");
            // He takes his tesseract up again and goes back to the block.
            respawned.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MYRIAD_TESSERACT.get()));
            respawned.m_8999_(level, 0.5, 64, 0.5, 0.0F, 0.0F);
            TestGame.tick(level, 1);
        });
        // A client tick after the respawn puts the new client player in place before the click.
        TestGame.clientTick();
        leftClick(Direction.UP);
        assertTrue(minecraft.f_91074_.m_9236_().m_8055_(BLOCK).m_60795_(), "his new client player, kept creative, breaks the stone at once");
    }

    @Test
    void aSurvivalDigHeldOnTheTopFaceStopsWhileTheOwnerSneaksAndBreaksTheBlockOnceHeStandsAgain() {
        TestGame.withClient(() -> server.m_143403_(GameType.SURVIVAL));
        // A nihil bottle takes a few ticks' digging by hand.
        level.m_7731_(BLOCK, ModBlocks.NIHIL_BOTTLE.get().m_49966_(), 3);
        // The bottle is placed on the client level too, so both sides dig the same block.
        player.m_9236_().m_7731_(BLOCK, ModBlocks.NIHIL_BOTTLE.get().m_49966_(), 3);
        minecraft.f_91066_.f_92090_.m_7249_(false);
        TestGame.clientTick();
        // The dig starts while standing, then sneak is held for 40 turns of both ticks; the bottle
        // must survive that.
        leftClick(Direction.UP);
        minecraft.f_91066_.f_92090_.m_7249_(true);
        hold(40);
        assertFalse(level.m_8055_(BLOCK).m_60795_(), "the dig held while sneaking");

        // With sneak released, 20 more turns are enough for the dig to finish on both sides.
        minecraft.f_91066_.f_92090_.m_7249_(false);
        hold(20);
        assertTrue(level.m_8055_(BLOCK).m_60795_());
        assertTrue(player.m_9236_().m_8055_(BLOCK).m_60795_());
    }

    @Test
    void aSurvivalDigStartsOnceOnEachSideAndGoesOnUntilTheBlockBreaks() {
        TestGame.withClient(() -> server.m_143403_(GameType.SURVIVAL));
        level.m_7731_(BLOCK, ModBlocks.NIHIL_BOTTLE.get().m_49966_(), 3);
        player.m_9236_().m_7731_(BLOCK, ModBlocks.NIHIL_BOTTLE.get().m_49966_(), 3);
        minecraft.f_91066_.f_92090_.m_7249_(false);
        TestGame.clientTick();
        java.util.List<Boolean> starts = new java.util.ArrayList<>();
        // Notes the side of every START left click: true for the client's event and false for the
        // server's, as the assertion below reads them.
        java.util.function.Consumer<PlayerInteractEvent.LeftClickBlock> noted = event -> {
            if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) starts.add(event.getEntity().m_9236_().f_46443_);
        };
        // The listener runs at LOWEST priority and also receives cancelled events, so a start
        // cancelled by an earlier listener is still counted.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, PlayerInteractEvent.LeftClickBlock.class, noted);
        try {
            leftClick(Direction.UP);
            hold(20);
        } finally {
            // The listener is unregistered in finally so it cannot outlive this test if a click
            // throws.
            MinecraftForge.EVENT_BUS.unregister(noted);
        }
        assertEquals(java.util.List.of(true, false), starts, "one start on the client, then one on the server (no abort and restart)");
        assertTrue(level.m_8055_(BLOCK).m_60795_());
        assertTrue(player.m_9236_().m_8055_(BLOCK).m_60795_());
    }

    @Test
    void theGridScreenDrawsWhenEachOwnerHoldsASingleRow() {
        // Goety's default tesseract capacity of 8: one row per owner, four rows in all.
        assertEquals(4, MyriadStorageResolver.maxRows());
        // The menu key asks the server, which opens the grid on this client.
        ServerLevel level = TestGame.level();
        ServerPlayer server = TestGame.player(level, "Client Myriad");
        server.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MYRIAD_TESSERACT.get()));
        // While the key is handled, packets sent from the client are taken as coming from this
        // server player; the sender is set back to null afterwards.
        SimpleChannel.setLoopbackSender(() -> server);
        try {
            TestGame.withClient(MyriadTesseractClientEvents::openMenuFromKey);
        } finally {
            SimpleChannel.setLoopbackSender(() -> null);
        }
        // The server's reply opened the menu on the client player.
        assertInstanceOf(MyriadTesseractMenu.class, player.f_36096_);
        // Draws the open screen once, at mouse 0, 0, into a throwaway buffer; the test passes if
        // drawing with one row per owner throws nothing.
        minecraft.f_91080_.m_88315_(new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))), 0, 0, 0);
        minecraft.m_91152_(null);
    }

    @Test
    void aServantDraggedWithTheMouseToAnotherCellOfTheGridMovesThereOnTheServer() {
        minecraft.f_91066_.f_92090_.m_7249_(false);
        ItemStack tesseract = server.m_21205_();
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
        servant.setTrueOwner(server);
        level.m_7967_(servant);
        // The server-side left click on the servant with the tesseract must report true, which
        // puts the servant into its cell 0, 0.
        assertTrue(tesseract.m_41720_().onLeftClickEntity(tesseract, server, servant));
        // The client logs in again to get the tesseract holding the servant.
        TestGame.localPlayer("Client Myriad");
        // Z is pressed and released within a single client turn.
        var z = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_Z);
        TestGame.withClient(() -> {
            TestGame.press(z, true);
            TestGame.press(z, false);
        });
        // Z with the tesseract in hand: the server opens its grid on this client.
        var screen = assertInstanceOf(MyriadTesseractScreen.class, minecraft.f_91080_);
        TestGame.renderLevel(0.0F);

        // Cells are 16 px, every 18 px, from 126, 20 in the panel: the servant's cell 0, 0 pressed, let go over 0, 3.
        var left = InputConstants.Type.MOUSE.m_84895_(0);
        // This is the centre of cell 0, 0: left plus 126 plus 8, and top plus 20 plus 8.
        TestGame.moveMouse(screen.getGuiLeft() + 126 + 8, screen.getGuiTop() + 20 + 8);
        TestGame.press(left, true);
        // Column 3 lies 3 times 18, which is 54 px, further along, so the mouse goes to left plus
        // 188 on the same row.
        TestGame.moveMouse(screen.getGuiLeft() + 126 + 3 * 18 + 8, screen.getGuiTop() + 20 + 8);
        TestGame.withClient(() -> TestGame.press(left, false));
        // Both cells are resolved from the server player's stack, the one the move changes.
        var from = MyriadStorageResolver.resolve(server.m_21205_(), new MyriadAddress(0, 0));
        var to = MyriadStorageResolver.resolve(server.m_21205_(), new MyriadAddress(0, 3));
        assertNull(EsotericTesseractAdapter.covering(from.storage(), from.localSlot()), "the servant left its cell");
        assertNotNull(EsotericTesseractAdapter.covering(to.storage(), to.localSlot()), "and is in the cell it was dropped on");
        minecraft.m_91152_(null);
    }
}
