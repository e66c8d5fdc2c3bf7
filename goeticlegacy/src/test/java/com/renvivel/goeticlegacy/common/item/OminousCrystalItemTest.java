/*
 * Tests the Ominous Crystal item. In the first test, using a stack rolls stats onto one crystal
 * split off into the inventory; a second use must leave that crystal's tag unchanged. In the
 * second test, pre-rolled crystals are forged in an anvil onto a sword, driving the open menu by
 * slot numbers with shift-clicks. The world is then ticked with the sword in each hand so the
 * attack damage attribute can be read. The rolled helper decides what counts as a rolled crystal
 * for both tests.
 */
package com.renvivel.goeticlegacy.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class OminousCrystalItemTest {

    /**
     * A crystal counts as rolled only when it has a tag holding the durability penalty and at
     * least one of the damage or attack-speed operations; a crystal with no tag counts as
     * unrolled.
     */
    private static boolean rolled(ItemStack crystal) {
        CompoundTag tag = crystal.m_41783_();
        return tag != null && tag.m_128441_(OminousCrystalItem.TAG_DURABILITY_PENALTY)
                && (tag.m_128441_(OminousCrystalItem.TAG_DAMAGE_OP) || tag.m_128441_(OminousCrystalItem.TAG_ATTACK_SPEED_OP));
    }

    @Test
    void firstUseRollsOneCrystalOfTheStackAndLaterUsesChangeNothing() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Jeweller");
        ItemStack stack = new ItemStack(ModItems.OMINOUS_CRYSTAL.get(), 3);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);

        stack.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);

        // The used stack drops from three to two and stays unrolled; the one rolled crystal is
        // expected in inventory slot 1.
        assertEquals(2, stack.m_41613_());
        assertFalse(rolled(stack), "the rest of the stack stays unrolled");
        ItemStack single = player.m_150109_().m_8020_(1);
        assertTrue(rolled(single));
        // before must be a separate snapshot of the tag; compared with the live tag after the
        // second use, it shows whether anything changed.
        CompoundTag before = single.m_41783_().m_6426_();
        player.m_21008_(InteractionHand.MAIN_HAND, single);
        single.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        assertEquals(before, single.m_41783_());
    }

    @Test
    void anvilForgesARolledCrystalIntoAWeaponAtMostThreeTimes() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Smith");
        ItemStack crystal = new ItemStack(ModItems.OMINOUS_CRYSTAL.get(), 4);
        // Every crystal in the stack carries the same roll: damage operation 0 with amount 2.0,
        // and a durability penalty of 0.1.
        crystal.m_41784_().m_128405_(OminousCrystalItem.TAG_DAMAGE_OP, 0);
        crystal.m_41784_().m_128347_(OminousCrystalItem.TAG_DAMAGE_AMOUNT, 2.0);
        crystal.m_41784_().m_128347_(OminousCrystalItem.TAG_DURABILITY_PENALTY, 0.1);
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42383_));
        player.m_150109_().m_6836_(1, crystal);
        player.experienceLevel = 20;
        BlockPos anvil = player.m_20183_().m_122029_();
        player.m_9236_().m_7731_(anvil, Blocks.f_50322_.m_49966_(), 3);
        TestGame.use(player, anvil);
        AbstractContainerMenu menu = player.f_36096_;
        // Shift-clicks: the sword and the crystals from the hotbar into the anvil, then each output out and back in.
        menu.m_150399_(30, 0, ClickType.QUICK_MOVE, player);
        menu.m_150399_(31, 0, ClickType.QUICK_MOVE, player);
        // The loop tries four forges, one more than the cap of three that the forge count asserts.
        for (int forge = 0; forge < 4; forge++) {
            menu.m_150399_(2, 0, ClickType.QUICK_MOVE, player);
            menu.m_150399_(38, 0, ClickType.QUICK_MOVE, player);
        }
        assertEquals(0, player.experienceLevel, "five levels a forge");
        assertTrue(menu.m_38853_(1).m_7993_().m_41619_(), "a crystal a forge");
        ItemStack sword = menu.m_38853_(0).m_7993_();
        // Three forges at 2.0 each give 6.0.
        assertEquals(6.0, sword.m_41783_().m_128459_(OminousCrystalItem.TAG_WEAPON_DAMAGE_BONUS_ADD));
        assertEquals(3, sword.m_41783_().m_128451_(OminousCrystalItem.TAG_WEAPON_FORGE_COUNT));
        // Each forge adds a penalty of the sword's maximum durability times 0.1, cut to an int, so
        // three forges give three times that.
        assertEquals(3 * (int) (sword.m_41776_() * 0.1), sword.m_41783_().m_128451_(OminousCrystalItem.TAG_WEAPON_DURABILITY_PENALTY));

        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        // A tick is needed so the held sword's modifiers reach the player's attribute before it is
        // read.
        TestGame.tick(player.m_284548_(), 1);
        // The player's 1, the iron sword's 5 and the forged 6.
        assertEquals(12.0, player.m_21133_(Attributes.f_22281_), 1e-9);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.OFF_HAND, sword);
        TestGame.tick(player.m_284548_(), 1);
        assertEquals(1.0, player.m_21133_(Attributes.f_22281_), 1e-9, "the off hand takes none of it");
    }
}
