/*
 * Exercises the blade's charged ultimate over the network. A test presses, ticks the server while
 * holding with or without heartbeat packets, then checks the phase in the newest state packet, the
 * wielder's slowing, the blade's cooldown and the harm done to a mob. Every input packet takes the
 * next number from one per-instance counter.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeRiftEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateState;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class GalesWakeUltimateTest {
    /**
     * JUnit makes a fresh instance for each test by default, so each test's first input carries
     * sequence 0.
     */
    private int sequence;

    private void send(PacketGalesWakeUltimateInput.Action action) {
        ModNetwork.INSTANCE.sendToServer(new PacketGalesWakeUltimateInput(sequence++, action));
    }

    /** Server ticks with the client's heartbeat every 10 ticks while the key is held. */
    private void hold(ServerLevel level, ServerPlayer player, int ticks, boolean heartbeat) {
        // A heartbeat goes out before ticks 10, 20, 30 and so on, so a 60-tick hold sends six.
        // With heartbeat false nothing is sent, which is how the lapse test lets a charge run out.
        for (int i = 1; i <= ticks; i++) {
            if (heartbeat && i % 10 == 0) {
                send(PacketGalesWakeUltimateInput.Action.HEARTBEAT);
            }
            TestGame.tick(level, 1);
        }
    }

    private static GalesWakeUltimateState.Phase phase() {
        return TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeUltimateState.class).phase();
    }

    @Test
    void aFullChargeSlowsTheWielderThenStrikesAroundAndFinishesAlongTheLook() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = GalesWakeCombatTest.swordsman(level, "Ultimate");
        LivingEntity enemy = GalesWakeCombatTest.mobAhead(level, 3.0);
        // Both enemy values are set to 100 so the expected result below starts from 100.
        enemy.m_21051_(Attributes.f_22276_).m_22100_(100.0);
        enemy.m_21153_(100.0F);

        send(PacketGalesWakeUltimateInput.Action.PRESS);
        assertEquals(GalesWakeUltimateState.Phase.CHARGE, phase());
        // Right after the press the value read is 0.01, against 0.1 once the charge becomes DRAW,
        // and attacks are locked.
        assertEquals(0.01, player.m_21133_(Attributes.f_22279_), 1e-9);
        assertTrue(GalesWakeUltimate.locksAttacks(player));
        assertFalse(GalesWakeCombat.allowAttack(player, enemy));

        // Sixty ticks with heartbeats complete the charge, and the cooldown already starts with
        // DRAW, before any strike.
        hold(level, player, 60, true);
        assertEquals(GalesWakeUltimateState.Phase.DRAW, phase());
        assertEquals(0.1, player.m_21133_(Attributes.f_22279_), 1e-9);
        assertTrue(player.m_36335_().m_41519_(ModItems.GALES_WAKE.get()));

        // No heartbeat is needed once the charge is over. These 23 ticks cover the strikes and the
        // finisher, 100 - 24 - 32 = 44, and leave one rift near the player.
        hold(level, player, 23, false);
        // Six half-damage strikes (the blade's attack damage 8) and the fourfold finisher.
        assertEquals(100.0F - 6 * 4.0F - 32.0F, enemy.m_21223_(), 1e-4);
        assertEquals(1, level.m_6443_(GalesWakeRiftEntity.class, player.m_20191_().m_82400_(16), e -> true).size());
    }

    @Test
    void releasingBeforeTheChargeIsFullCancelsWithoutAStrikeOrCooldown() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = GalesWakeCombatTest.swordsman(level, "Early");
        LivingEntity enemy = GalesWakeCombatTest.mobAhead(level, 3.0);

        send(PacketGalesWakeUltimateInput.Action.PRESS);
        // Released after 30 of the 60 ticks: CANCEL follows, then END, with the enemy still at 20,
        // no cooldown and the value back at 0.1.
        hold(level, player, 30, true);
        send(PacketGalesWakeUltimateInput.Action.RELEASE);
        assertEquals(GalesWakeUltimateState.Phase.CANCEL, phase());

        hold(level, player, 60, false);
        assertEquals(GalesWakeUltimateState.Phase.END, phase());
        assertEquals(20.0F, enemy.m_21223_());
        assertFalse(player.m_36335_().m_41519_(ModItems.GALES_WAKE.get()));
        assertEquals(0.1, player.m_21133_(Attributes.f_22279_), 1e-9);
    }

    @Test
    void aChargeWhoseHeartbeatStopsLapses() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = GalesWakeCombatTest.swordsman(level, "Silent");

        send(PacketGalesWakeUltimateInput.Action.PRESS);
        // Thirty silent ticks still show CHARGE and the 31st turns it to CANCEL, so the server
        // allows 30 ticks without a heartbeat.
        hold(level, player, 30, false);
        assertEquals(GalesWakeUltimateState.Phase.CHARGE, phase());
        hold(level, player, 1, false);
        assertEquals(GalesWakeUltimateState.Phase.CANCEL, phase());
    }

    @Test
    void theUltimateIsRefusedWhileTheBladeIsOnCooldown() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = GalesWakeCombatTest.swordsman(level, "Spent");
        player.m_36335_().m_41524_(ModItems.GALES_WAKE.get(), 300);

        // Under a 300-tick cooldown the press is answered at once with END and serial 0, and
        // nothing locks attacks, so no charge began.
        send(PacketGalesWakeUltimateInput.Action.PRESS);
        PacketGalesWakeUltimateState rejected = TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeUltimateState.class);
        assertEquals(GalesWakeUltimateState.Phase.END, rejected.phase());
        assertEquals(0, rejected.serial());
        assertFalse(GalesWakeUltimate.locksAttacks(player));
    }
}
