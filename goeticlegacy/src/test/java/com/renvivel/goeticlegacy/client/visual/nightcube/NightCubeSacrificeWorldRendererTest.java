package com.renvivel.goeticlegacy.client.visual.nightcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRecipes;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModShaders;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import java.nio.ByteBuffer;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A Night Cube sacrifice as a watching client sees it: the offering breaks into fragments around the altar. */
class NightCubeSacrificeWorldRendererTest {
    private static final BlockPos ALTAR = new BlockPos(0, 65, 0);
    private static final BlockPos PEDESTAL = ALTAR.m_7918_(3, 0, 0);

    @Test
    void theOfferingBreaksIntoFragmentsAroundTheAltar() {
        Minecraft minecraft = TestGame.clientSetup();
        TestGame.clientSubscriber(NightCubeSacrificeVisuals.class);
        TestGame.clientSubscriber(NightCubeSacrificeWorldRenderer.class);
        TestGame.clientSubscriber(NightCubeSacrificeShaders.class);
        TestGame.clientSubscriber(ModShaders.class);
        TestGame.registerShaders();
        LocalPlayer local = TestGame.localPlayer("Sacrifice Watcher");
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Sacrifice Watcher");
        level.m_46597_(ALTAR, ModBlocks.DARK_ALTAR.get().m_49966_());
        DarkAltarBlockEntity altar = (DarkAltarBlockEntity) level.m_7702_(ALTAR);
        PedestalBlockEntity pedestal = new PedestalBlockEntity(null, PEDESTAL, Blocks.f_50069_.m_49966_());
        level.m_46745_(PEDESTAL).m_142169_(pedestal);
        RitualRecipe recipe = (RitualRecipe) level.m_7654_().m_129894_().m_44043_(NightCubeSacrificeRecipes.id(
                new SacrificeRecipeConfig(new ResourceLocation("goeticlegacy", "gale_ingot"), 1, 1))).orElseThrow();
        pedestal.itemStackHandler.ifPresent(handler -> handler.setStackInSlot(0, new ItemStack(ModItems.GALE_INGOT.get())));
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        // The watcher stands 6 blocks south of the altar, looking at it.
        local.m_7678_(0.5, 65, 6.5, 180.0F, 0.0F);
        player.m_7678_(0.5, 65, 6.5, 180.0F, 0.0F);
        // The server's tick sends the watcher's client the chunk with the empty altar.
        TestGame.withClient(() -> TestGame.tick(level, 1));

        // Goety's altar: its checks, then the cube from the hand onto the altar and the ritual starts.
        player.m_21008_(InteractionHand.MAIN_HAND, cube);
        assertTrue(recipe.getRitual().identify(level, ALTAR, player, cube)
                && recipe.getRitual().isValid(level, ALTAR, altar, player, cube, List.of()));
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        TestGame.withClient(() -> altar.startRitual(player, cube, recipe));
        // The next one sends the altar's update, the cube on it, to the client.
        TestGame.withClient(() -> TestGame.tick(level, 1));
        assertFalse(NightCubeSacrificeVisuals.instances().isEmpty(), "the watcher's client plays the sacrifice");
        for (int tick = 1; tick <= 40; tick++) {
            TestGame.setGameTime(local.m_9236_(), tick);
            TestGame.clientTick();
        }
        VertexBuffer cubes = DefaultVertexFormat.NEW_ENTITY.getImmediateDrawVertexBuffer();
        ByteBuffer before = cubes.vertices();
        TestGame.renderLevel(0.0F);
        assertNotEquals(before, cubes.vertices(), "the offering's fragments are drawn");
        assertEquals(0, cubes.vertexCount() % 24, "as cubes of six faces");
    }
}
