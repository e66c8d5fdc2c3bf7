/*
 * Tests when the server sends PacketLootDisplay and what the client keeps from it. sent() sums the
 * send counts of that message type. Each test reads it before an action (a join, a /reload, or a
 * run of ticks) and compares the count afterwards. The constructor sets up the client's JEI loot
 * state before each test. The config test shows the sequence: a change is picked up on the 20th
 * tick, sent once, and not resent. The client's value changes only when a packet arrives.
 */
package com.renvivel.goeticlegacy.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.compat.jei.LootJeiState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.PacketLootDisplay;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/**
 * Loot odds are pushed to clients on datapack sync (a join, /reload), and again from the server tick when the
 * config changes or a new world starts; the game client in this process keeps the odds it received for its JEI pages.
 */
class LootDisplaySyncTest {
    private final ServerLevel level = TestGame.level();
    /**
     * The server that owns the level; reload() and tick() both drive it.
     */
    private final MinecraftServer server = level.m_7654_();

    LootDisplaySyncTest() {
        // The client's setup of the JEI loot pages, as Forge posts FMLClientSetupEvent to it.
        TestGame.client();
        LootJeiState.Setup.setup(new FMLClientSetupEvent());
    }

    @Test
    void aJoiningPlayerGetsTheCurrentOdds() {
        int before = sent();
        TestGame.player(level, "Joiner");
        // Joining alone must send exactly one snapshot.
        assertEquals(before + 1, sent());
        LootDisplaySnapshot received = TestGame.lastSent(ModNetwork.INSTANCE, PacketLootDisplay.class).snapshot();
        // The received snapshot must equal a fresh server-side capture, so the packet carries the
        // full current odds.
        assertEquals(LootDisplaySnapshot.capture(), received);
        assertEquals(Config.read(Config.LOOT_ACQUISITION.wandPowerChance), received.chance(LootChance.WAND_POWER));
    }

    @Test
    void theNextWorldsTickSendsTheOddsAgain() throws Exception {
        // After a reload, a newly created level must still trigger one send within 20 ticks.
        reload();
        ServerLevel next = TestGame.level();
        int before = sent();
        TestGame.tick(next, 20);
        assertEquals(before + 1, sent());
    }

    @Test
    void theTickResendsOnlyAfterAConfigChange() throws Exception {
        reload();
        TestGame.localPlayer("Operator");
        // The baseline after the reload and the operator's join. The 40 ticks that follow must not
        // add a send while the config is unchanged.
        int afterSync = sent();
        tick(40);
        assertEquals(afterSync, sent());

        double original = Config.LOOT_ACQUISITION.wandPowerChance.get();
        try {
            Config.LOOT_ACQUISITION.wandPowerChance.set(0.5);
            // After 19 ticks the change is not sent yet; the 20th tick sends it. The send follows
            // the tick count, not the set call.
            tick(19);
            assertEquals(afterSync, sent());
            tick(1);
            assertEquals(afterSync + 1, sent());
            assertEquals(0.5, TestGame.lastSent(ModNetwork.INSTANCE, PacketLootDisplay.class).snapshot().chance(LootChance.WAND_POWER));
            // A further 20 ticks with no new change leave the count at one extra send.
            tick(20);
            assertEquals(afterSync + 1, sent());
            Config.LOOT_ACQUISITION.wandPowerChance.set(original);
            // The config is already back to its original value, but no tick has run since, so the
            // client still holds the 0.5 it was sent.
            assertEquals(0.5, LootJeiState.values().chance(LootChance.WAND_POWER), "the client keeps the odds it was sent");
        } finally {
            Config.LOOT_ACQUISITION.wandPowerChance.set(original);
            // Restores the value and gives the server 20 ticks to resend the original odds to the
            // client.
            tick(20);
        }
    }

    @Test
    void aClientOnADedicatedServerKeepsTheOddsItIsSent() {
        LootDisplaySnapshot local = LootDisplaySnapshot.capture();
        List<Double> chances = new ArrayList<>(local.chances());
        // Chances are indexed by LootChance ordinal, so this replaces only the wand power chance
        // with 0.5.
        chances.set(LootChance.WAND_POWER.ordinal(), 0.5);
        LootDisplaySnapshot sent = new LootDisplaySnapshot(chances, local.chargeMin(), local.chargeMax(), local.wandWeights());

        // The server's connection reaches the client over the network, not in memory.
        PacketLootDisplay.handle(new PacketLootDisplay(sent),
                () -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null, new Connection(false)));
        // The client must adopt exactly the snapshot it was sent, not recapture from its local
        // config.
        assertEquals(sent, LootJeiState.values());
        LootJeiState.receive(null);
    }

    /** An operator's /reload through the server's commands. */
    private void reload() throws Exception {
        // Runs as a player named Operator with permission level 2.
        server.getCommands().getDispatcher().execute("reload", TestGame.source(TestGame.player(level, "Operator"), 2, new ArrayList<>()));
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each iteration calls the server's m_5705_ with an always-true supplier inside
            // TestGame.withClient; the tests count these calls as ticks.
            TestGame.withClient(() -> server.m_5705_(() -> true));
        }
    }

    private static int sent() {
        // Send counts are cumulative across the whole process, so callers compare differences
        // rather than absolute values.
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketLootDisplay.class)
                .mapToInt(m -> m.getSentCount()).sum();
    }
}
