/*
 * Exercises the Nihil sword's wave attack in a test game. swordsman puts a player at (0.5, 64,
 * 0.5) facing +z with the sword in hand and points the loopback sender at them. waves lists
 * NihilSwordWaveEntity within 64 of a player, and rightClick calls the held item's use directly.
 * The tests then tick the wave or the level, run client ticks, feed real serverbound packets to
 * the player's connection, or send the mod's mode and attack packets. Together they check damage,
 * client motion, sound placement, the wait between waves, the off-hand shield and left-click mode.
 */
package com.renvivel.goeticlegacy.common.item.nihilsword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.entity.nihilsword.NihilSwordWaveEntity;
import com.renvivel.goeticlegacy.mixin.damage.NihilSwordDamageAccess;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordAttack;
import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordMode;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModSounds;
import com.renvivel.goeticlegacy.testsupport.HeardSounds;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class NihilSwordInputTest {

    /** A mob as the game has it: the mod's accessor mixin (mixin/damage/NihilSwordDamageAccess) opens its last-hurt field. */
    static final class Target extends WitherSkeleton implements NihilSwordDamageAccess {
        Target(Level level) {
            super(EntityType.f_20497_, level);
        }

        @Override
        public float nihilSword$lastHurt() {
            return f_20898_;
        }

        @Override
        public void nihilSword$lastHurt(float amount) {
            f_20898_ = amount;
        }
    }

    private static ServerPlayer swordsman(ServerLevel level, String name) {
        ServerPlayer player = TestGame.player(level, name);
        player.m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIHIL_SWORD.get()));
        // Each call re-points the loopback sender, so sendToServer speaks for the newest
        // swordsman; the logout step depends on this.
        SimpleChannel.setLoopbackSender(() -> player);
        return player;
    }

    private static List<NihilSwordWaveEntity> waves(ServerLevel level, ServerPlayer player) {
        // The filter accepts every wave, not only this player's, so the count covers all waves in
        // that box.
        return level.m_6443_(NihilSwordWaveEntity.class, player.m_20191_().m_82400_(64), e -> true);
    }

    private static InteractionResult rightClick(ServerLevel level, ServerPlayer player) {
        return player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
    }

    @Test
    void aRightClickSendsAWaveThatCutsTheFirstEnemyInItsPath() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Void");
        Target enemy = new Target(level);
        // The enemy stands 4 blocks ahead on the player's line of sight.
        enemy.m_7678_(0.5, 64, 4.5, 0.0F, 0.0F);
        level.m_7967_(enemy);

        assertTrue(rightClick(level, player).m_19077_());
        List<NihilSwordWaveEntity> launched = waves(level, player);
        assertEquals(1, launched.size());
        assertTrue(player.m_36335_().m_41519_(ModItems.NIHIL_SWORD.get()));
        assertEquals(1, player.m_21205_().m_41773_());

        // Five ticks at 1.6 a tick carry the wave up to 8 blocks, past the enemy 4 blocks ahead.
        // The expected health works out to 20 − 0.39375 = 19.60625.
        for (int i = 0; i < 5; i++) {
            launched.get(0).m_8119_();
        }
        // Attack 1 x 0.75 for the first pierce, x 0.70 for the sword, x 0.75 for the ordinary share.
        assertEquals(20.0F - 0.75F * 0.70F * 0.75F, enemy.m_21223_(), 1e-5);
    }

    @Test
    void aWaveSeenOnTheClientFliesOnThereOverClientTicks() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Watcher");
        LocalPlayer local = TestGame.localPlayer("Watcher");
        rightClick(level, player);
        // One server tick under withClient lets the client learn of the wave, and its copy is then
        // looked up by the server entity's id.
        TestGame.withClient(() -> TestGame.tick(level, 1));
        Entity copy = local.m_9236_().m_6815_(waves(level, player).get(0).m_19879_());
        Vec3 start = copy.m_20182_();

        // Three client ticks with no server tick mean only client-side motion can move the copy: 3
        // × 1.6 = 4.8 blocks.
        for (int i = 0; i < 3; i++) {
            TestGame.clientTick();
        }
        // Along the heading (the player looks along +z), 1.6 a tick.
        assertEquals(start.f_82481_ + 3 * NihilSwordWaveEntity.SPEED, copy.m_20189_(), 1e-6);
    }

    @Test
    void aNearbyPlayersClientHearsTheWaveAtTheSwordsmanAndFollowingHim() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Loud");
        TestGame.player(level, "Listener").m_6034_(8.5, 64, 0.5);
        TestGame.localPlayer("Listener");
        // HeardSounds collects the sounds the client plays, and try-with-resources closes it even
        // if an assertion fails.
        try (HeardSounds heard = HeardSounds.listen()) {
            TestGame.withClient(() -> {
                TestGame.tick(level, 1); // the listener's client is told of the swordsman
                // The use arrives through handleUseItem with a real ServerboundUseItemPacket, the
                // path a client's right-click takes, rather than through rightClick.
                player.f_8906_.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));
            });
            SoundInstance wave = heard.played.stream()
                    .filter(s -> s.m_7904_().equals(ModSounds.NIHIL_SWORD_WAVE.getId())).findFirst().orElseThrow();
            // The swordsman stands at x 0.5, so the sound's x must match it to within 1e-9.
            assertEquals(player.m_20185_(), wave.m_7772_(), 1e-9, "played at the swordsman");

            player.m_6034_(0.5, 64, 3.5);
            // Its new place reaches the client within its update interval; the sounds tick in the next client tick.
            TestGame.withClient(() -> TestGame.tick(level, 3));
            TestGame.clientTick();
            assertEquals(3.5, wave.m_7778_(), 1e-9, "the sound follows the swordsman");
        }
    }

    @Test
    void theSwordWaitsTenTicksBetweenWaves() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Hasty");

        rightClick(level, player);
        // With no tick between the two uses, the second falls inside the wait and must return FAIL
        // without adding a wave.
        assertSame(InteractionResult.FAIL, rightClick(level, player));
        assertEquals(1, waves(level, player).size());
    }

    @Test
    void aShieldInTheOffhandKeepsTheRightClickForBlocking() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Guard");
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));

        assertSame(InteractionResult.PASS, rightClick(level, player));
        assertTrue(waves(level, player).isEmpty());
    }

    @Test
    void inLeftClickModeTheWaveComesFromTheAttackKeyOnly() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = swordsman(level, "Lefty");
        // The mode packet goes through the loopback sender set by swordsman, so it applies to this
        // player.
        ModNetwork.INSTANCE.sendToServer(new PacketNihilSwordMode(true));

        assertSame(InteractionResult.PASS, rightClick(level, player));
        assertTrue(waves(level, player).isEmpty());
        ModNetwork.INSTANCE.sendToServer(new PacketNihilSwordAttack());
        assertEquals(1, waves(level, player).size());

        // Logging out forgets the mode; back in, the attack key alone no longer fires.
        level.m_7654_().m_6846_().m_11286_(player);
        ServerPlayer back = swordsman(level, "Lefty");
        ModNetwork.INSTANCE.sendToServer(new PacketNihilSwordAttack());
        // The count stays 1 because the first wave is still within 64 of the new player; this
        // attack packet added none.
        assertEquals(1, waves(level, back).size());
    }
}
