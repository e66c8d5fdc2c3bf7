/*
 * Starts a trial spawner in three ways: clicking it, clicking the altar point its design names,
 * and a redstone signal. It also checks that the starter design's trial mobs drop no experience.
 * trial() sets each test up the same way: a floor, a spawner at CORE, an optional trigger
 * rewritten into the bundled starter design, and a nearby challenger, with the trial not yet
 * active. Trial mobs are told apart from other zombies by the tag TrialSavedData puts in their
 * persistent data.
 */
package com.renvivel.goeticlegacy.common.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class TrialSpawnerBlockTest {
    /**
     * The spawner's position, and the key under which TrialSavedData tracks whether its trial is
     * active.
     */
    private static final BlockPos CORE = new BlockPos(0, 0, 0);

    /**
     * Reads the bundled starter design from the classpath as UTF-8 text.
     */
    private static String starter() throws IOException {
        try (InputStream in = TrialSpawnerBlock.class.getResourceAsStream("/data/goeticlegacy/trials/starter.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Counts only zombies carrying the trial tag, so a zombie spawned by hand is not counted.
     */
    private static long trialMobs(ServerLevel level) {
        long count = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Zombie && entity.getPersistentData().m_128441_(TrialSavedData.ENTITY_TAG)) count++;
        }
        return count;
    }

    /** A trial spawner at CORE with the bundled starter design (its wave of zombies), opened by the given trigger if any, its challenger nearby. */
    private static ServerPlayer trial(ServerLevel level, String trigger) throws IOException {
        // A 31 x 31 floor at y -1, x and z from -15 to 15, under the spawner.
        for (int x = -15; x <= 15; x++) for (int z = -15; z <= 15; z++) level.m_46597_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_());
        level.m_46597_(CORE, ModBlocks.TRIAL_SPAWNER.get().m_49966_());
        TrialSpawnerBlockEntity core = (TrialSpawnerBlockEntity) level.m_7702_(CORE);
        // The trial tool's editor saves a design: the starter with the trigger.
        if (trigger != null) core.apply(starter().replace("\"type\": \"interact\"", trigger), core.revision());
        ServerPlayer player = TestGame.player(level, "Challenger");
        // The challenger stands at (3.5, 0, 3.5), near the spawner.
        player.m_6034_(3.5, 0, 3.5);
        assertFalse(TrialSavedData.get(level).isActive(CORE));
        return player;
    }

    @Test
    void clickingTheSpawnerStartsItsTrialWhoseFirstWaveArrives() throws IOException {
        ServerLevel level = TestGame.level();
        ServerPlayer player = trial(level, null);

        TestGame.use(player, CORE);
        assertTrue(TrialSavedData.get(level).isActive(CORE));

        // Loops at most 60 times and stops as soon as a trial mob exists.
        for (int tick = 0; tick < 60 && trialMobs(level) == 0; tick++) level.m_7654_().m_5705_(() -> true);
        assertTrue(trialMobs(level) > 0);

        // A trial mob the player kills drops no experience (the starter's policy); a stray one does.
        Zombie stray = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
        level.m_7967_(stray);
        for (Entity mob : level.m_8583_()) {
            // Every zombie but the stray takes 1000 damage credited to the player, enough to kill
            // it.
            if (mob instanceof Zombie && mob != stray) mob.m_6469_(level.m_269111_().m_269075_(player), 1000.0F);
        }
        // The trial mobs died without dropping a single orb.
        assertEquals(0, orbs(level));
        stray.m_6469_(level.m_269111_().m_269075_(player), 1000.0F);
        assertTrue(orbs(level) > 0);
    }

    private static long orbs(ServerLevel level) {
        long count = 0;
        // Counts every experience orb in the level.
        for (Entity entity : level.m_8583_()) if (entity instanceof net.minecraft.world.entity.ExperienceOrb) count++;
        return count;
    }

    @Test
    void clickingTheAltarOfAnAltarTrialStartsIt() throws IOException {
        ServerLevel level = TestGame.level();
        // The altar point lies at offset (4, 0, 0) from the spawner.
        ServerPlayer player = trial(level, "\"type\": \"altar\", \"point\": {\"offset\": [4, 0, 0]}");
        // A block at the altar point gives the player something to click.
        level.m_46597_(new BlockPos(4, 0, 0), Blocks.f_50069_.m_49966_());

        TestGame.use(player, new BlockPos(4, 0, 0));
        assertTrue(TrialSavedData.get(level).isActive(CORE));
    }

    @Test
    void aBlockOfRedstoneSetBesideARedstoneTrialsSpawnerStartsItOnTheNextTick() throws IOException {
        ServerLevel level = TestGame.level();
        trial(level, "\"type\": \"redstone\"");
        // One tick with no signal shows the trial does not start on its own.
        TestGame.tick(level, 1);
        assertFalse(TrialSavedData.get(level).isActive(CORE), "no signal yet");

        // A block of redstone on the neighbouring position powers the spawner.
        level.m_46597_(CORE.m_122029_(), Blocks.f_50330_.m_49966_());
        TestGame.tick(level, 1);
        assertTrue(TrialSavedData.get(level).isActive(CORE), "the signal's rising edge starts it");
    }
}
