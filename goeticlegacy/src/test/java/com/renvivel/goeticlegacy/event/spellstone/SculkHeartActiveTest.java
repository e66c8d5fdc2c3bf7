package com.renvivel.goeticlegacy.event.spellstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.spellstone.PacketSculkHeartActive;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The K key's packet: a Sculk Heart worn (by a right-click) in a spellstone slot fires a sonic boom at the mob looked at, then rests. */
@Tag("enigmatic")
class SculkHeartActiveTest {
    @Test
    void theActiveKeyHitsTheMobInSightOnceUntilTheCooldownEnds() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Warden Friend");
        player.m_7678_(0.5, 64, 0.5, 0, 0);
        WitherSkeleton skeleton = EntityType.f_20497_.m_20615_(level);
        skeleton.m_7678_(0.5, 64, 5.5, 0, 0);
        level.m_7967_(skeleton);
        SimpleChannel.setLoopbackSender(() -> player);
        float full = skeleton.m_21223_();

        ModNetwork.INSTANCE.sendToServer(new PacketSculkHeartActive());
        assertEquals(full, skeleton.m_21223_(), "no heart, no boom");

        // A right-click with the heart wears it in the player's spellstone slot (the one Enigmatic Legacy
        // gives players; the mod's data tags the heart for it).
        TestGame.loadModData(level.m_7654_());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SCULK_HEART.get()));
        player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND);
        assertTrue(player.m_21205_().m_41619_(), "the heart left the hand");
        ModNetwork.INSTANCE.sendToServer(new PacketSculkHeartActive());
        float hit = skeleton.m_21223_();
        assertTrue(hit < full, "the boom hits the skeleton in sight");
        assertTrue(player.m_36335_().m_41519_(ModItems.SCULK_HEART.get()));

        ModNetwork.INSTANCE.sendToServer(new PacketSculkHeartActive());
        assertEquals(hit, skeleton.m_21223_(), "resting during the cooldown");
    }
}
