/*
 * Client-side request tracker for the night cube screen in session mode. Each page, toggle, clear
 * or equip action goes to the server as one PacketNightCubeSessionAction, and the view stays busy
 * until one of three things happens: a PacketNightCubeSessionResult with the matching session and
 * request id arrives, tick() times the request out, or clear() resets it. Results and
 * server-pushed updates write state into the menu through a rebuilt snapshot and per-slot stacks.
 * They also replace the projected entry ids, icons and types that stack(), entryId() and
 * entryType() read. Revision comparisons drop packets that are older than what the view knows, and
 * a rejection, timeout or capacity change parks the view in RECOVERY, where every request is
 * refused until clear().
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionAction;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class NightCubeMenuView {
    /**
     * IDLE accepts new requests, PAGE, EQUIP, CLEAR and TOGGLE each mean one request is in flight,
     * and RECOVERY refuses every request.
     */
    private enum Step { IDLE, PAGE, EQUIP, CLEAR, TOGGLE, RECOVERY }

    private final NightCubeMenu menu;
    private Step step = Step.IDLE;
    /**
     * Page revision the view trusts: sendSession resets it from the menu, results only raise it,
     * and updates must exceed it.
     */
    private int revision;
    /**
     * System.nanoTime() stamp of the last send, checked by tick() for the five-second limit.
     */
    private long sentAt;
    private ItemStack incoming = ItemStack.f_41583_;
    private ItemStack outgoing = ItemStack.f_41583_;
    private Component message = Component.m_237119_();
    /**
     * Visual slot of the last confirmed EQUIP or CLEAR, or -1; handed out once through
     * takeCompletedSlot().
     */
    private int completedSlot = -1;
    private final UUID sessionId;
    /**
     * Only a view built with a non-null session id sends or accepts session packets; the
     * one-argument constructor yields a view that refuses every request.
     */
    private final boolean sessionMode;
    /**
     * Counts sends, so the first request id is 1; activeSessionRequest holds the id a result must
     * carry and is 0 after clear(), which matches no sent id.
     */
    private long sessionRequestId;
    private long activeSessionRequest;
    /**
     * Physical and visual slot of the pending TOGGLE, CLEAR or EQUIP, or -1 when none is pending.
     */
    private int sessionTargetPhysical = -1;
    private int sessionTargetVisual = -1;
    /**
     * Incremented on every projection so callers can notice that entry data changed.
     */
    private int projectionGeneration;
    /**
     * Equipped entry ids indexed by physical slot, as last projected from the server.
     */
    private String[] projectedEntryIds = new String[0];
    /**
     * Icons and types of the server's available entries, keyed by id in arrival order; the icon
     * map's keys also decide what equipEntry accepts.
     */
    private final Map<String, ItemStack> availableEntryIcons = new LinkedHashMap<>();
    private final Map<String, Integer> availableEntryTypes = new LinkedHashMap<>();

    public NightCubeMenuView(NightCubeMenu menu) {
        this(menu, null, menu.getPageRevision());
    }

    public NightCubeMenuView(NightCubeMenu menu, UUID sessionId, int revision) {
        this.menu = menu;
        this.sessionId = sessionId;
        this.sessionMode = sessionId != null;
        this.revision = revision;
    }

    public NightCubeMenu menu() { return menu; }

    public boolean busy() { return step != Step.IDLE && step != Step.RECOVERY; }

    public boolean recovery() { return step == Step.RECOVERY; }

    public boolean hasCarried() { return !menu.m_142621_().m_41619_(); }

    public Component message() { return message; }

    /**
     * A result counts only if it is for this session and for the request still in flight while
     * busy; after a timeout the view is in RECOVERY, not busy, so a late reply is dropped.
     */
    public void receiveSessionResult(PacketNightCubeSessionResult result) {
        if (!sessionMode || !sessionId.equals(result.sessionId())
                || result.requestId() != activeSessionRequest || !busy()) return;
        // Server state is applied only if it is not older than the revision recorded at send time
        // and carries contents, so even a rejection with contents refreshes the view before
        // RECOVERY.
        if (result.revision() >= revision && result.contents() != null && result.contents().length > 0) {
            applySessionProjection(result);
            receiveSessionProjection(result.equippedEntries(), result.availableEntries(),
                    result.availableIcons(), result.availableTypes());
        }
        if (result.success()) {
            if (result.revision() >= revision
                    && (step == Step.EQUIP || step == Step.CLEAR)) {
                completedSlot = sessionTargetVisual;
            }
            // Math.max keeps the revision from going backward if the server answers with an older
            // one.
            revision = Math.max(revision, result.revision());
            step = Step.IDLE;
            message = result.messageId() == 0 ? Component.m_237113_("配装已确认")
                    : Component.m_237113_("操作已完成");
        } else {
            step = Step.RECOVERY;
            message = Component.m_237113_("操作被服务端拒绝，请关闭并重开立方");
        }
        // Pending targets are dropped whatever the outcome.
        incoming = ItemStack.f_41583_;
        outgoing = ItemStack.f_41583_;
        sessionTargetPhysical = -1;
        sessionTargetVisual = -1;
    }

    /**
     * Applies server-initiated state whether or not a request is pending; the revision must be
     * strictly newer, so an update equal to an already applied result is skipped, and nothing is
     * applied in RECOVERY.
     */
    public void receiveSessionUpdate(PacketNightCubeSessionResult state) {
        if (!sessionMode || !sessionId.equals(state.sessionId()) || state.revision() <= revision || recovery()) return;
        // A content length that differs from the menu's functional slot count means capacity
        // changed, so the view stops rather than applying mismatched slots.
        if (state.contents().length != menu.getFunctionalSlotCount()) {
            step = Step.RECOVERY;
            message = Component.m_237113_("立方容量已改变，请关闭并重开立方");
            return;
        }
        applySessionProjection(state);
        receiveSessionProjection(state.equippedEntries(), state.availableEntries(),
                state.availableIcons(), state.availableTypes());
        revision = state.revision();
    }

    /**
     * Rebuilds the menu's synced fields as a CompoundTag for menu.applySnapshot with
     * menu.f_38840_, then writes each slot into the handler; StoredCapacity comes from the menu
     * itself, not from the packet.
     */
    private void applySessionProjection(PacketNightCubeSessionResult result) {
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128405_("StoredCapacity", menu.getFunctionalSlotCount());
        snapshot.m_128385_("UnlockedSlots", result.permanent());
        snapshot.m_128385_("Effective", result.effective());
        snapshot.m_128405_("Page", result.page());
        snapshot.m_128405_("PageRevision", result.revision());
        snapshot.m_128379_("PermanentlyFull", result.permanentlyFull());
        menu.applySnapshot(menu.f_38840_, snapshot);
        ItemStack[] contents = result.contents();
        if (contents != null) {
            // Only the overlap of menu slots and packet entries is written: extra packet entries
            // are ignored, later slots keep their stacks, and null entries become f_41583_.
            int count = Math.min(menu.getFunctionalSlotCount(), contents.length);
            for (int slot = 0; slot < count; slot++) {
                ItemStack stack = contents[slot];
                menu.getHandler().setStackInSlot(slot,
                        stack == null ? ItemStack.f_41583_ : stack.m_41777_());
            }
        }
    }

    /**
     * Server message ids 4 to 8 map to translation keys; any other id leaves the current message
     * as it is.
     */
    public void receiveMessage(int messageId) {
        String key = switch (messageId) {
            case 4 -> "nightcube.slot.duplicate";
            case 5 -> "nightcube.slot.type_mismatch";
            case 6 -> "nightcube.slot.require_cursed";
            case 7 -> "nightcube.slot.require_eldritch";
            case 8 -> "nightcube.slot.locked";
            default -> null;
        };
        if (key != null) message = Component.m_237115_(key);
    }

    /**
     * Returns the orbit itself when it is an unlocked page, else -1; with 2 unlocked pages, orbit
     * 1 gives 1 and orbit 2 gives -1.
     */
    public int orbitPage(int orbit) {
        int pages = menu.getUnlockedPages();
        return orbit >= 0 && orbit < pages ? orbit : -1;
    }

    /**
     * Visual slot v lies on orbit v / 3, and locked orbits give -1; for example, with 2 pages
     * unlocked, visual 3 is on orbit 1 and maps to physical 5.
     */
    public int physicalSlot(int visualSlot) {
        if (orbitPage(visualSlot / 3) < 0) return -1;
        return NightCubeOrbitLayout.physicalSlot(visualSlot);
    }

    public boolean unlocked(int visualSlot) {
        return menu.isSlotUnlocked(physicalSlot(visualSlot));
    }

    /**
     * The slot shows the icon of its projected equipped entry, so an unknown or missing id gives
     * f_41583_.
     */
    public ItemStack stack(int visualSlot) {
        int physical = physicalSlot(visualSlot);
        String id = physical >= 0 && physical < projectedEntryIds.length ? projectedEntryIds[physical] : null;
        return entryIcon(id);
    }

    public ItemStack physicalStack(int physical) { return ItemStack.f_41583_; }

    public int projectionGeneration() { return projectionGeneration; }

    /**
     * Replaces the whole projection: the equipped ids are cloned, null or blank available ids are
     * skipped, and a missing icon or type falls back to f_41583_ or -1. A repeated id keeps its
     * first position but takes the last icon and type.
     */
    public void receiveSessionProjection(String[] equipped, String[] available, ItemStack[] icons, int[] types) {
        projectedEntryIds = equipped == null ? new String[0] : equipped.clone();
        availableEntryIcons.clear();
        availableEntryTypes.clear();
        if (available != null) {
            for (int index = 0; index < available.length; index++) {
                String id = available[index];
                if (id == null || id.isBlank()) continue;
                availableEntryIcons.put(id, icons == null || index >= icons.length || icons[index] == null
                        ? ItemStack.f_41583_ : icons[index].m_41777_());
                availableEntryTypes.put(id, types == null || index >= types.length ? -1 : types[index]);
            }
        }
        projectionGeneration++;
    }

    /**
     * Null for out-of-range, null or blank entries, so callers test only for null.
     */
    public String entryId(int visualSlot) {
        int physical = physicalSlot(visualSlot);
        return physical >= 0 && physical < projectedEntryIds.length
                && projectedEntryIds[physical] != null && !projectedEntryIds[physical].isBlank()
                ? projectedEntryIds[physical] : null;
    }

    /**
     * Null and unknown ids both give f_41583_.
     */
    public ItemStack entryIcon(String entryId) {
        ItemStack stored = entryId == null ? ItemStack.f_41583_ : availableEntryIcons.get(entryId);
        return stored == null ? ItemStack.f_41583_ : stored.m_41777_();
    }

    public int entryType(String entryId) {
        return entryId == null ? -1 : availableEntryTypes.getOrDefault(entryId, -1);
    }

    public boolean hasAvailableEntry(String entryId) {
        return entryId != null && availableEntryIcons.containsKey(entryId);
    }

    /**
     * Immutable list of available ids in the order the server sent them.
     */
    public List<String> availableEntryIds() { return List.copyOf(availableEntryIcons.keySet()); }

    public boolean owns(ItemStack stack) { return false; }

    /**
     * Refused outside session mode, while a request is pending or in RECOVERY, while the cursor
     * holds a stack, or for the page already shown; returns whether a request was sent.
     */
    public boolean requestPage(int page) {
        if (!sessionMode || busy() || recovery() || hasCarried() || page == menu.getCurrentPage()) {
            return false;
        }
        step = Step.PAGE;
        sendSession(NightCubeSessionService.Action.PAGE, -1, -1, page, ItemStack.f_41583_, null);
        return true;
    }

    public void toggle(int visualSlot) {
        if (!sessionMode || busy() || recovery() || hasCarried()) return;
        // Only slots on the current page act: visual 3 maps to physical 5, and 5 / 3 = 1, so it
        // works only while page 1 is current.
        if (physicalSlot(visualSlot) / 3 != menu.getCurrentPage() || !unlocked(visualSlot)) return;
        sessionTargetVisual = visualSlot;
        sessionTargetPhysical = physicalSlot(visualSlot);
        step = Step.TOGGLE;
        sendSession(NightCubeSessionService.Action.TOGGLE, sessionTargetPhysical, -1,
                menu.getCurrentPage(), ItemStack.f_41583_, null);
    }

    /**
     * Sends CLEAR for an occupied slot; carried must pass m_41619_, the same test hasCarried
     * negates on the cursor stack.
     */
    public void equip(int visualSlot, ItemStack carried) {
        if (!sessionMode || !carried.m_41619_() || busy() || recovery() || hasCarried()) return;
        int physical = physicalSlot(visualSlot);
        if (!unlocked(visualSlot) || physical / 3 != menu.getCurrentPage()
                || entryId(visualSlot) == null) return;
        sessionTargetVisual = visualSlot;
        sessionTargetPhysical = physical;
        step = Step.CLEAR;
        sendSession(NightCubeSessionService.Action.CLEAR, physical, -1, menu.getCurrentPage(),
                ItemStack.f_41583_, null);
    }

    /**
     * The entry must be one the server listed as available; the target slot may be empty or
     * occupied.
     */
    public void equipEntry(int visualSlot, String entryId) {
        if (!sessionMode || entryId == null || entryId.isBlank() || !hasAvailableEntry(entryId)
                || busy() || recovery() || hasCarried()) return;
        int physical = physicalSlot(visualSlot);
        if (!unlocked(visualSlot) || physical / 3 != menu.getCurrentPage()) return;
        sessionTargetVisual = visualSlot;
        sessionTargetPhysical = physical;
        step = Step.EQUIP;
        sendSession(NightCubeSessionService.Action.EQUIP, physical, -1, menu.getCurrentPage(),
                ItemStack.f_41583_, entryId);
    }

    /**
     * Each send takes a fresh request id, so replies to earlier requests fail the id check. The
     * revision is refreshed from the menu and sent with the action, and sentAt restarts the
     * timeout.
     */
    private void sendSession(NightCubeSessionService.Action action, int slot, int source, int page,
            ItemStack expectedSource, String entryId) {
        activeSessionRequest = ++sessionRequestId;
        revision = menu.getPageRevision();
        sentAt = System.nanoTime();
        message = Component.m_237113_("等待立方回应…");
        ModNetwork.INSTANCE.sendToServer(new PacketNightCubeSessionAction(
                sessionId, activeSessionRequest, revision, action, slot, source, page,
                expectedSource, entryId));
    }

    public void tick() {
        // Give up on a pending request after five seconds without a reply.
        if (busy() && System.nanoTime() - sentAt > 5_000_000_000L) {
            // Leaving the busy steps also makes a late reply fail the busy check in
            // receiveSessionResult.
            step = Step.RECOVERY;
            message = Component.m_237113_("服务端响应超时，请关闭并重开立方");
        }
    }

    /**
     * Hands the slot out once and resets it to -1, so one confirmation is consumed by a single
     * caller.
     */
    public int takeCompletedSlot() {
        int slot = completedSlot;
        completedSlot = -1;
        return slot;
    }

    /**
     * Returns to IDLE and drops pending and projected data; revision, message, sessionRequestId
     * and projectionGeneration are kept.
     */
    public void clear() {
        step = Step.IDLE;
        incoming = ItemStack.f_41583_;
        outgoing = ItemStack.f_41583_;
        completedSlot = -1;
        activeSessionRequest = 0;
        sessionTargetPhysical = -1;
        sessionTargetVisual = -1;
        projectedEntryIds = new String[0];
        availableEntryIcons.clear();
        availableEntryTypes.clear();
    }
}
