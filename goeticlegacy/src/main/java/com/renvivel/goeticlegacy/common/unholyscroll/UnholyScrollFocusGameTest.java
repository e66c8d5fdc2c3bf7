/*
 * Game tests for the Unholy Scroll's five-slot focus bag, reached through its item-handler
 * capability. They cover selection cycling, the focus menu, NBT save and load, the share tag and
 * network packets, migration of an older layout, and quarantine of malformed data. Each test
 * builds a fresh scroll stack and gets its bag through the handler helper, which fails fast if the
 * capability is absent. focusSurvivesWorldRestart carries state across server runs in a
 * WorldRoundTripData entry: the first run seeds it and a later run checks the reload.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketCycleScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocusDeck;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast;
import com.renvivel.goeticlegacy.registries.ModItems;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Test template names are used without the class-name prefix, so each test resolves
 * goeticlegacy:empty3x3x3 directly.
 */
@PrefixGameTestTemplate(false)
public final class UnholyScrollFocusGameTest {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key of the world saved-data entry that carries the seeded scroll between runs of
     * focusSurvivesWorldRestart.
     */
    private static final String WORLD_TEST_DATA = "goeticlegacy_scroll_focus_roundtrip_v1";

    private UnholyScrollFocusGameTest() {
    }

    /**
     * Slots 0, 2 and 4 are filled, so cycling must skip the empty slots 1 and 3 and wrap both
     * ways. An empty scroll or a lone focus must refuse to cycle and report false.
     */
    @GameTest(templateNamespace = "goeticlegacy", m_177046_ = "empty3x3x3")
    public static void focusCycleSkipsEmptySlotsAndWraps(GameTestHelper helper) {
        ItemStack stack = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        UnholyScrollFocusBagItemHandler handler = handler(stack);
        helper.m_246336_(!handler.cycleSelection(1), "Empty scroll accepted cycle input");
        handler.setStackInSlot(0, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
        helper.m_246336_(!handler.cycleSelection(1) && handler.getSelectedSlot() == 0, "Single focus should not cycle");
        handler.setStackInSlot(2, new ItemStack(ModItems.METEOR_FOCUS.get()));
        handler.setStackInSlot(4, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
        helper.m_246336_(handler.cycleSelection(1) && handler.getSelectedSlot() == 2, "Next focus did not skip slot 1");
        helper.m_246336_(handler.cycleSelection(1) && handler.getSelectedSlot() == 4, "Next focus did not skip slot 3");
        helper.m_246336_(handler.cycleSelection(1) && handler.getSelectedSlot() == 0, "Next focus did not wrap to slot 0");
        helper.m_246336_(handler.cycleSelection(-1) && handler.getSelectedSlot() == 4, "Previous focus did not wrap to slot 4");
        // Only steps of 1 and -1 are expected; a step of 2 must be refused and leave slot 4
        // selected.
        helper.m_246336_(!handler.cycleSelection(2) && handler.getSelectedSlot() == 4, "Invalid direction changed selection");
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // The packet must survive encode and decode with its direction -1, value 3 and
            // revision 17 intact, compared with equals.
            PacketCycleScrollFocus.encode(new PacketCycleScrollFocus(-1, 3, 17L), buffer);
            helper.m_246336_(PacketCycleScrollFocus.decode(buffer).equals(new PacketCycleScrollFocus(-1, 3, 17L)),
                    "Cycle request lost direction or source revision");
        } finally {
            // Released in finally so the buffer is freed even when encoding or decoding throws.
            buffer.release();
        }
        helper.m_177412_();
    }

    /**
     * Drives the focus menu as a server player would: five focus slots over the player inventory,
     * shift-transfer both ways, selection, and loss of access once the bound stack is replaced.
     */
    @GameTest(templateNamespace = "goeticlegacy", m_177046_ = "empty3x3x3")
    public static void focusMenuTransfersAndInvalidates(GameTestHelper helper) {
        ServerPlayer player = new ServerPlayer(helper.m_177100_().m_7654_(), helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "focus_menu_test"));
        ItemStack stack = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        // The scroll sits in inventory slot 0, and the menu is bound to this same stack instance.
        player.m_150109_().m_6836_(0, stack);
        UnholyScrollFocusMenu scrollMenu = new UnholyScrollFocusMenu(1, player.m_150109_(), stack);
        // 41 = 5 focus slots + 36 player inventory slots.
        helper.m_246336_(scrollMenu.m_6875_(player) && scrollMenu.f_38839_.size() == 41,
                "Focus menu did not expose five slots and player inventory");

        // Menu index 5 + n is expected to show inventory slot 9 + n, so each shift-click from
        // there should land in focus slot n.
        for (int slot = 0; slot < 5; slot++) {
            player.m_150109_().m_6836_(9 + slot,
                    new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
            helper.m_246336_(!scrollMenu.m_7648_(player, 5 + slot).m_41619_(),
                    "Shift transfer failed for focus " + slot);
            helper.m_246336_(handler(stack).getStackInSlot(slot).m_150930_(ModItems.PERSONAL_COURT_FOCUS.get()),
                    "Shift transfer did not fill physical slot " + slot);
        }

        // Selecting menu button 4 must update the handler on the stack, and the cast packet must
        // read its focus from that exact slot, compared by identity.
        helper.m_246336_(scrollMenu.m_6366_(player, 4) && handler(stack).getSelectedSlot() == 4,
                "Menu selection did not reach the server handler");
        helper.m_246336_(PacketUnholyScrollCast.getFocusFromScroll(stack) == handler(stack).getStackInSlot(4),
                "Casting did not use the selected physical slot");
        // Shift-clicking menu slot 4 moves the focus back out and leaves focus slot 4 empty.
        helper.m_246336_(!scrollMenu.m_7648_(player, 4).m_41619_()
                        && handler(stack).getStackInSlot(4).m_41619_(),
                "Shift transfer did not remove slot 4");

        // A new scroll in inventory slot 0 replaces the bound stack, so the menu must refuse
        // validity, transfers and button clicks.
        player.m_150109_().m_6836_(0, new ItemStack(ModItems.UNHOLY_SCROLL.get()));
        helper.m_246336_(!scrollMenu.m_6875_(player)
                        && scrollMenu.m_7648_(player, 0).m_41619_()
                        && !scrollMenu.m_6366_(player, 0),
                "Replaced scroll kept menu access");
        // For a stack without the handler capability the menu should hold only the 36 inventory
        // slots. Menu index 0 is then an inventory slot, so its quick-move must return empty and
        // the focus in slot 9 must stay put.
        ItemStack missingCapability = new ItemStack(Items.f_41905_);
        player.m_150109_().m_6836_(1, missingCapability);
        player.m_150109_().m_6836_(9, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
        UnholyScrollFocusMenu noCapabilityMenu = new UnholyScrollFocusMenu(2, player.m_150109_(), missingCapability);
        helper.m_246336_(noCapabilityMenu.f_38839_.size() == 36
                        && noCapabilityMenu.m_7648_(player, 0).m_41619_()
                        && player.m_150109_().m_8020_(9)
                        .m_150930_(ModItems.PERSONAL_COURT_FOCUS.get()),
                "Missing capability treated player slot 0 as a focus slot");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "goeticlegacy", m_177046_ = "empty3x3x3")
    public static void focusSurvivesWorldRestart(GameTestHelper helper) {
        // Fetches the entry stored under WORLD_TEST_DATA, creating it through load or the
        // constructor when absent.
        WorldRoundTripData data = helper.m_177100_().m_8895_().m_164861_(
                WorldRoundTripData::load, WorldRoundTripData::new, WORLD_TEST_DATA);
        // A null scroll means no earlier run stored a seed. This run writes one and passes, and
        // the reload is only checked on a later server run.
        if (data.scroll == null) {
            ItemStack stack = new ItemStack(ModItems.UNHOLY_SCROLL.get());
            UnholyScrollFocusBagItemHandler handler = handler(stack);
            handler.setStackInSlot(0, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
            handler.setStackInSlot(4, new ItemStack(ModItems.METEOR_FOCUS.get()));
            handler.selectSlot(4);
            // The scroll is stored as full item NBT so its capability data travels with it.
            data.scroll = stack.m_41739_(new CompoundTag());
            data.m_77762_();
            LOGGER.info("Unholy Scroll world round-trip seed saved; rerun GameTestServer to verify reload");
        } else {
            ItemStack stack = ItemStack.m_41712_(data.scroll);
            UnholyScrollFocusBagItemHandler handler = handler(stack);
            helper.m_246336_(handler.getSlots() == 5
                            && handler.getSelectedSlot() == 4
                            && handler.getStackInSlot(0).m_150930_(ModItems.PERSONAL_COURT_FOCUS.get())
                            && handler.getStackInSlot(4).m_150930_(ModItems.METEOR_FOCUS.get()),
                    "World restart lost focus slots or selection");
            LOGGER.info("Unholy Scroll world round-trip reload validated");
        }
        helper.m_177412_();
    }

    /**
     * Covers item NBT save and load, the sync packet, stack copy, the share tag, and how the
     * selection falls back when foci are removed.
     */
    @GameTest(templateNamespace = "goeticlegacy", m_177046_ = "empty3x3x3")
    public static void focusDataRoundTrip(GameTestHelper helper) {
        ItemStack stack = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        UnholyScrollFocusBagItemHandler handler = handler(stack);
        ItemStack marked = new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get());
        // A custom tag on the focus shows that nested item NBT is saved with the slot, not just
        // the item type.
        marked.m_41784_().m_128359_("RoundTripMarker", "kept");
        handler.setStackInSlot(0, marked);
        handler.setStackInSlot(4, new ItemStack(ModItems.METEOR_FOCUS.get()));
        helper.m_246336_(handler.selectSlot(4), "Cannot select occupied slot 4");

        CompoundTag saved = stack.m_41739_(new CompoundTag());
        // Capability data is expected under ForgeCaps.Parent in the saved item tag.
        helper.m_246336_(saved.m_128469_("ForgeCaps").m_128441_("Parent"), "Missing ForgeCaps.Parent");
        ItemStack loaded = ItemStack.m_41712_(saved);
        UnholyScrollFocusBagItemHandler loadedHandler = handler(loaded);
        helper.m_246336_(loadedHandler.getSlots() == 5 && loadedHandler.getSelectedSlot() == 4,
                "Five slots or selected slot did not survive save/load");
        helper.m_246336_("kept".equals(loadedHandler.getStackInSlot(0).m_41784_().m_128461_("RoundTripMarker")),
                "Focus item NBT was lost");
        helper.m_246336_(loadedHandler.getStackInSlot(4).m_150930_(ModItems.METEOR_FOCUS.get()),
                "Focus in slot 4 was lost");

        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // The selection (4) comes from the handler; the other three arguments should come back
            // as sourceSlot 3, sourceRevision 11 and revision 17.
            PacketSyncScrollFocusDeck.encode(new PacketSyncScrollFocusDeck(handler, 3, 11, 17), buffer);
            PacketSyncScrollFocusDeck decoded = PacketSyncScrollFocusDeck.decode(buffer);
            helper.m_246336_(decoded.selectedSlot() == 4
                            && decoded.sourceSlot() == 3
                            && decoded.sourceRevision() == 11
                            && decoded.revision() == 17
                            && decoded.slot(0).m_150930_(ModItems.PERSONAL_COURT_FOCUS.get())
                            && decoded.slot(4).m_150930_(ModItems.METEOR_FOCUS.get()),
                    "Network snapshot lost slots, selection, source generation, or revision");
        } finally {
            buffer.release();
        }

        helper.m_246336_(handler(stack.m_41777_()).getSelectedSlot() == 4, "Copy lost selected slot");
        UnholyScrollItem scrollItem = (UnholyScrollItem) stack.m_41720_();
        // The share tag must carry the bag without leaving a cap key in the item tag, on both the
        // sending and the receiving stack.
        CompoundTag shareTag = scrollItem.getShareTag(stack);
        helper.m_246336_(!stack.m_41784_().m_128441_("cap"), "Share tag mutated saved item tag");
        ItemStack clientCopy = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        scrollItem.readShareTag(clientCopy, shareTag);
        helper.m_246336_(handler(clientCopy).getSelectedSlot() == 4, "Share tag lost selected slot");
        helper.m_246336_(handler(clientCopy).getStackInSlot(0).m_150930_(ModItems.PERSONAL_COURT_FOCUS.get()),
                "Share tag lost focus item");
        helper.m_246336_(!clientCopy.m_41784_().m_128441_("cap"), "Share cap leaked into saved item tag");

        // Clearing selected slot 4 while slot 0 is filled should wrap the selection to 0. Clearing
        // slot 0 too leaves nothing to select, so -1.
        handler.setStackInSlot(4, ItemStack.f_41583_);
        helper.m_246336_(handler.getSelectedSlot() == 0, "Removing selected focus did not wrap to slot 0");
        handler.setStackInSlot(0, ItemStack.f_41583_);
        helper.m_246336_(handler.getSelectedSlot() == -1, "Empty scroll kept a selected focus");
        helper.m_177412_();
    }

    /**
     * Builds a Parent tag in an older layout, with Size 1, an Items list and no selection, and
     * expects loading to migrate the focus and select slot 0.
     */
    @GameTest(templateNamespace = "goeticlegacy", m_177046_ = "empty3x3x3")
    public static void legacyFocusMigration(GameTestHelper helper) {
        ItemStack stack = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        CompoundTag legacyData = new CompoundTag();
        legacyData.m_128405_("Size", 1);
        ListTag legacyItems = new ListTag();
        CompoundTag legacyFocus = new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get())
                .m_41739_(new CompoundTag());
        legacyFocus.m_128405_("Slot", 0);
        legacyItems.add(legacyFocus);
        legacyData.m_128365_("Items", legacyItems);
        // The hand-built ForgeCaps replaces the one the fresh scroll wrote.
        CompoundTag saved = stack.m_41739_(new CompoundTag());
        CompoundTag legacyCaps = new CompoundTag();
        legacyCaps.m_128365_("Parent", legacyData);
        saved.m_128365_("ForgeCaps", legacyCaps);

        ItemStack migrated = ItemStack.m_41712_(saved);
        helper.m_246336_(handler(migrated).getSelectedSlot() == 0,
                "Legacy focus was not selected: saved=" + saved.m_128469_("ForgeCaps")
                        + ", loaded=" + handler(migrated).serializeNBT());
        helper.m_246336_(handler(migrated).getStackInSlot(0).m_150930_(ModItems.PERSONAL_COURT_FOCUS.get()),
                "Legacy focus was not migrated to slot 0");
        // A second save and reload must still select slot 0, so the migrated selection has to be
        // written out, not only held in memory.
        helper.m_246336_(handler(ItemStack.m_41712_(migrated.m_41739_(new CompoundTag())))
                        .getSelectedSlot() == 0,
                "Migrated selection was not saved");

        // saved still holds legacyCaps, so putting an empty Items list here changes what the next
        // load reads. An empty bag must select -1.
        legacyData.m_128365_("Items", new ListTag());
        legacyCaps.m_128365_("Parent", legacyData);
        ItemStack empty = ItemStack.m_41712_(saved);
        helper.m_246336_(handler(empty).getSelectedSlot() == -1,
                "Empty legacy scroll selected a slot");
        helper.m_177412_();
    }

    /**
     * Malformed data must be kept verbatim and locked rather than repaired or dropped, and loading
     * valid data must unlock it again.
     */
    @GameTest(templateNamespace = "goeticlegacy", m_177046_ = "empty3x3x3")
    public static void invalidDataRemainsRecoverable(GameTestHelper helper) {
        ItemStack stack = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        UnholyScrollFocusBagItemHandler handler = handler(stack);
        handler.setStackInSlot(2, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
        CompoundTag valid = handler.serializeNBT();

        CompoundTag malformed = valid.m_6426_();
        // Size 6 does not match the five-slot bag, so the handler should quarantine the tag. Then
        // nothing is selected, slots read empty, and serialization returns the tag unchanged.
        malformed.m_128405_("Size", 6);
        handler.deserializeNBT(malformed);
        helper.m_246336_(handler.getSelectedSlot() == -1
                        && handler.getStackInSlot(2).m_41619_()
                        && handler.serializeNBT().equals(malformed),
                "Bad slot count was not preserved intact");
        ItemStack inserted = new ItemStack(ModItems.METEOR_FOCUS.get());
        // In quarantine, insert must hand back the same stack instance and extract must yield
        // nothing.
        helper.m_246336_(handler.insertItem(0, inserted, false) == inserted
                        && handler.extractItem(2, 1, false).m_41619_(),
                "Quarantined data was editable");
        // Reloading the item must keep both the stack and the malformed capability data rather
        // than reset either.
        ItemStack reloaded = ItemStack.m_41712_(stack.m_41739_(new CompoundTag()));
        helper.m_246336_(!reloaded.m_41619_()
                        && handler(reloaded).serializeNBT().equals(malformed),
                "Invalid capability erased the scroll during item reload");

        // A well-formed Version 1 tag whose only item is not a focus must also be kept as is, with
        // no selection.
        CompoundTag invalidItem = new CompoundTag();
        invalidItem.m_128405_("Version", 1);
        invalidItem.m_128405_("Size", 5);
        invalidItem.m_128405_("SelectedSlot", 0);
        ListTag invalidItems = new ListTag();
        CompoundTag concrete = new ItemStack(Items.f_41905_).m_41739_(new CompoundTag());
        concrete.m_128405_("Slot", 0);
        invalidItems.add(concrete);
        invalidItem.m_128365_("Items", invalidItems);
        handler.deserializeNBT(invalidItem);
        helper.m_246336_(handler.serializeNBT().equals(invalidItem)
                        && handler.getSelectedSlot() == -1,
                "Non-focus item was accepted or discarded");

        CompoundTag invalidSlot = valid.m_6426_();
        // Moves the one item to slot 5, past the valid range 0 to 4; type 10 selects the list of
        // compound item tags.
        invalidSlot.m_128437_("Items", 10).m_128728_(0).m_128405_("Slot", 5);
        handler.deserializeNBT(invalidSlot);
        helper.m_246336_(handler.serializeNBT().equals(invalidSlot),
                "Out-of-range slot was discarded");

        CompoundTag future = valid.m_6426_();
        // Data with a newer Version must not be rewritten into the current format.
        future.m_128405_("Version", 2);
        handler.deserializeNBT(future);
        helper.m_246336_(handler.serializeNBT().equals(future), "Future data version was rewritten");

        // Loading the original valid tag ends the quarantine and selects the focus in slot 2.
        handler.deserializeNBT(valid);
        helper.m_246336_(handler.getSelectedSlot() == 2
                        && handler.getStackInSlot(2).m_150930_(ModItems.PERSONAL_COURT_FOCUS.get()),
                "Valid data could not restore a quarantined scroll");
        helper.m_177412_();
    }

    /**
     * Casts to the concrete handler to reach the selection methods. Throws IllegalStateException
     * when the stack has no item-handler capability.
     */
    private static UnholyScrollFocusBagItemHandler handler(ItemStack stack) {
        return stack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(UnholyScrollFocusBagItemHandler.class::cast)
                .orElseThrow(() -> new IllegalStateException("Unholy Scroll has no item handler"));
    }

    /**
     * World saved data holding one scroll NBT between test runs; scroll stays null until the first
     * run stores a seed.
     */
    private static final class WorldRoundTripData extends SavedData {
        private CompoundTag scroll;

        private static WorldRoundTripData load(CompoundTag tag) {
            WorldRoundTripData data = new WorldRoundTripData();
            // Only a compound Scroll (type 10) is read; anything else leaves scroll null, which
            // sends the test back down the seeding path.
            if (tag.m_128425_("Scroll", 10)) {
                data.scroll = tag.m_128469_("Scroll").m_6426_();
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            if (scroll != null) {
                tag.m_128365_("Scroll", scroll.m_6426_());
            }
            return tag;
        }
    }
}
