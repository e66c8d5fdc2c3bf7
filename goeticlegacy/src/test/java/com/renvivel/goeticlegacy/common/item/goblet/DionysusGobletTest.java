/*
 * Drives the Dionysus goblet in a test game. A goblet is filled from inventory slot 9 by sending a
 * PacketGobletAction over the loopback channel. It is then drunk either by calling the item's use
 * and finish methods directly, or by starting the use and ticking the server for
 * GobletRules.drinkingTicks(0). The tests check the applied effect, the emptied goblet and
 * returned bottle, the creative case and the drinking delay. They also check the extra hurt from
 * drunkenness, and how drunkenness set on the server shows on the drinker's client while the use
 * key is held. Every drinking path starts from the player and goblet that filledGoblet prepares.
 */
package com.renvivel.goeticlegacy.common.item.goblet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.goblet.PacketGobletAction;
import com.renvivel.goeticlegacy.registries.ModEffects;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class DionysusGobletTest {

    private static ItemStack strengthBrew() {
        // Goety's GAS_BREW is named in full because the mod's own ModItems is imported. Its one
        // custom effect (600 ticks, amplifier 0) is written as a list under the
        // CustomPotionEffects key.
        ItemStack brew = new ItemStack(com.Polarice3.Goety.common.items.ModItems.GAS_BREW.get());
        ListTag effects = new ListTag();
        effects.add(new MobEffectInstance(MobEffects.f_19600_, 600, 0).m_19555_(new CompoundTag()));
        brew.m_41784_().m_128365_("CustomPotionEffects", effects);
        return brew;
    }

    /** Fills the held goblet from inventory slot 9 through the goblet's radial action. */
    private static ItemStack filledGoblet(ServerPlayer player) {
        ItemStack goblet = new ItemStack(ModItems.AMETHYST.get());
        player.m_21008_(InteractionHand.MAIN_HAND, goblet);
        player.m_150109_().m_6836_(9, strengthBrew());
        // The assertions read the goblet straight after sendToServer returns, so they rely on the
        // loopback handling the packet as this player's before the call ends.
        SimpleChannel.setLoopbackSender(() -> player);
        // The packet carries the hand, the player's f_35977_ value, source slot 9 and copies of
        // both stacks. The instance returned below is still the one handed to m_21008_, and that
        // is the one the tests inspect.
        ModNetwork.INSTANCE.sendToServer(new PacketGobletAction(InteractionHand.MAIN_HAND,
                player.m_150109_().f_35977_, 9, goblet.m_41777_(), player.m_150109_().m_8020_(9).m_41777_()));
        return goblet;
    }

    private static void drink(ServerPlayer player, ItemStack goblet) {
        // Calling use and then finish, in that order, runs a whole drink without any server tick.
        // The delay test instead reaches the finish by ticking.
        goblet.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        goblet.m_41720_().m_5922_(goblet, player.m_9236_(), player);
    }

    @Test
    void gobletTakesABrewFromTheInventoryAndDrinkingAppliesIt() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Bacchus");
        ItemStack goblet = filledGoblet(player);
        assertFalse(DionysusGobletItem.getDrink(goblet).m_41619_());
        assertTrue(player.m_150109_().m_8020_(9).m_41619_(), "the brew moved into the goblet");

        drink(player, goblet);

        assertTrue(player.m_21023_(MobEffects.f_19600_));
        // Without accessories every sip empties the goblet and hands back the bottle.
        assertTrue(DionysusGobletItem.getDrink(goblet).m_41619_());
        boolean bottle = false;
        // Every slot is scanned because the test does not fix where the returned bottle lands.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            bottle |= player.m_150109_().m_8020_(slot).m_41720_() == Items.f_42590_;
        }
        assertTrue(bottle, "the empty bottle comes back");
    }

    @Test
    void creativeDrinkersKeepTheDrinkAndAnEmptyGobletRefusesToStart() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Host");
        // instabuild is one field in the game; the stand-in carries its two names as two fields.
        player.m_150110_().f_35937_ = player.m_150110_().instabuild = true;
        ItemStack goblet = filledGoblet(player);

        drink(player, goblet);
        assertFalse(DionysusGobletItem.getDrink(goblet).m_41619_());

        ItemStack empty = new ItemStack(ModItems.AMETHYST.get());
        player.m_21008_(InteractionHand.MAIN_HAND, empty);
        // A goblet that was never filled must return FAIL from use, so a drink cannot start with
        // nothing in it.
        assertEquals(InteractionResult.FAIL,
                empty.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_());
    }

    @Test
    void drinkingTakesTheGobletsOwnTimeAndDrunkennessMakesHitsHurtMore() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Sot");
        ItemStack goblet = filledGoblet(player);
        goblet.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // One tick short of drinkingTicks(0) the effect must still be absent, and the next tick
        // must apply it. Together the two checks pin the finish to exactly that tick count.
        TestGame.tick(level, GobletRules.drinkingTicks(0) - 1);
        assertFalse(player.m_21023_(MobEffects.f_19600_));
        TestGame.tick(level, 1);
        assertTrue(player.m_21023_(MobEffects.f_19600_), "drunk in the goblet's own time, not a potion's 32 ticks");

        player.m_7292_(new MobEffectInstance(ModEffects.DRUNKENNESS.get(), 200, 1));
        double perLevel = Config.read(Config.DIONYSUS_GOBLET.vulnerabilityPerLevel);
        // Amplifier 1 is the second level, so the expected hurt is 4 × (1 + 2 × perLevel). For
        // example, with perLevel 0.25 a 4-point hit becomes 6.
        assertEquals(4.0 * (1 + 2 * perLevel), TestGame.hurt(player, level.m_269111_().m_269425_(), 4.0F), 1e-4);
    }

    /** The player drinks his filled goblet with the use key held on his client, sure to get drunk. */
    private static ServerPlayer drinkWithTheUseKey(net.minecraft.client.Minecraft minecraft, ServerLevel level, String name) {
        ServerPlayer player = TestGame.player(level, name);
        filledGoblet(player);
        TestGame.localPlayer(name);
        // The old bonus is saved so the finally block can put it back. Config is shared, and a
        // leftover 1.0 would carry into later tests.
        double bonus = Config.read(Config.DIONYSUS_GOBLET.drunkennessChanceBonus);
        Config.DIONYSUS_GOBLET.drunkennessChanceBonus.set(1.0);
        try {
            // The key is held across one client tick and then drinkingTicks(0) server ticks, and
            // it is released in finally even if these throw.
            TestGame.press(minecraft.f_91066_.f_92095_, true);
            TestGame.withClient(() -> {
                TestGame.clientTick();
                TestGame.tick(level, GobletRules.drinkingTicks(0));
            });
        } finally {
            TestGame.press(minecraft.f_91066_.f_92095_, false);
            Config.DIONYSUS_GOBLET.drunkennessChanceBonus.set(bonus);
        }
        return player;
    }

    @Test
    void theDrunkennessOfTheGobletDrunkWithTheUseKeyReachesTheDrinkersClient() {
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer player = drinkWithTheUseKey(minecraft, level, "Reveller");
        assertTrue(player.m_21023_(ModEffects.DRUNKENNESS.get()), "drunk on the server");
        assertTrue(minecraft.f_91074_.m_21023_(ModEffects.DRUNKENNESS.get()), "and on his client, whose view it sways");
    }

    @Test
    void theDrinkersClientStaysDrunkUntilTheServerEndsHisDrunkenness() {
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        drinkWithTheUseKey(minecraft, level, "Toper");
        // The duration comes from the client's own copy of the effect, and the loop runs the
        // client duration + 1 times, one past it.
        int duration = minecraft.f_91074_.m_21124_(ModEffects.DRUNKENNESS.get()).m_19557_();
        // His client runs ahead of a lagging server past the effect's time.
        for (int tick = 0; tick <= duration; tick++) TestGame.clientTick();
        assertTrue(minecraft.f_91074_.m_21023_(ModEffects.DRUNKENNESS.get()), "still drunk on his client");
        // Only after these server ticks, run under withClient, may the client lose the effect it
        // kept through its own ticks.
        TestGame.withClient(() -> TestGame.tick(level, duration + 1));
        assertFalse(minecraft.f_91074_.m_21023_(ModEffects.DRUNKENNESS.get()), "sober once the server's removal arrives");
    }
}
