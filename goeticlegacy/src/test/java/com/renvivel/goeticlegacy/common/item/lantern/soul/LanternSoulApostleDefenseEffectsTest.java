/*
 * Calls LanternSoulApostleDefenseEffects.capActuallyHurt directly with a 1000-point hurt from
 * three damage sources. The source from m_269425_ must come back as the configured
 * ApostleDamageCap, and both DamageTypes sources must pass through unchanged.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.Polarice3.Goety.config.AttributesConfig;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import org.junit.jupiter.api.Test;

/** The corrected Apostle soul's cap on what its carrier takes, asked as mixin/damage/PlayerDamagePipelineMixin asks it. */
class LanternSoulApostleDefenseEffectsTest {

    @Test
    void theCapLeavesKillAndTheVoidWhole() {
        ServerLevel level = TestGame.level();

        // The cap is read from AttributesConfig when the test runs, so the expectation follows
        // whatever value is set.
        assertEquals(AttributesConfig.ApostleDamageCap.get().floatValue(),
                LanternSoulApostleDefenseEffects.capActuallyHurt(level.m_269111_().m_269425_(), 1000.0F));
        assertEquals(1000.0F, LanternSoulApostleDefenseEffects.capActuallyHurt(TestGame.damage(level, DamageTypes.f_286979_), 1000.0F));
        assertEquals(1000.0F, LanternSoulApostleDefenseEffects.capActuallyHurt(TestGame.damage(level, DamageTypes.f_268724_), 1000.0F));
    }
}
