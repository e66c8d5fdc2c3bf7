/*
 * Client render tests for NightCubeCurioRenderer that count draws through its private static
 * drawCount field, read by reflection. drawnAfterServerTick ticks the server once, then the client
 * once, renders a frame and returns how much the count grew during that frame. One test checks
 * that a cube worn by another player appears and then disappears along with the server's copy. The
 * other checks that the local player's own cube is drawn in the third-person view.
 */
package com.renvivel.goeticlegacy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Field;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class NightCubeCurioRendererTest {
    private static long drawn() throws ReflectiveOperationException {
        Field count = NightCubeCurioRenderer.class.getDeclaredField("drawCount");
        count.setAccessible(true);
        return count.getLong(null);
    }

    /** The client's frame after the server's next tick: how many cubes it draws. */
    private static long drawnAfterServerTick(ServerLevel level) throws ReflectiveOperationException {
        // The server tick comes first, then a client tick, and the count is read just before
        // rendering so only this frame's draws are returned.
        TestGame.withClient(() -> TestGame.tick(level, 1));
        TestGame.clientTick();
        long before = drawn();
        TestGame.renderLevel(0.0F);
        return drawn() - before;
    }

    @Test
    void aNightCubeWornByAnotherPlayerOrbitsHimOnTheWatchingClient() throws ReflectiveOperationException {
        TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        TestGame.player(level, "Client Stargazer").m_6034_(0.5, 64, 0.5);
        TestGame.localPlayer("Client Stargazer");
        // Another player six blocks ahead of the camera (it looks along +z) wears the cube on the server.
        ServerPlayer wearer = TestGame.player(level, "Cube Wearer");
        wearer.m_6034_(0.5, 64, 6.5);
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        TestGame.equipCurio(wearer, "goeticlegacy", cube);

        assertEquals(1, drawnAfterServerTick(level), "the wearer's copy on the client wears the cube, drawn in the frustum");
        // The same stack object given to equipCurio is changed here, with no new equip call, so
        // the next server tick alone must carry the change.
        cube.m_41774_(1);
        assertEquals(0, drawnAfterServerTick(level), "the cube taken off on the server is gone from the copy too");
    }

    @Test
    void thePlayersOwnNightCubeOrbitsHimInThirdPerson() throws ReflectiveOperationException {
        TestGame.clientSetup();
        // He faces west; the cube's orbit starts a block east of him, behind his eyes.
        ServerLevel level = TestGame.level();
        ServerPlayer keeper = TestGame.player(level, "Cube Keeper");
        keeper.m_7678_(0.5, 64, 0.5, 90.0F, 0.0F);
        TestGame.localPlayer("Cube Keeper");
        TestGame.equipCurio(keeper, "goeticlegacy", new ItemStack(ModItems.NIGHT_CUBE.get()));
        KeyMapping perspective = TestGame.client().f_91066_.f_92103_;
        // One click moves the camera behind the player, where his own cube can be in view.
        TestGame.click(perspective);
        try {
            assertEquals(1, drawnAfterServerTick(level), "the camera behind him (F5) sees his own cube");
        } finally {
            // Two more clicks finish the cycle back to first person, inside finally so a failed
            // assertion does not leave later tests in third person.
            TestGame.click(perspective);
            TestGame.click(perspective);
        }
    }
}
