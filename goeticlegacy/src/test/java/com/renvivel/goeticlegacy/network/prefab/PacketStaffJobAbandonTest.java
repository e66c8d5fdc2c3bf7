/*
 * Deploys an 8 by 8 one-block-high template with the staff, starts retracting it, and abandons the
 * retraction through PacketStaffJobAbandon sent from the staff menu's job panel. The test waits
 * until the running job can be abandoned, then checks that the menu shows the abandoning state,
 * that the job list empties, and that all 64 blocks and the DEPLOYED state remain. Templates are
 * written once for the class and removed after it; each test stops its level and clears the sender
 * afterwards.
 */
package com.renvivel.goeticlegacy.network.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Abandoning a running retraction for good from the staff menu's job panel. */
class PacketStaffJobAbandonTest {
    private static final String COURT = "common/job_abandon_court";
    /**
     * The floor spans 12 blocks, and placed() scans from -12 to 12 at y 64, which covers the slab.
     */
    private final ServerLevel level = PrefabFixture.floorLevel(12);
    private final ServerPlayer player = PrefabFixture.builder(level, "Quitter");

    @BeforeAll
    static void catalog() {
        // An 8 by 8 by 1 slab gives 64 blocks when fully placed.
        PrefabFixture.template(COURT + ".nbt", PrefabFixture.slab(8, 1, 8, PrefabFixture.BLOCK));
    }

    @AfterAll
    static void removeTemplate() {
        // Passing null removes the template written in catalog.
        PrefabFixture.template(COURT + ".nbt", null);
    }

    @AfterEach
    void stopServer() {
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    /**
     * Counts the nihil blocks in the scanned square at y 64; 64 means the slab is complete.
     */
    private int placed() {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-12, 64, -12), new BlockPos(12, 64, 12))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
        }
        return count;
    }

    @Test
    void anAbandonedRetractionLeavesTheBuildingStanding() throws Exception {
        SimpleChannel.setLoopbackSender(() -> player);
        ItemStack staff = PrefabFixture.staff(player, PrefabFixture.echo(COURT), StaffState.ACTION_PLACE);
        // Two uses and a charge start the deploy.
        PrefabFixture.use(level, player);
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        // Waits up to 200 ticks for all 64 blocks and the echo's DEPLOYED state.
        PrefabFixture.tickUntil(level, 200, () -> placed() == 64
                && PrefabBlueprintItem.getState(PrefabFixture.loaded(staff)) == PrefabBlueprintItem.BlueprintState.DEPLOYED);
        // Switches the stored staff mode to retract directly on the stack.
        staff.m_41784_().m_128344_("GoeticBlueprintAction", StaffState.ACTION_RETRACT);
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        UUID retraction = runtime.interruptibleJobs(player.m_20148_()).get(0);
        // Waits up to 5 ticks until the runtime allows this retraction to be abandoned; checked
        // exceptions are wrapped so the lambda can throw them.
        PrefabFixture.tickUntil(level, 5, () -> {
            try {
                return runtime.canAbandon(player, retraction);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        ModNetwork.INSTANCE.sendToServer(new PacketOpenStaffMenu(true));
        VoidShapingStaffMenu menu = (VoidShapingStaffMenu) player.f_36096_;
        menu.m_38946_();
        // The request carries the menu's container id, the job index and the current control
        // nonce; a different nonce would be ignored.
        ModNetwork.INSTANCE.sendToServer(new PacketStaffJobAbandon(menu.f_38840_, menu.jobIndex(), menu.controlNonce()));
        // State 3 is the abandoning state.
        assertEquals(3, menu.jobState(), "shown as abandoning");

        PrefabFixture.tickUntil(level, 100, () -> {
            try {
                return runtime.interruptibleJobs(player.m_20148_()).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Ticks another 100 after the job list empties, so any late lifting would lower the count
        // below 64.
        TestGame.tick(level, 100);
        assertEquals(64, placed(), "nothing more is lifted out");
        assertEquals(PrefabBlueprintItem.BlueprintState.DEPLOYED, PrefabBlueprintItem.getState(PrefabFixture.loaded(staff)));
    }
}
