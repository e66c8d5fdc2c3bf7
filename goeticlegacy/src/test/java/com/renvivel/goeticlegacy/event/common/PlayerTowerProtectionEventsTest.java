package com.renvivel.goeticlegacy.event.common;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerService;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import org.junit.jupiter.api.Test;

/** A raised LOCK tower guards its owner: damage he takes is scaled down, save dismissal damage; others are not guarded. */
class PlayerTowerProtectionEventsTest {
    @Test
    void lockTowerGuardsItsOwnerButNotAgainstDismissal() {
        ServerLevel level = PrefabFixture.floorLevel(32);
        TestGame.loadModData(level.m_7654_());
        ServerPlayer owner = PrefabFixture.builder(level, "tower_owner");
        ServerPlayer guest = TestGame.player(level, "tower_guest");
        guest.m_6034_(1.5, 64, 0.5);
        // The tower's mode is drawn from the level's random: this seed draws LOCK, the guarding one.
        level.f_46441_.m_188584_(1000003L);
        EncounterPrefabService.Snapshot tower = raise(level, owner);
        assertEquals("LOCK", tower.request().mode(), "the seeded cast drew the guarding mode");

        float guard = Config.read(Config.SPELLS.arcaneTowerGuardMultiplier).floatValue();
        assertTrue(guard < 1.0F);
        assertEquals(10.0F * guard, TestGame.hurt(owner, level.m_269111_().m_269075_(guest), 10.0F), 1.0E-4F);
        assertEquals(10.0F, TestGame.hurt(guest, level.m_269111_().m_269075_(owner), 10.0F), "only the owner is guarded");
        DamageSource dismissed = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSource.DISMISSED));
        assertEquals(10.0F, TestGame.hurt(owner, dismissed, 10.0F), "dismissal damage is never reduced");

        // The shell is down for the second half of each 200-tick cycle.
        TestGame.tick(level, 100);
        assertTrue(PrefabJobRuntime.active().encounters().snapshot(tower.request().towerId()).available());
        assertEquals(10.0F, TestGame.hurt(owner, level.m_269111_().m_269075_(guest), 10.0F));
    }

    /** The cast of the arcane tower focus, then server ticks until the tower is up and its shell raised. */
    private static EncounterPrefabService.Snapshot raise(ServerLevel level, ServerPlayer player) {
        PrefabFixture.castArcaneTower(level, player);
        EncounterPrefabService prefabs = PrefabJobRuntime.active().encounters();
        PrefabFixture.tickUntil(level, 1200, () -> !prefabs.snapshots().isEmpty() && prefabs.snapshots().get(0).available());
        EncounterPrefabService.Snapshot tower = prefabs.snapshots().get(0);
        SageArcaneTowerService towers = PrefabJobRuntime.active().arcaneTowers();
        PrefabFixture.tickUntil(level, 20, () -> towers.healthCore(tower.request().towerId()).activatedAt() >= 0);
        return tower;
    }
}
