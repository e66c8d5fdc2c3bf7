/*
 * Tests the Godfather Book speech, which is started by using the book and runs over ticks.
 * godfather sets up the speaker with the book in hand at a fixed game time, and follower spawns an
 * owned VindicatorServant three blocks away. The tests check a full speech, one cut short by a
 * release packet, one cut short by an attack, and one near another player's servant. They read the
 * INSPIRATION effect, the book's cooldown and whether the player is still using the item. The last
 * test drives the client's use key and checks the speech sound and pose on the speaker's client
 * and on a nearby player's client.
 */
package com.renvivel.goeticlegacy.common.item.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.illager.VindicatorServant;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.client.book.GodfatherSpeechClient;
import com.renvivel.goeticlegacy.registries.ModEffects;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.HeardSounds;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import org.junit.jupiter.api.Test;

class GodfatherSpeechServiceTest {

    /**
     * The game time is fixed at 1000, so every test starts its speech from the same time.
     */
    private static ServerPlayer godfather(ServerLevel level, String name) {
        ServerPlayer player = TestGame.player(level, name);
        player.m_7678_(0.5, 64, 0.5, 0, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GODFATHER_BOOK.get()));
        TestGame.setGameTime(level, 1000);
        return player;
    }

    /**
     * The servant stands three blocks east of the speaker, and setTrueOwner makes it belong to the
     * given player.
     */
    private static VindicatorServant follower(ServerLevel level, ServerPlayer owner) {
        VindicatorServant servant = ModEntityType.VINDICATOR_SERVANT.get().m_20615_(level);
        servant.m_7678_(3.5, 64, 0.5, 0, 0);
        servant.setTrueOwner(owner);
        level.m_7967_(servant);
        return servant;
    }

    @Test
    void aFullSpeechInspiresTheIllagerServantsAroundAndRestsTheBook() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = godfather(level, "Don");
        VindicatorServant servant = follower(level, player);

        // Using the book gives CONSUME, and 100 ticks are long enough for the full speech to end.
        assertSame(InteractionResult.CONSUME,
                player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        TestGame.tick(level, 100);

        assertTrue(servant.m_21023_(ModEffects.INSPIRATION.get()));
        // A finished speech puts the book on cooldown and ends the use.
        assertTrue(player.m_36335_().m_41519_(ModItems.GODFATHER_BOOK.get()));
        assertFalse(player.m_6117_());
    }

    @Test
    void aSpeechBrokenOffEarlyInspiresNobody() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = godfather(level, "Consigliere");
        VindicatorServant servant = follower(level, player);
        ItemStack book = player.m_21205_();

        book.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // After 50 ticks the release cuts the speech off; the 60 ticks that follow carry on past
        // the 100 a full speech took, so a finish still due would have shown.
        TestGame.tick(level, 50);
        // The player lets go of the use key: its client sends the release.
        player.f_8906_.handlePlayerAction(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM,
                net.minecraft.core.BlockPos.f_121853_, net.minecraft.core.Direction.DOWN));
        TestGame.tick(level, 60);

        assertFalse(servant.m_21023_(ModEffects.INSPIRATION.get()));
        // A speech cut short leaves no cooldown, so the book can be used again at once.
        assertFalse(player.m_36335_().m_41519_(ModItems.GODFATHER_BOOK.get()));
    }

    @Test
    void anAttackBreaksTheSpeechOff() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = godfather(level, "Capo");
        VindicatorServant servant = follower(level, player);
        // The stand is placed a block east of the speaker, between him and his servant, as the
        // target of the attack.
        ArmorStand stand = new ArmorStand(level, 1.5, 64, 0.5);
        stand.m_20242_(true);
        level.m_7967_(stand);
        LocalPlayer local = TestGame.localPlayer("Capo");

        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        TestGame.withClient(() -> TestGame.tick(level, 50));
        // The left-click at the stand the client sees.
        local.m_6034_(0.5, 64, 0.5);
        Minecraft.m_91087_().m_91152_(null);
        // The click uses the attack key at the client's copy of the stand, found by the stand's
        // id.
        TestGame.click(Minecraft.m_91087_().f_91066_.f_92096_, new EntityHitResult(local.m_9236_().m_6815_(stand.m_19879_())));
        TestGame.tick(level, 60);

        assertFalse(player.m_6117_());
        assertFalse(servant.m_21023_(ModEffects.INSPIRATION.get()));
    }

    @Test
    void anotherPlayersServantIsNotMoved() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = godfather(level, "Boss");
        // The servant belongs to Rival, so Boss's speech must leave it without INSPIRATION.
        VindicatorServant stranger = follower(level, TestGame.player(level, "Rival"));

        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        TestGame.tick(level, 100);
        assertFalse(stranger.m_21023_(ModEffects.INSPIRATION.get()));
    }

    @Test
    void theSpeechStartedByTheUseKeyPlaysOnTheSpeakersClientAndANearbyPlayersUntilItIsCancelled() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer player = godfather(level, "Orator");
        // The audience stands four blocks from the speaker, near enough to get the speech.
        TestGame.player(level, "Audience").m_6034_(4.5, 64, 0.5);
        LocalPlayer local = TestGame.localPlayer("Orator");
        // HeardSounds collects the sounds played while this block runs and stops at its end.
        try (HeardSounds heard = HeardSounds.listen()) {
            // Aiming at nothing makes the use key start the book's use instead of hitting a block
            // or entity.
            TestGame.lookAt(null);
            TestGame.press(minecraft.f_91066_.f_92095_, true);
            TestGame.withClient(() -> {
                TestGame.clientTick();
                TestGame.tick(level, 10);
            });
            assertTrue(heard.ids().contains(ModSounds.MINISTER_SPEECH.getId()), "his client plays the voice");
            assertTrue(GodfatherSpeechClient.progress(local, 0.0F) > 0.0F, "and his pose");
        }

        // The nearby player's client, while the speaker goes on.
        LocalPlayer audience = TestGame.localPlayer("Audience");
        TestGame.press(minecraft.f_91066_.f_92095_, false);
        TestGame.withClient(() -> TestGame.tick(level, 1));
        // The nearby client looks up its own copy of the speaker by his id.
        Player speaker = audience.m_9236_().m_46003_(player.m_20148_());
        assertTrue(GodfatherSpeechClient.progress(speaker, 0.0F) > 0.0F, "the nearby client plays the speech");

        // The speaker's client lets go of the use key: the cancel reaches the nearby client.
        TestGame.withClient(() -> player.f_8906_.handlePlayerAction(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM,
                net.minecraft.core.BlockPos.f_121853_, net.minecraft.core.Direction.DOWN)));
        // Once the release reaches the server, the nearby client reports a progress of -1.0F for
        // the speaker.
        assertEquals(-1.0F, GodfatherSpeechClient.progress(speaker, 0.0F));
    }
}
