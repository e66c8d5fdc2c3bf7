/*
 * Puts a Nihil Bottle on a stone block through the server player's use of it, with the hit on the
 * stone's top face. One server tick inside withClient then delivers the placement to the client.
 * After one rendered frame, the test checks that the client's lookup for the bottle's 3d texture
 * returns a value.
 */
package com.renvivel.goeticlegacy.client.visual.nihilbottle;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class NihilBottleBlockRendererTest {
    @Test
    void aBottleSetDownIsDrawnByItsModelFromTheClientsResourceLoad() {
        ServerLevel level = TestGame.level();
        BlockPos ground = new BlockPos(0, 63, 0);
        level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer bottler = TestGame.player(level, "Client Bottler");
        bottler.m_6034_(0.5, 64, -3.5);
        // The level, the ground and the server player exist before clientSetup; the local player
        // is then created under the same name.
        TestGame.clientSetup();
        TestGame.registerShaders();
        TestGame.localPlayer("Client Bottler");
        bottler.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIHIL_BOTTLE.get()));
        bottler.m_20260_(true);
        TestGame.withClient(() -> {
            // The hit is on the UP face of the stone at y 63, so the bottle is placed on top of
            // that block.
            TestGame.use(bottler, new BlockHitResult(new Vec3(0.5, 64, 0.5), Direction.UP, ground, false));
            TestGame.tick(level, 1);
        });
        ResourceLocation glass = new ResourceLocation("goeticlegacy", "textures/item/3d/nihil_bottle.png");
        TestGame.renderLevel(0.0F);
        // A null result would mean the frame never asked for the bottle's texture.
        assertNotNull(TestGame.client().m_91097_().m_174786_(glass, null), "the frame drew the bottle in its texture");
    }
}
