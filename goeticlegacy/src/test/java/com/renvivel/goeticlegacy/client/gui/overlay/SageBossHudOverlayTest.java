/*
 * Puts a Sage near the player, then adds a wither bar after it, and draws one frame. A
 * lowest-priority listener that also receives cancelled events records each
 * CustomizeGuiOverlayEvent.BossEventProgress. The Sage's bar must come first, cancelled and with a
 * zero increment. The wither's bar must stay visible and move up to the first row, at y 12.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

class SageBossHudOverlayTest {
    @Test
    void theSagesVanillaBarIsHiddenAndTakesNoRoomWhileOtherBossBarsStay() {
        TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer watcher = TestGame.player(level, "Bar Watcher");
        TestGame.localPlayer("Bar Watcher");
        // A Sage the player comes to see shows him its bar; a wither's bar comes after it.
        SageEntity sage = ModEntities.SAGE.get().m_20615_(level);
        // The Sage is placed eight blocks along x from the watcher, at the same height, so the
        // player is close enough to be shown its bar.
        sage.m_6034_(watcher.m_20185_() + 8.0D, watcher.m_20186_(), watcher.m_20189_());
        level.m_7967_(sage);
        // One server tick in a client context sends the Sage's bar to this client before the
        // wither bar is added, which fixes the order of the bars.
        TestGame.withClient(() -> {
            TestGame.tick(level, 1);
            new ServerBossEvent(Component.m_237115_("entity.minecraft.wither"), BossEvent.BossBarColor.PURPLE,
                    BossEvent.BossBarOverlay.PROGRESS).m_6543_(watcher);
        });

        List<CustomizeGuiOverlayEvent.BossEventProgress> bars = new ArrayList<>();
        Consumer<CustomizeGuiOverlayEvent.BossEventProgress> drawn = bars::add;
        // LOWEST priority with cancelled events received means the listener sees each bar's final
        // state, after the mod's own handler has run.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, CustomizeGuiOverlayEvent.BossEventProgress.class, drawn);
        try {
            TestGame.renderLevel(0.0F);
        } finally {
            // The listener is removed in finally, so later tests' frames are not recorded into
            // this list.
            MinecraftForge.EVENT_BUS.unregister(drawn);
        }
        assertEquals(2, bars.size());
        assertTrue(bars.get(0).isCanceled());
        // An increment of 0 means the hidden bar takes no vertical room, which is what lets the
        // wither's bar sit at y 12.
        assertEquals(0, bars.get(0).getIncrement());
        assertFalse(bars.get(1).isCanceled());
        assertEquals(12, bars.get(1).getY(), "the wither's bar takes the top place");
    }
}
