/*
 * Tests the worn night cube on a server from NightCubeServer. Its magic-damage modifier, named
 * nightcube_magic_damage_bonus, scales with how deep the night is. The moon phase picks its night
 * effects, and canEquip keeps it to one cube. The active key, sent as PacketNightCubeActive,
 * speeds overworld time, a prisoner's mining and barrack training. In another dimension it starts
 * a fake night instead, which runs out after a configured number of ticks. Expected values come
 * from Config rather than fixed numbers, and the loopback sender delivers the client packet as the
 * chosen player.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.Polarice3.Goety.common.blocks.entities.BarrackBlockEntity;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.illager.PillagerServant;
import com.Polarice3.Goety.common.entities.ally.illager.VindicatorServant;
import com.Polarice3.Goety.common.entities.ally.illager.raider.Prisoner;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeActive;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeActiveEffect;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

/** The cube worn in its curio slot: night bonuses, moon effects, one cube only, and the active key. */
class NightCubeItemTest {
    /**
     * This curio slot identifier is used both to wear the cube and to find its stacks handler when
     * taking it off.
     */
    private static final String SLOT = "goeticlegacy";

    private static ItemStack cube() {
        return new ItemStack(ModItems.NIGHT_CUBE.get());
    }

    private static AttributeInstance magic(ServerPlayer player) {
        return player.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
    }

    /**
     * Sums every modifier with the cube's name, so a leftover duplicate would show as a doubled
     * value, and no modifier at all gives 0.
     */
    private static double magicBonus(ServerPlayer player) {
        return magic(player).m_22122_().stream().filter(m -> m.m_22214_().equals("nightcube_magic_damage_bonus"))
                .mapToDouble(m -> m.m_22218_()).sum();
    }

    /** The server ticks once, its clock coming to the given day time. */
    private static void tickTo(ServerLevel level, long dayTime) {
        // Setting the day time one short means the single tick runs at dayTime; for example, 18000
        // sets 17999.
        level.m_8615_(dayTime - 1);
        TestGame.tick(level, 1);
    }

    @Test
    void aWornCubeGivesItsBonusAtNightOnlyAndTakingItOffTakesItAway() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Wearer");
        SlotContext slot = NightCubeServer.wear(player, SLOT, cube());

        tickTo(level, 18000L);
        assertEquals(Config.read(Config.NIGHT_CUBE.magicDamageBonus), magicBonus(player), 1e-9, "full strength at midnight");

        // At 15500, 2500 ticks before midnight, the bonus must be the configured one times
        // sin(pi/4), about 0.707 of full strength.
        tickTo(level, 15500L);
        assertEquals(Config.read(Config.NIGHT_CUBE.magicDamageBonus) * Math.sin(Math.PI / 4), magicBonus(player), 1e-9,
                "the bonus follows the night's strength");

        // 0 is compared with no tolerance; since magicBonus also gives 0 when no modifier exists,
        // either removal or a zero amount passes.
        tickTo(level, 6000L);
        assertEquals(0.0, magicBonus(player), "no bonus by day");

        // Returning to midnight restores the bonus first; otherwise the zero checked after removal
        // would prove nothing.
        tickTo(level, 18000L);
        // The slot that wear reported is emptied directly in the Curios stacks handler, and one
        // more tick lets the removal take effect.
        CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler(SLOT).orElseThrow().getStacks()
                .setStackInSlot(slot.index(), ItemStack.f_41583_);
        TestGame.tick(level, 1);
        assertEquals(0.0, magicBonus(player), "taking it off removes it");
    }

    @Test
    void theMoonPhaseDecidesTheNightEffects() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Moonwatcher");
        NightCubeServer.wear(player, SLOT, cube());

        tickTo(level, 18000L);
        // At midnight of day 0, the night labelled full moon, both effects must be at amplifier 2.
        assertEquals(2, player.m_21124_(GoetyEffects.BUFF.get()).m_19564_(), "full moon");
        assertEquals(2, player.m_21124_(GoetyEffects.SHIELDED.get()).m_19564_(), "full moon");
        assertNull(player.m_21124_(MobEffects.f_19609_));

        // A fresh player carries nothing over from the full-moon tick into the new-moon check.
        ServerPlayer other = NightCubeServer.join(level, "Newmoon");
        NightCubeServer.wear(other, SLOT, cube());
        // 4 times 24000 plus 18000 is 114000, midnight four days later, the night labelled new
        // moon.
        tickTo(level, 4 * 24000L + 18000L);
        assertNull(other.m_21124_(GoetyEffects.BUFF.get()), "new moon");
        // The effect must be present exactly when the config flag is on, so the check holds
        // whichever way the flag is set.
        assertEquals(Config.read(Config.NIGHT_CUBE.enableMoonInvisibility), other.m_21124_(MobEffects.f_19609_) != null);
    }

    @Test
    void onlyOneCubeCanBeWorn() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Collector");
        ItemStack worn = cube();
        SlotContext slot = NightCubeServer.wear(player, SLOT, worn);
        NightCubeItem item = (NightCubeItem) worn.m_41720_();

        // The stack already in the slot passes, so re-checking the worn cube does not refuse it.
        assertTrue(item.canEquip(slot, worn), "the worn cube itself");
        // A fresh cube stack, a different instance, is refused while one is worn.
        assertFalse(item.canEquip(slot, cube()), "a second cube");
    }

    @Test
    void theActiveKeyInTheOverworldRunsTimeToMidnightAndStartsTheCooldown() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Timekeeper");
        ItemStack cube = cube();
        NightCubeServer.wear(player, SLOT, cube);
        level.m_8615_(1000L);
        // With this sender, sendToServer is handled on the server as coming from this player.
        SimpleChannel.setLoopbackSender(() -> player);
        // Counts are compared as a difference from this reading, so sends from earlier tests do
        // not matter.
        int effects = sent(PacketNightCubeActiveEffect.class);

        PacketNightCubeActive.sendToServer();

        assertTrue(player.m_36335_().m_41519_(cube.m_41720_()), "cooldown started");
        // One press sends exactly one effect packet.
        assertEquals(effects + 1, sent(PacketNightCubeActiveEffect.class));
        // The player's tick declares the flow after the level's tick, which runs it from the next tick on.
        TestGame.tick(level, 2);
        // Starting from 1000, the two ticks must end at 1001 plus overworldTimeFactor; with a
        // factor of 10, that is 1011.
        assertEquals(1001L + Config.read(Config.NIGHT_CUBE_ACTIVE.overworldTimeFactor), level.m_46468_());

        PacketNightCubeActive.sendToServer();
        // A second press during the cooldown sends no further effect packet.
        assertEquals(effects + 1, sent(PacketNightCubeActiveEffect.class), "nothing during the cooldown");
    }

    @Test
    void theTimeFlowSpeedsUpAPrisonerMiningWithAPickaxeAndAServantTrainingAtABarrack() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Warden");
        NightCubeServer.wear(player, SLOT, cube());
        level.m_8615_(1000L);
        SimpleChannel.setLoopbackSender(() -> player);
        // Goety's stand-in registers no prisoner type; the prisoner takes the vindicator servant's.
        Prisoner prisoner = new Prisoner(ModEntityType.VINDICATOR_SERVANT.get(), level);
        prisoner.m_146884_(player.m_20182_());
        // The prisoner holds a pickaxe, whose damage value is later compared with mineTimes.
        prisoner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        level.m_7967_(prisoner);
        BlockPos barrack = player.m_20183_().m_7918_(2, 0, 0);
        level.m_7731_(barrack, ModBlocks.BARRACK.get().m_49966_(), 3);
        ((BarrackBlockEntity) level.m_7702_(barrack)).setTrainedMob(ModEntityType.PILLAGER_SERVANT.get());
        VindicatorServant recruit = new VindicatorServant(ModEntityType.VINDICATOR_SERVANT.get(), level);
        recruit.setTrueOwner(player);
        level.m_7967_(recruit);
        recruit.setTrainPos(barrack);
        // The training time is 2 plus entityAccelBonus, for example 7 for a bonus of 5, which is
        // more than three plain ticks supply.
        recruit.setTotalTrainTime(2 + Config.read(Config.NIGHT_CUBE_ACTIVE.entityAccelBonus));

        PacketNightCubeActive.sendToServer();
        // The bonus comes in the player's second tick, after the recruit's own; its third sees it trained out.
        TestGame.tick(level, 3);
        // The prisoner must have mined exactly entityAccelBonus times.
        assertEquals(Config.read(Config.NIGHT_CUBE_ACTIVE.entityAccelBonus), prisoner.mineTimes);
        assertEquals(prisoner.mineTimes, prisoner.m_21205_().m_41773_(), "each bonus tick wears the pickaxe");
        assertTrue(recruit.m_213877_(), "trained out in three ticks and the bonus");
        // Exactly one pillager servant owned by the player within 8 of him is the recruit's
        // trained result.
        assertEquals(1, level.m_6443_(PillagerServant.class, player.m_20191_().m_82400_(8), s -> s.getTrueOwner() == player).size());
    }

    @Test
    void theActiveKeyElsewhereMakesAFakeNightThatRunsOut() {
        ServerLevel overworld = NightCubeServer.start();
        // A second level under the Level.f_46429_ key, with a DimensionType built in place, is put
        // into the same server so that the overworld ticks below also reach it.
        ServerLevel nether = new ServerLevel(overworld.m_7654_(), Level.f_46429_, new DimensionType(false, true, 0, 256),
                null, 0L);
        overworld.m_7654_().putLevel(Level.f_46429_, nether);
        // In this level, 6000 is a day time that gave no bonus in the first test, so any night
        // seen here must be the fake one.
        nether.m_8615_(6000L);
        ServerPlayer player = NightCubeServer.join(nether, "Wanderer");
        NightCubeServer.wear(player, SLOT, cube());
        SimpleChannel.setLoopbackSender(() -> player);

        PacketNightCubeActive.sendToServer();
        TestGame.tick(overworld, 1);
        assertTrue(NightCubeItem.isNightActive(player));
        // A fake night gives the whole configured bonus, with no scaling for depth.
        assertEquals(Config.read(Config.NIGHT_CUBE.magicDamageBonus), magicBonus(player), 1e-9, "a fake night is full");

        // Ticking for fakeNightDurationTicks more must end the fake night.
        TestGame.tick(overworld, Config.read(Config.NIGHT_CUBE.fakeNightDurationTicks));
        assertFalse(NightCubeItem.isNightActive(player));
        // The attribute instance itself must remain; only the modifier goes, bringing the sum back
        // to 0.
        assertNotNull(magic(player));
        assertEquals(0.0, magicBonus(player));
    }

    /**
     * Finds this message type among ModNetwork.INSTANCE's messages and returns its sent count;
     * orElseThrow fails the test if the type is not registered.
     */
    private static int sent(Class<?> type) {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == type).findFirst().orElseThrow()
                .getSentCount();
    }
}
