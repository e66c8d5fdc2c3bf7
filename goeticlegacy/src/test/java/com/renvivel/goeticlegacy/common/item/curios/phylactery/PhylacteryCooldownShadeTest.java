/*
 * Checks the fraction that getCooldownPercent reports: the share left of the cooldown that has
 * longest to run, and 0 when none is running. Each read uses a fresh handler on the same stack, so
 * the cooldowns must be stored on the stack itself.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The share of a slot the hotbar and container slot mixins shade: getCooldownPercent at the client's game time. */
class PhylacteryCooldownShadeTest {
    @Test
    void theShadeIsTheLongestRunningCooldownsShareLeftAndGoesWhenItEnds() {
        TestGame.start();
        ItemStack phylactery = new ItemStack(ModItems.PHYLACTERY.get());
        PhylacteryHandler handler = new PhylacteryHandler(phylactery);
        assertEquals(0.0F, new PhylacteryHandler(phylactery).getCooldownPercent(1000));

        handler.startProjectionCooldown(1000, 400);
        // A projection cooldown of 400 starts at 1000. At 1100, 300 of the 400 ticks remain, so
        // the share is 0.75.
        assertEquals(0.75F, new PhylacteryHandler(phylactery).getCooldownPercent(1100), 1.0E-6F);

        long body = PhylacteryHandler.bodyDeathProtectCooldownTicks();
        handler.startBodyCooldown(1100);
        // The body cooldown starts at 1100. At 1200, 100 of its ticks have passed and the
        // projection's share has fallen to 0.5, so the result is 1 - 100/body.
        assertEquals(1.0F - 100.0F / body, new PhylacteryHandler(phylactery).getCooldownPercent(1200), 1.0E-6F);

        // At 1100 + body both cooldowns are over (the projection's ended at 1400), so the shade is
        // 0.
        assertEquals(0.0F, new PhylacteryHandler(phylactery).getCooldownPercent(1100 + body));
    }
}
