/*
 * Places the first registered sculpture by using its item on a ground block, and checks that a
 * rendered frame includes the render type for that sculpture's own texture. The sculptor on the
 * server and the local client player share one name. The use and one server tick both run inside
 * the client context, so the new block reaches the client before the frame is rendered.
 */
package com.renvivel.goeticlegacy.client.sculpture;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.block.sculpture.SculptureBlock;
import com.renvivel.goeticlegacy.registries.SculptureBlocks;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.renderer.RenderType;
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

class SculptureClientTest {
    @Test
    void aPlacedSculptureIsDrawnByTheMeshOfTheClientsResourceLoad() {
        ServerLevel level = TestGame.level();
        BlockPos ground = new BlockPos(0, 63, 0);
        level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer sculptor = TestGame.player(level, "Client Sculptor");
        sculptor.m_6034_(0.5, 64, -3.5);
        TestGame.clientSetup();
        TestGame.localPlayer("Client Sculptor");
        // get(0) throws if no sculptures are registered, so the test needs at least one entry.
        SculptureBlocks.Entry entry = SculptureBlocks.ALL.get(0);
        sculptor.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(entry.item().get()));
        TestGame.withClient(() -> {
            // The hit is on the top face of the block at (0, 63, 0), at the point (0.5, 64, 0.5),
            // so the sculpture goes into the block above it, (0, 64, 0).
            TestGame.use(sculptor, new BlockHitResult(new Vec3(0.5, 64, 0.5), Direction.UP, ground, false));
            TestGame.tick(level, 1);
        });
        SculptureBlock sculpture = entry.block().get();
        // The expected location is textures/ followed by whatever path the block's texture()
        // returns.
        RenderType skin = RenderType.m_110458_(new ResourceLocation("goeticlegacy", "textures/" + sculpture.texture()));
        assertTrue(TestGame.renderLevelTypes(0.0F).contains(skin), "the frame drew the sculpture in its texture");
    }
}
