/*
 * Casts the personal court focus from a Goety dark wand twice. The first cast moves the player
 * from the overworld to his plot's spawn in the court level, and the second brings him back to the
 * block he left. The setup places a block in each level, allocates his plot and puts the focus in
 * the wand's slot 0. The test also checks that a court sync packet was sent on the way in.
 */
package com.renvivel.goeticlegacy.common.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.personalcourt.PacketSyncPersonalCourt;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The personal court focus cast from a wand: into one's own plot, and back to where one was. */
class PersonalCourtSpellTest {
    @Test
    void castingEntersTheOwnPlotAndCastingAgainReturns() {
        ServerLevel overworld = TestGame.level();
        ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        // The player stands at 20.5, 70, -6.5, and flooring that gives the block position 20, 70,
        // -7 that the return must reach. The block at y 69 sits one below it.
        overworld.m_7731_(new BlockPos(20, 69, -7), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer player = TestGame.player(overworld, "CourtVisitor");
        player.m_6034_(20.5, 70, -6.5);
        PersonalCourtSavedData data = PersonalCourtSavedData.get(overworld);
        // allocate gives the player's plot, and spawn turns it into the block position where he
        // must land.
        BlockPos spawn = PersonalCourtSavedData.spawn(data.allocate(player.m_20148_()));
        // A block is placed next to the spawn in the court level before the cast.
        court.m_7731_(spawn.m_7495_(), Blocks.f_50069_.m_49966_(), 3);

        DarkWand wand = (DarkWand) com.Polarice3.Goety.common.items.ModItems.DARK_WAND.get();
        ItemStack staff = new ItemStack(wand);
        // The focus goes into slot 0 of the wand's soul handler.
        SoulUsingItemHandler.get(staff).setStackInSlot(0, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        IFocus focus = (IFocus) ModItems.PERSONAL_COURT_FOCUS.get();

        // The first cast is made in the overworld, where the player stands, with the focus's
        // spell.
        wand.MagicResults(staff, overworld, player, focus.getSpell());
        assertSame(court, player.m_284548_());
        assertEquals(spawn, player.m_20183_());
        assertTrue(TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncPersonalCourt.class).present(), "the court's state follows him in");

        // The second cast passes the court level, since that is where the player now is.
        wand.MagicResults(staff, court, player, focus.getSpell());
        assertSame(overworld, player.m_284548_());
        assertEquals(new BlockPos(20, 70, -7), player.m_20183_());
    }
}
