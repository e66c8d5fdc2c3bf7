/*
 * Drives the Myriad Tesseract's grid packets through the mod channel's loopback so the server
 * handlers run against a test player. Before each test a tesseract captures one Blastling servant
 * into row 0, column 0 and the grid menu is opened. Move and type-rule packets carry the layout
 * revision read from MyriadLayoutService, and the tests check that a request whose revision
 * differs from the current one changes nothing. A third test drops a stack on a loot window cell
 * beyond the configured capacity and counts the stack afterwards to check that none of it was
 * lost.
 */
package com.renvivel.goeticlegacy.network.myriadtesseract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLayoutService;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLootMenu;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLootStorage;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadSanctuaryPolicy;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadTesseractMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The grid screen's edits: moving a captured servant between cells and blocking a servant type from sanctuary. */
class MyriadLayoutPacketsTest {
    private ServerPlayer player;
    /**
     * The assertions read layout, blacklist and loot state from this stack, so the packet handlers
     * are expected to change this held stack itself.
     */
    private ItemStack tesseract;

    @BeforeEach
    void openTheGridWithOneCapturedServant() {
        ServerLevel level = TestGame.level();
        player = TestGame.player(level, "Arranger");
        tesseract = new ItemStack(ModItems.MYRIAD_TESSERACT.get());
        player.m_21008_(InteractionHand.MAIN_HAND, tesseract);
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
        servant.setTrueOwner(player);
        level.m_7967_(servant);
        // The capture has to succeed first, or every later occupied(0) check would fail for an
        // unrelated reason.
        assertTrue(tesseract.m_41720_().onLeftClickEntity(tesseract, player, servant));
        // From here on sendToServer delivers each packet in-process with player as its sender.
        SimpleChannel.setLoopbackSender(() -> player);
        // Opens the grid, and the next assertion confirms it, so no test starts without the grid
        // menu open.
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.OPEN, 0));
        assertInstanceOf(MyriadTesseractMenu.class, player.f_36096_);
    }

    /**
     * Resolves row 0 at the given column to its backing storage and local slot, then reports
     * whether covering finds a servant there (null means the cell is empty).
     */
    private boolean occupied(int column) {
        MyriadStorageResolver.Resolved cell = MyriadStorageResolver.resolve(tesseract, new MyriadAddress(0, column));
        return EsotericTesseractAdapter.covering(cell.storage(), cell.localSlot()) != null;
    }

    @Test
    void aMoveAgainstTheCurrentLayoutMovesTheServantAndAStaleOneDoesNothing() {
        assertTrue(occupied(0));
        int revision = MyriadLayoutService.revision(tesseract);
        // Tagged with revision + 1, a revision the server has not reached, so this move from
        // column 0 to column 3 must be refused.
        ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.move(new MyriadAddress(0, 0), new MyriadAddress(0, 3), revision + 1));
        assertTrue(occupied(0), "a stale layout is refused");

        // The same move with the current revision goes through: column 0 empties and column 3
        // fills.
        ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.move(new MyriadAddress(0, 0), new MyriadAddress(0, 3), revision));
        assertFalse(occupied(0));
        assertTrue(occupied(3));
    }

    @Test
    void theTypeRuleTogglesSanctuaryForAKnownTypeOnce() {
        ResourceLocation blastling = ForgeRegistries.ENTITY_TYPES.getKey(ModEntityType.BLASTLING_SERVANT.get());
        int revision = MyriadLayoutService.revision(tesseract);
        // The first rule carries the current revision and adds the Blastling type to the sanctuary
        // blacklist.
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadTypeRule(blastling, revision));
        assertTrue(MyriadSanctuaryPolicy.typeBlacklist(tesseract).contains(blastling));

        // Resending the same packet must not toggle the type back out, because the first rule
        // already moved the revision past this value.
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadTypeRule(blastling, revision));
        assertTrue(MyriadSanctuaryPolicy.typeBlacklist(tesseract).contains(blastling), "a replay of the old revision");
        // An unregistered type id is sent with the fresh revision, so only the unknown id can
        // explain the refusal.
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadTypeRule(new ResourceLocation("nomod", "nothing"),
                MyriadLayoutService.revision(tesseract)));
        assertFalse(MyriadSanctuaryPolicy.typeBlacklist(tesseract).contains(new ResourceLocation("nomod", "nothing")));
    }

    @Test
    void aStackDroppedOnAWindowCellPastTheLootCapacityStaysWithThePlayer() {
        // The configured slot count is saved here and restored in finally, so the value of 40 does
        // not carry over into other tests.
        int configured = Config.read(Config.MYRIAD_TESSERACT.lootStorageSlots);
        Config.MYRIAD_TESSERACT.lootStorageSlots.set(40);
        try {
            MyriadAwakening.markAwakened(tesseract);
            // The storage is opened with 40 slots and slot 0 gets an item before OPEN_LOOT.
            MyriadLootStorage.open(player.m_284548_(), tesseract, 40).items().set(0, new ItemStack(Items.f_42413_));
            ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.OPEN_LOOT, 0));
            MyriadLootMenu loot = assertInstanceOf(MyriadLootMenu.class, player.f_36096_);
            // Sixteen items go into inventory slot 9, which the first click picks up onto the
            // cursor.
            player.m_150109_().m_6836_(9, new ItemStack(Items.f_42415_, 16));

            // Inventory slot 9 is menu slot 45; window cell 44 is storage slot 44, past the 40 slots.
            loot.m_150399_(45, 0, ClickType.PICKUP, player);
            loot.m_150399_(44, 0, ClickType.PICKUP, player);

            // Counts the stack wherever it ended up, the m_142621_ stack plus every matching
            // inventory stack; a total of 16 shows that the drop on slot 44 lost nothing.
            int diamonds = loot.m_142621_().m_41613_() + player.m_150109_().f_35974_.stream()
                    .filter(stack -> stack.m_150930_(Items.f_42415_)).mapToInt(ItemStack::m_41613_).sum();
            assertEquals(16, diamonds);
        } finally {
            // Restores the saved value even when an assertion fails.
            Config.MYRIAD_TESSERACT.lootStorageSlots.set(configured);
        }
    }
}
