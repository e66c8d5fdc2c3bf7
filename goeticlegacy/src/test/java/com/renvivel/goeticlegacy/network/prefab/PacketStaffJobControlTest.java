package com.renvivel.goeticlegacy.network.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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

    private void control(boolean pause, long nonce) {
        ModNetwork.INSTANCE.sendToServer(new PacketStaffJobControl(menu.f_38840_, menu.jobIndex(), pause, nonce));
    }

    @Test
    void anInterruptedJobBuildsNothingUntilResumed() {
        assertEquals(1, menu.jobCount());
        control(true, menu.controlNonce());
        assertEquals(2, menu.jobState(), "shown as interrupted");
        TestGame.tick(level, 100);
        assertEquals(0, placed());

        control(false, menu.controlNonce());
        assertEquals(1, menu.jobState());
        PrefabFixture.tickUntil(level, 200, () -> placed() == 64);
    }

    @Test
    void aRequestAgainstAnOlderViewIsIgnored() {
        control(true, menu.controlNonce() + 1);
        assertEquals(1, menu.jobState());
    }
}
