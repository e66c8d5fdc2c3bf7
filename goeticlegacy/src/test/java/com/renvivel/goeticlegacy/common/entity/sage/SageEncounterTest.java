/*
 * Drives the Sage boss through its whole life in a test game. A chart ritual posted on the Forge
 * event bus hands back a stone book that names an arena site in the personal court level. A
 * research scroll finished at that site summons one Sage aimed at the player, and the spawn egg
 * places one anywhere. SageRulesTest reuses the static helpers court, challengerAtSite and summon.
 * The fight tests tick the level while refilling the player's health, following the Sage through
 * its blink, its lethal-hit phase change, the starfall finale and the two relics it leaves.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisPyroclastCarrier;
import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaLocator;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.stonebook.StoneBookData;
import com.renvivel.goeticlegacy.event.ritual.RitualFinishedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualStartedEvent;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The Sage encounter: charting its arena, summoning it there, the fight and its end. */
class SageEncounterTest {
    /**
     * Fetches the personal court level from the overworld's server by its level key. The
     * site-based tests run there because, as the last check of the scroll test shows, a scroll
     * used elsewhere summons nothing.
     */
    static ServerLevel court(ServerLevel overworld) {
        return overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
    }

    /**
     * Builds a ritual recipe whose only identifying values are the sage arena chart id and the
     * geoturgy category. Its ingredients and result are empty, and the remaining arguments are
     * fixed numbers and false flags.
     */
    static RitualRecipe chartRecipe() {
        return new RitualRecipe(new ResourceLocation("goeticlegacy", "ritual/sage_arena_chart"),
                new ResourceLocation("goety", "geoturgy"), "geoturgy", "", Ingredient.f_43901_,
                NonNullList.m_122779_(), ItemStack.f_41583_, 100, 0, false, false, false);
    }

    @Test
    void chartRitualReservesCourtIslandAndHandsOutBookWithItsSite() {
        ServerLevel overworld = TestGame.level();
        ServerLevel court = court(overworld);
        ServerPlayer player = TestGame.player(court, "charter");
        BlockPos altarPos = new BlockPos(0, 64, 0);
        // The altar is built directly with a null block entity type and a stone state, then given
        // the court as its level. The posted events therefore carry both its position and the
        // court.
        DarkAltarBlockEntity altar = new DarkAltarBlockEntity(null, altarPos, Blocks.f_50069_.m_49966_());
        altar.m_142339_(court);

        // The started event is posted before the finished one. The book is then read back from the
        // finished event, so a listener must have replaced the empty item stack passed in with a
        // stone book.
        MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(altar, chartRecipe(), player, ItemStack.f_41583_));
        RitualFinishedEvent finished = new RitualFinishedEvent(altar, chartRecipe(), player, ItemStack.f_41583_, ItemStack.f_41583_);
        MinecraftForge.EVENT_BUS.post(finished);

        ItemStack book = finished.getItemStack();
        assertTrue(book.m_150930_(ModItems.STONE_BOOK.get()), "a stone book with the site");
        // The expected site is found from the same altar position. The test therefore checks that
        // the book records whatever site the locator picks, not a fixed coordinate.
        BlockPos site = SageArenaLocator.locate(court, altarPos).center();
        // The first page's contents are cast to translatable contents, and their arguments, turned
        // into strings, must be the site's x, y and z in order. For example, a site at 12, 70, -5
        // must give "12", "70", "-5".
        var location = (net.minecraft.network.chat.contents.TranslatableContents) StoneBookData.pages(book).get(0).m_214077_();
        assertEquals(java.util.List.of(site.m_123341_() + "", site.m_123342_() + "", site.m_123343_() + ""),
                java.util.Arrays.stream(location.m_237523_()).map(String::valueOf).toList());
    }

    /** A charted court site with a floor, and a player standing at its centre. */
    static ServerPlayer challengerAtSite(ServerLevel court) {
        // Locates the site from the court origin, then lays stone one block below its centre,
        // running from -28 to 28 on both x and z. That is a 57 by 57 floor under the player placed
        // at the centre.
        BlockPos site = SageArenaLocator.locate(court, BlockPos.f_121853_).center();
        for (int x = -28; x <= 28; x++)
            for (int z = -28; z <= 28; z++)
                court.m_7731_(site.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer player = TestGame.player(court, "challenger");
        // The player is centred in the block at the site's own height, so he stands on the floor
        // laid one block lower.
        player.m_6034_(site.m_123341_() + 0.5, site.m_123342_(), site.m_123343_() + 0.5);
        return player;
    }

    /**
     * Finishes one scroll use directly, without holding the use key. It then returns the first
     * Sage found within 64 blocks, or null when the summon was refused.
     */
    static SageEntity summon(ServerLevel court, ServerPlayer player) {
        ItemStack scroll = new ItemStack(ModItems.GEOMANCY_RESEARCH_SCROLL.get());
        scroll.m_41720_().m_5922_(scroll, court, player);
        var sages = court.m_6443_(SageEntity.class, player.m_20191_().m_82400_(64), e -> true);
        return sages.isEmpty() ? null : sages.get(0);
    }

    @Test
    void researchScrollAtSiteSummonsSageFacingChallenger() {
        ServerLevel court = court(TestGame.level());
        ServerPlayer player = challengerAtSite(court);
        // A stack of two lets the test tell a spent scroll from a refused one. The count drops
        // from 2 to 1 on success and must stay at 1 after the refused second use.
        ItemStack scroll = new ItemStack(ModItems.GEOMANCY_RESEARCH_SCROLL.get(), 2);
        scroll.m_41720_().m_5922_(scroll, court, player);
        List<SageEntity> sages = court.m_6443_(SageEntity.class, player.m_20191_().m_82400_(64), e -> true);
        assertEquals(1, sages.size());
        assertSame(player, sages.get(0).m_5448_());
        assertEquals(1, scroll.m_41613_(), "the scroll is spent");

        // A second use at the same site while the first Sage is still there must neither add a
        // Sage nor use up a scroll.
        scroll.m_41720_().m_5922_(scroll, court, player);
        assertEquals(1, court.m_6443_(SageEntity.class, player.m_20191_().m_82400_(64), e -> true).size(),
                "one sage per site at a time");
        assertEquals(1, scroll.m_41613_(), "a refused summon keeps the scroll");

        // This player is in the overworld level, not the court, so his scroll use has no site to
        // summon at.
        ServerPlayer outside = TestGame.player(TestGame.level(), "outsider");
        ItemStack elsewhere = new ItemStack(ModItems.GEOMANCY_RESEARCH_SCROLL.get());
        elsewhere.m_41720_().m_5922_(elsewhere, outside.m_284548_(), outside);
        assertEquals(1, elsewhere.m_41613_(), "no site outside the personal court");
        assertTrue(outside.m_284548_().m_6443_(SageEntity.class, outside.m_20191_().m_82400_(64), e -> true).isEmpty());
    }

    /** The challenger holds the scroll up with his use key at the site and lets go before its summoning is done: no Sage comes. */
    @Test
    void aScrollLetGoBeforeItsSummoningIsDoneSummonsNoSage() {
        // The client is set up first, because the key mapping pressed below and the client player
        // checked later both come from it.
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerLevel court = court(TestGame.level());
        ServerPlayer player = challengerAtSite(court);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GEOMANCY_RESEARCH_SCROLL.get()));
        TestGame.localPlayer("challenger");
        TestGame.withClient(() -> {
            TestGame.press(minecraft.f_91066_.f_92095_, true);
            // Each step runs one client tick and one server tick. After 20 steps the held key must
            // have the client's player holding the scroll up.
            for (int tick = 0; tick < 20; tick++) {
                TestGame.clientTick();
                TestGame.tick(court, 1);
            }
            assertTrue(minecraft.f_91074_.m_6117_(), "his client's player holds the scroll up");
            // After the key is released, the loop still runs SUMMON_TICKS more steps. A Sage that
            // would have appeared at the end of a full summoning time would therefore still be
            // caught by the check below.
            TestGame.press(minecraft.f_91066_.f_92095_, false);
            for (int tick = 0; tick < com.renvivel.goeticlegacy.common.item.GeomancyResearchScrollItem.SUMMON_TICKS; tick++) {
                TestGame.clientTick();
                TestGame.tick(court, 1);
            }
        });
        assertTrue(court.m_6443_(SageEntity.class, player.m_20191_().m_82400_(64), e -> true).isEmpty(), "no Sage");
    }

    @Test
    void theSageEggSpawnsASageOnTheClickedFaceAndIsUsedUp() {
        ServerLevel level = TestGame.level();
        BlockPos floor = new BlockPos(0, 63, 0);
        level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer player = TestGame.player(level, "egg user");
        ItemStack egg = new ItemStack(ModItems.SAGE_SPAWN_EGG.get());
        player.m_21008_(InteractionHand.MAIN_HAND, egg);
        // The egg is used on the stone block at y 63 and must report CONSUME.
        assertEquals(InteractionResult.CONSUME, TestGame.use(player, floor));
        List<SageEntity> sages = level.m_6443_(SageEntity.class, new AABB(floor).m_82400_(2), e -> true);
        assertEquals(1, sages.size());
        // The Sage's feet must be at y 64, the top face of the clicked block, within 1e-9.
        assertEquals(64, sages.get(0).m_20186_(), 1e-9, "on the clicked face");
        assertTrue(egg.m_41619_(), "the egg is used up");
    }

    @Test
    void aSageHatchedFromItsEggBesideAPlayerFightsHimThroughItsBasicCast() {
        ServerLevel level = TestGame.level();
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer player = TestGame.player(level, "hatcher");
        player.m_6034_(0.5, 64, 8.5);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SAGE_SPAWN_EGG.get()));
        // The egg is used on the floor block at the origin, eight blocks along z from the player
        // at z 8.5.
        TestGame.use(player, new BlockPos(0, 63, 0));
        SageEntity sage = level.m_6443_(SageEntity.class, player.m_20191_().m_82400_(16), e -> true).get(0);
        boolean shot = false;
        // The loop runs up to 400 ticks. It stops at the first Pyroclast owned by this Sage whose
        // axis role is not NONE, which the test takes as its basic cast's shot. A pyroclast with
        // role NONE does not count.
        for (int t = 0; t < 400 && !shot; t++) {
            // He holds out against the statues it raises.
            player.m_21153_(player.m_21233_());
            TestGame.tick(level, 1);
            shot = !level.m_6443_(Pyroclast.class, sage.m_20191_().m_82400_(64), p -> p.m_19749_() == sage
                    && ((AxisPyroclastCarrier) p).axis$getRole() != AxisCombatData.ProjectileRole.NONE).isEmpty();
        }
        // The target is checked after the loop. It must still be the player when the shot is
        // found, or when the 400 ticks run out.
        assertSame(player, sage.m_5448_(), "it fights the player beside it");
        assertTrue(shot, "its basic cast's shot flies");
    }

    @Test
    void theSageBlinksOffAChallengerStandingCloseToIt() {
        ServerLevel court = court(TestGame.level());
        ServerPlayer player = challengerAtSite(court);
        SageEntity sage = summon(court, player);
        boolean blinked = false;
        for (int t = 0; t < 300 && !blinked; t++) {
            // The challenger holds out against the statues the Sage raises.
            player.m_21153_(player.m_21233_());
            // The position is sampled before every tick, so each check measures one tick's
            // movement. Only a jump of more than 5 blocks within a single tick, while BLINK is the
            // current spell, counts.
            Vec3 before = sage.m_20182_();
            TestGame.tick(court, 1);
            blinked = sage.currentSpell() == SageSpellId.BLINK && sage.m_20182_().m_82554_(before) > 5.0;
        }
        assertTrue(blinked, "a blink several blocks across the floor");
    }

    @Test
    void sageRaisesAlliesThenTurnsLethalHitsIntoPhaseTwoAndFinaleThenFallsLeavingItsRelics() {
        ServerLevel court = court(TestGame.level());
        ServerPlayer player = challengerAtSite(court);
        SageEntity sage = summon(court, player);
        // Twenty ticks pass before allies are looked for: any entity within 32 blocks that
        // implements Goety's owned interface with the Sage as its true owner.
        TestGame.tick(court, 20);
        assertFalse(court.m_6443_(net.minecraft.world.entity.Entity.class, sage.m_20191_().m_82400_(32),
                e -> e instanceof com.Polarice3.Goety.api.entities.IOwned owned && owned.getTrueOwner() == sage).isEmpty(),
                "the sage fields owned allies");

        // A 10000 damage hit from the player must be accepted, yet the Sage must stay alive and
        // enter TRANSITION instead of dying.
        assertTrue(sage.m_6469_(court.m_269111_().m_269075_(player), 10_000F));
        assertEquals(SagePhase.TRANSITION, sage.currentPhase(), "the first lethal hit starts the transition");
        assertTrue(sage.m_6084_());
        // Ticks in steps of 10, up to 400 ticks, until the phase becomes PHASE_TWO_PLACEHOLDER.
        // The assertion after the loop fails if the transition takes longer.
        for (int t = 0; t < 400 && sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER; t += 10) {
            TestGame.tick(court, 10);
        }
        assertEquals(SagePhase.PHASE_TWO_PLACEHOLDER, sage.currentPhase());

        // The second lethal hit, now in phase two, must leave exactly 1 health, start the finale
        // and spawn a starfall entity within 64 blocks.
        sage.m_6469_(court.m_269111_().m_269075_(player), 10_000F);
        assertEquals(1.0F, sage.m_21223_(), "phase two holds at one health for the finale");
        assertTrue(sage.finaleActive());
        assertFalse(court.m_6443_(com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity.class,
                sage.m_20191_().m_82400_(64), e -> true).isEmpty(), "the starfall finale begins");

        // Its sky falls (the Sage's meteor warnings are Goety's lightning traps) and ends; the last hit then kills it.
        for (int t = 0; t < 3000 && sage.finaleActive(); t++) {
            // Health is refilled before every tick so the player outlives the finale. The loop
            // ends once finaleActive turns false, or after 3000 ticks.
            player.m_21153_(player.m_21233_());
            TestGame.tick(court, 1);
        }
        assertFalse(sage.finaleActive(), "the finale ran its course");
        // Only once the finale is over does the same hit finish the Sage. The loop then waits up
        // to 600 ticks for it to be removed before the relics are counted.
        sage.m_6469_(court.m_269111_().m_269075_(player), 10_000F);
        for (int t = 0; t < 600 && !sage.m_213877_(); t++) TestGame.tick(court, 1);
        // Exactly two relics must lie within 64 blocks of the player.
        assertEquals(2, court.m_6443_(SageRelicEntity.class, player.m_20191_().m_82400_(64), e -> true).size(),
                "its two relics are left");
    }
}
