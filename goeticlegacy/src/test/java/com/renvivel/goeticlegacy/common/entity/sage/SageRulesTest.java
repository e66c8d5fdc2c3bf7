/*
 * Checks three rules about the Sage outside a full fight. The first is the damage cut that
 * geomancy curios give against the Sage and its own servants. The second is the relic's one-time
 * pickup, and the third is the per-phase limits in SageDamagePolicy. The gear test uses hurt to
 * measure reductions without touching health, plus one real hit to show the cut also reaches
 * actual damage. The policy test calls the static methods directly, with no Sage entity.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.common.items.ModItems;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** Rules around the Sage: geomancy gear against its damage, and its relics claimed once. */
class SageRulesTest {
    /**
     * Posts a LivingHurtEvent on the Forge bus and returns its amount after every listener has
     * run. The player's health is never changed by this.
     */
    static float hurt(ServerPlayer player, DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(player, source, amount);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void geomancyGearCutsDamageFromSageAndItsServantsOnly() {
        ServerLevel level = SageEncounterTest.court(TestGame.level());
        ServerPlayer player = SageEncounterTest.challengerAtSite(level);
        SageEntity sage = SageEncounterTest.summon(level, player);
        // The statue's true owner is set to the Sage, which makes it one of the Sage's servants
        // for the gear rule. byOther comes from a new spearman statue that is never given an owner
        // or added to the level.
        StatueEntity statue = ModEntities.STATUE_SPEARMAN_SERVANT.get().m_20615_(level);
        statue.setTrueOwner(sage);
        statue.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 3);
        level.m_7967_(statue);
        DamageSource bySage = level.m_269111_().m_269333_(sage);
        DamageSource byStatue = level.m_269111_().m_269333_(statue);
        DamageSource byOther = level.m_269111_().m_269333_(ModEntities.STATUE_SPEARMAN.get().m_20615_(level));

        // With no curio equipped, a 10 point hit from the Sage passes through unchanged.
        assertEquals(10.0F, hurt(player, bySage, 10.0F), 1e-4, "no gear");
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.AMETHYST_NECKLACE.get()));
        // A real hit after one necklace: 12 health left means the 10 damage was cut to 8, given
        // the player starts at 20.
        player.m_6469_(bySage, 10.0F);
        assertEquals(12.0F, player.m_21223_(), 1e-4, "one piece: 20% less");
        // The statue owned by the Sage gets the same 20% cut, 10 to 8, while the unowned statue's
        // hit stays at 10.
        assertEquals(8.0F, hurt(player, byStatue, 10.0F), 1e-4, "the sage's servants count as the sage");
        assertEquals(10.0F, hurt(player, byOther, 10.0F), 1e-4, "other damage is untouched");
        // The laurel is equipped on top of the necklace, and the expected 6 is 10 times 0.6. The
        // laurel alone stands for the full 40%, not an extra cut stacked on the necklace's 20%.
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(com.renvivel.goeticlegacy.registries.ModItems.SAGE_LAUREL.get()));
        assertEquals(6.0F, hurt(player, bySage, 10.0F), 1e-4, "a laurel counts as the full set: 40% less");
    }

    /**
     * Scans the player's main inventory list for any stack of the Sage core item.
     */
    static boolean holds(ServerPlayer player) {
        return player.m_150109_().f_35974_.stream()
                .anyMatch(stack -> stack.m_150930_(com.renvivel.goeticlegacy.registries.ModItems.SAGE_CORE.get()));
    }

    @Test
    void relicGoesToFirstPlayerWhoTouchesItOnce() {
        ServerLevel level = TestGame.level();
        ServerPlayer first = TestGame.player(level, "first");
        ServerPlayer second = TestGame.player(level, "second");
        SageRelicEntity relic = ModEntities.SAGE_RELIC.get().m_20615_(level);
        relic.initialize(new ItemStack(com.renvivel.goeticlegacy.registries.ModItems.SAGE_CORE.get()), 0.0F);
        level.m_7967_(relic);

        // The first touch comes right after spawning and must not claim the relic. Twenty ticks
        // later, the pickup delay has passed.
        relic.m_6123_(first);
        assertFalse(relic.pickupClaimed(), "not before the pickup delay");
        TestGame.tick(level, 20);
        // Both players touch it in the same tick, in that order. Only the first one may receive
        // the core.
        relic.m_6123_(first);
        relic.m_6123_(second);
        assertTrue(holds(first), "the first toucher gets the relic");
        assertFalse(holds(second), "a later toucher gets nothing");
        // After PICKUP_ANIMATION_TICKS more ticks, the relic entity must be removed.
        TestGame.tick(level, SageRelicEntity.PICKUP_ANIMATION_TICKS);
        assertTrue(relic.m_213877_());
    }

    @Test
    void sageFinalDamageIsCappedPerPhaseAndEasedByEnhancementAndGolems() {
        TestGame.start();
        // Called the way mixin/damage/SageFinalDamageMixin calls it on the Sage's final damage.
        assertEquals(30.0F, SageDamagePolicy.capPhaseOne(100.0F), "phase one takes at most 30 a hit");
        // A NaN input becomes 0 instead of passing through the cap.
        assertEquals(0.0F, SageDamagePolicy.capPhaseOne(Float.NaN));
        assertEquals(10.0F, SageDamagePolicy.mitigate(SagePhase.PHASE_ONE, false, 3, 10.0F), 1e-4,
                "no reduction before its enhancement is established");
        // Worked case: 10 times (1 - 0.15 - 0.075) gives 7.75, with the enhancement established
        // and the 3 argument as given.
        assertEquals(10.0F * (1 - 0.15F - 0.15F * 0.5F), SageDamagePolicy.mitigate(SagePhase.PHASE_ONE, true, 3, 10.0F), 1e-4);
        // Worked case: 10 times (1 - 0.2 - 0.15) gives 6.5. The last argument, 0.9, asks for far
        // more than that result allows, which the message reads as adaptive defence adding at most
        // 0.15.
        assertEquals(10.0F * (1 - 0.2F - 0.15F), SageDamagePolicy.mitigate(SagePhase.PHASE_TWO_PLACEHOLDER, false, 1, 10.0F, 0, 0.9), 1e-4,
                "adaptive defence adds at most its cap");
        float oneGolem = SageDamagePolicy.mitigate(SagePhase.PHASE_TWO_PLACEHOLDER, false, 1, 10.0F, 1);
        float threeGolems = SageDamagePolicy.mitigate(SagePhase.PHASE_TWO_PLACEHOLDER, false, 1, 10.0F, 3);
        // Three golems must give the same result as two.
        assertEquals(SageDamagePolicy.mitigate(SagePhase.PHASE_TWO_PLACEHOLDER, false, 1, 10.0F, 2), threeGolems, 1e-4,
                "no more than two golems count");
        double golem = SageCombatTuning.configuredGolemDamageMultiplier();
        // Worked case: one golem gives 10 times 0.8 times the configured multiplier, capped at 20.
        // A multiplier of 1.5 would give 12.
        assertEquals((float) Math.min(20.0, 10.0 * 0.8 * golem), oneGolem, 1e-4, "each defending golem scales the hit");
        // A 500 point hit in phase two comes out as 20.
        assertEquals(20.0F, SageDamagePolicy.mitigate(SagePhase.PHASE_TWO_PLACEHOLDER, false, 1, 500.0F), 1e-4,
                "phase two loses at most 20 a hit");
    }
}
