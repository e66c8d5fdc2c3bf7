/*
 * Tests the client light that held lanterns cast. After a client tick, the manager picks up the
 * lanterns in the local player's hands. Its per-block level, its merged light and its packed
 * lightmap values are compared with expected(), a linear falloff from a point 0.72 below the
 * player's eyes. In the cases checked, merging keeps the higher of the lantern's level and the
 * block's own light. The light's position follows walking only every few ticks but follows a long
 * jump at once.
 */
package com.renvivel.goeticlegacy.client.visual.lantern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LanternDynamicLightManagerTest {
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        TestGame.clientSetup();
        player = TestGame.localPlayer("Client Lantern Light");
        // setUp places every test's player at the same spot, so expected() and the manager measure
        // from one known point.
        player.m_6034_(0.5, 64, 0.5);
        // Hovering: the player is only where the test puts it.
        player.m_20242_(true);
    }

    /** The level the held lantern gives a block: linear from its emission at the lantern to 0 at 7.75 blocks. */
    private double expected(int emission, BlockPos block) {
        // Worked example: a block 2 blocks away with emission 12 gives (1 - 2/7.75) * 12 ≈ 8.90;
        // at 7.75 blocks or more, max clamps the level to 0.
        Vec3 lantern = player.m_146892_().m_82520_(0, -0.72, 0);
        return Math.max(0, (1 - lantern.m_82554_(Vec3.m_82512_(block)) / 7.75) * emission);
    }

    @Test
    void theBrighterHeldLanternLightsBlocksAroundItAndOnlyRaisesTheirLight() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CURSED_METAL_LANTERN.get()));
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.DARK_ALLOY_LANTERN.get()));
        TestGame.clientTick();
        // The tick is what makes the manager notice the held lanterns; before it, nothing is
        // active.
        assertTrue(LanternDynamicLightManager.isActive());

        BlockPos near = new BlockPos(0, 64, 0);
        // With both hands full, the expectation uses emission 14, the brighter lantern; the cursed
        // metal lantern alone is expected at 12 in the later tests.
        assertEquals(expected(14, near), LanternDynamicLightManager.lightLevelAt(near), 1.0E-9);
        // The merge truncates the lantern level to an int and returns it over the block's own 3,
        // while a block already at 15 keeps 15.
        assertEquals((int) expected(14, near), LanternDynamicLightManager.mergeBlockLight(near, 3));
        assertEquals(15, LanternDynamicLightManager.mergeBlockLight(near, 15));
        BlockPos far = new BlockPos(9, 64, 0);
        // A block 9 blocks along x is past the 7.75 reach, so its own light of 3 comes back
        // unchanged.
        assertEquals(3, LanternDynamicLightManager.mergeBlockLight(far, 3));

        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        TestGame.clientTick();
        // Emptying both hands and ticking switches the manager off, and the level drops to 0.
        assertFalse(LanternDynamicLightManager.isActive());
        assertEquals(0.0, LanternDynamicLightManager.lightLevelAt(near));
    }

    /**
     * With Embeddium, its light cache is asked for a block (the capture of the sampled position),
     * then the packed word's lightmap takes the held lantern's light at that block.
     */
    @Test
    void embeddiumsLightPathLightsTheSampledBlockBesideTheLantern() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CURSED_METAL_LANTERN.get()));
        TestGame.clientTick();
        BlockPos beside = new BlockPos(1, 64, 0);

        LanternEmbeddiumLightBridge.capture(beside.m_123341_(), beside.m_123342_(), beside.m_123343_());
        // The packed word holds sky light 15 from bit 20 up and block light 2 in bits 4 and up.
        // The result's block field is read back by masking off the low 20 bits and shifting by 4.
        int lightmap = LanternDynamicLightManager.mergePackedLight(
                LanternEmbeddiumLightBridge.currentSamplePosition(), 0, 15 << 20 | 2 << 4);

        assertEquals((int) expected(12, beside), (lightmap & 0xFFFFF) >> 4);
        assertEquals(15, lightmap >> 20, "sky light is kept");
    }

    @Test
    void walkingMovesTheLightEveryFiveTicksButATeleportMovesItAtOnce() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CURSED_METAL_LANTERN.get()));
        TestGame.clientTick();
        BlockPos start = new BlockPos(0, 64, 0);
        // The level at start is taken with the lantern over it, to compare against after the first
        // move.
        double atStart = LanternDynamicLightManager.lightLevelAt(start);

        player.m_6034_(1.5, 64, 0.5);
        TestGame.clientTick();
        // One tick after moving a block, the light still sits at the old position.
        assertEquals(atStart, LanternDynamicLightManager.lightLevelAt(start), 1.0E-9);
        for (int i = 0; i < 5; i++) {
            TestGame.clientTick();
        }
        // After five more ticks the light has moved, matching expected() measured from the
        // player's new spot.
        assertEquals(expected(12, start), LanternDynamicLightManager.lightLevelAt(start), 1.0E-9);

        player.m_6034_(6.5, 64, 0.5);
        TestGame.clientTick();
        // A five-block jump moves the light after a single tick, and expected() again measures
        // from the new position.
        assertEquals(expected(12, start), LanternDynamicLightManager.lightLevelAt(start), 1.0E-9);
    }
}
