/*
 * Checks soul capture and the passive and active powers of lanterns in a test game.
 * capturedWitherLantern puts a given lantern in the main hand, spawns the entity from
 * EntityType.f_20496_ and kills it through LanternDeaths, and most tests build on it. Stored souls
 * are read back with LanternSoulData.read, which takes the stack's tag and the level's m_46467_
 * value. Other tests post a Forge event, tick the server, or send PacketLanternSoulActive over the
 * loopback channel.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.event.passive.NeroticLanternPassiveHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulActive;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import com.renvivel.goeticlegacy.testsupport.LanternDeaths;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class LanternSoulCaptureTest {

    private static ItemStack capturedWitherLantern(ServerPlayer player, Item lantern) {
        ServerLevel level = player.m_284548_();
        ItemStack stack = new ItemStack(lantern);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        var wither = net.minecraft.world.entity.EntityType.f_20496_.m_20615_(level);
        level.m_7967_(wither);
        // The returned stack is the instance placed in the hand, so callers read whatever the kill
        // wrote to it.
        LanternDeaths.kill(player, wither);
        return stack;
    }

    @Test
    void killingAWitherWithTheLanternInHandCapturesItsSoul() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Warden");
        ItemStack lantern = capturedWitherLantern(player, ModItems.DARK_ALLOY_LANTERN.get());

        // read yields an Optional, and orElse(null) turns an empty result into a failed equality
        // instead of an exception.
        assertEquals(LanternSoulKind.WITHER, LanternSoulData.read(lantern.m_41783_(), player.m_9236_().m_46467_()).orElse(null));
    }

    @Test
    void aSoulGoesOnlyIntoADarkAlloyLanternHeldAtTheKill() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Idle");
        ItemStack stowed = new ItemStack(ModItems.DARK_ALLOY_LANTERN.get());
        // A dark alloy lantern waits in slot 20 while a cursed metal one is held. This covers both
        // the right lantern in the wrong place and the wrong lantern in hand.
        player.m_150109_().m_6836_(20, stowed);
        ItemStack cursed = capturedWitherLantern(player, ModItems.CURSED_METAL_LANTERN.get());

        assertFalse(LanternSoulData.read(stowed.m_41783_(), level.m_46467_()).isPresent());
        assertFalse(LanternSoulData.read(cursed.m_41783_(), level.m_46467_()).isPresent());
    }

    @Test
    void carriedWitherSoulKeepsTheWitherEffectAway() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Carrier");
        capturedWitherLantern(player, ModItems.DARK_ALLOY_LANTERN.get());

        // The Applicable event is posted on the Forge bus, and the carried soul's handling must
        // answer DENY.
        MobEffectEvent.Applicable applicable = new MobEffectEvent.Applicable(player, new MobEffectInstance(MobEffects.f_19615_, 100));
        MinecraftForge.EVENT_BUS.post(applicable);
        assertEquals(Event.Result.DENY, applicable.getResult());

        // Adding the effect directly skips that check, so after one server tick it must be gone as
        // well. Both paths are covered.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100));
        TestGame.tick(player.m_284548_(), 1);
        assertFalse(player.m_21023_(MobEffects.f_19615_));
    }

    @Test
    void twoSneakingUsesClearTheCapturedSoul() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Cleaner");
        ItemStack lantern = capturedWitherLantern(player, ModItems.DARK_ALLOY_LANTERN.get());
        player.m_20260_(true);

        lantern.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        assertTrue(LanternSoulData.read(lantern.m_41783_(), player.m_9236_().m_46467_()).isPresent(), "the first use only asks");
        player.f_8924_.m_5705_(() -> true);
        lantern.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        assertFalse(LanternSoulData.read(lantern.m_41783_(), player.m_9236_().m_46467_()).isPresent());
    }

    @Test
    void hotbarLanternShieldsItsHolderFromTheSunAndSoulPhylacteryRefillsLowSoulEnergy() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Keeper");
        player.m_150109_().m_6836_(0, new ItemStack(ModItems.CURSED_METAL_LANTERN.get()));
        ItemStack phylactery = new ItemStack(ModItems.SOUL_PHYLACTERY.get());
        // The phylactery's buffer holds 500, and soul energy is active at 0, so a single tick must
        // draw from the buffer.
        phylactery.m_41784_().m_128405_(NeroticLanternPassiveHandler.TAG_SOUL_BUFFER, 500);
        player.m_150109_().m_6836_(1, phylactery);
        SEHelper.setSEActive(player, true);
        SEHelper.setSESouls(player, 0);

        TestGame.tick(player.m_284548_(), 1);

        assertTrue(NeroticLanternPassiveHandler.getSunscreen(player) > 0);
        int max = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
        // The refill is the smaller of the buffer and max × bufferThresholdLow, cut to an int. For
        // example, max 1000 and threshold 0.3 give 300, which leaves 200 in the phylactery.
        int wanted = Math.min(500, (int) (max * Config.read(Config.LANTERN_SOULS.bufferThresholdLow)));
        assertEquals(wanted, GoetySoulEnergyHelper.getSoulEnergy(player));
        assertEquals(500 - wanted, phylactery.m_41783_().m_128451_(NeroticLanternPassiveHandler.TAG_SOUL_BUFFER));
    }

    @Test
    void activeKeyRaisesTheWitherShieldOnceUntilTheCooldownEnds() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Shield");
        capturedWitherLantern(player, ModItems.DARK_ALLOY_LANTERN.get());
        SimpleChannel.setLoopbackSender(() -> player);

        // Through the loopback sender the packet is handled as this player's active key press, and
        // the shield must be up straight after.
        ModNetwork.INSTANCE.sendToServer(new PacketLanternSoulActive(PacketLanternSoulActive.Action.WITHER));
        assertTrue(LanternSoulWitherShield.active(player));
        // Clearing the shield leaves the second press to be judged by the cooldown alone. Left up,
        // active would read true whatever the lantern did.
        LanternSoulWitherShield.clear(player);
        ModNetwork.INSTANCE.sendToServer(new PacketLanternSoulActive(PacketLanternSoulActive.Action.WITHER));
        assertFalse(LanternSoulWitherShield.active(player), "the lantern is cooling down");
    }
}
