/*
 * Each test runs captureUnlocksCorrection, which starts a level on the mod's data and asserts the
 * kind's correction is still locked. It then kills a spawned victim while a dark alloy lantern is
 * held, and expects that soul kind in the lantern and the correction unlocked.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.LanternDeaths;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.function.Function;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The lantern-soul corrections shipped as Night Cube entries in the mod's data. */
class LanternSoulCorrectionEntryTest {

    /** On a server started on the mod's data, a player kills the victim with a lantern in hand: the kind captured, then its correction unlocked. */
    private static void captureUnlocksCorrection(Function<ServerLevel, LivingEntity> spawn, LanternSoulKind kind) {
        ServerLevel level = TestGame.level(TestGame.modData());
        ServerPlayer player = TestGame.player(level, "Gatherer");
        ItemStack lantern = new ItemStack(ModItems.DARK_ALLOY_LANTERN.get());
        player.m_21008_(InteractionHand.MAIN_HAND, lantern);
        // Checking the locked state first shows that the kill, and not the world setup, unlocks
        // the entry.
        assertFalse(NightCubeEntryService.isUnlocked(player, kind.correction()));

        LivingEntity victim = spawn.apply(level);
        // The spawn function only builds the entity and this helper adds it to the level, so any
        // constructor reference can be passed.
        level.m_7967_(victim);
        LanternDeaths.kill(player, victim);

        assertEquals(kind, LanternSoulData.read(lantern.m_41783_(), level.m_46467_()).orElse(null));
        assertTrue(NightCubeEntryService.isUnlocked(player, kind.correction()));
    }

    @Test
    void capturingAGenericSoulUnlocksTheGenericCorrection() {
        // The spawn is passed as a method reference, so each test names only the entity type and
        // the soul kind it expects.
        captureUnlocksCorrection(net.minecraft.world.entity.EntityType.f_20497_::m_20615_, LanternSoulKind.GENERIC);
    }

    @Test
    void capturingAWitherSoulUnlocksTheWitherCorrection() {
        captureUnlocksCorrection(net.minecraft.world.entity.EntityType.f_20496_::m_20615_, LanternSoulKind.WITHER);
    }
}
