/*
 * Checks the client side of the nihil sword's left-click wave setting,
 * ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE. A PacketNihilSwordMode carrying the setting is sent on
 * a client tick once per connection, and again when the value changes. With the wave on, a click
 * of f_91066_.f_92096_ while holding the sword sends one PacketNihilSwordAttack, and the normal
 * attack still happens. Without the sword, or with the wave off, no launch is sent. The setting is
 * shared config, so each test saves it first and puts it back afterwards.
 */
package com.renvivel.goeticlegacy.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordAttack;
import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordMode;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NihilSwordInputClientTest {
    private Minecraft minecraft;
    private boolean wave;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        minecraft.m_91152_(null);
        wave = ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.get();
    }

    @AfterEach
    void restoreTheSetting() {
        ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.set(wave);
    }

    private static int sent(Class<?> type) {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == type)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void theServerHearsTheWaveSettingOncePerConnectionAndAgainWhenItChanges() {
        TestGame.localPlayer("Client Nihil Sync");
        TestGame.clientTick();
        // Baseline after the first tick for this connection; a second tick with nothing changed
        // sends no more.
        int sent = sent(PacketNihilSwordMode.class);
        TestGame.clientTick();
        assertEquals(sent, sent(PacketNihilSwordMode.class));

        // Flipping the setting sends one more packet on the next tick, carrying the new value.
        ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.set(!wave);
        TestGame.clientTick();
        assertEquals(sent + 1, sent(PacketNihilSwordMode.class));
        assertEquals(!wave, TestGame.lastSent(ModNetwork.INSTANCE, PacketNihilSwordMode.class).leftClickWave());

        // A new session (a new connection) is told again even though nothing changed.
        TestGame.localPlayer("Client Nihil Sync Again");
        TestGame.clientTick();
        assertEquals(sent + 2, sent(PacketNihilSwordMode.class));
    }

    @Test
    void withTheWaveOnALeftClickWithTheSwordLaunchesItAndTheAttackStillHappens() {
        LocalPlayer player = TestGame.localPlayer("Client Nihil Wave");
        ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.set(true);
        int launches = sent(PacketNihilSwordAttack.class);

        // No sword in hand yet, so the click launches nothing.
        TestGame.click(minecraft.f_91066_.f_92096_, null);
        assertEquals(launches, sent(PacketNihilSwordAttack.class));

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIHIL_SWORD.get()));
        // The mode packet for the earlier set(true) goes out during these ticks, as the
        // leftClickWave check after the click confirms.
        for (int i = 0; i < 5; i++) {
            TestGame.clientTick();
        }
        TestGame.click(minecraft.f_91066_.f_92096_, null);
        assertEquals(launches + 1, sent(PacketNihilSwordAttack.class));
        assertTrue(TestGame.lastSent(ModNetwork.INSTANCE, PacketNihilSwordMode.class).leftClickWave());
        // The attack went on too: it took the recovered attack strength.
        assertTrue(player.m_36403_(0.0F) < 1.0F);

        // With the wave off, the same click launches nothing more.
        ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.set(false);
        TestGame.click(minecraft.f_91066_.f_92096_, null);
        assertEquals(launches + 1, sent(PacketNihilSwordAttack.class));
    }
}
