package com.renvivel.goeticlegacy.client.visual.spear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.spear.PacketSpearAttack;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SpearInputHandlerTest {
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer server = TestGame.player(level, "Client Spear");
        server.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALES_SPEAR.get()));
        player = TestGame.localPlayer("Client Spear");
        minecraft.m_91152_(null);
        minecraft.windowActive = true;
        // The server's ticks give the client the held spear's attack speed: 1.6, so 12.5 ticks to recover.
        TestGame.withClient(() -> TestGame.tick(level, 2));
        TestGame.clientTick();
    }

    @AfterEach
    void leaveTheWindow() {
        minecraft.windowActive = false;
    }

    /** A click of the attack key at nothing, and the client tick that handles it. */
    private void attack() {
        TestGame.click(minecraft.f_91066_.f_92096_, null);
    }

    /** Client ticks: the player's own ticks in them refill its attack strength. */
    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            TestGame.clientTick();
        }
    }

    private static int jabs() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketSpearAttack.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void aClickBeforeTheSpearIsReadyIsKeptAndJabsOnceItIs() {
        int sent = jabs();
        ticks(9); // 10 of the 12.5 ticks
        attack();
        assertEquals(sent, jabs());

        ticks(2);
        assertEquals(sent + 1, jabs());
        TestGame.clientTick();
        assertEquals(sent + 1, jabs());
    }

    @Test
    void aKeptClickLapsesAfterFiveTicks() {
        int sent = jabs();
        attack();
        ticks(12); // ready after 12.5, but the click lapsed after five
        assertEquals(sent, jabs());
    }
}
