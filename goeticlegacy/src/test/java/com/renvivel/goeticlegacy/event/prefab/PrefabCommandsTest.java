/*
 * Tests permission checks and feedback for /prefab job, /echo_blueprint and the /goeticlegacy
 * admin subcommands, using a level shared by Builder and Visitor. beginJob adds a PREPARING COPY
 * job owned by a given player directly to the PrefabJobRuntime coordinator, so the commands see
 * jobs without anything being built. Each result is compared with 1 for success or 0 for refusal,
 * and feedback in messages is checked for reason codes such as not_owner or stopped_clean. The
 * level's server is stopped after each test; one test also stops it early to check the
 * runtime-unavailable replies.
 */
package com.renvivel.goeticlegacy.event.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.JobConflict;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.JobPhase;
import com.renvivel.goeticlegacy.common.prefab.job.JobType;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /prefab job …, /echo_blueprint … and /goeticlegacy prefab_status|prefab_prune_terminal. */
class PrefabCommandsTest {
    private final ServerLevel level = TestGame.level();
    /**
     * One dispatcher for the test instance; the source passed to execute sets the player and the
     * permission level.
     */
    private final CommandDispatcher<CommandSourceStack> commands = TestGame.commands();
    private final ServerPlayer builder = TestGame.player(level, "Builder");
    private final ServerPlayer visitor = TestGame.player(level, "Visitor");
    private final List<String> messages = new ArrayList<>();

    @AfterEach
    void stopServer() {
        level.m_7654_().stopServer();
    }

    @Test
    void jobListAndStatusShowAJobOnlyToItsOwnerOrAnOperator() throws Exception {
        UUID job = beginJob(builder, 0);
        CommandSourceStack guest = TestGame.source(visitor, 0, messages);

        // Builder at level 0 lists its own job and gets 1; Visitor at level 0 owns no job and gets
        // 0.
        assertEquals(1, commands.execute("prefab job list", TestGame.source(builder, 0, messages)));
        assertEquals(0, commands.execute("prefab job list", guest));
        // At level 0 the all argument does not parse, so execute throws CommandSyntaxException
        // instead of returning 0.
        assertThrows(CommandSyntaxException.class, () -> commands.execute("prefab job list all", guest));
        assertEquals(1, commands.execute("prefab job list all", TestGame.source(visitor, 2, messages)));

        // Another player's job at level 0 is refused with not_owner. At level 2 it succeeds, but
        // an unknown id still returns 0.
        assertEquals(0, commands.execute("prefab job status " + job, guest));
        assertTrue(messages.get(messages.size() - 1).contains("not_owner"), messages.toString());
        assertEquals(1, commands.execute("prefab job status " + job, TestGame.source(visitor, 2, messages)));
        assertEquals(0, commands.execute("prefab job status " + UUID.randomUUID(), TestGame.source(visitor, 2, messages)));
    }

    @Test
    void onlyTheOwnerOrAnOperatorMayStopAJob() throws Exception {
        UUID job = beginJob(builder, 0);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();

        // Visitor's stop returns 0, and the job must still be PREPARING afterwards.
        assertEquals(0, commands.execute("echo_blueprint stop " + job, TestGame.source(visitor, 0, messages)));
        assertEquals(JobPhase.PREPARING, runtime.coordinator().get(job).phase());

        assertEquals(1, commands.execute("echo_blueprint stop " + job, TestGame.source(builder, 0, messages)));
        assertTrue(messages.get(messages.size() - 1).contains("stopped_clean"), messages.toString());
        PrefabJobRecord stopped = runtime.coordinator().get(job);
        // After a clean stop the record may be gone or out of PREPARING; either passes.
        assertTrue(stopped == null || stopped.phase() != JobPhase.PREPARING, String.valueOf(stopped));
    }

    @Test
    void pruneTerminalRemovesOnlyFinishedJobs() throws Exception {
        UUID active = beginJob(builder, 0);
        // Offsetting x by 100 puts the second job's box at x 100 to 104, clear of the first job's
        // 0 to 4.
        UUID conflicted = beginJob(builder, 100);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // Conflicted counts as finished for the prune; the still-PREPARING job does not.
        runtime.coordinator().markConflicted(conflicted, List.of(new JobConflict(BlockPos.f_121853_, "blocked")));
        CommandSourceStack op = TestGame.source(builder, 2, messages);

        assertEquals(1, commands.execute("goeticlegacy prefab_status", op));
        assertEquals(1, commands.execute("goeticlegacy prefab_prune_terminal", op));
        assertNull(runtime.coordinator().get(conflicted));
        assertNotNull(runtime.coordinator().get(active));
        // The second prune finds nothing left to remove and returns 0.
        assertEquals(0, commands.execute("goeticlegacy prefab_prune_terminal", op));
    }

    @Test
    void workshopAdminCommandsReportStateAndRejectUnknownIds() throws Exception {
        CommandSourceStack op = TestGame.source(builder, 2, messages);
        // The three commands below are read from messages at indexes 0, 1 and 2 in turn.
        assertEquals(1, commands.execute("goeticlegacy structure_workshop status", op));
        assertEquals("Structure workshop: projects=0, jobs=0", messages.get(0));
        assertEquals(0, commands.execute("goeticlegacy structure_workshop cancel " + UUID.randomUUID(), op));
        assertTrue(messages.get(1).startsWith("Active workshop job not found: "), messages.toString());
        // goeticlegacy:nowhere has no loot profile, which is reported as no_loot_profile.
        assertEquals(0, commands.execute("goeticlegacy structure_workshop validate_loot goeticlegacy:nowhere", op));
        assertTrue(messages.get(2).contains("no_loot_profile"), messages.toString());
    }

    @Test
    void blueprintCommandsReportWhatIsMissing() throws Exception {
        // Builder at level 0 holds nothing, so each command below returns 0 with a fixed message.
        CommandSourceStack self = TestGame.source(builder, 0, messages);
        assertEquals(0, commands.execute("echo_blueprint materials", self));
        assertEquals("Blueprint: Hold a construction blueprint", messages.get(0));
        assertEquals(0, commands.execute("echo_blueprint target 10 64 10", self));
        assertEquals("Look at your placed staff within six blocks", messages.get(1));
        assertEquals(0, commands.execute("echo_blueprint claim " + UUID.randomUUID(), self));
        assertEquals("Blueprint: Unknown transaction", messages.get(2));
        CommandSourceStack op = TestGame.source(builder, 2, messages);
        assertEquals(0, commands.execute("echo_blueprint export plan", op));
        assertEquals("Blueprint: Hold a ready echo or construction blueprint", messages.get(3));

        // Stopping the server mid-test makes the runtime unavailable for the last two commands;
        // AfterEach then stops it a second time.
        stopServer();
        assertEquals(0, commands.execute("goeticlegacy prefab_status", op));
        assertTrue(messages.get(4).contains("runtime_unavailable"), messages.toString());
        assertEquals(0, commands.execute("echo_blueprint catalog", op));
        assertEquals("Blueprint: Prefab runtime unavailable", messages.get(5));
    }

    /**
     * Creates a PREPARING COPY job in the level's dimension covering a 5 by 5 by 5 box: x to x +
     * 4, y 64 to 68, z 0 to 4. The transform is centred at x, 64, 0 with size 5, 5, 5 to match
     * that box.
     */
    private UUID beginJob(ServerPlayer actor, int x) throws Exception {
        UUID id = UUID.randomUUID();
        PrefabJobRecord record = new PrefabJobRecord(id, UUID.randomUUID(), actor.m_20148_(), JobType.COPY,
                JobPhase.PREPARING, level.m_46472_().m_135782_(), new BoundingBox(x, 64, 0, x + 4, 68, 4),
                new StructureRef.Blob("0".repeat(64)), null,
                StructureTransform.centered(new BlockPos(x, 64, 0), Rotation.NONE, Rotation.NONE, new Vec3i(5, 5, 5)),
                0L, 0, 0, JobExecutionProfile.normal(), BlockPlacementPolicy.FORCE_OVERWRITE, SoulSettlement.none(),
                List.of(), false);
        // begin must report started, so a refused job fails here rather than in a later command
        // assertion.
        assertTrue(PrefabJobRuntime.active().coordinator().begin(record).started());
        return id;
    }
}
