/*
 * Tests the myriad tesseract. onLeftClickEntity on a Summoned owned by the holder removes it and
 * stores it as the selected servant, and a fully charged use puts one servant back with the same
 * owner. A servant owned by someone else is left alone, and a tesseract holding nothing starts no
 * use. The last test sends PacketMyriadAction messages over a loopback to open the extension menu.
 * There a golden coin is refused as an extension and Goety's esoteric tesseract is accepted, and
 * that extension makes row rowsPerOwner selectable.
 */
package com.renvivel.goeticlegacy.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadExtensionMenu;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;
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

class MyriadTesseractItemTest {

    /**
     * Collects every Summoned in the level not yet marked removed, so a captured servant, which is
     * removed, is not counted.
     */
    private static List<Summoned> servantsIn(ServerLevel level) {
        List<Summoned> found = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Summoned summoned && !summoned.m_213877_()) found.add(summoned);
        }
        return found;
    }

    @Test
    void leftClickCapturesOwnServantAndAChargedUseDeploysItAgain() {
        ServerLevel level = TestGame.level();
        // A 7 by 7 stone floor at y -1 around the origin gives ground under the servant at (1.5,
        // 0, 0.5) and around the player.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) level.m_46597_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_());
        ServerPlayer player = TestGame.player(level, "Keeper");
        ItemStack tesseract = new ItemStack(ModItems.MYRIAD_TESSERACT.get());
        player.m_21008_(InteractionHand.MAIN_HAND, tesseract);
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
        servant.setTrueOwner(player);
        servant.m_6034_(1.5, 0, 0.5);
        level.m_7967_(servant);

        assertTrue(tesseract.m_41720_().onLeftClickEntity(tesseract, player, servant));
        assertTrue(servant.m_213877_());
        assertTrue(MyriadTesseractItem.hasSelectedServant(tesseract));

        tesseract.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        int charge = Config.MYRIAD_TESSERACT.deploymentChargeTicks.get();
        // m_5929_ is given the remaining use count, counting down from 72000. With a charge of 20,
        // 71981 is one tick short and no servant may appear, while 71980 is exactly full.
        tesseract.m_41720_().m_5929_(level, player, tesseract, 72000 - charge + 1);
        assertTrue(servantsIn(level).isEmpty(), "nothing is released before the charge is full");
        tesseract.m_41720_().m_5929_(level, player, tesseract, 72000 - charge);

        List<Summoned> deployed = servantsIn(level);
        assertEquals(1, deployed.size());
        assertEquals(player, deployed.get(0).getTrueOwner());
        // Deploying clears the selection, so the tesseract holds nothing afterwards.
        assertFalse(MyriadTesseractItem.hasSelectedServant(tesseract));
    }

    @Test
    void mobsOwnedBySomeoneElseAreNotCaptured() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Thief");
        ServerPlayer other = TestGame.player(level, "Owner");
        ItemStack tesseract = new ItemStack(ModItems.MYRIAD_TESSERACT.get());
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
        servant.setTrueOwner(other);
        // The servant gets no position; the capture must fail on ownership alone.
        level.m_7967_(servant);

        assertFalse(tesseract.m_41720_().onLeftClickEntity(tesseract, player, servant));
        assertFalse(servant.m_213877_());
        assertFalse(MyriadTesseractItem.hasSelectedServant(tesseract));
        tesseract.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertFalse(player.m_6117_(), "an empty cell starts no charge");
    }

    @Test
    void extensionMenuTakesOnlyTesseractsAndEachOneOpensMoreRows() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Architect");
        ItemStack tesseract = new ItemStack(ModItems.MYRIAD_TESSERACT.get());
        player.m_21008_(InteractionHand.MAIN_HAND, tesseract);
        // The quick-moves below use menu slots 4 and 3, which must hold the golden coin from
        // inventory slot 10 and the esoteric tesseract from slot 9.
        player.m_150109_().m_6836_(9, new ItemStack(com.Polarice3.Goety.common.items.ModItems.ESOTERIC_TESSERACT.get()));
        player.m_150109_().m_6836_(10, new ItemStack(ModItems.GOLDEN_COIN.get()));
        // The loopback makes sendToServer hand each packet to the server side as coming from this
        // player, so the real packet handling runs.
        SimpleChannel.setLoopbackSender(() -> player);
        int rowsPerOwner = MyriadStorageResolver.rowsPerOwner();

        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.SET_ROW, rowsPerOwner));
        // Without an extension, a request for row rowsPerOwner is normalized back to 0.
        assertEquals(0, MyriadStorageResolver.normalizeActiveRow(tesseract), "the extension rows do not exist yet");

        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.OPEN_EXTENSIONS, 0));
        MyriadExtensionMenu menu = assertInstanceOf(MyriadExtensionMenu.class, player.f_36096_);
        menu.m_7648_(player, 4);
        assertTrue(MyriadTesseractItem.getExtension(tesseract, 0).m_41619_(), "a coin is no extension");
        menu.m_7648_(player, 3);
        assertFalse(MyriadTesseractItem.getExtension(tesseract, 0).m_41619_());

        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.SET_ROW, rowsPerOwner));
        // With one extension installed, the same request for row rowsPerOwner is now kept as it
        // is.
        assertEquals(rowsPerOwner, MyriadStorageResolver.normalizeActiveRow(tesseract));
    }
}
