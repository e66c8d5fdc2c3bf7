/*
 * Runs one scenario for the operator subcommands of /goeticlegacy structure_workshop. A creative
 * player holding the workshop tool clicks out a region around one NIHIL block and starts a compile
 * through ModNetwork.INSTANCE.sendToServer. Status, cancel and report are then run at permission
 * level 2. Packets reach the server as this player only while the loopback sender returns the
 * player, so stopServer resets it to null before stopping the level's server. The runtime comes
 * from StructureWorkshopRuntime.active() after the first compile starts, and the project id comes
 * from the tool.
 */
package com.renvivel.goeticlegacy.event.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopJobPhase;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopJobRecord;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /goeticlegacy structure_workshop status|report|cancel for operators. */
class PrefabAdminCommandsTest {
    private final ServerLevel level = PrefabFixture.floorLevel(8);
    private final ServerPlayer player = PrefabFixture.builder(level, "Overseer");
    private final ItemStack tool = new ItemStack(ModItems.STRUCTURE_WORKSHOP_TOOL.get());
    private final List<String> messages = new ArrayList<>();

    @AfterEach
    void stopServer() {
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    private void click(BlockPos pos) {
        TestGame.use(player, pos);
    }

    private int run(String command) throws Exception {
        return TestGame.commands().execute(command, TestGame.source(player, 2, messages));
    }

    @Test
    void operatorsReportACompiledProjectAndCancelItsRunningJob() throws Exception {
        player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        player.m_21008_(InteractionHand.MAIN_HAND, tool);
        SimpleChannel.setLoopbackSender(() -> player);
        // This one NIHIL block is what the report later counts as blocks=1.
        level.m_7731_(new BlockPos(2, 64, 2), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        click(new BlockPos(2, 64, 2));
        click(new BlockPos(3, 64, 3));
        click(new BlockPos(3, 64, 3));
        // Calls m_5929_ with the tool's m_8105_ minus 12 as the count, between the clicks that set
        // up the project.
        tool.m_41720_().m_5929_(level, player, tool, tool.m_41720_().m_8105_(tool) - 12);
        click(new BlockPos(2, 64, 2));
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(PacketWorkshopAction.Action.START_COMPILE));
        StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();
        UUID project = WorkshopToolState.projectId(tool);
        // The first job in runtime.jobs() is the compile just started; its id drives both cancel
        // calls.
        WorkshopJobRecord compile = runtime.jobs().get(0);

        assertEquals(1, run("goeticlegacy structure_workshop status"));
        // At this point the status is expected to show one project and one job.
        assertTrue(messages.get(0).startsWith("Structure workshop: projects=1, jobs=1"), messages.toString());
        assertEquals(1, run("goeticlegacy structure_workshop cancel " + compile.id()));
        // After cancel the job has left CAPTURING, and the second cancel of the same id returns 0.
        assertNotEquals(WorkshopJobPhase.CAPTURING, runtime.jobs().get(0).phase());
        assertEquals(0, run("goeticlegacy structure_workshop cancel " + compile.id()), "no longer active");

        // Starts a fresh compile and waits up to 40 ticks for compiledRevision 2, which the report
        // then shows as revision=2 compiled=2.
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(PacketWorkshopAction.Action.START_COMPILE));
        PrefabFixture.tickUntil(level, 40, () -> {
            try {
                // project() can throw a checked exception, which the supplier cannot declare, so
                // it is wrapped and rethrown.
                return runtime.project(project).compiledRevision() == 2;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        messages.clear();
        assertEquals(1, run("goeticlegacy structure_workshop report " + project));
        assertTrue(messages.get(0).contains("revision=2 compiled=2"), messages.toString());
        assertTrue(messages.get(2).contains("blocks=1 "), messages.toString());
        // A random UUID names no project, so report returns 0.
        assertEquals(0, run("goeticlegacy structure_workshop report " + UUID.randomUUID()));
    }
}
