/*
 * Backs the construction screen of a placed shaping staff at a block position, with one design
 * slot plus the player's 27 storage and 9 hotbar slots. On the server the constructor loads the
 * staff's design into the slot, and a container listener copies each later slot change back onto
 * the staff. Button clicks start choosing a location, begin manufacturing, or stop, cancel or
 * pause a pending job. The periodic broadcast packs lock state, phase, progress, costs and
 * messages into one NBT snapshot and sends it to the player at most once per 20 ticks. Resetting
 * lastSyncTick to -20 forces the next broadcast to send at once.
 */
package com.renvivel.goeticlegacy.common.prefab.menu;

import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveCategory;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveService;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionCarrierService;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionDesignStore;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionInventorySources;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionRecovery;
import com.renvivel.goeticlegacy.common.prefab.material.DesignCaptureService;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketConstructionSnapshot;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

public final class ConstructionMenu extends AbstractContainerMenu {
    public final BlockPos anchor;
    /**
     * Latest state built by the broadcast; on the client isLocked reads its Locked flag instead of
     * asking the server services.
     */
    public CompoundTag snapshot = new CompoundTag();
    /**
     * Client side: set by the screen's tab choice. The player's inventory slots are shown and
     * clickable only on the inventory tab; the build tab draws its own rows over that area.
     */
    public boolean inventoryVisible;
    private final Inventory inventory;
    private final PlacedShapingStaffBlockEntity staff;
    private final SimpleContainer designSlot = new SimpleContainer(1);
    /**
     * selectedDesign holds the ConstructionDesignId of the design last seen in the slot, so the
     * listener can tell a real design change from a re-set of the same one; error is sent with the
     * next snapshot, either as plain text or as a translation key.
     */
    private boolean locked; private String selectedDesign = ""; private int lastSyncTick = -20; private String error = "";

    /**
     * Client-side constructor: the anchor is read from the buffer that open writes.
     */
    public ConstructionMenu(int id, Inventory inventory, FriendlyByteBuf data) { this(id, inventory, data.m_130135_()); }
    public ConstructionMenu(int id, Inventory inventory, BlockPos anchor) {
        // staff stays null when the block entity at the anchor is not a placed shaping staff; the
        // validity check then fails on both sides, and the server setup below is skipped.
        super(ModMenus.CONSTRUCTION.get(), id); this.anchor = anchor; this.inventory = inventory; staff = inventory.f_35978_.m_9236_().m_7702_(anchor) instanceof PlacedShapingStaffBlockEntity be ? be : null;
        // Server only: the carried echo is moved into the design slot before the design is
        // projected and copied into the menu.
        if (!inventory.f_35978_.m_9236_().f_46443_ && staff != null) { staff.moveCarriedEchoToDesignSlot();
            if (inventory.f_35978_ instanceof ServerPlayer player) {
                // projectPhysical may hand back a different stack, which replaces the staff's
                // design; an IOException leaves the design as it was and keeps the message as the
                // error to show.
                try { staff.design = ConstructionCarrierService.projectPhysical(player, staff.design); staff.changed(); } catch (java.io.IOException waiting) { this.error = waiting.getMessage(); }
            }
            // The slot gets a copy, so the slot and the staff never hold the same stack instance;
            // selectedDesign is empty when the tag has no id.
            designSlot.m_6836_(0, staff.design.m_41777_()); selectedDesign = staff.design.m_41784_().m_128461_("ConstructionDesignId"); }
        // Runs after every change to the design slot, including the player's own clicks, and does
        // work only on the server with a staff present.
        designSlot.m_19164_(ignored -> { if (!inventory.f_35978_.m_9236_().f_46443_ && staff != null) {
                ItemStack next = designSlot.m_8020_(0);
                try {
                    ItemStack projected = ConstructionCarrierService.projectPhysical((ServerPlayer) inventory.f_35978_, next);
                    // When projection yields a different stack, that stack is put in the slot and
                    // this run stops; setting the slot fires the listener again, and that later
                    // run stores the projected stack on the staff.
                    if (projected != next) { designSlot.m_6836_(0, projected); return; }
                } catch (java.io.IOException waitingError) { this.error = waitingError.getMessage(); }
                // A different id, including the empty id of an emptied slot, clears the staff's
                // chosen target, so a location picked for one design is not kept for another.
                String nextId = next.m_41619_() ? "" : next.m_41784_().m_128461_("ConstructionDesignId"); if (!selectedDesign.equals(nextId)) { staff.targetSelected = false; } selectedDesign = nextId;
                // The staff keeps its own copy; the error is cleared and the sync timer reset so
                // the new design shows in the next broadcast.
                staff.design = next.m_41777_(); staff.changed(); error = ""; lastSyncTick = -20; } });
        // The design slot holds one item, accepts only the two blueprint item types, and refuses
        // both insert and removal while a manufacturing or capture is pending.
        m_38897_(new Slot(designSlot, 0, 38, 42) { public boolean m_5857_(ItemStack s) { return !isLocked() && (s.m_41720_() instanceof ConstructionBlueprintItem || s.m_41720_() instanceof PrefabBlueprintItem); } public boolean m_8010_(Player p) { return !isLocked(); } public int m_6641_() { return 1; } });
        // Menu slots 1–27 map to inventory indices 9–35, and slots 28–36 to hotbar indices 0–8;
        // each is active only while inventoryVisible is set.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, 9 + r * 9 + c, 13 + c * 18, 151 + r * 18) { public boolean m_6659_() { return inventoryVisible; } });
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c, 13 + c * 18, 209) { public boolean m_6659_() { return inventoryVisible; } });
    }
    /**
     * The anchor goes into the open buffer for the client constructor, while the server builds its
     * menu with the anchor directly.
     */
    public static void open(ServerPlayer player, BlockPos anchor) { NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, p) -> new ConstructionMenu(id, inventory, anchor), Component.m_237115_("gui.goeticlegacy.construction.title")), buffer -> buffer.m_130064_(anchor)); }
    /**
     * Any failure while reading the pending state counts as locked, so the design slot stays
     * frozen when the state cannot be read.
     */
    private boolean isLocked() {
        if (inventory.f_35978_.m_9236_().f_46443_) return snapshot.m_128471_("Locked");
        try { return ConstructionManufacturingService.pending((ServerPlayer) inventory.f_35978_, anchor) != null || DesignCaptureService.pending((ServerPlayer) inventory.f_35978_, anchor) != null; }
        catch (Exception unavailable) { return true; }
    }
    /**
     * The client only checks that the staff exists and is not removed. The server also requires
     * the same block entity still at the anchor, the player as its owner, a squared distance of at
     * most 64 (8 blocks) from the block centre, and the level's interaction check for the anchor.
     */
    @Override public boolean m_6875_(Player player) { if (player.m_9236_().f_46443_) return staff != null && !staff.m_58901_();
        return staff != null && !staff.m_58901_() && player.m_9236_().m_7702_(anchor) == staff && player.m_20148_().equals(staff.owner)
                && player.m_20275_(anchor.m_123341_() + 0.5, anchor.m_123342_() + 0.5, anchor.m_123343_() + 0.5) <= 64 && player.m_9236_().m_7966_(player, anchor); }
    /**
     * Button 3 acts on a pending job, button 0 starts choosing a location, and button 1 starts
     * manufacturing; the last two need nothing pending. Any other case returns false. Exceptions
     * become the error text, and every handled click forces a snapshot.
     */
    @Override public boolean m_6366_(Player player, int button) {
        if (!(player instanceof ServerPlayer sp) || !m_6875_(player)) return false;
        try { error = ""; CompoundTag pending = ConstructionManufacturingService.pending(sp, anchor);
            if (button == 3 && pending != null) {
                // A job still in checking is cancelled first; when that succeeds nothing else is
                // tried.
                if (ConstructionManufacturingService.cancelChecking(sp, pending.m_128342_("Id"))) { error = "gui.goeticlegacy.construction.cancelled"; lastSyncTick = -20; m_38946_(); return true; }
                // Otherwise the deployment operation is found by the key "construction/<pending
                // id>"; if none exists, the thrown message becomes the error shown.
                var operation = PrefabJobRuntime.active().operations().all().stream().filter(value -> value.operationKey().equals("construction/" + pending.m_128342_("Id"))).findFirst().orElseThrow(() -> new IllegalStateException("No active deployment; transaction needs review"));
                // In PREPARED or BASELINING the deployment is stopped; in later phases the pause
                // is toggled, so a running job pauses and a paused one resumes and clears the
                // message.
                if (operation.phase() == com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase.PREPARED || operation.phase() == com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase.BASELINING) { PrefabJobRuntime.active().stopDeployment(sp, operation.operationId()); error = "gui.goeticlegacy.construction.cancelled"; }
                else { boolean paused = !PrefabJobRuntime.active().isDeploymentPaused(operation.operationId()); PrefabJobRuntime.active().setDeploymentPaused(sp, operation.operationId(), paused); error = paused ? "gui.goeticlegacy.construction.paused" : ""; }
            } else if (button == 0 && pending == null) {
                if (BlueprintWritingMenu.emptyEcho(staff.design)) throw new IllegalStateException("Write a construction blueprint before choosing its location");
                PrefabInteractionSessionManager.beginConstruction(sp, staff);
                // The menu closes once the location session has begun.
                sp.m_6915_();
            }
            else if (button == 1 && pending == null) { if (!staff.targetSelected) throw new IllegalStateException("Choose a construction location first");
                // The returned transaction id is kept on the staff so that, once nothing is
                // pending, the broadcast can report how that transaction ended.
                staff.lastTransaction = ConstructionManufacturingService.begin(sp, anchor, staff.target, staff.design, staff.staff, staff.rotation, staff.mirror); staff.changed(); }
            else return false; } catch (Exception e) { error = e.getMessage() == null ? e.toString() : e.getMessage(); }
        // Also reached after a caught exception, so the error is sent right away and the click
        // still counts as handled.
        lastSyncTick = -20; m_38946_(); return true;
    }
    /**
     * Writes an archived record into an empty echo in the design slot. DESIGN records are loaded
     * directly; other categories are exported, decoded, imported into the design store and read
     * back. Preference flag 10 selects whether container contents are included, and the server
     * policy may reject that choice. The inscribed stack replaces the slot content, which fires
     * the slot listener.
     */
    public boolean writeArchivedBlueprint(ServerPlayer player, BlueprintArchiveCategory category, String recordId) {
        if (player.f_36096_ != this || !m_6875_(player) || isLocked() || !BlueprintWritingMenu.emptyEcho(designSlot.m_8020_(0))) return false;
        try { PrefabServerPolicy.requireDesignCapture(); var runtime = PrefabJobRuntime.active(); if (runtime == null) return false;
            ConstructionDesignStore store = new ConstructionDesignStore(runtime.blobs());
            ConstructionDesignStore.Design design = category == BlueprintArchiveCategory.DESIGN
                    ? BlueprintArchiveService.designForWriting(player, recordId)
                    : store.get(store.importDesign(com.renvivel.goeticlegacy.common.prefab.storage.PortableBlueprintFiles.decode(
                            BlueprintArchiveService.export(player, category, recordId).bytes())));
            boolean includeContents = com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences.flag(player, 10);
            PrefabServerPolicy.requireContainerContents(includeContents);
            ItemStack output = ConstructionManufacturingService.inscribe(player, store.forWriting(design.id(), includeContents));
            designSlot.m_6836_(0, output); m_38946_(); player.m_20194_().m_6846_().m_11302_(); return true;
        } catch (Exception failure) { error = failure.getMessage() == null ? failure.toString() : failure.getMessage(); lastSyncTick = -20; m_38946_(); return false; }
    }
    @Override public void m_38946_() { super.m_38946_();
        // Stops after the base broadcast on the client, or within 20 ticks of the last send: with
        // a send at tick 100, a call at tick 115 returns here and one at tick 120 sends.
        if (!(inventory.f_35978_ instanceof ServerPlayer player) || player.f_19797_ - lastSyncTick < 20) return; lastSyncTick = player.f_19797_; CompoundTag state = new CompoundTag(); state.m_128359_("Error", error);
        // A pending manufacturing is reconciled and then read again, since reconciling may end it;
        // a pending design capture also locks the menu.
        try { CompoundTag pending = ConstructionManufacturingService.pending(player, anchor); var pendingCapture = DesignCaptureService.pending(player, anchor); if (pending != null) { ConstructionManufacturingService.reconcile(player, pending); pending = ConstructionManufacturingService.pending(player, anchor); } locked = pending != null || pendingCapture != null; state.m_128379_("Locked", locked);
            // With nothing pending, the staff's last transaction is looked up: STOPPED_REVIEW
            // shows the stopped message, and CHECK_FAILED shows its stored error as Info.
            if (pending == null && staff != null && staff.lastTransaction != null) { var previous = new com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore(com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime.active().worldRoot()).load(staff.lastTransaction); if (previous != null && previous.m_128461_("Phase").equals("STOPPED_REVIEW")) state.m_128359_("Info", "gui.goeticlegacy.construction.stopped"); if (previous != null && previous.m_128461_("Phase").equals("CHECK_FAILED")) state.m_128359_("Info", previous.m_128461_("Error")); }
            if (staff != null) { state.m_128379_("TargetSelected", staff.targetSelected); state.m_128359_("Target", staff.target.m_123344_()); }
            // A SUBMITTED record has its phase resolved against the live deployment phase, or
            // against null when no operation exists.
            if (pending != null) { String phase = pending.m_128461_("Phase"); java.util.UUID pendingId = pending.m_128342_("Id"); var op = PrefabJobRuntime.active().operations().all().stream().filter(value -> value.operationKey().equals("construction/" + pendingId)).findFirst().orElse(null); if (phase.equals("SUBMITTED")) phase = ConstructionRecovery.reconcile(phase, op == null ? null : op.phase()); state.m_128359_("Phase", phase);
                // While checking, both stop and cancel are offered, and the pending record's error
                // replaces the menu's own.
                if (phase.equals("CHECKING")) { state.m_128379_("CanStop", true); state.m_128379_("CanCancel", true); state.m_128359_("Error", pending.m_128461_("Error")); }
                // Cancel is offered only in PREPARED and BASELINING, the same phases in which
                // button 3 stops the deployment instead of pausing it.
                if (op != null) { state.m_128359_("OperationPhase", op.phase().name()); state.m_128365_("Progress", PrefabJobRuntime.active().deploymentProgress(op.operationId())); state.m_128379_("CanStop", !op.phase().terminal() && op.phase() != com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase.COMMITTING && op.phase() != com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase.ROLLING_BACK); state.m_128379_("Paused", PrefabJobRuntime.active().isDeploymentPaused(op.operationId())); state.m_128379_("CanCancel", op.phase() == com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase.PREPARED || op.phase() == com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase.BASELINING); } }
            if (staff != null && staff.design.m_41720_() instanceof ConstructionBlueprintItem) { var design = ConstructionManufacturingService.design(staff.design); var manifest = new StructureBundleImporter(PrefabJobRuntime.active().blobs()).load(design.constructionManifest());
                // A non-blank DesignName tag on the item overrides the stored design name.
                String itemName = staff.design.m_41784_().m_128461_("DesignName"); state.m_128359_("Name", itemName.isBlank() ? design.name() : itemName); state.m_128359_("Size", manifest.size().m_123344_()); state.m_128379_("Supported", design.bill().valid()); if (!design.warnings().isEmpty()) { state.m_128405_("ResetDataCount", design.warnings().size()); state.m_128359_("Info", "gui.goeticlegacy.construction.additional_data_reset"); } state.m_128379_("IncludeContents", design.includesContents());
                // An unsupported bill replaces the Error text and adds per-category counts.
                if (!design.bill().valid()) { state.m_128359_("Error", "gui.goeticlegacy.construction.unsupported"); state.m_128405_("UnsupportedCount", design.bill().unsupported().size()); state.m_128365_("UnsupportedDetails", unsupportedDetails(design.bill().unsupported())); }
                // Bounds exist only once a target is chosen: the manifest size centred on the
                // target with the staff's rotation and mirror; otherwise null is passed to the
                // inspection.
                var bounds = staff.targetSelected ? StructureBounds.transformed(StructureTransform.centered(staff.target, staff.rotation, Rotation.NONE, staff.mirror, manifest.size())) : null;
                var plan = ConstructionInventorySources.inspect(player, anchor, bounds, design.bill());
                net.minecraft.nbt.ListTag costs = new net.minecraft.nbt.ListTag();
                // Available is needed minus missing: 64 needed with 10 missing gives 54, and an
                // item with nothing missing shows Available equal to Needed.
                for (var cost : design.bill().totals().entrySet()) { CompoundTag row = new CompoundTag(); row.m_128359_("Item", cost.getKey()); row.m_128405_("Needed", cost.getValue()); row.m_128405_("Available", cost.getValue() - plan.missing().getOrDefault(cost.getKey(), 0)); costs.add(row); }
                state.m_128365_("Costs", costs); state.m_128379_("Enough", plan.missing().isEmpty());
            } else if (staff != null && staff.design.m_41720_() instanceof PrefabBlueprintItem) { state.m_128359_("Name", PrefabBlueprintItem.getEffectiveDisplayName(staff.design)); if (!PrefabBlueprintItem.getTemplateName(staff.design).isBlank() && !"captured".equals(PrefabBlueprintItem.getSourceType(staff.design))) { String nameKey = PrefabTemplateManager.getInstance().getMeta(PrefabBlueprintItem.getTemplateName(staff.design)).langKey; if (nameKey == null || nameKey.isBlank()) nameKey = staff.design.m_41782_() ? staff.design.m_41783_().m_128461_("TemplateLangKey") : ""; if (!nameKey.isBlank()) state.m_128359_("NameKey", nameKey); } state.m_128359_("Size", PrefabBlueprintItem.getSizeX(staff.design) + ", " + PrefabBlueprintItem.getSizeY(staff.design) + ", " + PrefabBlueprintItem.getSizeZ(staff.design)); state.m_128379_("Supported", false); state.m_128359_("Info", BlueprintWritingMenu.emptyEcho(staff.design) ? "gui.goeticlegacy.construction.empty_echo" : "gui.goeticlegacy.construction.ordinary_echo"); } }
        catch (Exception failure) { state.m_128359_("Error", String.valueOf(failure.getMessage())); }
        // The snapshot is kept on the server as well and sent only to this menu's player, tagged
        // with the container id.
        snapshot = state; ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketConstructionSnapshot(f_38840_, state));
    }
    /**
     * Each problem text goes to the first category whose phrase it contains, and to material when
     * none match. The linked map keeps categories in first-seen order, so ["fluid requires a",
     * "x", "fluid requires b"] yields fluid 2, then material 1.
     */
    private static net.minecraft.nbt.ListTag unsupportedDetails(java.util.List<String> problems) {
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>(); for (String problem : problems) { String category = problem.contains("fluid requires") ? "fluid" : problem.contains("no safe block-entity") ? "block_entity" : problem.contains("displayed item") ? "display_item" : problem.contains("no material cost") ? "empty" : "material"; counts.merge(category, 1, Integer::sum); }
        net.minecraft.nbt.ListTag result = new net.minecraft.nbt.ListTag(); counts.forEach((categoryName, count) -> { CompoundTag row = new CompoundTag(); row.m_128359_("Category", categoryName); row.m_128405_("Count", count); result.add(row); }); return result;
    }
    /**
     * Out-of-range indices, empty slots and slots the player may not take from move nothing.
     */
    @Override public ItemStack m_7648_(Player player, int index) { if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_; Slot slot = f_38839_.get(index); if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
        // From the design slot the stack goes to slots 1 onward, filled from the end. From any
        // other slot it goes only into the design slot, and only when that slot accepts it (right
        // item type, not locked).
        ItemStack stack = slot.m_7993_(), before = stack.m_41777_(); if (index == 0) { if (!m_38903_(stack, 1, f_38839_.size(), true)) return ItemStack.f_41583_; }
        else if (!f_38839_.get(0).m_5857_(stack) || !m_38903_(stack, 0, 1, false)) return ItemStack.f_41583_;
        // Returns a copy of the stack as it was before the move.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_(); slot.m_142406_(player, stack); return before; }
}
