/*
 * Drives the phylactery through its pact life cycle on a floored test level. Two interactions with
 * an owned servant bind it and store its body in the vessel. Using the vessel on a block releases
 * the body there, and using it again recalls it. A sneaking use starts an end-of-pact confirmation
 * that a second use completes. The projection packet summons, then removes, a weaker copy while
 * the body stays stored. Each vessel use after binding waits 25 server ticks first.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.phylactery.PacketProjectionToggle;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class PhylacteryItemTest {

    /**
     * Sets blocks across a 25 by 25 square at y = -1 around the origin, so servants spawned or
     * released near the origin have ground beneath them.
     */
    private static ServerLevel floored() {
        ServerLevel level = TestGame.level();
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) level.m_46597_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_());
        return level;
    }

    /**
     * Spawns a servant whose true owner is the given player, placed at (1.5, 0, 0.5) on the floor.
     */
    private static Summoned servantOf(ServerPlayer owner) {
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), owner.m_284548_());
        servant.setTrueOwner(owner);
        servant.m_6034_(1.5, 0, 0.5);
        owner.m_284548_().m_7967_(servant);
        return servant;
    }

    /**
     * Counts only Summoned entities that have not been removed, so bound or recalled bodies drop
     * out of the result.
     */
    private static List<Summoned> servantsIn(ServerLevel level) {
        List<Summoned> found = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Summoned summoned && !summoned.m_213877_()) found.add(summoned);
        }
        return found;
    }

    private static void interact(ServerPlayer player, Entity target) {
        TestGame.interact(player, target, InteractionHand.MAIN_HAND);
    }

    private static void ticks(ServerLevel level, int count) {
        for (int i = 0; i < count; i++) level.m_7654_().m_5705_(() -> true);
    }

    /** Binds the player's own servant with the two confirming clicks and returns the vessel. */
    private static ItemStack bound(ServerPlayer player, Summoned servant) {
        ItemStack vessel = new ItemStack(ModItems.PHYLACTERY.get());
        player.m_21008_(InteractionHand.MAIN_HAND, vessel);
        interact(player, servant);
        interact(player, servant);
        return vessel;
    }

    @Test
    void twoClicksBindAServantAndUseOnTheGroundReleasesAndAgainRecallsItsBody() {
        ServerLevel level = floored();
        ServerPlayer player = TestGame.player(level, "Lich");
        Summoned servant = servantOf(player);
        // Binding goes through the same two interactions in every test, and the vessel returned is
        // the stack in the player's hand.
        ItemStack vessel = bound(player, servant);

        PhylacteryHandler handler = new PhylacteryHandler(vessel);
        assertEquals(PactState.BOUND, handler.getPactState());
        // Binding takes the servant entity out of the world; it now exists only as the vessel's
        // stored body.
        assertTrue(servant.m_213877_());
        assertTrue(handler.isStoredInsideVessel());

        ticks(level, 25);
        // Uses the vessel on the block at (4, -1, 4). The distance check below expects the body
        // near the space just above that block.
        TestGame.use(player, new BlockPos(4, -1, 4));
        List<Summoned> out = servantsIn(level);
        assertEquals(1, out.size());
        assertTrue(out.get(0).m_20183_().m_123331_(new BlockPos(4, 0, 4)) < 9, "released where the vessel was used");
        // The released body must keep the player as its true owner.
        assertEquals(player, out.get(0).getTrueOwner());
        assertTrue(new PhylacteryHandler(vessel).isBodyOutInWorld());

        ticks(level, 25);
        // A plain use while the body is out recalls it, leaving no live servant and the body
        // stored again.
        vessel.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertTrue(servantsIn(level).isEmpty());
        assertTrue(new PhylacteryHandler(vessel).isStoredInsideVessel());
    }

    @Test
    void onlyOwnServantsCanBeBoundAndASneakedSecondConfirmationEndsThePact() {
        ServerLevel level = floored();
        ServerPlayer player = TestGame.player(level, "Lich");
        ServerPlayer stranger = TestGame.player(level, "Stranger");
        Summoned foreign = servantOf(stranger);
        ItemStack vessel = new ItemStack(ModItems.PHYLACTERY.get());
        player.m_21008_(InteractionHand.MAIN_HAND, vessel);
        // Two clicks on a stranger's servant must leave the vessel unbound and that servant still
        // in the world.
        interact(player, foreign);
        interact(player, foreign);
        assertEquals(PactState.UNBOUND, new PhylacteryHandler(vessel).getPactState());
        assertFalse(foreign.m_213877_());

        Summoned servant = servantOf(player);
        vessel = bound(player, servant);
        ticks(level, 25);
        // Sneaking changes what a use does: the first use only moves the pact to
        // CONFIRMING_RELEASE, and the second ends it.
        player.m_20260_(true);
        vessel.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(PactState.CONFIRMING_RELEASE, new PhylacteryHandler(vessel).getPactState());
        vessel.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(PactState.UNBOUND, new PhylacteryHandler(vessel).getPactState());
    }

    @Test
    void projectionKeySummonsAWeakenedCopyAndAgainRecallsIt() {
        ServerLevel level = floored();
        ServerPlayer player = TestGame.player(level, "Lich");
        Summoned servant = servantOf(player);
        float fullHealth = servant.m_21233_();
        ItemStack vessel = bound(player, servant);
        // The vessel moves from the hand into a "goeticlegacy" curio slot, so the projection
        // packet has to find it among worn curios.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        TestGame.equipCurio(player, "goeticlegacy", vessel);
        ticks(level, 25);
        SimpleChannel.setLoopbackSender(() -> player);

        ModNetwork.INSTANCE.sendToServer(new PacketProjectionToggle());
        // One tick gives the projection time to appear before the level is scanned.
        ticks(level, 1);
        List<Summoned> out = servantsIn(level);
        assertEquals(1, out.size());
        assertTrue(PhylacteryItem.isProjectionEntity(out.get(0)));
        // fullHealth was read before binding, so a lower maximum shows that the copy is weakened.
        assertTrue(out.get(0).m_21233_() < fullHealth);
        assertTrue(new PhylacteryHandler(vessel).isStoredInsideVessel(), "the body stays in the vessel");

        // Sending the same toggle again removes the projection, with no tick needed in between.
        ModNetwork.INSTANCE.sendToServer(new PacketProjectionToggle());
        assertTrue(servantsIn(level).isEmpty());
    }
}
