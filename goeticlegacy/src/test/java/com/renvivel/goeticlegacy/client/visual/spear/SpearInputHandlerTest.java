package com.renvivel.goeticlegacy.client.visual.spear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.spear.PacketSpearAttack;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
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
        TestGame.clientSubscriber(SpearInputHandler.class);
        player = TestGame.localPlayer("Client Spear");
        minecraft.m_91152_(null);
        minecraft.windowActive = true;
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALES_SPEAR.get()));
        clientTick();
    }

    @AfterEach
    void leaveTheWindow() {
        minecraft.windowActive = false;
    }

    private static void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** A click of the attack key: cancelled or not. */
    private boolean attack() {
        InputEvent.InteractionKeyMappingTriggered event =
                new InputEvent.InteractionKeyMappingTriggered(0, minecraft.f_91066_.f_92096_, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }

    /** The player's own ticks refill the attack strength (five at the base attack speed). */
    private void recover() {
        for (int i = 0; i < 6; i++) {
            player.m_6075_();
        }
    }

    private static int jabs() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketSpearAttack.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void aClickBeforeTheSpearIsReadyIsKeptAndJabsOnceItIs() {
        int sent = jabs();
        assertTrue(attack());
        clientTick();
        assertEquals(sent, jabs());

        recover();
        clientTick();
        assertEquals(sent + 1, jabs());
        clientTick();
        assertEquals(sent + 1, jabs());
    }

    @Test
    void aKeptClickLapsesAfterFiveTicks() {
        int sent = jabs();
        attack();
        for (int i = 0; i < 5; i++) {
            clientTick();
        }
        recover();
        clientTick();
        assertEquals(sent, jabs());
    }
}
