/*
 * Builds a Sage on the client level as the server would sync it, with SageTarget set to the local
 * player's UUID. One tick of the Sage must play exactly the sage battle music. After 101 client
 * ticks that same sound instance must still be active, and one client tick after the Sage is
 * removed it must have stopped. HeardSounds records every sound played and is closed by
 * try-with-resources.
 */
package com.renvivel.goeticlegacy.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.HeardSounds;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class SageBattleMusicTest {
    @Test
    void aSageTargetingThePlayerPlaysTheBattleMusicUntilItIsGone() {
        TestGame.clientSetup();
        LocalPlayer player = TestGame.localPlayer("Client Challenger");
        ClientLevel level = (ClientLevel) player.m_9236_();
        try (HeardSounds heard = HeardSounds.listen()) {
            // The Sage as the server syncs it: it targets this player.
            SageEntity sage = ModEntities.SAGE.get().m_20615_(level);
            CompoundTag data = new CompoundTag();
            // The target UUID goes into the tag the entity loads, the way synced data would carry
            // it.
            data.m_128362_("SageTarget", player.m_20148_());
            sage.m_20258_(data);
            sage.m_7678_(0.5, 64, 8.5, 0.0F, 0.0F);
            level.addEntity(sage);

            // Only one tick of the Sage has run when the single sound is checked.
            sage.m_8119_();
            assertEquals(List.of(new ResourceLocation("goeticlegacy", "music_sage_battle")), heard.ids());
            SoundInstance music = heard.played.get(0);
            // 101 ticks run past a hundred sound ticks, so a loop that ended early would show
            // here.
            for (int i = 0; i < 101; i++) {
                TestGame.clientTick();
            }
            assertTrue(heard.m_120403_(music), "the loop plays on through its sound ticks");

            sage.m_146870_();
            TestGame.clientTick();
            assertFalse(heard.m_120403_(music), "the music stops with its Sage");
        }
    }
}
