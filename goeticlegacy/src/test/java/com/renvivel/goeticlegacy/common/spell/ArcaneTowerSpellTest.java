package com.renvivel.goeticlegacy.common.spell;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.EncounterPrefabJournal;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The player's arcane tower: a cast from a wand reserves a site, builds the tower and raises its nodes. */
class ArcaneTowerSpellTest {
    @Test
    void castBuildsAnActiveTowerWithItsNodes() {
        ServerLevel level = PrefabFixture.floorLevel(32);
        ServerPlayer player = PrefabFixture.builder(level, "tower_caster");
        EncounterPrefabService.Snapshot tower = castTower(level, player);
        EncounterPrefabService prefabs = PrefabJobRuntime.active().encounters();
        assertEquals(player.m_20148_(), tower.request().ownerId());

        // The shipped blueprint's 7x3x7 base cells were air above the floor: the tower's writes filled them.
        BlockPos origin = tower.request().origin();
        for (BlockPos pos : BlockPos.m_121976_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                origin.m_123341_() + 6, origin.m_123342_() + 2, origin.m_123343_() + 6)) {
            assertSame(Blocks.f_50069_, level.m_8055_(pos).m_60734_(), "tower block at " + pos);
        }
        assertTrue(level.m_8791_(tower.coreEntityId()) instanceof SageArcaneTowerNodeEntity core
                && core.role() == SageArcaneTowerNodeEntity.Role.CORE && tower.request().towerId().equals(core.towerId()));
        assertTrue(level.m_8791_(tower.orbEntityId()) instanceof SageArcaneTowerNodeEntity orb
                && orb.role() == SageArcaneTowerNodeEntity.Role.ORB);
        assertEquals(1, PrefabJobRuntime.active().arcaneTowers().players().capacityUsed(player));

        // A node gone from its loaded, ticking chunk stays gone: after the load grace the tower stops.
        level.m_8791_(tower.orbEntityId()).m_146870_();
        TestGame.tick(level, 200);
        assertEquals("Persisted player tower node missing after entity load grace",
                prefabs.snapshot(tower.request().towerId()).reason());
    }

    @Test
    void itsOwnerSneakingWithTheWandDismissesItByAHit() {
        ServerLevel level = PrefabFixture.floorLevel(32);
        ServerPlayer player = PrefabFixture.builder(level, "tower_dismisser");
        EncounterPrefabService.Snapshot tower = castTower(level, player);

        player.m_20260_(true);
        player.m_5706_(level.m_8791_(tower.coreEntityId()));
        TestGame.tick(level, 1);
        assertEquals("Tower node dismissed",
                PrefabJobRuntime.active().encounters().snapshot(tower.request().towerId()).reason());
    }

    /** A stranger's hit with his attack key on one of the tower's weak points flashes that node on his own client. */
    @Test
    void aHitOnAWeakPointFlashesItOnTheHittersClient() {
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = PrefabFixture.floorLevel(32);
        EncounterPrefabService.Snapshot tower = castTower(level, PrefabFixture.builder(level, "tower_keeper"));
        net.minecraft.world.entity.Entity weakPoint = level.m_8791_(tower.weakPoints().get(1).entityId());
        ServerPlayer raider = TestGame.player(level, "tower_raider");
        raider.m_6034_(weakPoint.m_20185_() + 2, 64, weakPoint.m_20189_());
        TestGame.localPlayer("tower_raider");
        SageArcaneTowerNodeEntity seen = (SageArcaneTowerNodeEntity) minecraft.f_91073_.m_6815_(weakPoint.m_19879_());

        TestGame.withClient(() -> TestGame.click(minecraft.f_91066_.f_92096_,
                new net.minecraft.world.phys.EntityHitResult(seen, seen.m_20191_().m_82399_())));
        assertEquals(1, seen.visualHitSerial(), "the struck node's hit on his client");
    }

    /**
     * The server loads the mod's data (its load runs the mod's reload listeners, which read the tower's
     * blueprint), the player casts the tower from the wand, and the server ticks until the tower is up
     * (or its journal entry stopped).
     */
    private static EncounterPrefabService.Snapshot castTower(ServerLevel level, ServerPlayer player) {
        TestGame.loadModData(level.m_7654_());
        PrefabFixture.castArcaneTower(level, player);

        // The server ticks until the tower is up or its journal entry has stopped.
        EncounterPrefabService prefabs = PrefabJobRuntime.active().encounters();
        EncounterPrefabService.Snapshot tower = null;
        for (int tick = 0; tick < 1200 && (tower == null || !tower.available()); tick++) {
            TestGame.tick(level, 1);
            List<EncounterPrefabService.Snapshot> towers = prefabs.snapshots();
            tower = !towers.isEmpty() ? towers.get(0) : tower == null ? null : prefabs.snapshot(tower.request().towerId());
            if (tower != null && tower.state() == EncounterPrefabJournal.State.STOPPED) break;
        }
        assertNotNull(tower, "the cast committed a tower");
        assertEquals(EncounterPrefabJournal.State.ACTIVE, tower.state(), tower.reason());
        assertTrue(tower.available());
        return tower;
    }
}
