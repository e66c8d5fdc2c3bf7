/*
 * Tests what the player tick does to players in the PersonalCourtSavedData.LEVEL_KEY level. An
 * owner below the platform is expected back at y 65 with x and z unchanged, checked both on the
 * server and on a matching local client player. A player standing in someone else's plot is
 * expected to be pushed out, left alone, or sent to the overworld, depending on allocation, the
 * TAG_UNLOCKED flag, a grant and spectator mode. Every test makes its players with player, which
 * puts them in the court level, and then advances their current level one step with tick.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The court's void fallback and plot boundary, run by the player tick on the Forge bus. */
class PersonalCourtVoidHandlerTest {
    private final ServerLevel overworld = TestGame.level();
    private final ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
    private final PersonalCourtSavedData data = PersonalCourtSavedData.get(overworld);

    /**
     * Registers court under LEVEL_KEY before any tick runs. It then calls m_7731_ at all 289
     * positions from -8 to 8 on x and z at y 64. The y 65 the void tests expect is one above this
     * layer.
     */
    PersonalCourtVoidHandlerTest() {
        overworld.m_7654_().putLevel(PersonalCourtSavedData.LEVEL_KEY, court);
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                court.m_7731_(new BlockPos(x, 64, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        // The same call is made once in the overworld at 0, -1, 0, the level where a player with
        // no plot and no permission is expected to end up.
        overworld.m_7731_(new BlockPos(0, -1, 0), Blocks.f_50069_.m_49966_(), 3);
    }

    private ServerPlayer player(String name, double x, double y, double z) {
        ServerPlayer player = TestGame.player(court, name);
        player.m_6034_(x, y, z);
        return player;
    }

    /**
     * Ticks whichever level the player is in when called, so a player already moved to the
     * overworld ticks there.
     */
    private static void tick(ServerPlayer player) {
        TestGame.tick(player.m_284548_(), 1);
    }

    @Test
    void ownerFallingIntoTheVoidLandsBackOnTheirPlatform() {
        // Starts at y -60, far under the y 64 layer. Only y is expected to change, to 65, while x
        // stays 1.5.
        ServerPlayer owner = player("VoidFaller", 1.5, -60, 0.5);
        data.allocate(owner.m_20148_());
        tick(owner);
        assertSame(court, owner.m_284548_());
        assertEquals(65.0, owner.m_20186_());
        assertEquals(1.5, owner.m_20185_());
    }

    @Test
    void theOwnerReturnedFromTheVoidStandsOnHisPlatformOnHisOwnClient() {
        ServerPlayer owner = player("ClientFaller", 1.5, -60, 0.5);
        data.allocate(owner.m_20148_());
        net.minecraft.client.player.LocalPlayer local = TestGame.localPlayer("ClientFaller");
        TestGame.withClient(() -> tick(owner));
        assertEquals(new net.minecraft.world.phys.Vec3(1.5, 65, 0.5), local.m_20182_());
    }

    @Test
    void privatePlotsEjectStrangersUnlessAllowed() {
        ServerPlayer owner = player("PlotHolder", 0.5, 65, 0.5);
        data.allocate(owner.m_20148_());
        ServerPlayer neighbour = player("Neighbour", 3.0, 65, 0.0);
        data.allocate(neighbour.m_20148_());
        // Neighbour has its own allocation and the unlocked flag, yet at x 3.0 it is still
        // expected to be moved. Going by the assertion message, 5.0 is one block past the nearest
        // edge, which puts that edge at x 4.
        neighbour.getPersistentData().m_128379_(PersonalCourtVoidHandler.TAG_UNLOCKED, true);

        tick(neighbour);
        assertEquals(5.0, neighbour.m_20185_(), "pushed one block past the nearest edge");

        data.grant(owner.m_20148_(), neighbour.m_20148_());
        // Put back at x 3.0 after the grant; with the owner's permission the next tick is expected
        // to leave x at 3.0.
        neighbour.m_6034_(3.0, 65, 0.0);
        tick(neighbour);
        assertEquals(3.0, neighbour.m_20185_());

        // This player has no allocate call and no grant.
        ServerPlayer homeless = player("Homeless", 2.0, 65, 2.0);
        tick(homeless);
        assertSame(overworld, homeless.m_284548_(), "no plot, no permission: sent to the overworld");

        ServerPlayer spectator = player("Onlooker", 2.0, 65, -2.0);
        spectator.f_8941_.changeGameModeForPlayer(net.minecraft.world.level.GameType.SPECTATOR);
        tick(spectator);
        assertSame(court, spectator.m_284548_(), "a spectator is left where it looks on");
    }
}
