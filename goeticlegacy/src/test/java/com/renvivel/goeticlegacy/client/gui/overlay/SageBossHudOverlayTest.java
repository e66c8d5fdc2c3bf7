package com.renvivel.goeticlegacy.client.gui.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class SageBossHudOverlayTest {
    /** The vanilla boss overlay asks, bar by bar, whether to draw it and how far to step down. */
    private static CustomizeGuiOverlayEvent.BossEventProgress vanillaBar(String nameKey) {
        Minecraft minecraft = TestGame.clientSetup();
        BossEvent bar = new ServerBossEvent(Component.m_237115_(nameKey), BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.PROGRESS);
        CustomizeGuiOverlayEvent.BossEventProgress event = new CustomizeGuiOverlayEvent.BossEventProgress(
                minecraft.m_91268_(), null, 0.0F, bar, 91, 12, 19);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void theSagesVanillaBarIsHiddenAndTakesNoRoomWhileOtherBossBarsStay() {
        TestGame.clientSetup();
        TestGame.clientSubscriber(SageBossHudOverlay.class);

        // The name the Sage's server boss bars carry.
        CustomizeGuiOverlayEvent.BossEventProgress sage = vanillaBar("entity.goeticlegacy.sage_boss_bar");
        assertTrue(sage.isCanceled());
        assertEquals(0, sage.getIncrement());

        CustomizeGuiOverlayEvent.BossEventProgress wither = vanillaBar("entity.minecraft.wither");
        assertFalse(wither.isCanceled());
        assertEquals(19, wither.getIncrement());
    }
}
