/*
 * Tests the lantern capture filter from client packet to server behaviour. A player joins a
 * NightCubeServer, and the loopback sender makes packets sent to the server arrive as that
 * player's. soulAfterKillingASkeleton gives the player a fresh lantern, kills a new skeleton, and
 * reads the soul stored on the lantern. With the default setting, the soul is GENERIC. After the
 * filter is turned on, the server echoes the setting back and the next kill stores nothing.
 * Turning the filter off is echoed back as false.
 */
package com.renvivel.goeticlegacy.network.lantern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulKind;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.LanternDeaths;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** The lantern settings' capture filter: the server keeps the choice, echoes it, and ordinary souls stay out. */
class PacketLanternCaptureFilterTest {
    private static LanternSoulKind soulAfterKillingASkeleton(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // A new lantern on each call, so a soul stored by an earlier kill cannot affect the
        // result.
        ItemStack lantern = new ItemStack(ModItems.DARK_ALLOY_LANTERN.get());
        player.m_21008_(InteractionHand.MAIN_HAND, lantern);
        LivingEntity skeleton = net.minecraft.world.entity.EntityType.f_20497_.m_20615_(level);
        level.m_7967_(skeleton);
        LanternDeaths.kill(player, skeleton);
        // Reads the lantern's tag at the level's m_46467_ value; an empty result becomes null,
        // meaning no soul was stored.
        return LanternSoulData.read(lantern.m_41783_(), level.m_46467_()).orElse(null);
    }

    @Test
    void blockingOrdinarySoulsIsKeptEchoedAndKeepsOrdinarySoulsOut() {
        ServerPlayer player = NightCubeServer.join(NightCubeServer.start(), "Collector");
        // Without this, packets sent to the server would have no player to attribute the setting
        // to.
        SimpleChannel.setLoopbackSender(() -> player);
        assertEquals(LanternSoulKind.GENERIC, soulAfterKillingASkeleton(player));

        ModNetwork.INSTANCE.sendToServer(new PacketLanternCaptureFilter(true));
        // The server's echo to the client must carry the new setting.
        assertTrue(TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncLanternCaptureFilter.class).blockOrdinary());
        // With ordinary souls blocked, the skeleton kill stores no soul on the lantern.
        assertEquals(null, soulAfterKillingASkeleton(player));

        ModNetwork.INSTANCE.sendToServer(new PacketLanternCaptureFilter(false));
        assertFalse(TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncLanternCaptureFilter.class).blockOrdinary());
    }
}
