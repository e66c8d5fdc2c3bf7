/*
 * Drives the blade's melee combat through the mod's network channel. Tests send numbered input
 * packets as the swordsman and read the newest state packet the server sent back, often with no
 * tick in between, so the server answers inside the send. The two static helpers build the wielder
 * and a mob ahead of it, and the ultimate tests reuse them.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeState;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class GalesWakeCombatTest {

    /**
     * The mob stands at 0.5 + z on the third axis with a block set under it, like the swordsman's,
     * so z 2.0 puts it at 2.5: two blocks along the +z that the swordsman at 0.5 faces.
     */
    static LivingEntity mobAhead(ServerLevel level, double z) {
        LivingEntity mob = EntityType.f_20497_.m_20615_(level);
        mob.m_6034_(0.5, 64, 0.5 + z);
        level.m_46597_(mob.m_20183_().m_7495_(), Blocks.f_50069_.m_49966_());
        level.m_7967_(mob);
        return mob;
    }

    /** A player holding the blade alone, on a block, facing +z, whose client sends its inputs to the server. */
    static ServerPlayer swordsman(ServerLevel level, String name) {
        ServerPlayer player = TestGame.player(level, name);
        player.m_6034_(0.5, 64, 0.5);
        level.m_46597_(player.m_20183_().m_7495_(), Blocks.f_50069_.m_49966_());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALES_WAKE.get()));
        // Set before the first tick, so every later sendToServer in a test arrives at the server
        // as this player.
        SimpleChannel.setLoopbackSender(() -> player);
        TestGame.tick(level, 1);
        // The clock is pinned at 100 after the tick, which gives cooldown and combo timing a known
        // start.
        TestGame.setGameTime(level, 100);
        return player;
    }

    static void ticks(ServerLevel level, ServerPlayer player, int count) {
        TestGame.tick(level, count);
    }

    /**
     * Each test picks its own sequence numbers, and the server orders inputs by them, so later
     * inputs in a test need higher values.
     */
    private static void send(int sequence, PacketGalesWakeInput.Action action) {
        ModNetwork.INSTANCE.sendToServer(new PacketGalesWakeInput(sequence, action));
    }

    @Test
    void aPressedAttackCutsTheEnemyInFrontAndTellsTheClient() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Blade");
        LivingEntity enemy = mobAhead(level, 2.0);

        send(0, PacketGalesWakeInput.Action.PRESS);
        // Read right after the press with no tick, the first cut already reports stage 0.
        PacketGalesWakeState started = TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeState.class);
        assertEquals(0, started.stage());
        // Released at once, then 10 ticks: a tap is enough for the cut to land on the mob two
        // blocks ahead.
        send(1, PacketGalesWakeInput.Action.RELEASE);
        ticks(level, player, 10);

        assertTrue(enemy.m_21223_() < enemy.m_21233_(), "the cut landed");
    }

    @Test
    void aHeldPressChainsTheComboThroughItsStages() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Chain");

        send(0, PacketGalesWakeInput.Action.PRESS);
        // 20 / attack speed 1.7 (the blade's) = 11.8 ticks per attack.
        ticks(level, player, 12);
        // From one press that is never released, 12 ticks (just past one 11.8-tick attack) reach
        // stage 1, and another 12 (24 in all, past 23.6) reach stage 2.
        assertEquals(1, TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeState.class).stage());
        ticks(level, player, 12);
        assertEquals(2, TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeState.class).stage());
    }

    @Test
    void staleOrOutOfOrderInputIsIgnored() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Stale");

        // Sequence 5 is taken first; the cancel at 3 is lower, so it is dropped and the last state
        // still shows 5, stage 0 and no cancel.
        send(5, PacketGalesWakeInput.Action.PRESS);
        send(3, PacketGalesWakeInput.Action.CANCEL);
        PacketGalesWakeState state = TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeState.class);
        assertEquals(5, state.inputSequence());
        assertEquals(0, state.stage());
        assertFalse(state.cancelled());
    }

    @Test
    void theBladeOnlyTakesOverWhileHeldAloneAndStanding() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Hands");
        assertTrue(GalesWakeCombat.controls(player));

        // Crouching alone ends control, and standing again with an item in the off hand still ends
        // it, so the two conditions are checked separately.
        player.m_20124_(Pose.CROUCHING);
        assertFalse(GalesWakeCombat.controls(player));
        player.m_20124_(Pose.STANDING);
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42413_));
        assertFalse(GalesWakeCombat.controls(player));

        // A press the blade does not control is answered with a cancel.
        send(0, PacketGalesWakeInput.Action.PRESS);
        assertTrue(TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeState.class).cancelled());
    }

    @Test
    void aCooldownBlocksWindBladesButNotMeleeCuts() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Cooling");
        player.m_36335_().m_41524_(ModItems.GALES_WAKE.get(), 100);

        // REMOTE_PRESS, the wind blade input, is cancelled at once under the cooldown, yet the
        // next PRESS still opens the melee combo at stage 0.
        send(0, PacketGalesWakeInput.Action.REMOTE_PRESS);
        assertTrue(TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeState.class).cancelled());
        send(1, PacketGalesWakeInput.Action.PRESS);
        PacketGalesWakeState melee = TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeState.class);
        assertFalse(melee.cancelled());
        assertEquals(0, melee.stage());
    }

    @Test
    void plainAttacksWaitForTheCutToRecover() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Recover");
        LivingEntity enemy = mobAhead(level, 2.0);
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42413_));
        // With something in the off hand, vanilla attacks stay allowed ...
        assertTrue(GalesWakeCombat.allowAttack(player, enemy));

        // The off hand is cleared so the press starts a cut. Crouching then removes the blade's
        // control, and since no tick has passed the cut still runs, which alone keeps allowAttack
        // false.
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        send(0, PacketGalesWakeInput.Action.PRESS);
        player.m_20124_(Pose.CROUCHING);
        // ... but not while a cut is still running, even when the blade gave control back.
        assertFalse(GalesWakeCombat.allowAttack(player, enemy));
    }
}
