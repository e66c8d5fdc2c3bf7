/*
 * Keeps one server-side editing session per player for an open night cube screen and keeps the
 * cube's handler, the client and the entry catalogue in step. open checks the stack, replaces any
 * earlier session, reconciles contents, then sends the open packet and the catalogue. tick
 * compares cached capacity, NBT fingerprint, effective slots and progress and definition
 * revisions, and on any difference reconciles and pushes an update. action filters requests by
 * session id, request order, fingerprint and revision, dispatches PAGE, EQUIP, CLEAR or TOGGLE,
 * and saves and reconciles on success. Every reply is a snapshot of the handler, which also
 * refreshes the cached values that tick compares.
 */
package com.renvivel.goeticlegacy.common.nightcube.session;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeRetirement;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryDefinition;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryRegistry;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeProgress;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeCatalogue;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionOpen;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionResult;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;

public final class NightCubeSessionService {

    public enum Action {
        PAGE,
        EQUIP,
        CLEAR,
        TOGGLE
    }

    /**
     * Weak keys let an entry go once nothing else holds the player; put replaces, so a player has
     * at most one session.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    private NightCubeSessionService() {}

    public static void open(ServerPlayer player, ItemStack cube, boolean curio, int slot) {
        if (!(cube.m_41720_() instanceof NightCubeItem)) return;
        NightCubeRetirement.prepare(player, cube);
        // Closing first saves the earlier session's handler into its own cube before the new
        // session takes the map slot.
        close(player, "replaced");
        var handler = NightCubeItem.getHandler(cube);
        handler.refreshUnlocks(player);
        var session = new Session(UUID.randomUUID(), player, cube, curio, slot, 0, 0, 0, null, stateFingerprint(cube));
        SESSIONS.put(player, session);
        // Reconcile contents right away on open.
        reconcile(session, handler);
        // Reconciling can move the cube or replace or remove the session, so the open packet goes
        // only to the session that is still mapped and valid.
        if (SESSIONS.get(player) != session || !session.isValid()) return;
        sendOpen(session);
    }

    public static void close(ServerPlayer player, String reason) {
        var session = SESSIONS.remove(player);
        // Writes the handler back into the cube stack; with no session this does nothing.
        if (session != null) NightCubeItem.saveHandler(session.cube, NightCubeItem.getHandler(session.cube));
    }

    public static void close(ServerPlayer player, UUID sessionId, String reason) {
        var session = SESSIONS.get(player);
        // A close carrying an older session id is ignored, so it cannot end a session opened after
        // it.
        if (session == null || !session.id.equals(sessionId)) return;
        close(player, reason);
    }

    public static void clearAll() {
        for (var session : SESSIONS.values())
            NightCubeItem.saveHandler(session.cube, NightCubeItem.getHandler(session.cube));
        SESSIONS.clear();
    }

    public static void closeForServer(MinecraftServer server, String reason) {
        // Iterates a copy because close removes entries from the map during the loop; only players
        // whose f_8924_ is this server are closed.
        for (var player : new ArrayList<>(SESSIONS.keySet()))
            if (player.f_8924_ == server) close(player, reason);
    }

    public static void tick(ServerPlayer player) {
        var session = SESSIONS.get(player);
        if (session == null) return;
        if (!session.isValid()) {
            close(player, "invalid");
            return;
        }
        var handler = resolve(session);
        // Any mismatch against the values cached by the last snapshot, or a pending
        // needsReconcile, leads on to reconcile and an update.
        if (!session.needsReconcile
            && session.capacity == handler.getFunctionalSlotCount()
            && session.stateFingerprint == stateFingerprint(session.cube)
            && Arrays.equals(session.effective, handler.getUnlockedSlotsArray())
            && session.progressRevision == NightCubeProgress.revision(player.getPersistentData())
            && session.definitionRevision == NightCubeEntryRegistry.get(player.f_8924_).revision()) return;
        reconcile(session, handler);
        if (SESSIONS.get(player) != session || !session.isValid()) return;
        // Bumping the revision makes client actions still in flight with the old expectedRevision
        // fail with 8.
        session.revision++;
        PacketNightCubeSessionUpdate.send(player, new PacketNightCubeSessionUpdate(snapshot(session)));
    }

    public static void action(ServerPlayer player, UUID sessionId, long requestId,
            int expectedRevision, Action action, int slot, int sourceSlot, int value,
            ItemStack expected, String entryId) {
        var session = SESSIONS.get(player);
        if (session == null || !session.id.equals(sessionId) || !session.isValid()) {
            // Unknown, mismatched or invalid sessions get a failure with error 8 that echoes the
            // client's id and expectedRevision, since no session state exists to report.
            PacketNightCubeSessionResult.send(player, sessionId, requestId, false,
                expectedRevision, 0, 0, new int[0], new int[0],
                8, false, new ItemStack[0], new String[0],
                new String[0], new ItemStack[0], new int[0]);
            return;
        }
        // Request ids must rise. With lastRequestId 5, a repeated 5 resends the cached result, 3
        // gets error 9 with the current revision, and 6 goes through.
        if (requestId <= session.lastRequestId) {
            if (requestId == session.lastRequestId && session.lastResult != null)
                PacketNightCubeSessionResult.send(player, session.lastResult);
            else PacketNightCubeSessionResult.send(player, session.id, requestId, false,
                session.revision, session.page, 0, new int[0], new int[0],
                9, false, new ItemStack[0], new String[0],
                new String[0], new ItemStack[0], new int[0]);
            return;
        }
        // Recorded before the checks below, so a rejected request still uses up its id.
        session.lastRequestId = requestId;
        var handler = NightCubeItem.getHandler(session.cube);
        // The cube's NBT changed outside this session since the last snapshot; the new fingerprint
        // is taken and the request rejected so the client resyncs.
        if (stateFingerprint(session.cube) != session.stateFingerprint) {
            session.revision++;
            session.stateFingerprint = stateFingerprint(session.cube);
            sendResult(session, requestId, false, 8);
            return;
        }
        if (expectedRevision != session.revision) {
            sendResult(session, requestId, false, 8);
            return;
        }
        handler.refreshUnlocks(player);

        // Any request whose sourceSlot is not -1, or whose expected is null or a stack for which
        // m_41619_ is false, is rejected with 5 before dispatch.
        int error = sourceSlot != -1 || expected == null || !expected.m_41619_()
            ? 5
            : switch (action) {
                case PAGE -> changePage(session, handler, value);
                case EQUIP -> equip(session, handler, slot, sourceSlot, expected, entryId);
                case CLEAR -> clear(session, handler, slot);
                case TOGGLE -> toggle(session, handler, slot);
            };

        if (error == 0) {
            NightCubeItem.saveHandler(session.cube, handler);
            if (SESSIONS.get(player) != session || !session.isValid()) return;
            // Normalize the freshly happened action immediately. The success packet then carries
            // the final effective slots and page.
            reconcile(session, resolve(session));
            // Revision and fingerprint are refreshed after our own write so the next request does
            // not see it as an outside change.
            session.revision++;
            session.stateFingerprint = stateFingerprint(session.cube);
        }
        // saveHandler and reconcile may end or invalidate the session, so a stale session sends no
        // result.
        if (SESSIONS.get(player) != session || !session.isValid()) return;
        sendResult(session, requestId, error == 0, error);
    }

    private static int changePage(Session session, NightCubeItemHandler handler, int value) {
        // Pages run from 0 to getUnlockedPages minus one; anything else fails with 8.
        if (value < 0 || value >= handler.getUnlockedPages())
            return 8;
        if (session.page != value) session.page = value;
        return 0;
    }

    private static int equip(Session session, NightCubeItemHandler handler, int slot,
            int sourceSlot, ItemStack expected, String entryId) {
        if (sourceSlot != -1 || expected == null || !expected.m_41619_() || entryId == null || entryId.isBlank())
            return 5;
        if (!validTarget(handler, slot)) return 8;
        return equipVirtual(session, handler, slot, entryId);
    }

    private static int equipVirtual(Session session, NightCubeItemHandler handler,
            int slot, String entryId) {
        // Overlong ids are refused before parsing.
        if (entryId.length() > 256) return 5;
        var key = ResourceLocation.m_135820_(entryId);
        if (key == null) return 5;
        // The canonical string of the key is stored, so the duplicate scan and the saved loadout
        // use one spelling.
        entryId = key.toString();
        var definition = NightCubeEntryRegistry.get(session.player.f_8924_)
            .entries().get(key);
        // Unknown entries, or entries whose slot type does not fit this slot's position, fail with
        // 5; locked entries fail with 8.
        if (definition == null || !typeMatches(slot, definition.content().getSlotType()))
            return 5;
        if (!isEntryUnlocked(session.player, definition.content()))
            return 8;
        // An entry may sit in only one functional slot, giving 4 when it is found elsewhere;
        // equipping it again into its own slot is allowed.
        for (int i = 0; i < handler.getFunctionalSlotCount(); i++) {
            var equipped = handler.getEntryId(i);
            if (i != slot && entryId.equals(equipped)) return 4;
        }
        handler.setEntryLoadout(slot, entryId, false);
        return 0;
    }

    private static int clear(Session session, NightCubeItemHandler handler, int slot) {
        if (!validTarget(handler, slot)) return 8;
        // Clearing a slot with no entry id fails with 8.
        if (handler.getEntryId(slot) == null) return 8;
        handler.clearEntryLoadout(slot);
        return 0;
    }

    private static int toggle(Session session, NightCubeItemHandler handler, int slot) {
        if (!validTarget(handler, slot)) return 8;
        if (handler.getEntryId(slot) == null) return 8;
        // The stored id is parsed and looked up again, so an entry whose definition has gone or no
        // longer fits the slot gives 5.
        var id = ResourceLocation.m_135820_(handler.getEntryId(slot));
        var definition = id == null ? null :
            NightCubeEntryRegistry.get(session.player.f_8924_).entries().get(id);
        if (definition == null || !typeMatches(slot, definition.content().getSlotType()))
            return 5;
        if (!isEntryUnlocked(session.player, definition.content()))
            return 8;
        // Cycles the disabled value through NightCubeFeatureHelper using the first feature key, or
        // null when the content has no features.
        var features = definition.content().getFeatures();
        handler.setEntryDisabledFeature(slot, NightCubeFeatureHelper.nextDisabledValue(
            handler.getEntryDisabledFeature(slot), features.isEmpty() ? null : features.get(0).key()));
        return 0;
    }

    private static boolean validTarget(NightCubeItemHandler handler, int slot) {
        // A target must lie below the functional slot count and be unlocked.
        return slot >= 0 && slot < handler.getFunctionalSlotCount() && handler.isSlotUnlocked(slot);
    }

    private static boolean typeMatches(int slot, NightCubeTooltip.SlotType type) {
        // Slot types repeat every three slots. Slot 7 gives 7 % 3 = 1, so it takes only SCROLL
        // entries; negative slots give a negative remainder and fall to false.
        return switch (slot % 3) {
            case 0 -> type == NightCubeTooltip.SlotType.SPELLSTONE;
            case 1 -> type == NightCubeTooltip.SlotType.SCROLL;
            case 2 -> type == NightCubeTooltip.SlotType.BOOK;
            default -> false;
        };
    }

    private static boolean isEntryUnlocked(ServerPlayer player, INightCubeContent content) {
        return NightCubeEntryService.isUnlocked(player, content.getContentId());
    }

    private static void sendOpen(Session session) {
        final PacketNightCubeCatalogue catalogue;
        // The catalogue is built before anything is sent, so a failure here closes the session and
        // no open packet reaches the client.
        try {
            var seed = new ArrayList<PacketNightCubeCatalogue.Entry>();
            for (var definition : projectedDefinitions(session.player.f_8924_)) {
                var tooltip = definition.displayStack();
                if (tooltip.m_41619_()) continue;
                definition.projectTooltip(session.player, tooltip);
                // The type code reverses the enum order: ordinal 0 sends 2 and ordinal 2 sends 0.
                seed.add(new PacketNightCubeCatalogue.Entry(definition.id().toString(), tooltip,
                    2 - definition.content().getSlotType().ordinal()));
            }
            catalogue = new PacketNightCubeCatalogue(session.id, seed);
        } catch (IllegalArgumentException exception) {
            LoggerFactory.getLogger(NightCubeSessionService.class)
                .error("Cannot project NightCube catalogue", exception);
            session.player.m_5661_(
                Component.m_237115_("nightcube.catalogue.unavailable"), false);
            close(session.player, "catalogue_invalid");
            return;
        }
        var state = snapshot(session);
        PacketNightCubeSessionOpen.send(session.player, session.id, session.curio, session.slot,
            state.contents().length, state.effective(), state.permanent(), state.page(),
            state.revision(), state.permanentlyFull(), state.contents(), state.equippedEntries(),
            state.availableEntries(), state.availableIcons(), state.availableTypes());
        // The open packet goes first and the catalogue, tagged with the same session id, right
        // after it.
        PacketNightCubeCatalogue.send(session.player, catalogue);
    }

    private static void sendResult(Session session, long requestId, boolean success, int error) {
        // A failed request makes the next tick reconcile even when none of the cached values
        // changed.
        if (!success) session.needsReconcile = true;
        var state = snapshot(session);
        var result = new PacketNightCubeSessionResult(session.id, requestId, success, state.revision(),
            state.page(), error, state.effective(), state.permanent(),
            success ? 0 : error, state.permanentlyFull(),
            state.contents(), state.equippedEntries(), state.availableEntries(),
            state.availableIcons(), state.availableTypes());
        // Cached so a repeated request id can be answered with the same packet.
        session.lastResult = result;
        PacketNightCubeSessionResult.send(session.player, result);
    }

    private static NightCubeItemHandler resolve(Session session) {
        // Each call prepares the cube, fetches the handler from it again and refreshes unlocks, so
        // callers see the cube's current state.
        NightCubeRetirement.prepare(session.player, session.cube);
        var handler = NightCubeItem.getHandler(session.cube);
        handler.refreshUnlocks(session.player);
        return handler;
    }

    private static void reconcile(Session session, NightCubeItemHandler previous) {
        NightCubeItem.reconcileContents(session.player, session.cube, previous);
        NightCubeContentHandler.synchronizeContents(session.player);
        var current = resolve(session);
        // The flag stays set when reconciling changed the unlocked slots or the serialized
        // handler, so ticks keep reconciling until a pass changes nothing.
        session.needsReconcile = !Arrays.equals(previous.getUnlockedSlotsArray(),
            current.getUnlockedSlotsArray())
            || !previous.serializeNBT().equals(current.serializeNBT());
    }

    private static PacketNightCubeSessionResult snapshot(Session session) {
        var handler = resolve(session);
        // Clamps the page into range: with 3 unlocked pages, page 5 becomes 2; with 0 pages, min
        // gives -1 and max lifts it to 0.
        session.page = Math.max(0, Math.min(session.page, handler.getUnlockedPages() - 1));
        var equipped = equippedEntries(session, handler);
        var available = availableEntries(session, handler, equipped);
        // These cached values are the baseline that tick compares against on later ticks.
        session.effective = handler.getUnlockedSlotsArray();
        session.capacity = handler.getFunctionalSlotCount();
        session.stateFingerprint = stateFingerprint(session.cube);
        session.progressRevision = NightCubeProgress.revision(session.player.getPersistentData());
        session.definitionRevision = NightCubeEntryRegistry.get(session.player.f_8924_).revision();
        // Request id 0 and success true only fill the shape; sendResult copies out the fields it
        // needs.
        return new PacketNightCubeSessionResult(session.id, 0, true, session.revision,
            session.page, 0, session.effective,
            handler.getPermanentUnlocked().stream().toArray(), 0,
            handler.isFullyUnlocked(), snapshotContents(handler), equipped,
            available.ids(), available.icons(), available.types());
    }

    private static ItemStack[] snapshotContents(NightCubeItemHandler handler) {
        var contents = new ItemStack[handler.getFunctionalSlotCount()];
        // Each slot's stack goes through m_41777_ before it is put in the packet array.
        for (int i = 0; i < contents.length; i++)
            contents[i] = handler.getStackInSlot(i).m_41777_();
        return contents;
    }

    private static String[] equippedEntries(Session session, NightCubeItemHandler handler) {
        var result = new String[handler.getFunctionalSlotCount()];
        var seen = new HashSet<ResourceLocation>();
        var definitions = NightCubeEntryRegistry.get(session.player.f_8924_).entries();
        for (int slot = 0; slot < result.length; slot++) {
            var id = handler.getEntryId(slot);
            var key = id == null ? null : ResourceLocation.m_135820_(id);
            var definition = key == null ? null : definitions.get(key);
            // A slot reports its entry only when the definition exists, fits the slot type, is
            // unlocked, the slot's own stack passes m_41619_, and the key has not been reported
            // yet; otherwise "". seen.add comes last, so only slots that pass the other checks
            // claim a key.
            result[slot] = definition != null && typeMatches(slot, definition.content().getSlotType())
                && isEntryUnlocked(session.player, definition.content())
                && handler.getStackInSlot(slot).m_41619_()
                && seen.add(key) ? id : "";
        }
        return result;
    }

    private static EntryProjection availableEntries(Session session,
            NightCubeItemHandler handler, String[] equipped) {
        var ids = new ArrayList<String>(); var icons = new ArrayList<ItemStack>();
        var types = new ArrayList<Integer>();
        for (var definition : projectedDefinitions(session.player.f_8924_)) {
            // Locked entries and entries with an empty display stack are left out of the available
            // list.
            if (!NightCubeEntryService.isUnlocked(session.player, definition.id())) continue;
            var stack = definition.displayStack(); if (stack.m_41619_()) continue;
            ids.add(definition.id().toString());
            // Matching is by id string against equippedEntries, so the icon shows the disabled
            // feature of the slot that equips it, and only the first such slot counts.
            for (int slot = 0; slot < equipped.length; slot++) {
                if (definition.id().toString().equals(equipped[slot])) {
                    NightCubeFeatureHelper.setDisabled(stack, handler.getEntryDisabledFeature(slot));
                    break;
                }
            }
            definition.projectTooltip(session.player, stack);
            icons.add(stack);
            types.add(2 - definition.content().getSlotType().ordinal());
            // The list is capped at 256 entries.
            if (ids.size() >= 256) break;
        }
        return new EntryProjection(ids.toArray(String[]::new), icons.toArray(ItemStack[]::new),
            types.stream().mapToInt(Integer::intValue).toArray());
    }

    // Base-game/server entries retain their ordinary content groups, while lantern souls form one
    // contiguous group immediately at the first lantern's server display position.
    private static List<NightCubeEntryDefinition> projectedDefinitions(MinecraftServer server) {
        // A working copy, so the lists the registry returns are left unchanged.
        var definitions = new ArrayList<>(NightCubeEntryRegistry.entries(server));
        // Lantern souls are ordered by displayOrder, ties broken by id string.
        var lanterns = definitions.stream()
            .filter(definition -> definition.id().m_135815_().startsWith("lantern_soul/"))
            .sorted(Comparator.comparingInt(NightCubeEntryDefinition::displayOrder)
                .thenComparing(definition -> definition.id().toString()))
            .toList();
        // Fewer than two lantern souls need no grouping.
        if (lanterns.size() < 2) return definitions;
        int first = -1;
        for (int i = 0; i < definitions.size(); i++) {
            if (lanterns.contains(definitions.get(i))) { first = i; break; }
        }
        if (first < 0) return definitions;
        definitions.removeIf(lanterns::contains);
        // With [a, L2, b, L1, c] and sorted lanterns [L1, L2], first is 1; removal leaves [a, b,
        // c] and insertion gives [a, L1, L2, b, c]. Math.min keeps the index within the shortened
        // list.
        definitions.addAll(Math.min(first, definitions.size()), lanterns);
        return definitions;
    }

    private record EntryProjection(String[] ids, ItemStack[] icons, int[] types) {}

    // Server-side state of one open cube screen.
    private static final class Session {
        final UUID id;
        final ServerPlayer player;
        final ItemStack cube;
        final boolean curio;
        final int slot;
        int page;
        /**
         * Incremented on every change pushed to the client; actions must quote it as
         * expectedRevision.
         */
        int revision;
        /**
         * Highest request id accepted so far; lastResult is the reply to it.
         */
        long lastRequestId;
        PacketNightCubeSessionResult lastResult;
        /**
         * Hash of the cube's tag at the last snapshot or action, used to notice edits made outside
         * the session.
         */
        int stateFingerprint;
        int[] effective = new int[0];
        long progressRevision;
        long definitionRevision;
        /**
         * Set by a failed action or by a reconcile that still changed something; makes the next
         * tick reconcile again.
         */
        boolean needsReconcile;
        int capacity;

        Session(UUID id, ServerPlayer player, ItemStack cube, boolean curio, int slot, int page,
                int revision, long lastRequestId, PacketNightCubeSessionResult lastResult,
                int stateFingerprint) {
            this.id = id; this.player = player; this.cube = cube; this.curio = curio;
            this.slot = slot; this.page = page; this.revision = revision;
            this.lastRequestId = lastRequestId; this.lastResult = lastResult;
            this.stateFingerprint = stateFingerprint;
        }

        /**
         * Valid only while the very same stack object is still in place, since comparison is by
         * reference: any equipped curio slot in curio mode, or the recorded inventory slot
         * otherwise. A missing curios inventory or an out-of-range slot counts as invalid.
         */
        boolean isValid() {
            if (curio) return CuriosApi.getCuriosInventory(player).map(inventory -> {
                for (int i = 0; i < inventory.getEquippedCurios().getSlots(); i++)
                    if (inventory.getEquippedCurios().getStackInSlot(i) == cube) return true;
                return false;
            }).orElse(false);
            return slot >= 0 && slot < player.m_150109_().m_6643_()
                && player.m_150109_().m_8020_(slot) == cube;
        }
    }

    private static int stateFingerprint(ItemStack cube) {
        var tag = cube.m_41783_();
        // A stack with no tag fingerprints as 0; any other tag uses its hashCode.
        return tag == null ? 0 : tag.hashCode();
    }
}
