/*
 * Exercises the construction station menu over a shared setup. The constructor traces a 2 x 2
 * nihil design onto a blank blueprint, sets the staff down at ANCHOR, attaches an empty chest
 * nearby, and keeps the block entity as station. open() uses the station as a given player and
 * returns the menu only if one opened. chooseTarget() presses button 0, moves the preview six
 * blocks east, and confirms. The tests cover a build paid from the chest, the refusals, and the
 * menu closing once the owner is moved away.
 */
package com.renvivel.goeticlegacy.common.prefab.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionAdjustment;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSession;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketBeginPrefabConfirmation;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The construction station: the staff set down as a block builds a traced design from nearby materials. */
class ConstructionMenuTest {
    private static final BlockPos ANCHOR = new BlockPos(0, 64, -3);
    private final ServerLevel level = PrefabFixture.floorLevel(12);
    private final ServerPlayer player = PrefabFixture.builder(level, "Mason");
    /**
     * The chest is created with no level and attached to its chunk at the end of the constructor;
     * each test fills its first slot itself.
     */
    private final ChestBlockEntity chest = new ChestBlockEntity(null, new BlockPos(-2, 64, -3), Blocks.f_50069_.m_49966_());
    private final PlacedShapingStaffBlockEntity station;

    ConstructionMenuTest() {
        // This is set first, since the tracing and menu packets below travel through the loopback.
        SimpleChannel.setLoopbackSender(() -> player);
        // Trace a 2 x 1 x 2 design of nihil blocks onto an empty echo, from a pillar.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(2, 64, 2), new BlockPos(3, 64, 3))) {
            level.m_7731_(pos.m_7949_(), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        }
        // A temporary block at y 67 holds the player at y 68 while tracing; it is replaced once
        // the trace is charged.
        level.m_7731_(new BlockPos(0, 67, 0), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        player.m_6034_(0.5, 68, 0.5);
        ItemStack staff = PrefabFixture.staff(player, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()), StaffState.ACTION_TRACE);
        PrefabFixture.lookAt(player, new BlockPos(2, 64, 2));
        PrefabFixture.use(level, player);
        PrefabFixture.lookAt(player, new BlockPos(3, 64, 3));
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        level.m_7731_(new BlockPos(0, 67, 0), Blocks.f_50016_.m_49966_(), 3);
        player.m_6034_(0.5, 64, 0.5);
        // Sneak-use the staff on the floor to set it down.
        player.m_20260_(true);
        // The use aims at the top face of the block under ANCHOR, so the station lands at ANCHOR
        // itself.
        InteractionResult placed = TestGame.use(player, new BlockHitResult(new Vec3(0.5, 64, -2.5), Direction.UP, ANCHOR.m_7495_(), false));
        player.m_20260_(false);
        // Setting the staff down must succeed, or the cast that fetches station below would fail.
        assertTrue(placed.m_19077_());
        station = (PlacedShapingStaffBlockEntity) level.m_7702_(ANCHOR);
        // The chest is attached after the station is placed, two blocks west of ANCHOR.
        level.m_46745_(chest.m_58899_()).m_142169_(chest);
    }

    @AfterEach
    void stopServer() {
        // Clearing the sender drops the reference to this test's player before the level stops.
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    private ConstructionMenu open(ServerPlayer who) {
        TestGame.use(who, new BlockHitResult(Vec3.m_82512_(ANCHOR), Direction.NORTH, ANCHOR, false));
        // Returns null when the use opened no ConstructionMenu, which is how a refused player is
        // detected.
        return who.f_36096_ instanceof ConstructionMenu menu ? menu : null;
    }

    /** Button 0, then the preview moved six blocks east and confirmed; the station menu comes back. */
    private ConstructionMenu chooseTarget(ConstructionMenu menu) {
        // Button 0 starts choosing a location through a preview session on the player.
        menu.m_6366_(player, 0);
        PrefabInteractionSession session = PrefabInteractionSessionManager.get(player);
        for (int i = 0; i < 6; i++) {
            ModNetwork.INSTANCE.sendToServer(new PacketAdjustPrefabInteraction(session.sessionId(), PrefabInteractionAdjustment.EAST));
        }
        ModNetwork.INSTANCE.sendToServer(new PacketBeginPrefabConfirmation(session.sessionId()));
        // Confirming must put the player back in a ConstructionMenu, and that menu is returned for
        // the next clicks.
        return assertInstanceOf(ConstructionMenu.class, player.f_36096_);
    }

    private int builtAtTarget() {
        int count = 0;
        // The box runs x 4 to 8 and z -6 to 0 at y 64, around the chosen target (6, 64, -3), so a
        // finished build counts 4.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(4, 64, -6), new BlockPos(8, 64, 0))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
        }
        return count;
    }

    @Test
    void theStationBuildsItsDesignFromAChestNearby() {
        chest.m_6836_(0, new ItemStack(ModItems.NIHIL_BLOCK.get(), 10));
        ConstructionMenu menu = chooseTarget(open(player));
        // Six EAST steps from ANCHOR (0, 64, -3) give x = 0 + 6 = 6.
        assertEquals(new BlockPos(6, 64, -3), station.target);
        menu.m_6366_(player, 1);
        PrefabFixture.tickUntil(level, 200, () -> builtAtTarget() == 4);
        // 10 items less the 4 blocks placed leaves 6.
        assertEquals(6, chest.m_8020_(0).m_41613_(), "one item per block");
    }

    @Test
    void buildingNeedsAChosenPlaceEnoughMaterialsAndTheOwner() {
        // A second player gets no menu, so open returns null.
        assertNull(open(TestGame.player(level, "Passerby")), "only the owner works at the station");

        ConstructionMenu menu = open(player);
        menu.m_6366_(player, 1);
        // Pressing button 1 before any location is chosen leaves this error in the snapshot.
        assertEquals("Choose a construction location first", menu.snapshot.m_128461_("Error"));

        // Three items, one short of the 4 the design needs.
        chest.m_6836_(0, new ItemStack(ModItems.NIHIL_BLOCK.get(), 3));
        menu = chooseTarget(menu);
        menu.m_38946_();
        // With 3 of the 4 items, the snapshot must report not enough.
        assertFalse(menu.snapshot.m_128471_("Enough"));
        menu.m_6366_(player, 1);
        // 60 ticks would give a started build time to place blocks; none may appear.
        TestGame.tick(level, 60);
        assertEquals(0, builtAtTarget());
        // All three items must still be in the chest.
        assertEquals(3, chest.m_8020_(0).m_41613_(), "nothing is taken when the bill cannot be met");
    }

    @Test
    void theStationsMenuClosesOnTheTickAfterItsOwnerIsTakenOutOfReach() throws Exception {
        assertInstanceOf(ConstructionMenu.class, open(player));
        // The station's centre is at z -2.5, so teleporting to z 9.5 puts the owner 9.5 + 2.5 = 12
        // blocks away.
        TestGame.commands().execute("tp Mason 0.5 64 9.5", TestGame.source(player, 2, new ArrayList<>()));
        // A single tick after the teleport must be enough for the menu to close.
        TestGame.tick(level, 1);
        assertSame(player.f_36095_, player.f_36096_, "twelve blocks from the station its menu is closed");
    }
}
