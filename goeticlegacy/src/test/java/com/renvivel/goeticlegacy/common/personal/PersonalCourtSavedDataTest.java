/*
 * Checks the per-owner court registry on three fronts. It hands each owner one plot cell on a
 * spiral lattice. It moves a court up one level through reserve, pay and commit, with cancel and
 * refund branches. It writes all of this to a tag and reads it back. Each test builds a fresh
 * registry, so no state carries between tests. Only the round-trip test calls TestGame.start
 * before it saves and reloads.
 */
package com.renvivel.goeticlegacy.common.personal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData.ExpansionPhase;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData.ExpansionRecord;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Plot allocation, the paid expansion transaction and the saved form of the court registry. */
class PersonalCourtSavedDataTest {
    /**
     * Court id handed to every reserveExpansion call; these tests only need it to stay the same
     * each time.
     */
    private static final ResourceLocation COURT = new ResourceLocation("goeticlegacy", "personal_court");
    /**
     * JUnit makes a new test instance per method by default, so each test gets its own random
     * owner.
     */
    private final UUID owner = UUID.randomUUID();

    @Test
    void plotsGetDistinctSpiralCellsThatMapBack() {
        PersonalCourtSavedData data = new PersonalCourtSavedData();
        // A second allocate for the same owner must return the same plot rather than using up
        // another cell.
        assertEquals(data.allocate(owner), data.allocate(owner));
        Set<BlockPos> centers = new HashSet<>();
        // Over indices 0 to 299 each index must map to lattice coordinates and back to itself, and
        // its centre must not repeat an earlier one.
        for (int index = 0; index < 300; index++) {
            int[] cell = PersonalCourtSavedData.indexToLattice(index);
            assertEquals(index, PersonalCourtSavedData.latticeToIndex(cell[0], cell[1]), "index " + index);
            assertTrue(centers.add(PersonalCourtSavedData.centerOfIndex(index)), "cell reused at " + index);
        }
        // Pins the layout: index 1's centre is x 2048, y 64, z 0, so any change to the spiral's
        // spacing or starting direction fails here.
        assertEquals(new BlockPos(2048, 64, 0), PersonalCourtSavedData.centerOfIndex(1));
    }

    @Test
    void expansionMovesOneLevelAtATimeAndOnlyAfterPayment() {
        PersonalCourtSavedData data = new PersonalCourtSavedData();
        // The arguments are the current level and then the target level; a jump from 0 to 2 skips
        // a level and yields null.
        assertNull(data.reserveExpansion(owner, 0, 2, COURT, BlockPos.f_121853_), "skipping a level");
        ExpansionRecord reserved = data.reserveExpansion(owner, 0, 1, COURT, BlockPos.f_121853_);
        assertNotNull(reserved);
        // While the first reservation is open, a second one for the same owner is refused with
        // null.
        assertNull(data.reserveExpansion(owner, 0, 1, COURT, BlockPos.f_121853_), "second open reservation");
        // Commit is refused while the reservation is still unpaid.
        assertFalse(data.commitExpansion(owner, 1), "commit before payment");

        // Paying records the reserved target, 1, as the plot's requestedLevel before any commit.
        assertTrue(data.markExpansionPaid(owner, reserved.id()));
        assertEquals(1, data.get(owner).requestedLevel());
        // Commit must name the paid level exactly; asking for 2 when 1 was paid is refused.
        assertFalse(data.commitExpansion(owner, 2));
        assertTrue(data.commitExpansion(owner, 1));
        assertEquals(1, data.get(owner).level());
        assertEquals(ExpansionPhase.COMPLETED, data.expansion(owner).phase());
        // A COMPLETED record no longer blocks a new reservation, so the step from 1 to 2 can open.
        assertNotNull(data.reserveExpansion(owner, 1, 2, COURT, BlockPos.f_121853_), "next level after completion");
    }

    @Test
    void cancellingAfterConsumptionRefundsAndDropsTheLatchedLevel() {
        PersonalCourtSavedData data = new PersonalCourtSavedData();
        ExpansionRecord untouched = data.reserveExpansion(owner, 0, 1, COURT, BlockPos.f_121853_);
        // Nothing was consumed for this reservation, so cancelling goes straight to CANCELLED with
        // nothing owed back.
        assertEquals(ExpansionPhase.CANCELLED, data.cancelRitual(owner, untouched.id()).phase());

        ExpansionRecord paid = data.reserveExpansion(owner, 0, 1, COURT, BlockPos.f_121853_);
        // The cancelled record's id no longer matches the owner's open reservation, so the
        // consumption is rejected.
        assertFalse(data.recordConsumed(owner, untouched.id(), List.of(echo())), "stale record id");
        assertTrue(data.recordConsumed(owner, paid.id(), List.of(echo())));
        data.markExpansionPaid(owner, paid.id());
        ExpansionRecord refund = data.cancelRitual(owner, paid.id());
        // With items consumed and payment marked, cancelling yields REFUND_PENDING instead of
        // CANCELLED.
        assertEquals(ExpansionPhase.REFUND_PENDING, refund.phase());
        // Finishing the refund drops the latched requested level back to 0, and the paid level can
        // no longer be committed.
        assertTrue(data.completeRefund(owner, paid.id()));
        assertEquals(0, data.get(owner).requestedLevel());
        assertFalse(data.commitExpansion(owner, 1));
    }

    @Test
    void savedDataRoundTripsPlotsGuestsAndExpansionsAndSkipsABrokenRecord() {
        TestGame.start();
        PersonalCourtSavedData data = new PersonalCourtSavedData();
        UUID guest = UUID.randomUUID();
        // Another owner is allocated first, so the owner under test holds the second plot and two
        // plots exist.
        data.allocate(UUID.randomUUID());
        data.allocate(owner);
        data.grant(owner, guest);
        data.setPublic(owner, true);
        ExpansionRecord reserved = data.reserveExpansion(owner, 0, 1, COURT, new BlockPos(3, 70, -5));
        data.recordConsumed(owner, reserved.id(), List.of(echo()));
        data.markExpansionPaid(owner, reserved.id());

        // Saves the registry, then appends a record whose phase name matches no enum constant; the
        // loader must skip it and still read the rest.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        CompoundTag broken = new CompoundTag();
        broken.m_128362_("Owner", UUID.randomUUID());
        broken.m_128362_("Id", UUID.randomUUID());
        broken.m_128359_("Phase", "NO_SUCH_PHASE");
        ((ListTag) saved.m_128423_("Expansions")).add(broken);
        PersonalCourtSavedData loaded = new PersonalCourtSavedData(saved);

        assertEquals(data.get(owner), loaded.get(owner));
        // Two plots were allocated before saving, so the next candidate index after reload is 2.
        assertEquals(2, loaded.nextCandidateIndex());
        assertTrue(loaded.isPermitted(owner, guest));
        assertTrue(loaded.isPublic(owner));
        ExpansionRecord expansion = loaded.expansion(owner);
        // Phase, altar position and consumed stacks all come back, so a paid reservation is still
        // committable after reload.
        assertEquals(ExpansionPhase.PAID, expansion.phase());
        assertEquals(new BlockPos(3, 70, -5), expansion.altarPos());
        assertEquals(1, expansion.consumed().size());
        assertTrue(expansion.consumed().get(0).m_150930_(ModItems.PREFAB_BLUEPRINT.get()));
        assertTrue(loaded.commitExpansion(owner, 1), "paid level is still committable after reload");
    }

    /**
     * A blank echo stack, used here as the item recorded as consumed for an expansion.
     */
    private static ItemStack echo() {
        return new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
    }
}
