package com.renvivel.goeticlegacy.client.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoldenDiceInputEventsTest {
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        TestGame.clientSubscriber(GoldenDiceInputEvents.class);
        player = TestGame.localPlayer("Client Dice");
    }

    @AfterEach
    void releaseUse() {
        minecraft.f_91066_.f_92095_.m_7249_(false);
        TestGame.clientTick();
    }

    /** The held use key fires the use action: the first time it reaches the item, later times are repeats. */
    private void use() {
        minecraft.f_91066_.f_92095_.m_7249_(true);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
    }

    private boolean repeatBlocked() {
        InputEvent.InteractionKeyMappingTriggered repeat =
                new InputEvent.InteractionKeyMappingTriggered(1, minecraft.f_91066_.f_92095_, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(repeat);
        return repeat.isCanceled();
    }

    @Test
    void oneHeldPressRollsADieOnceAndTheNextPressRollsAgain() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_D6.get()));
        assertFalse(repeatBlocked());

        use();
        TestGame.clientTick();
        assertTrue(repeatBlocked());

        minecraft.f_91066_.f_92095_.m_7249_(false);
        TestGame.clientTick();
        assertFalse(repeatBlocked());
    }

    @Test
    void aStackOfCoinsOrASneakingPlayerIsNotHeldBack() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_COIN.get(), 2));
        use();
        assertFalse(repeatBlocked());

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_COIN.get()));
        player.m_20260_(true);
        use();
        assertFalse(repeatBlocked());
        player.m_20260_(false);
    }
}
