/*
 * Drives the structure workshop tool, held in the off hand, through simulated mouse-wheel and key
 * input on the client. scroll reports whether the tool took the wheel, judged by the hotbar slot
 * staying put. sent reads how many PacketWorkshopAction messages ModNetwork has sent. The
 * selection tests set two corners with WorkshopToolState and check which corner moved, how far,
 * and what was sent; the last test opens the catalog with Z and edits its search box.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class WorkshopClientEventsTest {
    private LocalPlayer player;
    private ItemStack tool;

    @BeforeEach
    void setUp() {
        TestGame.clientSetup().m_91152_(null);
        player = TestGame.localPlayer("Client Workshop");
        // Standing north of the selection, looking south at its north face (z = 0).
        player.m_6034_(0.5, 64, -10.5);
        tool = new ItemStack(ModItems.STRUCTURE_WORKSHOP_TOOL.get());
        player.m_21008_(InteractionHand.OFF_HAND, tool);
    }

    /** A turn of the wheel: whether the tool took it (the hotbar kept its slot). */
    private boolean scroll(double delta) {
        // f_35977_ is read before and after the scroll; if it is unchanged, the wheel did not move
        // the hotbar, which the tests treat as the tool taking it.
        int slot = player.m_150109_().f_35977_;
        TestGame.scroll(delta);
        return player.m_150109_().f_35977_ == slot;
    }

    private static int sent() {
        // Takes the send count of the first registered message whose type is PacketWorkshopAction;
        // orElseThrow fails if that type is not on the channel.
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketWorkshopAction.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void scrollingAtASelectionFacePushesThatCornerOutAndTellsTheServer() {
        // The box spans z = 0 to 4; facing its north face from z = -10.5, one step outward moves
        // the corner at z = 0 to z = -1 and leaves the other corner in place.
        WorkshopToolState.setPos1(tool, new BlockPos(-2, 63, 0));
        WorkshopToolState.setPos2(tool, new BlockPos(2, 66, 4));

        assertTrue(scroll(1));
        assertEquals(new BlockPos(-2, 63, -1), WorkshopToolState.pos1(tool));
        assertEquals(new BlockPos(2, 66, 4), WorkshopToolState.pos2(tool));
        // The packet names which corner changed and carries its new position.
        PacketWorkshopAction action = TestGame.lastSent(ModNetwork.INSTANCE, PacketWorkshopAction.class);
        assertEquals(PacketWorkshopAction.Action.SET_POS_1, action.action());
        assertEquals(new BlockPos(-2, 63, -1), action.position());
    }

    @Test
    void scrollingWhileLookingPastTheSelectionPushesTheFaceTowardsThePlayer() {
        WorkshopToolState.setPos1(tool, new BlockPos(-2, 63, 0));
        WorkshopToolState.setPos2(tool, new BlockPos(2, 66, 4));
        // Looking straight up, the crosshair is off the box; its north face is still the one towards him.
        TestGame.lookAt(null);

        assertTrue(scroll(1));
        assertEquals(new BlockPos(-2, 63, -1), WorkshopToolState.pos1(tool));
        assertEquals(new BlockPos(2, 66, 4), WorkshopToolState.pos2(tool));
    }

    @Test
    void aPushPastTheCaptureLimitIsDroppedButAPullIsKept() {
        // 128 blocks deep: the default capture limit per axis.
        WorkshopToolState.setPos1(tool, new BlockPos(-2, 63, 0));
        WorkshopToolState.setPos2(tool, new BlockPos(2, 66, 127));
        int sent = sent();

        // Pushing the north face to z = -1 would make the box 129 deep, so that step is taken by
        // the tool but refused: the corner is unchanged and no packet is sent.
        assertTrue(scroll(1));
        assertEquals(new BlockPos(-2, 63, 0), WorkshopToolState.pos1(tool));
        assertEquals(sent, sent());

        // A negative step pulls the north face in to z = 1, leaving 127 deep, which is accepted
        // and sent exactly once.
        scroll(-1);
        assertEquals(new BlockPos(-2, 63, 1), WorkshopToolState.pos1(tool));
        assertEquals(sent + 1, sent());
    }

    @Test
    void withoutBothCornersOrOutsideSelectModeTheWheelScrollsTheHotbar() {
        WorkshopToolState.setPos1(tool, new BlockPos(-2, 63, 0));
        // With only pos1 set, the tool leaves the wheel to the hotbar.
        assertFalse(scroll(1));

        WorkshopToolState.setPos2(tool, new BlockPos(2, 66, 4));
        // Both corners are set here, but ANCHOR mode also leaves the wheel to the hotbar.
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.ANCHOR);
        assertFalse(scroll(1));
    }

    /** The player presses the key and lets it go. */
    private static void tap(int key) {
        TestGame.press(InputConstants.m_84827_(key, 0), true);
        TestGame.press(InputConstants.m_84827_(key, 0), false);
    }

    @Test
    void theCatalogSearchTakesEveryTypedCharacterWhereTheCursorIs() {
        // Z with a fresh tool opens the catalog; the player clicks into its search box and types.
        tap(GLFW.GLFW_KEY_Z);
        // Z with the fresh tool must open the catalog screen; this instance is the one whose box
        // is read at the end.
        WorkshopProjectCatalogScreen screen = assertInstanceOf(WorkshopProjectCatalogScreen.class,
                TestGame.client().f_91080_);
        TestGame.clickOn("catalog.search");
        TestGame.type("ac");
        // Typing "ac", moving the cursor one place left and typing "bb" must insert between the
        // letters to give "abbc"; text appended at the end would give "acbb".
        tap(GLFW.GLFW_KEY_LEFT);
        TestGame.type("bb");

        // The box is found among the screen's EditBox children by a label string ending in
        // catalog.search.
        EditBox search = screen.m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .filter(box -> box.m_6035_().getString().endsWith("catalog.search")).findFirst().orElseThrow();
        assertEquals("abbc", search.m_94155_());
    }
}
