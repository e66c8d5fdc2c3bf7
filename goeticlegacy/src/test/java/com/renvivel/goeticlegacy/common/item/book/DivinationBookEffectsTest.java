/*
 * Tests that carrying the Divination Book adds a vulnerability mark when its carrier saps a mob.
 * sap applies Goety's SAPPED effect with the player as the source, and VulnerabilityMarkHelper
 * then reports the mark level on the mob, with the book carried in one test and absent in the
 * other.
 */
package com.renvivel.goeticlegacy.common.item.book;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import com.renvivel.goeticlegacy.utils.VulnerabilityMarkHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class DivinationBookEffectsTest {

    /**
     * Applies SAPPED for 200 ticks at the given amplifier, naming the player as its source so book
     * handlers can find the carrier.
     */
    private static void sap(ServerPlayer player, LivingEntity target, int amplifier) {
        target.m_147207_(new MobEffectInstance(GoetyEffects.SAPPED.get(), 200, amplifier), player);
    }

    @Test
    void sappingAnEnemyWhileCarryingTheAlmanackAlsoMarksItVulnerable() {
        ServerLevel level = TestGame.level();
        ServerPlayer seer = TestGame.player(level, "Seer");
        seer.m_150109_().m_6836_(3, new ItemStack(ModItems.DIVINATION_BOOK.get()));
        LivingEntity target = EntityType.f_20497_.m_20615_(level);
        level.m_7967_(target);

        sap(seer, target, 1);
        // Here amplifier 1 gives mark level 2.
        assertEquals(2, VulnerabilityMarkHelper.markLevel(target));
    }

    @Test
    void withoutTheAlmanackSappingLeavesNoMark() {
        ServerLevel level = TestGame.level();
        ServerPlayer stranger = TestGame.player(level, "Stranger");
        LivingEntity target = EntityType.f_20497_.m_20615_(level);
        level.m_7967_(target);

        sap(stranger, target, 1);
        // Without the book the mark level stays at 0.
        assertEquals(0, VulnerabilityMarkHelper.markLevel(target));
    }
}
