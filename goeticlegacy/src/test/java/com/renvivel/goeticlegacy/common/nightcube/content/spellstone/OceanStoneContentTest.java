/*
 * Checks what Ocean Stone in a worn cube does to an abyss servant owned by its wearer. The servant
 * is an anonymous Summoned subclass whose mob type is overridden to the water type, so it counts
 * as one of the abyss. It is spawned three blocks from the player on a block set beside it. After
 * twenty ticks on dry land its armour must have risen and it must have no regeneration. After
 * water is placed at its feet and the block above, twenty more ticks must give it both effects.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Enigmatic Legacy's Ocean Stone in the worn cube: abyss servants are armoured, and under water also mend and resist. */
@Tag("enigmatic")
class OceanStoneContentTest {
    @Test
    void anAbyssServantOfTheWearerIsArmouredAndUnderWaterRegeneratesAndResists() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Diver");
        // Player and servant share height 64 and stand three blocks apart, keeping the servant
        // close to its owner.
        player.m_6034_(0.5, 64, 0.5);
        ResourceLocation stone = new ResourceLocation("enigmaticlegacy", "ocean_stone");
        NightCubeEntryService.unlock(player, stone);
        NightCubeServer.wearCubeWith(player, 0, stone.toString());
        // A servant of the abyss (a water creature, as Goety's abyss servants are).
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level) {
            @Override
            public MobType m_6336_() {
                return MobType.f_21644_;
            }
        };
        servant.setTrueOwner(player);
        servant.m_6034_(3.5, 64, 0.5);
        level.m_7967_(servant);
        // The block is set at a position derived from the servant's, giving it ground for the
        // dry-land phase.
        level.m_46597_(servant.m_20183_().m_7495_(), Blocks.f_50069_.m_49966_());
        // Armour is sampled before any tick, so the later comparison isolates the stone's effect.
        double armor = servant.m_21133_(Attributes.f_22284_);

        TestGame.tick(level, 20);
        assertTrue(servant.m_21133_(Attributes.f_22284_) > armor);
        assertFalse(servant.m_21023_(MobEffects.f_19605_), "on dry land");

        BlockPos feet = servant.m_20183_();
        // Water fills both the feet block and the block above it, so the servant's eyes are
        // submerged; flag 3 is the usual block-update-plus-client-notify setting.
        level.m_7731_(feet, Blocks.f_49990_.m_49966_(), 3);
        level.m_7731_(feet.m_7494_(), Blocks.f_49990_.m_49966_(), 3);
        TestGame.tick(level, 20);
        assertTrue(servant.m_21023_(MobEffects.f_19605_), "its eyes under water");
        assertTrue(servant.m_21023_(MobEffects.f_19606_));
    }
}
