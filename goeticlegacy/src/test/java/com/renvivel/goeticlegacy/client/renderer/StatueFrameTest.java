/*
 * Renders frames with a statue four blocks in front of a watcher and checks that the expected
 * render type was drawn. One test summons a statue servant and the other places a statue block.
 * The shared setup creates the watcher on the server at (0.5, 64, 0.5) and the local client player
 * under the same name. Each test then only adds its statue, runs one server tick inside the client
 * context and compares against the types of one rendered frame. Each expected type is built from
 * StatueSkinTextures with the statue's own skin, so it matches whichever skin was chosen.
 */
package com.renvivel.goeticlegacy.client.renderer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's statue renderers in a frame: a statue four blocks ahead of the watcher, who looks along +z. */
class StatueFrameTest {
    private ServerLevel level;
    private ServerPlayer watcher;

    @BeforeEach
    void watcher() {
        TestGame.clientSetup();
        level = TestGame.level();
        watcher = TestGame.player(level, "Statue Watcher");
        watcher.m_6034_(0.5, 64, 0.5);
        TestGame.localPlayer("Statue Watcher");
    }

    @Test
    void aStatueServantInViewIsDrawnByItsRendererWithItsGlowingEyes() {
        // orElseThrow fails the test at once if the summoner yields no statue.
        StatueEntity statue = StatueFocusSummoner.statue(level, watcher, ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                new Vec3(0.5, 64, 4.5), 180.0F).orElseThrow();
        TestGame.withClient(() -> TestGame.tick(level, 1));
        RenderType eyes = RenderType.m_110488_(StatueSkinTextures.get(StatueRole.SPEARMAN, statue.skin(), true, false).eyes());
        assertTrue(TestGame.renderLevelTypes(0.0F).contains(eyes), "the frame drew the statue's glowing eyes");
    }

    @Test
    void aStatueBlockInViewIsDrawnInItsSkin() {
        BlockPos pos = new BlockPos(0, 64, 4);
        level.m_7731_(pos, ModBlocks.STATUE_SPEARMAN.get().m_49966_(), 3);
        ModBlocks.STATUE_SPEARMAN.get().m_6402_(level, pos, level.m_8055_(pos), watcher, ItemStack.f_41583_);
        TestGame.withClient(() -> TestGame.tick(level, 1));
        // Skin and purple are read from the client's copy of the block entity after the tick, so
        // the expected texture uses the values the renderer sees.
        StatueBlockEntity statue = (StatueBlockEntity) TestGame.client().f_91073_.m_7702_(pos);
        RenderType body = RenderType.m_110452_(StatueSkinTextures.get(StatueRole.SPEARMAN, statue.skin(), statue.purple(), false).body());
        assertTrue(TestGame.renderLevelTypes(0.0F).contains(body), "the frame drew the statue block in its skin");
    }
}
