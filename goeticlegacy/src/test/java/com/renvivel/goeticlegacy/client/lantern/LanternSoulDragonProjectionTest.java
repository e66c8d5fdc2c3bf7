/*
 * Two client render tests run on the local test game, and both start from TestGame.clientSetup.
 * The first adds a remote player whose LanternSoulDragonState reports the dragon form and renders
 * one frame. It then reads LanternSoulDragonProjection's private static MODELS map by reflection
 * and expects an EnderDragon stored under that player's m_20148_ value. The second listens on the
 * Forge bus for RenderPlayerEvent.Pre while the perspective key is clicked, recording which
 * players each frame tries to draw.
 */
package com.renvivel.goeticlegacy.client.lantern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulDragonState;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.CameraType;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

class LanternSoulDragonProjectionTest {
    /** Another player whose dragon form is on (the flag the mod's player mixin keeps, which the host does not apply). */
    private static final class DragonFormPlayer extends RemotePlayer implements LanternSoulDragonState {
        DragonFormPlayer(ClientLevel level) {
            // A fresh random UUID in each profile keeps this rider's MODELS entry apart from any
            // other player's.
            super(level, new GameProfile(UUID.randomUUID(), "Dragon Rider"));
        }

        @Override
        public boolean goeticlegacy$dragonForm() {
            return true;
        }

        /**
         * Writes are dropped, so this player reports the dragon form on every frame, whatever the
         * render code sets.
         */
        @Override
        public void goeticlegacy$dragonForm(boolean active) {
        }
    }

    @Test
    void aPlayerInTheDragonFormIsDrawnAsTheDragon() throws ReflectiveOperationException {
        TestGame.clientSetup();
        // The watcher looks along +z at the rider four blocks ahead.
        TestGame.localPlayer("Dragon Watcher").m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        ClientLevel level = TestGame.client().f_91073_;
        DragonFormPlayer rider = new DragonFormPlayer(level);
        // The rider is at the watcher's x and height, four blocks further along z, with a yaw of
        // 30; the same numbers are expected back on the dragon.
        rider.m_7678_(0.5, 64, 4.5, 30.0F, 0.0F);
        // Without addEntity the client level holds no rider for the frame to draw.
        level.addEntity(rider);

        // One frame at partial tick 0 is all the projection gets to build and place the dragon
        // model.
        TestGame.renderLevel(0.0F);
        // MODELS is private and static, so it is opened by reflection and read with a null
        // instance.
        Field models = LanternSoulDragonProjection.class.getDeclaredField("MODELS");
        models.setAccessible(true);
        EnderDragon dragon = assertInstanceOf(EnderDragon.class, ((Map<?, ?>) models.get(null)).get(rider.m_20148_()),
                "the frame drew him as the dragon");
        // Position and yaw must equal the values the rider was placed with: (0.5, 64, 4.5) and 30.
        assertEquals(new Vec3(0.5, 64, 4.5), dragon.m_20182_());
        assertEquals(30.0F, dragon.m_146908_());
    }

    @Test
    void thePerspectiveKeyDrawsTheCamerasOwnPlayerUntilTwoMoreClicksBringFirstPersonBack() {
        TestGame.clientSetup();
        LocalPlayer self = TestGame.localPlayer("Own Watcher");
        self.m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        List<Player> drawn = new ArrayList<>();
        java.util.function.Consumer<RenderPlayerEvent.Pre> listener = event -> drawn.add(event.getEntity());
        // LOWEST priority with receiveCancelled set to true lets the listener record every player
        // a frame tries to draw, even if another handler cancels the event.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderPlayerEvent.Pre.class, listener);
        try {
            TestGame.renderLevel(0.0F);
            assertFalse(drawn.contains(self), "a first-person frame does not draw the camera's own player");
            // One click of f_92103_ moves the camera from first person to behind the player, as
            // the next assertion checks.
            TestGame.click(TestGame.client().f_91066_.f_92103_);
            TestGame.renderLevel(0.0F);
            assertTrue(drawn.contains(self), "the camera behind him (F5) draws him");
            // Two more clicks pass the front view and wrap back to first person, since the cycle
            // runs first person, behind, front.
            TestGame.click(TestGame.client().f_91066_.f_92103_);
            TestGame.click(TestGame.client().f_91066_.f_92103_);
            // Cleared so that only the next frame's draws are checked.
            drawn.clear();
            TestGame.renderLevel(0.0F);
            assertEquals(CameraType.FIRST_PERSON, TestGame.client().f_91066_.m_92176_(), "after the front view, first person");
            assertFalse(drawn.contains(self));
        } finally {
            // The listener is handed to unregister in finally, whichever assertion fails.
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }
}
