/*
 * Places the mod's trial spawner block four blocks along z from a watcher who is also the local
 * client player. It runs one server tick inside the client context and checks that one rendered
 * frame includes the render type built for the statue core glow texture.
 */
package com.renvivel.goeticlegacy.client.renderer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class TrialSpawnerRendererTest {
    @Test
    void aTrialSpawnerInViewIsDrawnInItsGlowShell() {
        TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer watcher = TestGame.player(level, "Trial Watcher");
        watcher.m_6034_(0.5, 64, 0.5);
        TestGame.localPlayer("Trial Watcher");
        level.m_7731_(new BlockPos(0, 64, 4), ModBlocks.TRIAL_SPAWNER.get().m_49966_(), 3);
        TestGame.withClient(() -> TestGame.tick(level, 1));
        // The expected type is rebuilt from the same location, so contains matches only if the
        // factory returns an equal type for it.
        RenderType glow = RenderType.m_110488_(ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                "textures/block/misc/statues/statue_core_glow.png"));
        assertTrue(TestGame.renderLevelTypes(0.0F).contains(glow), "the frame drew the trial spawner's glow shell");
    }
}
