/*
 * Client-side controller for a cube menu session: it sends slot and page actions to the server and
 * applies the answers to the menu. At most one request is outstanding; step, activeSessionRequest
 * and revision gate which results and updates are accepted. Server projections replace the
 * equipped entry ids and the available icons and types, and catalogue packets replace the
 * catalogue; each bumps a generation counter that callers can poll for change. A timeout or a
 * rejection moves the view into recovery, which only clear leaves.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeCatalogue;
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
	 * IDLE means nothing is in flight and RECOVERY blocks all further actions; the other four each
	 * mark one request awaiting its result.
	 */
	private enum Step {
		IDLE, PAGE, EQUIP, CLEAR, TOGGLE, RECOVERY
	}

	private final NightCubeMenu menu;

	private Step step = Step.IDLE;

	private int revision;

	private long sentAt;

	private ItemStack incoming = ItemStack.f_41583_;

	private ItemStack outgoing = ItemStack.f_41583_;

	private Component message = Component.m_237119_();

	private int completedSlot = -1;

	private final UUID sessionId;

	private final boolean sessionMode;

	private long sessionRequestId;

	private long activeSessionRequest;

	private int sessionTargetPhysical = -1;

	private int sessionTargetVisual = -1;

	private int projectionGeneration;

	private int catalogueGeneration;

	private String[] projectedEntryIds = new String[0];

	private final Map<String, ItemStack> availableEntryIcons = new LinkedHashMap<>();

	private final Map<String, Integer> availableEntryTypes = new LinkedHashMap<>();

	private final Map<String, PacketNightCubeCatalogue.Entry> catalogue =
			new LinkedHashMap<>();

	/**
	 * Without a session id, sessionMode is false, so every action method and session packet
	 * handler returns early.
	 */
	public NightCubeMenuView(NightCubeMenu menu) {
		this(menu, null, menu.getPageRevision());
	}

	public NightCubeMenuView(NightCubeMenu menu, UUID sessionId, int revision) {
		this.menu = menu;
		this.sessionId = sessionId;
		this.sessionMode = sessionId != null;
		this.revision = revision;
	}

	public NightCubeMenu menu() {
		return this.menu;
	}

	public boolean busy() {
		return this.step != Step.IDLE && this.step != Step.RECOVERY;
	}

	public boolean recovery() {
		return this.step == Step.RECOVERY;
	}

	public boolean hasCarried() {
		return !this.menu.m_142621_().m_41619_();
	}

	public Component message() {
		return this.message;
	}

	/**
	 * Results are ignored if they belong to another session, answer an older request id, or arrive
	 * when nothing is in flight, such as after tick has already moved to recovery.
	 */
	public void receiveSessionResult(PacketNightCubeSessionResult result) {
		if (!this.sessionMode || !this.sessionId.equals(result.sessionId())
				|| result.requestId() != this.activeSessionRequest || !busy()) {
			return;
		}
		// Menu contents are only overwritten by a result that is not older than the revision sent
		// and that carries contents.
		if (result.revision() >= this.revision && result.contents() != null
				&& result.contents().length > 0) {
			applySessionProjection(result);
			receiveSessionProjection(result.equippedEntries(), result.availableEntries(),
					result.availableIcons(), result.availableTypes());
		}
		if (!result.success()) {
			this.step = Step.RECOVERY;
			this.message = Component.m_237113_("操作被服务端拒绝，请关闭并重开立方");
		} else {
			// Only EQUIP and CLEAR report a completed slot; TOGGLE and PAGE finish without one.
			if (result.revision() >= this.revision && (this.step == Step.EQUIP
					|| this.step == Step.CLEAR)) {
				this.completedSlot = this.sessionTargetVisual;
			}
			this.revision = Math.max(this.revision, result.revision());
			this.step = Step.IDLE;
			this.message = result.messageId() == 0 ? Component.m_237113_("配装已确认")
					: Component.m_237113_("操作已完成");
		}
		// These resets run on success and on rejection alike, so the next request starts with no
		// target.
		this.incoming = ItemStack.f_41583_;
		this.outgoing = ItemStack.f_41583_;
		this.sessionTargetPhysical = -1;
		this.sessionTargetVisual = -1;
	}

	/**
	 * Unsolicited updates must carry a strictly newer revision, and they are ignored once in
	 * recovery.
	 */
	public void receiveSessionUpdate(PacketNightCubeSessionResult state) {
		if (!this.sessionMode || !this.sessionId.equals(state.sessionId())
				|| state.revision() <= this.revision || recovery()) {
			return;
		}
		// The menu's slot count is fixed, so a projection of a different size cannot be applied
		// and the view switches to recovery.
		if (state.contents().length != this.menu.getFunctionalSlotCount()) {
			this.step = Step.RECOVERY;
			this.message = Component.m_237113_("立方容量已改变，请关闭并重开立方");
			return;
		}
		applySessionProjection(state);
		receiveSessionProjection(state.equippedEntries(), state.availableEntries(),
				state.availableIcons(), state.availableTypes());
		this.revision = state.revision();
	}

	/**
	 * Rebuilds the menu's snapshot tag from the result. Only the first min(slot count, contents
	 * length) slots are written, a null content becomes an empty stack, and any slots beyond the
	 * contents keep their old stacks.
	 */
	private void applySessionProjection(PacketNightCubeSessionResult result) {
		CompoundTag root = new CompoundTag();
		root.m_128405_("StoredCapacity", this.menu.getFunctionalSlotCount());
		root.m_128385_("UnlockedSlots", result.permanent());
		root.m_128385_("Effective", result.effective());
		root.m_128405_("Page", result.page());
		root.m_128405_("PageRevision", result.revision());
		root.m_128379_("PermanentlyFull", result.permanentlyFull());
		this.menu.applySnapshot(this.menu.f_38840_, root);
		ItemStack[] contents = result.contents();
		if (contents != null) {
			int limit = Math.min(this.menu.getFunctionalSlotCount(), contents.length);
			for (int index = 0; index < limit; index++) {
				ItemStack source = contents[index];
				this.menu.getHandler().setStackInSlot(index,
						source == null ? ItemStack.f_41583_ : source.m_41777_());
			}
		}
	}

	/**
	 * Only codes 4 to 8 map to a slot message; any other code leaves the current message
	 * unchanged.
	 */
	public void receiveMessage(int message) {
		String key = switch (message) {
			case 4 -> "nightcube.slot.duplicate";
			case 5 -> "nightcube.slot.type_mismatch";
			case 6 -> "nightcube.slot.require_cursed";
			case 7 -> "nightcube.slot.require_eldritch";
			case 8 -> "nightcube.slot.locked";
			default -> null;
		};
		if (key != null) {
			this.message = Component.m_237115_(key);
		}
	}

	/**
	 * An orbit is valid only below the menu's unlocked page count; otherwise -1.
	 */
	public int orbitPage(int orbit) {
		return orbit >= 0 && orbit < this.menu.getUnlockedPages() ? orbit : -1;
	}

	/**
	 * Three visual slots share an orbit, so visual slot 7 is in orbit 2; with two unlocked pages
	 * that yields -1.
	 */
	public int physicalSlot(int visualSlot) {
		return orbitPage(visualSlot / 3) < 0
				? -1 : NightCubeOrbitLayout.physicalSlot(visualSlot);
	}

	public boolean unlocked(int visualSlot) {
		return this.menu.isSlotUnlocked(physicalSlot(visualSlot));
	}

	/**
	 * Looks up the entry id projected into the physical slot and returns its icon from the
	 * available entries, or an empty stack when any step finds nothing.
	 */
	public ItemStack stack(int visualSlot) {
		int physical = physicalSlot(visualSlot);
		String entryId = physical >= 0 && physical < this.projectedEntryIds.length
				? this.projectedEntryIds[physical] : null;
		return entryIcon(entryId);
	}

	public ItemStack physicalStack(int physical) {
		return ItemStack.f_41583_;
	}

	public int projectionGeneration() {
		return this.projectionGeneration;
	}

	/**
	 * The three available arrays are aligned by index. Blank ids are skipped, a missing icon
	 * becomes empty, a missing type becomes -1, and a repeated id keeps its last values.
	 */
	public void receiveSessionProjection(String[] equippedEntries, String[] availableIds,
			ItemStack[] availableIcons, int[] availableTypes) {
		this.projectedEntryIds = equippedEntries == null ? new String[0]
				: equippedEntries.clone();
		this.availableEntryIcons.clear();
		this.availableEntryTypes.clear();
		if (availableIds != null) {
			for (int index = 0; index < availableIds.length; index++) {
				String id = availableIds[index];
				if (id == null || id.isBlank()) {
					continue;
				}
				this.availableEntryIcons.put(id, availableIcons != null
						&& index < availableIcons.length && availableIcons[index] != null
						? availableIcons[index].m_41777_() : ItemStack.f_41583_);
				this.availableEntryTypes.put(id, availableTypes != null
						&& index < availableTypes.length ? availableTypes[index] : -1);
			}
		}
		this.projectionGeneration++;
	}

	public String entryId(int visualSlot) {
		int physical = physicalSlot(visualSlot);
		return physical >= 0 && physical < this.projectedEntryIds.length
				&& this.projectedEntryIds[physical] != null
				&& !this.projectedEntryIds[physical].isBlank()
				? this.projectedEntryIds[physical] : null;
	}

	public void receiveCatalogue(PacketNightCubeCatalogue packet) {
		if (!this.sessionMode || !this.sessionId.equals(packet.sessionId()) || recovery()) {
			return;
		}
		this.catalogue.clear();
		// A repeated id replaces the earlier entry but keeps its first position in the
		// LinkedHashMap order.
		for (PacketNightCubeCatalogue.Entry entry : packet.entries()) {
			this.catalogue.put(entry.id(), entry);
		}
		this.catalogueGeneration++;
		// Both counters rise because a new catalogue can change what projected slots display.
		this.projectionGeneration++;
	}

	public List<PacketNightCubeCatalogue.Entry> catalogueEntries() {
		return List.copyOf(this.catalogue.values());
	}

	public boolean hasCatalogueEntry(String id) {
		return id != null && this.catalogue.containsKey(id);
	}

	public int catalogueGeneration() {
		return this.catalogueGeneration;
	}

	public ItemStack entryIcon(String entryId) {
		ItemStack icon = entryId == null ? ItemStack.f_41583_ : this.availableEntryIcons.get(entryId);
		return icon == null ? ItemStack.f_41583_ : icon.m_41777_();
	}

	public int entryType(String entryId) {
		return entryId == null ? -1 : this.availableEntryTypes.getOrDefault(entryId, -1);
	}

	public boolean hasAvailableEntry(String entryId) {
		return entryId != null && this.availableEntryIcons.containsKey(entryId);
	}

	public java.util.List<String> availableEntryIds() {
		return java.util.List.copyOf(this.availableEntryIcons.keySet());
	}

	/**
	 * Returns false for every stack, whatever is passed in.
	 */
	public boolean owns(ItemStack stack) {
		return false;
	}

	/**
	 * Returns true only when a page request was sent; asking for the current page sends nothing.
	 */
	public boolean requestPage(int page) {
		if (!this.sessionMode || busy() || recovery() || hasCarried() || page == this.menu.getCurrentPage()) {
			return false;
		}

		this.step = Step.PAGE;
		sendSession(NightCubeSessionService.Action.PAGE, -1, -1, page, ItemStack.f_41583_, null);
		return true;
	}

	public void toggle(int visualSlot) {
		if (!this.sessionMode || busy() || recovery() || hasCarried()
				|| physicalSlot(visualSlot) / 3 != this.menu.getCurrentPage()
				|| !unlocked(visualSlot)) {
			return;
		}
		this.sessionTargetVisual = visualSlot;
		this.sessionTargetPhysical = physicalSlot(visualSlot);
		this.step = Step.TOGGLE;
		sendSession(NightCubeSessionService.Action.TOGGLE, this.sessionTargetPhysical, -1,
				this.menu.getCurrentPage(), ItemStack.f_41583_, null);
	}

	/**
	 * Clears an occupied slot rather than placing one: it needs an empty carried stack and nothing
	 * on the cursor, an unlocked slot on the current page, and a projected entry in that slot. It
	 * then sends CLEAR.
	 */
	public void equip(int visualSlot, ItemStack carried) {
		if (!this.sessionMode || !carried.m_41619_() || busy() || recovery()
				|| hasCarried()) {
			return;
		}
		int physical = physicalSlot(visualSlot);
		if (!unlocked(visualSlot)
				|| physical / 3 != this.menu.getCurrentPage()
				|| entryId(visualSlot) == null) {
			return;
		}
		this.sessionTargetVisual = visualSlot;
		this.sessionTargetPhysical = physical;
		this.step = Step.CLEAR;
		sendSession(NightCubeSessionService.Action.CLEAR, physical, -1,
				this.menu.getCurrentPage(), ItemStack.f_41583_, null);
	}

	/**
	 * The entry must be one of the available ids from the latest projection.
	 */
	public void equipEntry(int visualSlot, String entryId) {
		if (!this.sessionMode || entryId == null || entryId.isBlank()
				|| !hasAvailableEntry(entryId) || busy() || recovery() || hasCarried()) {
			return;
		}
		int physical = physicalSlot(visualSlot);
		if (!unlocked(visualSlot)
				|| physical / 3
				!= this.menu.getCurrentPage()) {
			return;
		}
		this.sessionTargetVisual = visualSlot;
		this.sessionTargetPhysical = physical;
		this.step = Step.EQUIP;
		sendSession(NightCubeSessionService.Action.EQUIP, physical, -1,
				this.menu.getCurrentPage(), ItemStack.f_41583_, entryId);
	}

	private void sendSession(NightCubeSessionService.Action action, int physicalSlot,
			int sourceSlot, int page, ItemStack expectedSource, String entryId) {
		// The id is pre-incremented, so the first request is 1 and the 0 set by clear never
		// matches a real result.
		this.activeSessionRequest = ++this.sessionRequestId;
		// The revision sent is the menu's current one, and it is the baseline that
		// receiveSessionResult compares the result against.
		this.revision = this.menu.getPageRevision();
		this.sentAt = System.nanoTime();
		this.message = Component.m_237113_("等待立方回应…");
		ModNetwork.INSTANCE.sendToServer(new PacketNightCubeSessionAction(this.sessionId,
				this.activeSessionRequest, this.revision, action, physicalSlot, sourceSlot,
				page, expectedSource, entryId));
	}

	public void tick() {
		// A request without an answer after five seconds puts the view into recovery.
		if (busy() && System.nanoTime() - this.sentAt > 5_000_000_000L) {
			this.step = Step.RECOVERY;
			this.message = Component.m_237113_("服务端响应超时，请关闭并重开立方");
		}
	}

	/**
	 * Read-once: the slot is handed out a single time, and later calls return -1 until another
	 * EQUIP or CLEAR succeeds.
	 */
	public int takeCompletedSlot() {
		int value = this.completedSlot;
		this.completedSlot = -1;
		return value;
	}

	/**
	 * Leaves the catalogue, revision, message and request counter as they are; because the counter
	 * keeps rising, a late result for a request abandoned here cannot match a new one.
	 */
	public void clear() {
		this.step = Step.IDLE;
		this.incoming = ItemStack.f_41583_;
		this.outgoing = ItemStack.f_41583_;
		this.completedSlot = -1;
		this.activeSessionRequest = 0L;
		this.sessionTargetPhysical = -1;
		this.sessionTargetVisual = -1;
		this.projectedEntryIds = new String[0];
		this.availableEntryIcons.clear();
		this.availableEntryTypes.clear();
	}
}
