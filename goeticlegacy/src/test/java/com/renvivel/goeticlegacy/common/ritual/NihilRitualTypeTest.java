/*
 * Puts a Goety dark altar block entity into the chunk at 0, 64, 0 and asks the registered nihil
 * ritual type whether its requirement holds as blocks change around it. Nihil blocks sit three
 * blocks along +x and nihil rods three blocks along -x. With four blocks the check fails at three
 * rods and passes at four, then fails again once one block is overwritten, even with a null
 * player.
 */
package com.renvivel.goeticlegacy.common.ritual;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.ritual.IRitualType;
import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModRitualTypes;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The registered nihil ritual type, as Goety's altar asks it whether the structure around it is complete. */
class NihilRitualTypeTest {
    @Test
    void theAltarNeedsFourNihilBlocksAndFourNihilRodsInRange() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "nihil ritualist");
        BlockPos altarPos = new BlockPos(0, 64, 0);
        // The block entity is built with a null type and set into the chunk directly, without
        // placing an altar block.
        DarkAltarBlockEntity altar = new DarkAltarBlockEntity(null, altarPos, Blocks.f_50069_.m_49966_());
        level.m_46745_(altarPos).m_142169_(altar);
        IRitualType nihil = ModRitualTypes.NIHIL.get();
        assertEquals("nihil", nihil.getName());

        // Four nihil blocks at x + 3 on z offsets -2 to 1, and three rods at x - 3 on z offsets -2
        // to 0.
        for (int i = 0; i < 4; i++) level.m_7731_(altarPos.m_7918_(3, 0, i - 2), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        for (int i = 0; i < 3; i++) level.m_7731_(altarPos.m_7918_(-3, 0, i - 2), ModBlocks.NIHIL_ROD.get().m_49966_(), 3);
        assertFalse(nihil.getRequirement(altar, player, altarPos, level), "three rods are too few");

        // The fourth rod, at z + 2, makes four.
        level.m_7731_(altarPos.m_7918_(-3, 0, 2), ModBlocks.NIHIL_ROD.get().m_49966_(), 3);
        assertTrue(nihil.getRequirement(altar, player, altarPos, level));

        // Overwrites the nihil block at x + 3, z - 2, leaving three; this check passes a null
        // player.
        level.m_7731_(altarPos.m_7918_(3, 0, -2), Blocks.f_50016_.m_49966_(), 3);
        assertFalse(nihil.getRequirement(altar, null, altarPos, level), "three blocks are too few");
    }
}
