/*
 * Exercises the placement preview that using the staff in place mode opens. The tests cover the
 * confirm hold and what ends a preview. They also cover moving and turning it by packet, its
 * 128-block range, the observation toggle, the chosen placement policy and the soul price. Each
 * test's staff holds an echo of a 3 by 1 by 3 shed template, written once for the class and
 * removed afterwards. A first use opens a session and a second use moves it to confirming;
 * PrefabFixture.charge follows when a build should go ahead.
 * PrefabInteractionSessionManager.get(player) reads the live session and returns null once a
 * preview ends. Packets reach the server through a loopback sender that is set only around each
 * send.
 */
package com.renvivel.goeticlegacy.common.prefab.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.prefab.PacketSetStaffPreferences;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketSetPrefabObservation;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Rotation;
import java.util.UUID;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of the staff's placement preview: hold to confirm, what ends a preview, and the soul price. */
class PrefabInteractionSessionManagerTest {
    /**
     * Template path; catalog writes it as an .nbt file for the whole class and removeTemplate
     * clears it.
     */
    private static final String SHED = "common/session_test_shed";
    private final ServerLevel level = PrefabFixture.floorLevel(8);
    private final ServerPlayer player = PrefabFixture.builder(level, "Previewer");
    /**
     * Field initialisers run in order, so the level and player exist before the staff is put in
     * the player's hand.
     */
    private final ItemStack staff = PrefabFixture.staff(player, PrefabFixture.echo(SHED), StaffState.ACTION_PLACE);

    @BeforeAll
    static void catalog() {
        PrefabFixture.template(SHED + ".nbt", PrefabFixture.slab(3, 1, 3, PrefabFixture.BLOCK));
    }

    @AfterAll
    static void removeTemplate() {
        PrefabFixture.template(SHED + ".nbt", null);
    }

    @AfterEach
    void stopServer() {
        PrefabFixture.stop(level);
    }

    /**
     * Scans a 17 by 17 square at y 64 around the origin; any non-air block there means something
     * was placed.
     */
    private boolean anythingBuilt() {
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-8, 64, -8), new BlockPos(8, 64, 8))) {
            if (!level.m_8055_(pos).m_60795_()) return true;
        }
        return false;
    }

    @Test
    void aConfirmationNotHeldForSixtyTicksSubmitsNothing() {
        // Two uses move the preview into CONFIRMING; the direct completion call that follows comes
        // before any hold time, so it neither builds nor closes the preview.
        PrefabFixture.use(level, player);
        PrefabFixture.use(level, player);
        staff.m_41720_().m_5922_(staff, level, player);
        assertEquals(PrefabInteractionPhase.CONFIRMING, PrefabInteractionSessionManager.get(player).phase(),
                "a premature completion neither submits nor closes the preview");

        // Releasing after 20 ticks is well short of the 60-tick hold, so the session steps back to
        // ADJUSTING instead of submitting.
        TestGame.tick(level, 20);
        staff.m_41720_().m_5551_(staff, level, player, 40);
        assertEquals(PrefabInteractionPhase.ADJUSTING, PrefabInteractionSessionManager.get(player).phase(),
                "releasing early steps back to adjusting");
        TestGame.tick(level, 5);
        assertTrue(!anythingBuilt());
    }

    @Test
    void sneakingUseGettingHurtOrClosingThePreviewEndIt() {
        PrefabFixture.use(level, player);
        // With the player sneaking, a use ends the preview rather than advancing it.
        player.m_20260_(true);
        PrefabFixture.use(level, player);
        assertNull(PrefabInteractionSessionManager.get(player), "sneak-use cancels");

        player.m_20260_(false);
        PrefabFixture.use(level, player);
        // Any damage taken, here one point, ends the open preview.
        player.m_6469_(level.m_269111_().m_269425_(), 1.0F);
        assertNull(PrefabInteractionSessionManager.get(player), "damage cancels");

        // Switches the staff's action tag to preview mode, where the second use closes the preview
        // instead of confirming.
        staff.m_41784_().m_128344_("GoeticBlueprintAction", StaffState.ACTION_PREVIEW);
        PrefabFixture.use(level, player);
        PrefabFixture.use(level, player);
        assertNull(PrefabInteractionSessionManager.get(player), "a second use in preview mode closes it");
    }

    @Test
    void aTeleportCommandEndsThePreview() throws Exception {
        PrefabFixture.use(level, player);
        // Runs the teleport through the command dispatcher at permission level 2; the preview ends
        // and the player lands at x 3.5.
        TestGame.commands().execute("tp Previewer 3 64 -2", TestGame.source(player, 2, new java.util.ArrayList<>()));
        assertNull(PrefabInteractionSessionManager.get(player));
        assertEquals(3.5D, player.m_20185_());
    }

    @Test
    void thePreviewMovesTurnsAndEndsWhenPushedOutOfRange() {
        PrefabFixture.use(level, player);
        PrefabInteractionSession session = PrefabInteractionSessionManager.get(player);
        adjust(session.sessionId(), PrefabInteractionAdjustment.EAST);
        adjust(session.sessionId(), PrefabInteractionAdjustment.ROTATE_CLOCKWISE);
        PrefabInteractionSession moved = PrefabInteractionSessionManager.get(player);
        // One EAST step shifts the origin one block and rotating clockwise gives CLOCKWISE_90;
        // both are applied to the same session.
        assertEquals(session.origin().m_122029_(), moved.origin());
        assertEquals(Rotation.CLOCKWISE_90, moved.placementRotation());

        // A random session id matches no open preview, so the UP adjustment is ignored and the
        // origin stays put.
        adjust(UUID.randomUUID(), PrefabInteractionAdjustment.UP);
        assertEquals(moved.origin(), PrefabInteractionSessionManager.get(player).origin(), "controls of an old preview are ignored");

        // After 1 block east and 127 north, the distance from the initial origin is 1 + 127 = 128,
        // the most allowed; one more step north ends the preview.
        for (int i = 0; i < 127; i++) adjust(session.sessionId(), PrefabInteractionAdjustment.NORTH);
        assertEquals(128, session.initialOrigin().m_123333_(PrefabInteractionSessionManager.get(player).origin()));
        adjust(session.sessionId(), PrefabInteractionAdjustment.NORTH);
        assertNull(PrefabInteractionSessionManager.get(player), "more than 128 blocks away");
    }

    @Test
    void observationIsToggledForTheCurrentPreviewOnly() {
        PrefabFixture.use(level, player);
        UUID id = PrefabInteractionSessionManager.get(player).sessionId();
        SimpleChannel.setLoopbackSender(() -> player);
        try {
            // A packet for another preview id is ignored, so observing keeps its default of true;
            // only the live id turns it off.
            ModNetwork.INSTANCE.sendToServer(new PacketSetPrefabObservation(UUID.randomUUID(), false));
            assertTrue(PrefabInteractionSessionManager.get(player).observing());
            ModNetwork.INSTANCE.sendToServer(new PacketSetPrefabObservation(id, false));
            assertFalse(PrefabInteractionSessionManager.get(player).observing());
        } finally {
            SimpleChannel.setLoopbackSender(() -> null);
        }
    }

    @Test
    void puttingTheStaffAwayEndsThePreviewOnTheNextTick() {
        PrefabFixture.use(level, player);
        // The main hand is emptied and the staff goes to inventory slot 8; the check runs on tick,
        // so the preview is gone one tick later.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_150109_().m_6836_(8, staff);
        TestGame.tick(level, 1);
        assertNull(PrefabInteractionSessionManager.get(player));
    }

    /**
     * Sets the loopback sender only for this send and always clears it, so no later packet is
     * credited to the player by accident.
     */
    private void adjust(UUID sessionId, PrefabInteractionAdjustment adjustment) {
        SimpleChannel.setLoopbackSender(() -> player);
        try {
            ModNetwork.INSTANCE.sendToServer(new PacketAdjustPrefabInteraction(sessionId, adjustment));
        } finally {
            SimpleChannel.setLoopbackSender(() -> null);
        }
    }

    @Test
    void thePlacementChosenInTheSettingsDecidesWhetherOccupiedGroundIsBuiltOn() {
        // An existing block sits in the scanned area before the shed is placed.
        BlockPos occupied = new BlockPos(0, 64, 2);
        level.m_7731_(occupied, ModBlocks.FRAMED_NIHIL_BLOCK.get().m_49966_(), 3);
        SimpleChannel.setLoopbackSender(() -> player);
        try {
            // Chooses the require-empty placement through the settings packet; the last argument
            // is the preference revision.
            ModNetwork.INSTANCE.sendToServer(new PacketSetStaffPreferences(StaffPreferences.FIELD_PLACEMENT_MODE,
                    StaffPreferences.PLACEMENT_REQUIRE_EMPTY, 1L));
        } finally {
            SimpleChannel.setLoopbackSender(() -> null);
        }
        PrefabFixture.use(level, player);
        // The session takes its policy from the preference, REQUIRE_EMPTY_NON_AIR, when it opens.
        assertEquals(BlockPlacementPolicy.REQUIRE_EMPTY_NON_AIR, PrefabInteractionSessionManager.get(player).placementPolicy());
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        // After 100 ticks the framed block is still there and the echo is still READY, so nothing
        // was built over it and the echo was not spent.
        TestGame.tick(level, 100);
        assertTrue(level.m_8055_(occupied).m_60713_(ModBlocks.FRAMED_NIHIL_BLOCK.get()));
        assertEquals(PrefabBlueprintItem.BlueprintState.READY, PrefabBlueprintItem.getState(PrefabFixture.loaded(staff)));
    }

    @Test
    void withoutEnoughSoulsNothingIsBuiltAndNothingCharged() {
        // Three souls are not enough for the shed; after confirming and charging, nothing is
        // built, the soul count is still 3 and the echo stays READY.
        SEHelper.setSESouls(player, 3);
        PrefabFixture.use(level, player);
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        TestGame.tick(level, 20);
        assertTrue(!anythingBuilt());
        assertEquals(3, SEHelper.getSESouls(player));
        assertEquals(PrefabBlueprintItem.BlueprintState.READY, PrefabBlueprintItem.getState(PrefabFixture.loaded(staff)));
    }
}
