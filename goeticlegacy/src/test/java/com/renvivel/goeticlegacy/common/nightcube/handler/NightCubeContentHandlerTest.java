/*
 * Drives the cube's content side through a test server. A helper equips an entry into a worn cube,
 * and the tests check that the entry's effect (fall protection, active status, servant rescues)
 * appears only while the entry is held, enabled, unlocked for the player and worn. Each test
 * starts its own server level and joins named players. The two servant tests change a config value
 * and put it back in finally blocks. Other tests check that the mod's own entry ids are registered
 * with an icon whose item counts as acquiring them, and that flight granted from named sources is
 * tracked per source.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.BriarScrollItem;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeApi;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryRegistry;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** What the contents of a worn cube do, which contents the mod offers, and shared flight. */
class NightCubeContentHandlerTest {
    /**
     * Entry id used as the fall-protection book in the first test, and as an entry the cube does
     * not hold in the second.
     */
    private static final ResourceLocation WIND_BOOK = new ResourceLocation("goeticlegacy", "wind_book");

    /** A worn cube with slots 0-2 unlocked and the entry (unlocked for the player) in the given slot. */
    private static ItemStack wearCubeWith(ServerPlayer player, int slot, ResourceLocation entry) {
        // The entry is unlocked for the player before it is placed, since the second test shows an
        // entry counts as active only while the player has it unlocked.
        NightCubeEntryService.unlock(player, entry);
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        // Slots 0 to 2 are unlocked so any slot argument from 0 to 2 can take the entry; the tests
        // use 0, 1 and 2.
        for (int i = 0; i < 3; i++) {
            handler.unlockSlot(i);
        }
        handler.setEntryLoadout(slot, entry.toString(), false);
        // The handler is read from the stack and its changes reach the stack only through
        // saveHandler, so this must come before the cube is worn.
        NightCubeItem.saveHandler(cube, handler);
        NightCubeServer.wear(player, "goeticlegacy", cube);
        return cube;
    }

    /** The player falls 10 blocks onto stone: whether it lands unhurt. */
    private static boolean fallIsCancelled(ServerPlayer player) {
        // The value is read before the fall so that any change from the landing shows as
        // inequality; the check is exact float equality, so any loss at all counts as a hurt
        // landing.
        float health = player.m_21223_();
        player.m_6034_(0.5, 64, 0.5);
        // The block at y 53 has its top at y 54, ten blocks below the start at y 64, and the fall
        // distance passed in is 11.0.
        player.m_9236_().m_7731_(new BlockPos(0, 53, 0), Blocks.f_50069_.m_49966_(), 3);
        TestGame.fall(player, 11.0);
        return player.m_21223_() == health;
    }

    /**
     * Changes the disabled flag of one slot on the stack itself, with the same read, change and
     * saveHandler round trip as wearCubeWith.
     */
    private static void setDisabled(ItemStack cube, int slot, boolean disabled) {
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        handler.setEntryDisabled(slot, disabled);
        NightCubeItem.saveHandler(cube, handler);
    }

    @Test
    void aBookInTheWornCubeRunsItsHooks() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Reader");
        // Without a cube the same fall must hurt, which proves the later pass comes from the book
        // and not from the fall setup.
        assertFalse(fallIsCancelled(player));

        ItemStack cube = wearCubeWith(player, 2, WIND_BOOK);
        assertTrue(fallIsCancelled(player), "the wind book takes the fall");

        // Only the flag changes; the cube stays worn and the entry stays unlocked, so the failed
        // check isolates the disabled state.
        setDisabled(cube, 2, true);
        assertFalse(fallIsCancelled(player), "a disabled entry does nothing");
    }

    @Test
    void aScrollEntryIsActiveOnlyWhileWornUnlockedAndEnabled() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Scribe");
        ItemStack cube = wearCubeWith(player, 1, BriarScrollItem.CORRECTION);
        assertTrue(NightCubeApi.isActive(player, BriarScrollItem.CORRECTION));
        // Asking for an entry that is registered but in no slot must give false even though a cube
        // is worn.
        assertFalse(NightCubeApi.isActive(player, WIND_BOOK), "an entry the cube does not hold");

        setDisabled(cube, 1, true);
        assertFalse(NightCubeApi.isActive(player, BriarScrollItem.CORRECTION));
        // Re-enabled before the next check so that the following false can only come from the
        // lock.
        setDisabled(cube, 1, false);

        NightCubeEntryService.lock(player, BriarScrollItem.CORRECTION);
        assertFalse(NightCubeApi.isActive(player, BriarScrollItem.CORRECTION), "the player lost the entry");
        // Unlocked again so the holder check below differs from the active case only by where the
        // cube is.
        NightCubeEntryService.unlock(player, BriarScrollItem.CORRECTION);

        ServerPlayer holder = NightCubeServer.join(level, "Holder");
        NightCubeEntryService.unlock(holder, BriarScrollItem.CORRECTION);
        // The holder gets a copy of the configured cube in the main hand and has the entry
        // unlocked, so carrying instead of wearing is the only missing condition.
        holder.m_21008_(InteractionHand.MAIN_HAND, cube.m_41777_());
        assertFalse(NightCubeApi.isActive(holder, BriarScrollItem.CORRECTION), "a cube that is only carried");
    }

    @Test
    void everyOwnContentIsRegisteredAndOffered() {
        ServerLevel level = NightCubeServer.start();
        // Twenty-four ids: one heart, fourteen scrolls and nine books, all in the goeticlegacy
        // namespace.
        List<String> own = List.of("sculk_heart",
                "briar_scroll", "forbidden_scroll", "frost_scroll", "gales_scroll", "golden_scroll", "golem_scroll",
                "illager_scroll", "knot_scroll", "nameless_scroll", "nether_scroll", "ocean_scroll",
                "rampaging_scroll", "transfix_scroll", "unholy_scroll",
                "divination_book", "godfather_book", "golden_book", "patriarch_book", "peeping_book",
                "spider_specimen_book", "vizier_book", "wind_book", "bygone_book");
        // The registry is looked up per server, so it reflects what this test server loaded.
        var entries = NightCubeEntryRegistry.get(level.m_7654_()).entries();
        for (String path : own) {
            ResourceLocation id = new ResourceLocation("goeticlegacy", path);
            assertTrue(entries.containsKey(id), "entry " + id);
            ItemStack icon = entries.get(id).displayStack();
            // A fresh stack built only from the icon's item, without any data the icon stack
            // carries, is what the acquisition matcher must accept.
            assertTrue(entries.get(id).acquisitionMatcher().test(new ItemStack(icon.m_41720_())),
                    "the item of " + id + " counts as acquiring it");
        }
        // If two contents shared an id, distinct() would shrink the count below the list size and
        // the assertion would fail.
        assertEquals(NightCubeContentHandler.getAllContents().size(),
                NightCubeContentHandler.getAllContents().stream().map(c -> c.getContentId()).distinct().count(),
                "content ids are distinct");
    }

    @Test
    @Tag("enigmatic")
    void aServantSavedByTheEscapeScrollIsNeverPutInsideBlocks() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Warden");
        player.m_6034_(0.5, 70, 0.5);
        wearCubeWith(player, 1, new ResourceLocation("enigmaticlegacy", "escape_scroll"));
        // The servant stands in a pocket dug into stone: every other spot at its height within
        // the escape radius lies inside the rock.
        int radius = Config.ESCAPE_SCROLL.teleportRadius.get();
        // The radius read just above lets the finally block restore it for later tests. With
        // radius 8 around the servant at x 3, z 0, every block within 8 on x and z (x -5 to 11, z
        // -8 to 8) lies inside the filled x -6 to 13, z -10 to 10, so only the pocket is open.
        Config.ESCAPE_SCROLL.teleportRadius.set(8);
        try {
            for (int x = -6; x <= 13; x++) {
                for (int z = -10; z <= 10; z++) {
                    // Three layers, y 63 to 65, cover the floor under the servant and the two
                    // layers it stands in.
                    for (int y = 63; y <= 65; y++) {
                        level.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), 3);
                    }
                }
            }
            // The two cleared blocks at x 3, z 0, y 64 and 65 form the pocket where the servant is
            // placed.
            level.m_7731_(new BlockPos(3, 64, 0), Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(new BlockPos(3, 65, 0), Blocks.f_50016_.m_49966_(), 3);
            Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
            // The owner link ties the servant to the player who wears the cube; the test expects
            // that wearer's scroll to save it.
            servant.setTrueOwner(player);
            servant.m_6034_(3.5, 64, 0.5);
            level.m_7967_(servant);

            // The test treats 1000 damage as lethal, so the servant survives only if the scroll
            // steps in.
            servant.hurt(level.m_269111_().m_269425_(), 1000.0F);
            assertTrue(servant.m_6084_(), "the scroll saves it");
            assertTrue(level.m_45786_(servant), "it has room where it is");
        } finally {
            Config.ESCAPE_SCROLL.teleportRadius.set(radius);
        }
    }

    @Test
    @Tag("enigmatic")
    void aServantWhoseVoidPearlBlinkSucceedsSurvivesTheLethalHit() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Pearler");
        // Placed on the same level as the servant, a few blocks from it at x 3.5.
        player.m_6034_(0.5, 64, 0.5);
        wearCubeWith(player, 0, new ResourceLocation("enigmaticlegacy", "void_pearl"));
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
        servant.setTrueOwner(player);
        servant.m_6034_(3.5, 64, 0.5);
        level.m_7967_(servant);
        double chance = Config.VOID_PEARL.undeadProbability.get();
        // Probability 1.0 makes the blink certain, so the outcome does not depend on chance.
        Config.VOID_PEARL.undeadProbability.set(1.0);
        try {
            servant.hurt(level.m_269111_().m_269425_(), 1000.0F);
        } finally {
            // Restored right after the hit and before the assertions, so a failing assertion
            // cannot leave the raised probability for other tests.
            Config.VOID_PEARL.undeadProbability.set(chance);
        }
        assertTrue(servant.m_6084_(), "the blink saves it");
        // The exact 1.0F read back after the hit is the value the blink is expected to leave the
        // servant with.
        assertEquals(1.0F, servant.m_21223_());
    }

    @Test
    void flightLastsUntilItsLastSourceIsRevokedAndNeverTakesFlightItDidNotGive() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Flyer");

        NightCubeContentHandler.grantFlight(player, "angel_blessing");
        NightCubeContentHandler.grantFlight(player, "heaven_scroll");
        // The same source is granted twice. Below, one revoke of it is enough for flight to end
        // once the other source goes, so a repeated grant is not counted twice.
        NightCubeContentHandler.grantFlight(player, "heaven_scroll");
        assertTrue(player.m_150110_().f_35936_);
        NightCubeContentHandler.revokeFlight(player, "heaven_scroll");
        assertTrue(player.m_150110_().f_35936_, "another source still holds it");
        NightCubeContentHandler.revokeFlight(player, "angel_blessing");
        assertFalse(player.m_150110_().f_35936_);

        ServerPlayer flier = NightCubeServer.join(level, "Native");
        // Flight is set directly, outside the handler, before any grant from it.
        flier.m_150110_().f_35936_ = true;
        NightCubeContentHandler.grantFlight(flier, "heaven_scroll");
        // Granting and then revoking leaves a flag the handler did not set untouched.
        NightCubeContentHandler.revokeFlight(flier, "heaven_scroll");
        assertTrue(flier.m_150110_().f_35936_, "flight it did not grant stays");
    }
}
