/*
 * Tests how deployed servants return to a Myriad tesseract held in the main hand. Before each
 * test, keeper builds a fresh level with a floor around the origin, a player on it and the
 * tesseract. deployOne captures a servant by left click and deploys it with a fully charged use.
 * The tests then dismiss a servant, hit it for a lethal amount or recall its row, and check that
 * it leaves the level and the tesseract has a selected servant again. The last test times the
 * shelter cooldown in game ticks.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Deployed servants go back into their Myriad: on dismissal, on a lethal hit, and when their row is recalled. */
class MyriadSanctuaryTest {
    /**
     * All three are set again by keeper before each test, so no state carries over.
     */
    private ServerLevel level;
    private ServerPlayer player;
    private ItemStack tesseract;

    /**
     * Lists Summoned entities whose m_213877_ is false; the tests read that flag as true once a
     * servant has gone back.
     */
    private List<Summoned> servants() {
        List<Summoned> found = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Summoned summoned && !summoned.m_213877_()) found.add(summoned);
        }
        return found;
    }

    /** Captures an own servant with a left click, then deploys it (or, sneaking, its whole row) with a full charged use. */
    private Summoned deployOne(boolean row) {
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
        servant.setTrueOwner(player);
        servant.m_6034_(1.5, 0, 0.5);
        level.m_7967_(servant);
        assertTrue(tesseract.m_41720_().onLeftClickEntity(tesseract, player, servant));
        player.m_20260_(row);
        tesseract.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // Time left is 72000 minus the configured charge, so the use has lasted exactly a full
        // charge: with a 20-tick charge it would be 71980. Sneaking picks the group charge and
        // deploys the row, which here is just this servant.
        tesseract.m_41720_().m_5929_(level, player, tesseract, 72000 - (row
                ? Config.MYRIAD_TESSERACT.groupDeploymentChargeTicks.get()
                : Config.MYRIAD_TESSERACT.deploymentChargeTicks.get()));
        // Sneaking is cleared so later steps start from a player who is not sneaking.
        player.m_20260_(false);
        assertEquals(1, servants().size());
        // One servant out and no selection left is the starting point; a selection reappearing
        // later is the sign that the servant came back.
        assertFalse(MyriadTesseractItem.hasSelectedServant(tesseract));
        return servants().get(0);
    }

    @BeforeEach
    void keeper() {
        level = TestGame.level();
        // Places 7 by 7 blocks from -3 to 3, one below y 0, where the player and servants stand.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) level.m_46597_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_());
        player = TestGame.player(level, "Keeper");
        player.m_7678_(0.5, 0, 0.5, 0, 0);
        tesseract = new ItemStack(ModItems.MYRIAD_TESSERACT.get());
        player.m_21008_(InteractionHand.MAIN_HAND, tesseract);
    }

    @Test
    void anAwakenedMyriadTakesBackADismissedServantInsteadOfLosingIt() {
        MyriadAwakening.markAwakened(tesseract);
        Summoned servant = deployOne(false);
        // The DISMISSED type is looked up in the level's registry. The amount of 1000 is far more
        // than needed, and an awakened Myriad still takes the servant back.
        DamageSource dismissed = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageSource.DISMISSED));
        servant.m_6469_(dismissed, 1000.0F);

        assertTrue(servant.m_213877_());
        assertTrue(MyriadTesseractItem.hasSelectedServant(tesseract), "the servant is back in its cell");
    }

    @Test
    void aLethalHitSheltersTheServantOfAnAwakenedMyriad() {
        MyriadAwakening.markAwakened(tesseract);
        Summoned servant = deployOne(false);
        DamageSource hit = level.m_269111_().m_268989_();
        // Called as mixin/damage/LivingEntityForceDamageMixin calls it before damage is applied.
        assertFalse(MyriadSanctuaryEvents.tryShelterBeforeDamage(servant, hit, servant.m_21223_() / 2), "not lethal");
        // Half of m_21223_ is refused as not lethal while all of it is accepted, so an amount
        // equal to it already counts as lethal.
        assertTrue(MyriadSanctuaryEvents.tryShelterBeforeDamage(servant, hit, servant.m_21223_()));
        assertTrue(servant.m_213877_());
        assertTrue(MyriadTesseractItem.hasSelectedServant(tesseract));
    }

    @Test
    void recallingTheRowWhileSneakingAtTheGroundBringsTheServantBack() {
        Summoned servant = deployOne(true);
        SimpleChannel.setLoopbackSender(() -> player);
        // The 90 gives the look at the ground that the test name asks for; without sneaking, the
        // recall of row 0 does nothing.
        player.m_146926_(90.0F);
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.RECALL_ROW, 0));
        assertFalse(servant.m_213877_(), "only while sneaking");

        player.m_20260_(true);
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.RECALL_ROW, 0));
        assertTrue(servant.m_213877_());
        assertTrue(MyriadTesseractItem.hasSelectedServant(tesseract));
    }

    @Test
    void afterAShelterTheMyriadRestsForItsCooldown() {
        MyriadAwakening.markAwakened(tesseract);
        // Both servants are captured first and then deployed together by one sneaking,
        // group-charged use.
        for (int i = 0; i < 2; i++) {
            Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
            servant.setTrueOwner(player);
            servant.m_6034_(1.5, 0, 0.5 + i);
            level.m_7967_(servant);
            assertTrue(tesseract.m_41720_().onLeftClickEntity(tesseract, player, servant));
        }
        player.m_20260_(true);
        tesseract.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        tesseract.m_41720_().m_5929_(level, player, tesseract, 72000 - Config.MYRIAD_TESSERACT.groupDeploymentChargeTicks.get());
        player.m_20260_(false);
        List<Summoned> deployed = servants();
        assertEquals(2, deployed.size());
        DamageSource hit = level.m_269111_().m_268989_();
        // With the clock at 100 and cooldown C, a shelter at 100 + C - 1 is refused and leaves the
        // servant in place, while one at 100 + C works, so the rest lasts exactly C ticks.
        TestGame.setGameTime(level, 100);

        assertTrue(MyriadSanctuaryEvents.tryShelterBeforeDamage(deployed.get(0), hit, 1000.0F));
        TestGame.setGameTime(level, 100 + Config.read(Config.MYRIAD_TESSERACT.sanctuaryCooldownTicks) - 1);
        assertFalse(MyriadSanctuaryEvents.tryShelterBeforeDamage(deployed.get(1), hit, 1000.0F), "still resting");
        assertFalse(deployed.get(1).m_213877_());
        TestGame.setGameTime(level, 100 + Config.read(Config.MYRIAD_TESSERACT.sanctuaryCooldownTicks));
        assertTrue(MyriadSanctuaryEvents.tryShelterBeforeDamage(deployed.get(1), hit, 1000.0F));
    }
}
