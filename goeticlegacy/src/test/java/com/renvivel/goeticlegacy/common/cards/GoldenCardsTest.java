/*
 * Tests golden card and Doom card effects through the game's own paths. A knockback hit checks the
 * reversed Reality card, ticks check its casting-rate bonus, and soul-loss events posted on the
 * Forge bus check the Eternity card. Item interactions seal and release a servant with the Doom
 * card, and the merge recipe combines two sealed cards. Expected numbers come from the rule and
 * data classes' own methods, so the tests check wiring rather than fixed tuning values.
 */
package com.renvivel.goeticlegacy.common.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.illager.VindicatorServant;
import com.Polarice3.Goety.common.events.spell.ChangeSoulEnergyEvent;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModRecipes;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class GoldenCardsTest {

    /** The player is hit by another one with a knockback sword; how far the hit pushes it (its horizontal speed). */
    private static double knockedBack(ServerPlayer player) {
        ServerPlayer attacker = TestGame.player(player.m_284548_(), "Bruiser");
        ItemStack sword = new ItemStack(net.minecraft.world.item.Items.f_42383_);
        // Knockback level 2 gives a push large enough that the upright case clears 0.5 and stands
        // apart from an anchored player.
        sword.m_41663_(net.minecraft.world.item.enchantment.Enchantments.f_44980_, 2);
        attacker.m_21008_(InteractionHand.MAIN_HAND, sword);
        // Velocity is zeroed and invulnerability time reset so each call measures one fresh hit;
        // without the reset a second hit inside the invulnerability window would do nothing.
        player.m_20256_(Vec3.f_82478_);
        player.f_19802_ = 0;
        attacker.m_5706_(player);
        // Horizontal speed only, so vertical bounce from the hit does not count as knockback.
        return player.m_20184_().m_165924_();
    }

    @Test
    void realityCardAnchorsReversedAndQuickensCastingUpright() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Anchor");
        player.m_150109_().m_6836_(0, GoldenCardItem.create(ModItems.GOLDEN_CARD_REALITY.get(), true));
        assertEquals(0.0, knockedBack(player), "the reversed card anchors the player");

        player.m_150109_().m_6836_(0, GoldenCardItem.create(ModItems.GOLDEN_CARD_REALITY.get(), false));
        var casting = player.m_21051_(ModAttributes.CASTING_RATE.get());
        double base = casting.m_22135_();
        // One tick lets the per-tick card check apply the casting-rate modifier before it is read
        // back.
        TestGame.tick(player.m_284548_(), 1);
        assertEquals(base + GoldenCardRules.realityCastingRateBonus(), casting.m_22135_(), 1e-9);
        assertTrue(knockedBack(player) > 0.5, "upright, the hit pushes the player");

        // Emptying the slot and ticking again must take the bonus off, leaving exactly the base
        // value.
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        TestGame.tick(player.m_284548_(), 1);
        assertEquals(base, casting.m_22135_(), 1e-9);
    }

    @Test
    void uprightEternityCardReturnsPartOfEachSoulLossCarryingTheRemainder() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Miser");
        player.m_21008_(InteractionHand.OFF_HAND, GoldenCardItem.create(ModItems.GOLDEN_CARD_ETERNITY.get(), false));
        double fraction = GoldenCardRules.eternitySoulReturnFraction();
        // The expected steps are chained: the second loss starts from the remainder the first one
        // carried out.
        var expected = GoldenCardRules.computeSoulReturnStep(3, fraction, 0.0);
        var next = GoldenCardRules.computeSoulReturnStep(3, fraction, expected.carryOut());

        ChangeSoulEnergyEvent.Loss first = new ChangeSoulEnergyEvent.Loss(player, 3);
        MinecraftForge.EVENT_BUS.post(first);
        ChangeSoulEnergyEvent.Loss second = new ChangeSoulEnergyEvent.Loss(player, 3);
        MinecraftForge.EVENT_BUS.post(second);

        assertTrue(fraction > 0);
        assertEquals(expected.netLoss(), first.getSoulChange());
        assertEquals(next.netLoss(), second.getSoulChange());
        // The total net loss over two losses of 3 is 6 minus the whole souls in 6 times the
        // fraction. With a fraction of 0.25 that is 6 - floor(1.5) = 5. The 1e-9 keeps a product
        // just under a whole number from being floored one too low.
        assertEquals(6 - (int) Math.floor(6 * fraction + 1e-9), first.getSoulChange() + second.getSoulChange(),
                "over two losses the carried fraction is paid out");
    }

    @Test
    void doomCardSealsAnOwnIllagerServantAndReleasesItOnABlock() {
        ServerLevel level = TestGame.level();
        // A 5x5 stone floor at y = -1 gives the release click a block to target.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) level.m_46597_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_());
        ServerPlayer player = TestGame.player(level, "Jailer");
        player.m_20260_(true);
        VindicatorServant servant = new VindicatorServant(ModEntityType.VINDICATOR_SERVANT.get(), level);
        servant.setTrueOwner(player);
        level.m_7967_(servant);
        ItemStack card = new ItemStack(ModItems.DOOM_CARD.get());
        player.m_21008_(InteractionHand.MAIN_HAND, card);

        // Using the card on the servant seals it: the entity is removed from the level and the
        // card records it.
        card.m_41720_().m_6880_(card, player, servant, InteractionHand.MAIN_HAND);
        assertTrue(servant.m_213877_());
        assertTrue(DoomCardData.hasServant(card));

        // A click on the top face of the stone at (1, -1, 0), hitting the point (1.5, 0, 0.5).
        BlockHitResult hit = new BlockHitResult(new Vec3(1.5, 0, 0.5), Direction.UP, new BlockPos(1, -1, 0), false);
        TestGame.use(player, hit);
        List<VindicatorServant> released = new ArrayList<>();
        // The sealed servant was removed, so the only live one left must be the released servant.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof VindicatorServant v && !v.m_213877_()) released.add(v);
        }
        assertEquals(1, released.size());
        assertEquals(player, released.get(0).getTrueOwner());
        // Reads the main-hand stack again rather than the local card reference.
        assertFalse(DoomCardData.hasServant(player.m_21205_()));
    }

    @Test
    void mergingTwoSealedCardsRaisesTheTierAndTheReleasedServantHitsHarderAndTakesLess() {
        ServerLevel level = TestGame.level();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) level.m_46597_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_());
        ServerPlayer player = TestGame.player(level, "Warlock");
        player.m_20260_(true);
        // Each pass seals a fresh servant into its own Doom card, giving two tier-1 cards.
        ItemStack[] cards = new ItemStack[2];
        for (int i = 0; i < 2; i++) {
            VindicatorServant servant = new VindicatorServant(ModEntityType.VINDICATOR_SERVANT.get(), level);
            servant.setTrueOwner(player);
            level.m_7967_(servant);
            cards[i] = new ItemStack(ModItems.DOOM_CARD.get());
            player.m_21008_(InteractionHand.MAIN_HAND, cards[i]);
            cards[i].m_41720_().m_6880_(cards[i], player, servant, InteractionHand.MAIN_HAND);
        }
        // A 3x3 grid on the player's inventory menu: both cards in slots 0 and 1, then as many
        // Doom bottles as mergeBottleCost(1) asks for, from slot 2 on.
        TransientCraftingContainer grid = new TransientCraftingContainer(player.f_36095_, 3, 3);
        grid.m_6836_(0, cards[0]);
        grid.m_6836_(1, cards[1]);
        for (int b = 0; b < DoomCardData.mergeBottleCost(1); b++) grid.m_6836_(2 + b, new ItemStack(ModItems.DOOM_BOTTLE.get()));
        JsonObject json = new JsonObject();
        json.addProperty("type", "goeticlegacy:doom_card_merge");
        // The recipe is built from a JSON holding only its type, through the serializer, rather
        // than read from the loaded data.
        var merge = ModRecipes.DOOM_CARD_MERGE.get().m_6729_(new ResourceLocation("goeticlegacy", "doom_card_merge"), json);
        assertTrue(merge.m_5818_(grid, level));
        ItemStack merged = merge.m_5874_(grid, level.m_9598_());
        assertEquals(2, DoomCardData.tier(merged));

        player.m_21008_(InteractionHand.MAIN_HAND, merged);
        BlockHitResult hit = new BlockHitResult(new Vec3(1.5, 0, 0.5), Direction.UP, new BlockPos(1, -1, 0), false);
        TestGame.use(player, hit);
        VindicatorServant veteran = null;
        // The sealed servants were removed, so the last live servant found is the one released
        // from the merged card.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof VindicatorServant v && !v.m_213877_()) veteran = v;
        }
        assertEquals(2, DoomCardData.entityTier(veteran));
        var victim = new VindicatorServant(ModEntityType.VINDICATOR_SERVANT.get(), level);
        level.m_7967_(victim);

        // A 10-point hit from the veteran is scaled up by its tier-2 damage bonus, and one taken
        // by it is scaled down by its reduction; a bonus of 0.1 makes the first hit 11.
        assertEquals(10.0 * (1 + DoomCardData.allDamageBonusForTier(2)), TestGame.hurt(victim, level.m_269111_().m_269333_(veteran), 10.0F), 1e-4);
        assertEquals(10.0 * (1 - DoomCardData.damageReductionForTier(2)), TestGame.hurt(veteran, level.m_269111_().m_269333_(victim), 10.0F), 1e-4);
        // Fails if both tier values are zero, since then the two equalities above would pass
        // without any tier effect.
        assertTrue(DoomCardData.damageReductionForTier(2) > 0 || DoomCardData.allDamageBonusForTier(2) > 0);
    }
}
