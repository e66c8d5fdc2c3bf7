package com.renvivel.goeticlegacy.client.visual.nightcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import java.nio.ByteBuffer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A Night Cube sacrifice as a watching client sees it: the offering breaks into fragments around the altar. */
class NightCubeSacrificeWorldRendererTest {
    private static final BlockPos ALTAR = new BlockPos(0, 65, 0);
    private static final BlockPos PEDESTAL = ALTAR.m_7918_(3, 0, 0);

    @Test
    void theOfferingBreaksIntoFragmentsAroundTheAltar() {
        Minecraft minecraft = TestGame.clientSetup();
        TestGame.registerShaders();
        LocalPlayer local = TestGame.localPlayer("Sacrifice Watcher");
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Sacrifice Watcher");
        level.m_46597_(ALTAR, ModBlocks.DARK_ALTAR.get().m_49966_());
        DarkAltars.offer(level, PEDESTAL, player, new ItemStack(ModItems.GALE_INGOT.get()));
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        // The watcher stands 6 blocks south of the altar, looking at it.
        local.m_7678_(0.5, 65, 6.5, 180.0F, 0.0F);
        player.m_7678_(0.5, 65, 6.5, 180.0F, 0.0F);
        // The server's tick sends the watcher's client the chunk with the empty altar.
        TestGame.withClient(() -> TestGame.tick(level, 1));

        // The player's right-click on the altar with the cube: the cube goes onto it and the sacrifice starts.
        TestGame.withClient(() -> DarkAltars.use(level, ALTAR, player, cube));
        // The next one sends the altar's update, the cube on it, to the client.
        TestGame.withClient(() -> TestGame.tick(level, 1));
        assertFalse(NightCubeSacrificeVisuals.instances().isEmpty(), "the watcher's client plays the sacrifice");
        // The sacrifice runs on for 40 server ticks, whose clock the server's sync gives the client.
        TestGame.withClient(() -> TestGame.tick(level, 40));
        TestGame.clientTick();
        VertexBuffer cubes = DefaultVertexFormat.NEW_ENTITY.getImmediateDrawVertexBuffer();
        ByteBuffer before = cubes.vertices();
        TestGame.renderLevel(0.0F);
        assertNotEquals(before, cubes.vertices(), "the offering's fragments are drawn");
        assertEquals(0, cubes.vertexCount() % 24, "as cubes of six faces");
    }
}
