/*
 * Checks the limits on summons made inside a Night Cube summon context: a per-tick cap on living
 * summons, a per-player total across ticks, and shared cooldowns on instant procs. Summons are
 * added between push and pop. The fixture moves the level's game time forward to open each new
 * tick and, later, to pass the cooldown.
 */
package com.renvivel.goeticlegacy.event.common.nightcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeProcCooldowns;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonProducts;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Summons made by cube contents join the world within a budget per player and per tick. */
class NightCubeSummonTrackHandlerTest {
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer owner = TestGame.player(level, "Summoner");

    /** The content's summon as a content makes it: inside a summon context for the owner. */
    private int summon(int tormentors) {
        int joined = 0;
        // Opens the context with the owner in both positions and the VIZIER_BOOK profile. pop in
        // the finally block closes it even if an add throws, so later spawns are not made inside
        // the context.
        NightCubeSummonUtil.push(owner, owner, NightCubeSummonProducts.Profile.VIZIER_BOOK);
        try {
            for (int i = 0; i < tormentors; i++) {
                if (level.m_7967_(ModEntities.TORMENTOR_SERVANT.get().m_20615_(level))) {
                    joined++;
                }
            }
        } finally {
            NightCubeSummonUtil.pop();
        }
        return joined;
    }

    @Test
    void contentSummonsAreCappedPerTickAndPerPlayer() {
        // Eight attempts in a single tick yield exactly the per-tick cap.
        assertEquals(NightCubeSummonUtil.MAX_SUMMONS_PER_TICK_LIVING, summon(8));
        int total = NightCubeSummonUtil.MAX_SUMMONS_PER_TICK_LIVING;
        // Nine more ticks of eight attempts each must sum, with the first tick, to exactly the
        // per-player cap, so the per-player limit has to stop further additions once it is reached
        // within these ten ticks.
        for (long tick = 1; tick < 10; tick++) {
            TestGame.setGameTime(level, tick);
            total += summon(8);
        }
        assertEquals(NightCubeSummonUtil.MAX_SUMMONED_LIVINGS_PER_PLAYER, total);
        assertEquals(total, NightCubeSummonUtil.countSummonedLoaded(owner, NightCubeSummonUtil.SummonKind.LIVING));
        // With no context pushed, this tormentor joins even though the owner is at the per-player
        // cap.
        assertTrue(level.m_7967_(ModEntities.TORMENTOR_SERVANT.get().m_20615_(level)),
                "a summon from outside the cube is not counted");
    }

    @Test
    void aContentProcWaitsForItsChannelCooldown() {
        // A one-element array lets the lambda count its runs, because a local captured by a lambda
        // must be effectively final.
        int[] runs = {0};
        Runnable proc = () -> runs[0]++;
        var profile = NightCubeSummonProducts.Profile.NETHER_SCROLL;
        assertTrue(NightCubeSummonUtil.castInstant(owner, owner, profile, NightCubeProcCooldowns.Channel.NETHER_ATTACK, proc));
        assertFalse(NightCubeSummonUtil.castInstant(owner, owner, profile, NightCubeProcCooldowns.Channel.NETHER_ATTACK, proc));
        assertFalse(NightCubeSummonUtil.castInstant(owner, owner, profile, NightCubeProcCooldowns.Channel.NETHER_HURT, proc),
                "the two nether channels cool down together");
        assertEquals(1, runs[0]);

        // Game time 10000 is past the shared nether cooldown, so the same proc runs a second time.
        TestGame.setGameTime(level, 10_000L);
        assertTrue(NightCubeSummonUtil.castInstant(owner, owner, profile, NightCubeProcCooldowns.Channel.NETHER_ATTACK, proc));
        assertEquals(2, runs[0]);
    }
}
