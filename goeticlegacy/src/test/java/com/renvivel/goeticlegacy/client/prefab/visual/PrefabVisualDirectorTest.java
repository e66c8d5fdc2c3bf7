/*
 * Client test of the sounds for one EPIC prefab build. PacketPrefabVisualBegin and
 * PacketPrefabVisualEnd are sent to the client under the same build UUID. HeardSounds records, in
 * order, every sound played while it is open and is closed by try-with-resources. The begin packet
 * must play the rumble and then the one-shot music track; the COMPLETED end packet must play the
 * fast thunder strike.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBegin;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;
import com.renvivel.goeticlegacy.testsupport.HeardSounds;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class PrefabVisualDirectorTest {
    @Test
    void anEpicBuildNearbyPlaysItsStartSoundAndItsOneShotTrackThenItsEndSound() {
        TestGame.clientSetup();
        TestGame.localPlayer("Client Onlooker").m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        // The same UUID links the end packet to the build that the begin packet started.
        UUID build = UUID.randomUUID();
        try (HeardSounds heard = HeardSounds.listen()) {
            // A short (under 800 ticks) build gets the one-shot track rather than the looping one.
            TestGame.sendToClient(ModNetwork.INSTANCE, new PacketPrefabVisualBegin(build, PacketPrefabVisualBegin.Mode.DEPLOY,
                    new BlockPos(6, 64, 6), new BlockPos(4, 64, 4), new BlockPos(8, 68, 8), "default", 7L, 400, 0L,
                    PrefabVisualTier.EPIC));
            assertEquals(List.of(ModSounds.RUMBLE.get().m_11660_(), new ResourceLocation("goeticlegacy", "music_whisper_flute")),
                    heard.ids());
            // Index 1 is the track; the rumble is at index 0.
            SoundInstance track = heard.played.get(1);
            assertTrue(heard.m_120403_(track));
            // A single client tick is enough for m_120403_ to stop reporting the one-shot track.
            TestGame.clientTick();
            assertFalse(heard.m_120403_(track), "the one-shot track has played");

            TestGame.sendToClient(ModNetwork.INSTANCE, new PacketPrefabVisualEnd(build, PacketPrefabVisualEnd.Result.COMPLETED, 7L));
            // The end sound comes third, at index 2, after the rumble and the track.
            assertEquals(ModSounds.THUNDER_STRIKE_FAST.get().m_11660_(), heard.ids().get(2));
        }
    }
}
