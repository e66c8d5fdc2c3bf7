/*
 * Runs a two-slot menu where a player puts an empty blueprint in the input slot and the server
 * inscribes a stored design onto a new item in the output slot. The slot contents are saved to the
 * player's persistent data under a fixed key whenever they change and when the menu closes. They
 * are reloaded on the server when the menu is built, so items survive closing the screen. `open`
 * records the design and sends its id and name to the client, whose constructor reads them back.
 * `write` checks the menu state and runs the policy and design-store steps before it consumes the
 * input.
 */
package com.renvivel.goeticlegacy.common.prefab.menu;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionDesignStore;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

public final class BlueprintWritingMenu extends AbstractContainerMenu {
    /**
     * Key of the compound, inside "PlayerPersisted", that holds the "Input" and "Output" stacks.
     */
    private static final String STORAGE = "GoeticBlueprintWriting";
    public final String designId;
    public final String designName;
    private final Inventory inventory;
    /**
     * Index 0 is the input and index 1 the output, so menu slots 0 and 1 are these and the player
     * inventory takes menu slots 2 to 37.
     */
    private final SimpleContainer contents = new SimpleContainer(2);

    /**
     * Reads the id (cap 64) and the name (cap 256) in the same order and with the same caps that
     * `open` writes them.
     */
    public BlueprintWritingMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, data.m_130136_(64), data.m_130136_(256));
    }

    public BlueprintWritingMenu(int id, Inventory inventory, String designId, String name) {
        super(ModMenus.BLUEPRINT_WRITING.get(), id);
        this.inventory = inventory;
        this.designId = designId;
        this.designName = name;
        if (!inventory.f_35978_.m_9236_().f_46443_) {
            CompoundTag saved = inventory.f_35978_.getPersistentData()
                    .m_128469_("PlayerPersisted").m_128469_(STORAGE);
            contents.m_6836_(0, ItemStack.m_41712_(saved.m_128469_("Input")));
            contents.m_6836_(1, ItemStack.m_41712_(saved.m_128469_("Output")));
        }
        // The listener is added after loading, so the two loading sets above do not trigger a
        // save.
        contents.m_19164_(ignored -> persist());
        // Takes only an empty blueprint, and only one at a time.
        m_38897_(new Slot(contents, 0, 44, 58) {
            public boolean m_5857_(ItemStack stack) { return emptyEcho(stack); }

            public int m_6641_() { return 1; }
        });
        // Players can never place items here; only `write` fills this slot.
        m_38897_(new Slot(contents, 1, 134, 58) {
            public boolean m_5857_(ItemStack stack) { return false; }
        });
        // Main inventory indices 9 to 35; for example row 1, column 2 gives index 20 at x 53, y
        // 137.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inventory, 9 + row * 9 + col, 17 + col * 18, 119 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 17 + col * 18, 177));
    }

    /**
     * Stores the design against the player's UUID and the current game time before the screen
     * opens.
     */
    public static void open(ServerPlayer player, ConstructionDesignStore.Design design) {
        BlueprintRegistrySavedData.get(player.m_284548_()).rememberDesign(
                player.m_20148_(), design.id(), design.name(), player.m_9236_().m_46467_());
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inv, menuPlayer) ->
                        new BlueprintWritingMenu(id, inv, design.id(), design.name()),
                Component.m_237115_("gui.goeticlegacy.blueprint.write")),
                data -> {
                    // These writes must stay in step with the reads in the buffer constructor.
                    data.m_130072_(design.id(), 64);
                    data.m_130072_(design.name(), 256);
                });
    }

    /**
     * Accepts only a prefab blueprint that has no structure and is in the EMPTY state; the input
     * slot, `write` and shift-click all use this test.
     */
    public static boolean emptyEcho(ItemStack stack) {
        return stack.m_41720_() == ModItems.PREFAB_BLUEPRINT.get()
                && !PrefabBlueprintItem.hasAnyStructure(stack)
                && PrefabBlueprintItem.getState(stack) == PrefabBlueprintItem.BlueprintState.EMPTY;
    }

    private void persist() {
        // On the client the data is not saved.
        if (inventory.f_35978_.m_9236_().f_46443_) return;
        CompoundTag root = inventory.f_35978_.getPersistentData()
                .m_128469_("PlayerPersisted");
        // Builds a fresh compound from the current slots, so stale entries never carry over.
        CompoundTag saved = new CompoundTag();
        saved.m_128365_("Input", contents.m_8020_(0).m_41739_(new CompoundTag()));
        saved.m_128365_("Output", contents.m_8020_(1).m_41739_(new CompoundTag()));
        root.m_128365_(STORAGE, saved);
        inventory.f_35978_.getPersistentData().m_128365_("PlayerPersisted", root);
        inventory.m_6596_();
    }

    public boolean m_6366_(Player player, int button) {
        // Button 0 writes under the name this menu was opened with; any other button is refused.
        return button == 0 && write(player, designName);
    }

    public boolean write(Player player, String requestedName) {
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        // The player's open menu must be this one, the input must hold an empty blueprint, and the
        // output must be empty.
        if (player.f_36096_ != this || !m_6875_(player)
                || !emptyEcho(contents.m_8020_(0)) || !contents.m_8020_(1).m_41619_()) {
            return false;
        }
        ItemStack output;
        try {
            PrefabServerPolicy.requireDesignCapture();
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime == null) return false;
            // Preference flag 10 decides whether container contents are written.
            boolean includeContents = StaffPreferences.flag(serverPlayer, 10);
            PrefabServerPolicy.requireContainerContents(includeContents);
            ConstructionDesignStore store = new ConstructionDesignStore(runtime.blobs());
            // Writing first renames the design to the requested label.
            ConstructionDesignStore.Design design = store.rename(designId, requestedName);
            design = store.forWriting(design.id(), includeContents);
            output = ConstructionManufacturingService.inscribe(serverPlayer, design);
        } catch (Exception failure) {
            serverPlayer.m_213846_(Component.m_237113_(String.valueOf(failure.getMessage())));
            return false;
        }
        // The input is removed only after inscribing has succeeded.
        contents.m_7407_(0, 1);
        contents.m_6836_(1, output);
        persist();
        m_38946_();
        serverPlayer.m_20194_().m_6846_().m_11302_();
        return true;
    }

    public boolean m_6875_(Player player) { return player.m_6084_(); }

    public void m_6877_(Player player) {
        // Saves again on close so the slot contents stay stored.
        persist();
        super.m_6877_(player);
    }

    /**
     * Shift-click moves items from the menu slots to the player inventory, filling from its end.
     * From the inventory, only an empty blueprint moves, and only into the input. Any other stack
     * stays where it is.
     */
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        if (index < 2) {
            if (!m_38903_(stack, 2, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (emptyEcho(stack)) {
            if (!m_38903_(stack, 0, 1, false)) return ItemStack.f_41583_;
        } else {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        slot.m_142406_(player, stack);
        persist();
        // Returns the copy taken before the move, which is the usual quick-move contract.
        return before;
    }
}
