/*
 * Interrupts and resumes a running deploy through PacketStaffJobControl sent from the staff menu's
 * job panel. The constructor deploys an 8 by 8 slab template and opens the staff menu before each
 * test, so every test begins with one running job. The tests cover state changes, ignoring a
 * request with a stale nonce, the client path from the staff key to the panel's interrupt button,
 * and that blocks cannot be placed and chests cannot be opened inside an interrupted job's area.
 */
package com.renvivel.goeticlegacy.network.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Interrupting and resuming a running deploy from the staff menu's job panel. */
class PacketStaffJobControlTest {
    private static final String YARD = "common/job_control_yard";
    private final ServerLevel level = PrefabFixture.floorLevel(12);
    private final ServerPlayer player = PrefabFixture.builder(level, "Foreman");
    private VoidShapingStaffMenu menu;

    @BeforeAll
    static void catalog() {
        PrefabFixture.template(YARD + ".nbt", PrefabFixture.slab(8, 1, 8, PrefabFixture.BLOCK));
    }

    @AfterAll
    static void removeTemplate() {
        PrefabFixture.template(YARD + ".nbt", null);
    }

    /**
     * Each test instance starts its own deploy with two uses and a charge, then opens the staff
     * menu that every control request refers to.
     */
    PacketStaffJobControlTest() {
        SimpleChannel.setLoopbackSender(() -> player);
        PrefabFixture.staff(player, PrefabFixture.echo(YARD), StaffState.ACTION_PLACE);
        PrefabFixture.use(level, player);
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        ModNetwork.INSTANCE.sendToServer(new PacketOpenStaffMenu(true));
        menu = (VoidShapingStaffMenu) player.f_36096_;
        menu.m_38946_();
    }

    @AfterEach
    void stopServer() {
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    private int placed() {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-12, 64, -12), new BlockPos(12, 64, 12))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
        }
        return count;
    }

    /**
     * Identifies the job by the menu's container id and job index; a nonce differing from the
     * menu's current one marks the request as stale.
     */
    private void control(boolean pause, long nonce) {
        ModNetwork.INSTANCE.sendToServer(new PacketStaffJobControl(menu.f_38840_, menu.jobIndex(), pause, nonce));
    }

    @Test
    void anInterruptedJobBuildsNothingUntilResumed() {
        assertEquals(1, menu.jobCount());
        control(true, menu.controlNonce());
        // State 2 is interrupted.
        assertEquals(2, menu.jobState(), "shown as interrupted");
        TestGame.tick(level, 100);
        // 100 ticks with the job interrupted place no blocks at all.
        assertEquals(0, placed());

        control(false, menu.controlNonce());
        // Resuming returns the job to state 1, and the deploy then completes all 64 blocks.
        assertEquals(1, menu.jobState());
        PrefabFixture.tickUntil(level, 200, () -> placed() == 64);
    }

    @Test
    void theStaffScreensJobsButtonLeadsToThePanelWhoseClickInterruptsTheJob() {
        Minecraft minecraft = TestGame.clientSetup();
        player.m_6915_();
        TestGame.localPlayer("Foreman");
        // Clears any open screen so the key press starts from a plain client view.
        minecraft.m_91152_(null);

        // Z opens the held staff's menu (a server tick sends its job panel), its jobs button the panel, whose interrupt button is clicked.
        InputConstants.Key z = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_Z);
        TestGame.withClient(() -> {
            TestGame.press(z, true);
            TestGame.press(z, false);
            TestGame.tick(level, 1);
        });
        TestGame.clickOn("prefab_ui.jobs");
        TestGame.clickOn("interrupt_job");
        minecraft.m_91152_(null);

        // Reads the server-side menu, so the clicks must have reached the server as a control
        // request.
        assertEquals(2, ((VoidShapingStaffMenu) player.f_36096_).jobState(), "the job is interrupted");
    }

    @Test
    void aRequestAgainstAnOlderViewIsIgnored() {
        // A nonce one ahead of the menu's is treated as stale and leaves the job running.
        control(true, menu.controlNonce() + 1);
        assertEquals(1, menu.jobState());
    }

    @Test
    void nothingIsPlacedOrOpenedInAnInterruptedJobsArea() {
        control(true, menu.controlNonce());
        BlockPos inside = new BlockPos(0, 64, 4);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.NIHIL_BLOCK.get().m_5456_()));
        // Using a block item on the block below a spot inside the area fails.
        assertEquals(InteractionResult.FAIL, TestGame.use(player, inside.m_7495_()));
        assertTrue(level.m_8055_(inside).m_60795_(), "the placed block is taken back");
        // The item is handed back, so the stack still holds its single item.
        assertEquals(1, player.m_21205_().m_41613_(), "and the item kept");

        BlockPos outside = new BlockPos(6, 64, 4);
        // Chests are placed both outside the job's area and inside it.
        for (BlockPos chest : List.of(outside, inside)) level.m_7731_(chest, Blocks.CHEST.m_49966_(), 3);
        TestGame.use(player, outside);
        assertInstanceOf(ChestMenu.class, player.f_36096_, "a chest outside opens");
        // Closes the chest menu before the second use, so the next check sees only the inside
        // chest's effect.
        player.m_6915_();
        TestGame.use(player, inside);
        assertFalse(player.f_36096_ instanceof ChestMenu, "the one inside stays shut");
    }
}
