/*
 * Checks the cast-up record kept on a held stack. With nothing written, reads give the caller's
 * default; after a write for one spell, that spell reads the written value while another spell
 * still gets the default; clear drops the record. TestGame.start runs first so the game is ready
 * before stacks are made.
 */
package com.renvivel.goeticlegacy.common.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.magic.spells.void_spells.BlinkSpell;
import com.Polarice3.Goety.common.magic.spells.void_spells.VoidBombSpell;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** What the soul-energy HUD mixin reads in place of Goety's cast-up time (hasCastUp / readCastUp). */
class SpellPreparationSnapshotTest {
    @Test
    void theHudShowsTheCastUpTheServerPreparedForThatSpellOnlyUntilItIsCleared() {
        TestGame.start();
        ItemStack held = new ItemStack(Items.f_42383_);
        BlinkSpell blink = new BlinkSpell();
        assertFalse(SpellPreparationSnapshot.hasCastUp(held, blink));
        assertEquals(10, SpellPreparationSnapshot.readCastUp(held, blink, 10));

        SpellPreparationSnapshot.writeCastUp(held, blink, 40);
        assertTrue(SpellPreparationSnapshot.hasCastUp(held, blink));
        assertEquals(40, SpellPreparationSnapshot.readCastUp(held, blink, 10));
        // Another spell on the same stack still gets the default, so the record is tied to the
        // spell as well as to the stack.
        assertEquals(10, SpellPreparationSnapshot.readCastUp(held, new VoidBombSpell(), 10));

        SpellPreparationSnapshot.clear(held);
        assertEquals(10, SpellPreparationSnapshot.readCastUp(held, blink, 10));
    }
}
