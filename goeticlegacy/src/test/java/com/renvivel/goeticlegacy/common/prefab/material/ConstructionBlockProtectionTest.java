/*
 * Checks that the placed shaping staff block cannot be dug while its build runs, and can be dug
 * once the build is done. The test traces a 2 x 2 design and sets the staff down at ANCHOR. It
 * then fills a chest and drives the station menu over the loopback channel to pick a target six
 * blocks east and start the build. After that, breakRefused() tries to dig the station. The
 * loopback sender is set inside the test and reset in stopServer.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionAdjustment;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSession;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketBeginPrefabConfirmation;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A construction station cannot be broken while its construction is under way. */
class ConstructionBlockProtectionTest {
    private static final BlockPos ANCHOR = new BlockPos(0, 64, -3);
    private final ServerLevel level = PrefabFixture.floorLevel(12);
    private final ServerPlayer player = PrefabFixture.builder(level, "Overseer");

    @AfterEach
    void stopServer() {
        // Resetting the sender keeps packets from later tests from reaching this test's stopped
        // player.
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    /** The owner digs the station bare-handed (the dig's start, the ticks it takes, its stop): whether it still stands. */
    private boolean breakRefused() {
        player.f_8906_.handlePlayerAction(new ServerboundPlayerActionPacket(Action.START_DESTROY_BLOCK, ANCHOR, Direction.UP));
        // The stop is sent only after 32 ticks of digging, so a break that needs that dig time has
        // had it before the block is checked.
        TestGame.tick(level, 32);
        player.f_8906_.handlePlayerAction(new ServerboundPlayerActionPacket(Action.STOP_DESTROY_BLOCK, ANCHOR, Direction.UP));
        return level.m_8055_(ANCHOR).m_60713_(ModBlocks.PLACED_SHAPING_STAFF.get());
    }

    private int built() {
        int count = 0;
        // The box runs x 4 to 8 and z -6 to 0 at y 64, around the target (6, 64, -3), so the
        // finished 2 x 2 design counts 4.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(4, 64, -6), new BlockPos(8, 64, 0))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
        }
        return count;
    }

    @Test
    void theStationIsLockedFromStartUntilTheBuildIsDone() {
        // The sender must be set before the tracing and menu packets, which reach the server
        // through the loopback.
        SimpleChannel.setLoopbackSender(() -> player);
        // A 2 x 1 x 2 design traced from a pillar, then the staff set down as a station.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(2, 64, 2), new BlockPos(3, 64, 3))) {
            level.m_7731_(pos.m_7949_(), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        }
        // A temporary block at y 67 holds the player at y 68 while tracing; it is replaced again
        // after the charge.
        level.m_7731_(new BlockPos(0, 67, 0), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        player.m_6034_(0.5, 68, 0.5);
        // An empty blueprint with the trace action, so the two aimed uses mark the design's
        // opposite corners.
        ItemStack staff = PrefabFixture.staff(player, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()), StaffState.ACTION_TRACE);
        PrefabFixture.lookAt(player, new BlockPos(2, 64, 2));
        PrefabFixture.use(level, player);
        PrefabFixture.lookAt(player, new BlockPos(3, 64, 3));
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        level.m_7731_(new BlockPos(0, 67, 0), Blocks.f_50016_.m_49966_(), 3);
        player.m_6034_(0.5, 64, 0.5);
        player.m_6853_(true); // on the floor, as its client reports
        // Sneaking while using the top of the block under ANCHOR sets the staff down as a station
        // at ANCHOR. The sneak is released right after.
        player.m_20260_(true);
        TestGame.use(player, new BlockHitResult(new Vec3(0.5, 64, -2.5), Direction.UP, ANCHOR.m_7495_(), false));
        player.m_20260_(false);
        // The chest sits two blocks west of ANCHOR and is attached to its chunk. It holds 10 nihil
        // items, enough for the 4 blocks.
        ChestBlockEntity chest = new ChestBlockEntity(null, new BlockPos(-2, 64, -3), Blocks.f_50069_.m_49966_());
        level.m_46745_(chest.m_58899_()).m_142169_(chest);
        chest.m_6836_(0, new ItemStack(ModItems.NIHIL_BLOCK.get(), 10));

        // Open the station, choose a place six blocks east, and start building.
        TestGame.use(player, new BlockHitResult(Vec3.m_82512_(ANCHOR), Direction.NORTH, ANCHOR, false));
        ((ConstructionMenu) player.f_36096_).m_6366_(player, 0);
        PrefabInteractionSession session = PrefabInteractionSessionManager.get(player);
        // Six EAST steps move the target from x 0 to x 6, which puts it at (6, 64, -3) inside the
        // box built() checks.
        for (int i = 0; i < 6; i++) {
            ModNetwork.INSTANCE.sendToServer(new PacketAdjustPrefabInteraction(session.sessionId(), PrefabInteractionAdjustment.EAST));
        }
        // Confirming brings the station menu back, and its button 1 starts the build.
        ModNetwork.INSTANCE.sendToServer(new PacketBeginPrefabConfirmation(session.sessionId()));
        ((ConstructionMenu) player.f_36096_).m_6366_(player, 1);
        // The first dig comes right after the start, while the build is still running.
        assertTrue(breakRefused(), "locked while the construction runs");

        PrefabFixture.tickUntil(level, 200, () -> built() == 4);
        // The dig is retried within 100 ticks until it succeeds, so the unlock may come some ticks
        // after the last block.
        PrefabFixture.tickUntil(level, 100, () -> !breakRefused());
    }
}
