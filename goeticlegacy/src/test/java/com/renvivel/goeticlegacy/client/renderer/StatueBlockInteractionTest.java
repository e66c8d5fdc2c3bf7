package com.renvivel.goeticlegacy.client.renderer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatueBlockInteractionTest {
    private static final BlockPos STATUE = new BlockPos(0, 64, 0);
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        TestGame.clientSubscriber(StatueBlockInteraction.class);
        player = TestGame.localPlayer("Client Statue Owner");
        minecraft.m_91152_(null);
        minecraft.f_91072_ = new MultiPlayerGameMode();
        // Two blocks north of a cavalry statue, looking south at it.
        player.m_6034_(0.5, 64, -2.5);
    }

    @AfterEach
    void noGameMode() {
        minecraft.f_91072_ = null;
    }

    /** A cavalry statue of the given owner, both halves, as the server sent it to the client. */
    private void statue(UUID owner) {
        Level level = player.m_9236_();
        var lower = ModBlocks.STATUE_CAVALRY.get().m_49966_();
        level.m_7731_(STATUE, lower, 3);
        level.m_7731_(STATUE.m_7494_(), lower.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER), 3);
        ((StatueBlockEntity) level.m_7702_(STATUE)).setOwner(owner);
    }

    private boolean use() {
        InputEvent.InteractionKeyMappingTriggered event =
                new InputEvent.InteractionKeyMappingTriggered(1, minecraft.f_91066_.f_92095_, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }

    @Test
    void theOwnerUsesHisCavalryStatueWithinReachAndOthersUseTheirHandAsUsual() {
        statue(player.m_20148_());
        assertTrue(use());
        player.m_6034_(0.5, 64, -9.5);
        assertFalse(use());
        player.m_6034_(0.5, 64, -2.5);

        statue(UUID.randomUUID());
        assertFalse(use());
    }
}
