/*
 * Keeps a registry of INightCubeContent objects indexed by item id, finds the NightCubeItem a
 * player wears in a Curios slot, and works out which of its slot entries are unlocked and able to
 * function. Most dispatch methods look up the cube, select its functioning entries, and forward
 * one game event to each entry's content in slot order. synchronizeAndSelect diffs the functioning
 * set against per-player session maps held in weak-keyed maps: native removals call onRemoved, and
 * scripted sessions get exit and enter calls through NightCubeEffectBridge. Reconciliation state
 * is guarded by re-entrancy, dirty and suspension sets. A separate reference-counted flight
 * session per player grants or releases the player's flight ability fields.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeRetirement;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryDefinition;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryRegistry;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.compat.kubejs.NightCubeEffectBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class NightCubeContentHandler {
    /**
     * Every registered content in registration order, including those with no item id; the m_5776_
     * branch of snapshotContents scans this list linearly.
     */
    private static final List<INightCubeContent> REGISTRY = new ArrayList<>();
    /**
     * Index used by getContent; only contents with a non-null item id appear, and several contents
     * may share one id, kept in registration order.
     */
    private static final Map<ResourceLocation, List<INightCubeContent>> CONTENT_BY_ITEM = new HashMap<>();

    /**
     * Entries are appended without a duplicate check, so registering the same content twice lists
     * it twice in both collections.
     */
    public static void register(INightCubeContent content) {
        REGISTRY.add(content);
        ResourceLocation itemId = content.getItemId();
        if (itemId != null) {
            CONTENT_BY_ITEM.computeIfAbsent(itemId, k -> new ArrayList<>()).add(content);
        }
    }

    /**
     * Returns the first candidate registered for the stack's item whose matches accepts the stack.
     * For example, if two contents share an item and the first rejects the stack, the second is
     * returned. Returns null when m_41619_ holds, the item has no registry key, or no candidate
     * matches.
     */
    public static INightCubeContent getContent(ItemStack stack) {
        if (stack.m_41619_()) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;

        List<INightCubeContent> candidates = CONTENT_BY_ITEM.get(id);
        if (candidates != null) {
            for (INightCubeContent content : candidates) {
                if (content.matches(stack)) return content;
            }
        }
        return null;
    }

    /**
     * The view is read-only but backed by REGISTRY, so later registrations show through it.
     */
    public static List<INightCubeContent> getAllContents() {
        return Collections.unmodifiableList(REGISTRY);
    }

    /**
     * Builds a one-item stack of the content's item, falling back to ItemStack.f_41583_ when there
     * is no id, the id is unknown, or it resolves to Items.f_41852_.
     */
    public static ItemStack getRepresentativeStack(INightCubeContent content) {
        ResourceLocation itemId = content.getItemId();
        if (itemId == null) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        return new ItemStack(item);
    }

    /**
     * Returns the first NightCubeItem stack met while walking each curio stacks handler slot by
     * slot; any further cubes are ignored. Returns ItemStack.f_41583_ when there is no Curios
     * inventory or no cube.
     */
    public static ItemStack findPlayerNightCube(Player player) {
        // resolve turns the capability into an Optional, which is empty when the player carries no
        // Curios inventory.
        Optional<ICuriosItemHandler> curiosHandler = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosHandler.isEmpty()) return ItemStack.f_41583_;
        for (var entry : curiosHandler.get().getCurios().values()) {
            ICurioStacksHandler stacksHandler = entry;
            for (int i = 0; i < stacksHandler.getSlots(); i++) {
                ItemStack stack = stacksHandler.getStacks().getStackInSlot(i);
                if (!stack.m_41619_() && stack.m_41720_() instanceof NightCubeItem) {
                    return stack;
                }
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Passes a null player, so this overload always yields an empty list through selectContents.
     */
    public static List<SlotEntry> getActiveContents(ItemStack nightCube) {
        return getActiveContents(nightCube, null);
    }

    /**
     * Active entries are only required to sit in an unlocked slot; the functioning check is
     * skipped.
     */
    public static List<SlotEntry> getActiveContents(ItemStack nightCube, Player player) {
        return selectContents(nightCube, player, false);
    }

    /**
     * Adds canEntryFunction on top of the unlock filter used by getActiveContents.
     */
    public static List<SlotEntry> getFunctioningContents(ItemStack nightCube, Player player) {
        return selectContents(nightCube, player, true);
    }

    /**
     * For a ServerPlayer, retirement preparation runs first so the handler reflects it before
     * unlocks are refreshed. Any other player gets an empty list when functioning entries are
     * requested or when m_5776_ is false. A null player always gets an empty list.
     */
    private static List<SlotEntry> selectContents(ItemStack nightCube, Player player, boolean functioning) {
        if (player == null) return List.of();
        if (player instanceof ServerPlayer serverPlayer) {
            NightCubeRetirement.prepare(serverPlayer, nightCube);
        } else if (functioning || !player.m_9236_().m_5776_()) return List.of();
        NightCubeItemHandler handler = player.m_9236_().m_5776_()
                ? NightCubeItem.getDisplayHandler(nightCube)
                : NightCubeItem.getHandler(nightCube);
        // Unlocks are refreshed and the snapshot taken in one call, so the unlock checks below
        // read the state this snapshot was built against.
        SlotEntry[] snapshot = handler.refreshUnlocksAndSnapshot(player);
        return selectContentsFrom(handler, snapshot, player, functioning);
    }

    /**
     * Keeps slot order, skipping null slots and slots the handler no longer reports unlocked; with
     * functioning set, each survivor must also pass canEntryFunction.
     */
    public static List<SlotEntry> selectContentsFrom(
            NightCubeItemHandler handler, SlotEntry[] snapshot, Player player, boolean functioning) {
        List<SlotEntry> result = new ArrayList<>();
        for (SlotEntry entry : snapshot) {
            if (entry == null || !handler.isSlotUnlocked(entry.slotIndex())) continue;
            if (functioning && !canEntryFunction(player, entry.content(), entry.stack())) continue;
            result.add(entry);
        }
        return result;
    }

    /**
     * Returns false if the cube is empty, an argument is null, the id has no definition, the
     * definition's content id differs from the key it was stored under, or the player has not
     * unlocked it. Only the first slot holding the id is considered. A disabled slot fails, and a
     * permanently unlocked slot succeeds without refreshing unlocks.
     */
    public static boolean isEntryFunctioning(ItemStack nightCube, ServerPlayer player, ResourceLocation entryId) {
        if (nightCube.m_41619_() || player == null || entryId == null) return false;
        NightCubeRetirement.prepare(player, nightCube);
        var definitions = NightCubeEntryRegistry.get(player.f_8924_).entries();
        NightCubeEntryDefinition definition = definitions.get(entryId);
        if (definition == null
                || !entryId.equals(definition.content().getContentId())
                || !NightCubeEntryService.isUnlocked(player, entryId)) return false;
        NightCubeItemHandler handler = NightCubeItem.getHandler(nightCube);
        int matchedSlot = findFirstMatchingSlot(handler, entryId);
        if (matchedSlot < 0 || handler.isEntryDisabled(matchedSlot)) return false;
        if (handler.isPermanentlyUnlocked(matchedSlot)) return true;
        // Refreshing here rather than earlier keeps permanently unlocked slots from paying for a
        // refresh.
        handler.refreshUnlocks(player);
        return handler.isSlotUnlocked(matchedSlot);
    }

    /**
     * Scans only the functional slots, returning the lowest matching index or -1; later slots with
     * the same id are never inspected.
     */
    static int findFirstMatchingSlot(NightCubeItemHandler handler, ResourceLocation entryId) {
        String target = entryId.toString();
        int count = handler.getFunctionalSlotCount();
        for (int slot = 0; slot < count; slot++) {
            String id = handler.getEntryId(slot);
            if (matchesEntryId(id, entryId, target)) return slot;
        }
        return -1;
    }

    /**
     * Tries an exact string match with the canonical form first. A raw id containing a colon after
     * index 0 is already namespaced, so it is rejected once the exact match fails. Otherwise the
     * raw id is parsed and compared: "foo" and ":foo" both reach the parse, since indexOf returns
     * -1 and 0 for them.
     */
    static boolean matchesEntryId(@Nullable String rawId, ResourceLocation entryId, String canonical) {
        if (rawId == null) return false;
        if (canonical.equals(rawId)) return true;
        // A namespaced id that differs from the canonical form cannot match.
        if (rawId.indexOf(':') > 0) return false;
        return entryId.equals(ResourceLocation.m_135820_(rawId));
    }

    /**
     * On a ServerPlayer, a content whose id is missing from the server's entry definitions never
     * functions; a null content id skips that test. Every player is then checked for whether all
     * features on the stack are disabled.
     */
    public static boolean canEntryFunction(Player player, INightCubeContent content, ItemStack stack) {
        if (player instanceof ServerPlayer serverPlayer
                && content.getContentId() != null
                && !NightCubeEntryRegistry.get(serverPlayer.f_8924_).entries()
                .containsKey(content.getContentId())) {
            return false;
        }
        return !NightCubeFeatureHelper.isAllDisabled(stack);
    }

    /**
     * Native effect sessions per player, keyed by content id.
     */
    private static final Map<Player, Map<ResourceLocation, SlotEntry>> EFFECT_SESSIONS =
            new WeakHashMap<>();

    /**
     * Scripted sessions per player, keyed by content id; the weak keys let an entry disappear once
     * its player is no longer referenced elsewhere.
     */
    private static final Map<Player, Map<ResourceLocation, EffectSession>> KJS_EFFECT_SESSIONS =
            new WeakHashMap<>();
    /**
     * Players whose scripted reconciliation is in progress; a nested attempt for the same player
     * only marks it dirty.
     */
    private static final Set<Player> KJS_RECONCILING =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Players whose scripted state changed while a reconcile or exit callback was running, which
     * forces another pass.
     */
    private static final Set<Player> KJS_DIRTY =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Servers whose scripted reconciliation is suspended while their sessions are being cleared;
     * reconciliation for their players only sets the dirty flag.
     */
    private static final Set<MinecraftServer> KJS_SUSPENDING =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * revision is shared by all sessions entered in one pass, and definitionRevision records the
     * registry revision in force at entry.
     */
    private record EffectSession(
            ItemStack cube, SlotEntry entry, long revision, long definitionRevision) {
        /**
         * The cube is compared by reference, so an equal but distinct stack counts as a new
         * context. For example, moving a content from slot 1 to slot 2 or bumping the registry
         * revision ends the old session with "context_changed" and enters a new one.
         */
        boolean sameContext(ItemStack currentCube, SlotEntry current, long definitions) {
            return cube == currentCube
                    && entry.slotIndex() == current.slotIndex()
                    && entry.content().getContentId().equals(current.content().getContentId())
                    && definitionRevision == definitions;
        }
    }

    /**
     * Synchronizes native and scripted effect sessions with the cube's
     * functioning contents. Does nothing client-side.
     */
    public static void synchronizeContents(Player player) {
        // Discards the selection; only the session side effects matter here.
        synchronizeAndSelect(player, false);
    }

    private static List<SlotEntry> synchronizeAndSelect(Player player, boolean returnFunctioning) {
        // Sessions are only kept when m_5776_ is false, so this branch leaves every session map
        // untouched.
        if (player.m_9236_().m_5776_()) return List.of();
        ItemStack cube = findPlayerNightCube(player);
        List<SlotEntry> functioning = cube.m_41619_()
                ? List.of()
                : getFunctioningContents(cube, player);
        // Entries are keyed by content id; a repeated id overwrites the earlier value but keeps
        // its original insertion position.
        Map<ResourceLocation, SlotEntry> next = new LinkedHashMap<>();
        for (SlotEntry entry : functioning) {
            next.put(entry.content().getContentId(), new SlotEntry(
                    entry.content(), entry.stack().m_41777_(), entry.slotIndex()));
        }
        // An empty result removes the player's map and a non-empty one replaces it; either way the
        // prior map, or null, comes back for diffing.
        Map<ResourceLocation, SlotEntry> previous = next.isEmpty()
                ? EFFECT_SESSIONS.remove(player)
                : EFFECT_SESSIONS.put(player, next);
        boolean externalCallbackRan = false;
        if (previous != null) {
            for (var entry : previous.entrySet()) {
                // Only ids no longer functioning get onRemoved, and they get it with the stack
                // saved in the old session, not a current one.
                if (!next.containsKey(entry.getKey())) {
                    externalCallbackRan = true;
                    removeContentEffects(player, entry.getValue().content(),
                            entry.getValue().stack());
                }
            }
        }
        // Scripted sessions are reconciled after native removals have run, against the same next
        // map.
        externalCallbackRan |= reconcileKjsEffects(player, cube, next);
        // Servant modifiers are reconciled last, from the final set of functioning ids.
        NightCubeServantModifiers.reconcile(player, next.keySet());
        // synchronizeContents takes this path, so its reselection work is skipped.
        if (!returnFunctioning) return List.of();
        // A removal or script callback may have changed the cube, so select again.
        if (!externalCallbackRan) return functioning;
        // Looks the cube up again, since a callback may have moved or replaced it since the first
        // lookup.
        ItemStack latestCube = findPlayerNightCube(player);
        return latestCube.m_41619_()
                ? List.of()
                : getFunctioningContents(latestCube, player);
    }

    /**
     * Keeps scripted sessions one-to-one with live native sessions. A callback
     * nested in an exit or enter marks the bounded loop dirty instead of
     * invoking a second unordered lifecycle operation.
     */
    private static boolean reconcileKjsEffects(
            Player player, ItemStack cube, Map<ResourceLocation, SlotEntry> next) {
        // Returning true tells the caller a callback may have run, so it reselects instead of
        // trusting its list.
        if (player instanceof ServerPlayer serverPlayer
                && KJS_SUSPENDING.contains(serverPlayer.f_8924_)) {
            KJS_DIRTY.add(player);
            return true;
        }
        // add returns false when a reconcile for this player is already on the stack, so the outer
        // loop is told to repeat.
        if (!KJS_RECONCILING.add(player)) {
            KJS_DIRTY.add(player);
            return true;
        }
        boolean externalCallbackRan = false;
        try {
            // Allows at most two passes. If a callback in pass 0 marks the player dirty, next is
            // rebuilt from the current cube and pass 1 runs. A dirty flag raised during pass 1 is
            // dropped by the finally block, and the next synchronize call reconciles again.
            for (int pass = 0; pass < 2; pass++) {
                // Clearing first means only changes made during this pass count as dirty.
                KJS_DIRTY.remove(player);
                externalCallbackRan |= reconcileKjsPass(player, cube, next);
                // remove reports whether the flag was set during the pass; if not, the sessions
                // match next and the loop ends.
                if (!KJS_DIRTY.remove(player)) return externalCallbackRan;
                externalCallbackRan = true;
                cube = findPlayerNightCube(player);
                next = new LinkedHashMap<>();
                if (!cube.m_41619_()) {
                    for (SlotEntry entry : getFunctioningContents(cube, player)) {
                        next.put(entry.content().getContentId(), new SlotEntry(
                                entry.content(), entry.stack().m_41777_(), entry.slotIndex()));
                    }
                }
            }
            return externalCallbackRan;
        } finally {
            KJS_RECONCILING.remove(player);
            KJS_DIRTY.remove(player);
        }
    }

    private static boolean reconcileKjsPass(
            Player player, ItemStack cube, Map<ResourceLocation, SlotEntry> next) {
        // The map is created on demand; its identity is checked after each callback to detect that
        // it was replaced or removed.
        Map<ResourceLocation, EffectSession> live =
                KJS_EFFECT_SESSIONS.computeIfAbsent(player, ignored -> new LinkedHashMap<>());
        // Non-server players use revision 0, so for them a registry change never triggers
        // context_changed.
        long definitions = player instanceof ServerPlayer serverPlayer
                ? NightCubeEntryRegistry.get(serverPlayer.f_8924_).revision()
                : 0L;
        // Takes one more than the highest live revision: live revisions 3 and 5 give 6 for every
        // enter in this pass, and an empty map gives 1.
        long revision = live.values().stream()
                .mapToLong(EffectSession::revision)
                .max()
                .orElse(0L) + 1L;
        boolean invoked = false;
        // Iterates over a copy because entries are put and removed during the loop and callbacks
        // may touch the map.
        for (var pair : new ArrayList<>(live.entrySet())) {
            ResourceLocation id = pair.getKey();
            EffectSession old = pair.getValue();
            SlotEntry incoming = next.get(id);
            // An unchanged context keeps its revision but stores the incoming entry, so later
            // ticks see the newest stack.
            if (incoming != null && old.sameContext(cube, incoming, definitions)) {
                live.put(id, new EffectSession(
                        cube, incoming, old.revision(), definitions));
                continue;
            }
            // The session is removed before exit runs, so the callback already sees it gone.
            live.remove(id);
            invoked = true;
            NightCubeEffectBridge.exit(player, old.cube(), old.entry().stack(), id,
                    old.entry().slotIndex(),
                    incoming == null ? "removed" : "context_changed", old.revision());
            // A callback that replaced the map, cleared it, or flagged the player ends this pass
            // at once; the caller decides whether to run another.
            if (KJS_EFFECT_SESSIONS.get(player) != live || KJS_DIRTY.contains(player)) {
                KJS_DIRTY.add(player);
                return true;
            }
        }
        for (var pair : next.entrySet()) {
            ResourceLocation id = pair.getKey();
            SlotEntry incoming = pair.getValue();
            EffectSession old = live.get(id);
            // Sessions kept in the first loop already match, so only new or changed ids are
            // entered.
            if (old != null && old.sameContext(cube, incoming, definitions)) continue;
            // The session is stored before enter runs, so a callback that inspects sessions sees
            // it.
            live.put(id, new EffectSession(cube, incoming, revision, definitions));
            invoked = true;
            NightCubeEffectBridge.enter(
                    player, cube, incoming.stack(), id, incoming.slotIndex(), revision);
            if (KJS_EFFECT_SESSIONS.get(player) != live || KJS_DIRTY.contains(player)) {
                KJS_DIRTY.add(player);
                return true;
            }
        }
        // Drops the player's map once nothing is live, so later passes start from a fresh map.
        if (live.isEmpty()) KJS_EFFECT_SESSIONS.remove(player);
        return invoked;
    }

    /**
     * Ticks only ids that have a scripted session bound to this exact cube instance. The loop
     * stops if a tick callback replaced the player's session map.
     */
    private static void dispatchKjsTicks(
            Player player, ItemStack cube, Map<ResourceLocation, SlotEntry> functioning) {
        Map<ResourceLocation, EffectSession> sessions = KJS_EFFECT_SESSIONS.get(player);
        if (sessions == null || cube.m_41619_()) return;
        for (var pair : functioning.entrySet()) {
            if (KJS_EFFECT_SESSIONS.get(player) != sessions) return;
            EffectSession session = sessions.get(pair.getKey());
            if (session == null || session.cube() != cube) continue;
            NightCubeEffectBridge.tick(player, cube, session.entry().stack(), pair.getKey(),
                    session.entry().slotIndex(), session.revision());
        }
    }

    /**
     * Servant modifiers for the content are removed before its onRemoved callback runs.
     */
    private static void removeContentEffects(Player player, INightCubeContent content, ItemStack stack) {
        NightCubeServantModifiers.removeContent(player, content.getContentId());
        content.onRemoved(player, stack);
    }

    /**
     * Ends native effects for the player's sessions and current cube, ends scripted sessions with
     * reason "player_removed", then reconciles servant modifiers against an empty set.
     */
    public static void clearPlayerEffects(Player player) {
        if (player.m_9236_().m_5776_()) return;
        ItemStack cube = findPlayerNightCube(player);
        dispatchRemoved(player, cube);
        clearScriptEffects(player, "player_removed");
        EFFECT_SESSIONS.remove(player);
        NightCubeServantModifiers.reconcile(player, Set.of());
    }

    /**
     * Collects players from both session maps and suspends each of their servers while clearing,
     * so exit callbacks cannot start reconciliation. Only servers this call added are resumed,
     * leaving an outer suspension in place.
     */
    public static void clearAllEffects() {
        Set<Player> players = new HashSet<>(EFFECT_SESSIONS.keySet());
        players.addAll(KJS_EFFECT_SESSIONS.keySet());
        Set<MinecraftServer> added = new HashSet<>();
        for (Player player : players) {
            if (player instanceof ServerPlayer serverPlayer
                    && KJS_SUSPENDING.add(serverPlayer.f_8924_)) {
                added.add(serverPlayer.f_8924_);
            }
        }
        try {
            for (Player player : players) clearPlayerEffects(player);
            EFFECT_SESSIONS.clear();
            KJS_EFFECT_SESSIONS.clear();
            KJS_DIRTY.clear();
            NightCubeServantModifiers.clear();
        } finally {
            KJS_SUSPENDING.removeAll(added);
        }
    }

    /**
     * Ends the scripted sessions of one server's players, suspending that
     * server's reconciliation meanwhile.
     */
    public static void clearScriptEffects(MinecraftServer server, String reason) {
        // add is true only when this call started the suspension, so a nested call does not resume
        // the server early.
        boolean suspending = KJS_SUSPENDING.add(server);
        try {
            // Copies the keys because clearing a player removes it from the map being walked.
            for (Player player : new ArrayList<>(KJS_EFFECT_SESSIONS.keySet())) {
                if (player instanceof ServerPlayer serverPlayer
                        && serverPlayer.f_8924_ == server) clearScriptEffects(player, reason);
            }
        } finally {
            if (suspending) KJS_SUSPENDING.remove(server);
        }
    }

    /**
     * Marks the player as reconciling so reconciles started by exit callbacks only set the dirty
     * flag. The map is removed before any exit runs, and only the call that set the flag clears
     * both flags.
     */
    private static void clearScriptEffects(Player player, String reason) {
        boolean reconciling = KJS_RECONCILING.add(player);
        try {
            Map<ResourceLocation, EffectSession> sessions = KJS_EFFECT_SESSIONS.remove(player);
            if (sessions != null) {
                sessions.forEach((id, session) -> NightCubeEffectBridge.exit(player,
                        session.cube(), session.entry().stack(), id,
                        session.entry().slotIndex(), reason, session.revision()));
            }
        } finally {
            if (reconciling) {
                KJS_RECONCILING.remove(player);
                KJS_DIRTY.remove(player);
            }
        }
    }

    /**
     * With a null player neither branch applies, so every slot in the returned array is null.
     */
    public static SlotEntry[] snapshotContents(NightCubeItemHandler handler) {
        return snapshotContents(handler, null);
    }

    /**
     * The array has one element per functional slot, and any slot not filled below stays null.
     */
    public static SlotEntry[] snapshotContents(NightCubeItemHandler handler, Player player) {
        SlotEntry[] result = new SlotEntry[handler.getFunctionalSlotCount()];
        // When m_5776_ holds, slots are matched to REGISTRY by comparing string ids, and each
        // content fills only its first slot; a later slot with the same id stays null.
        if (player != null && player.m_9236_().m_5776_()) {
            Set<ResourceLocation> seen = new HashSet<>();
            for (int slot = 0; slot < result.length; slot++) {
                String id = handler.getEntryId(slot);
                if (id == null) continue;
                for (INightCubeContent content : REGISTRY) {
                    if (id.equals(String.valueOf(content.getContentId()))
                            && seen.add(content.getContentId())) {
                        ItemStack display = getRepresentativeStack(content);
                        // The representative stack is tagged with the slot's disabled feature, so
                        // canEntryFunction sees the same disabled state.
                        NightCubeFeatureHelper.setDisabled(
                                display, handler.getEntryDisabledFeature(slot));
                        result[slot] = new SlotEntry(content, display, slot);
                        break;
                    }
                }
            }
            return result;
        }
        // Server slots come from the entry definitions; empty, unknown, locked and repeated ids
        // are skipped, and the effect stack is built with the slot's disabled feature.
        if (player instanceof ServerPlayer serverPlayer) {
            Set<ResourceLocation> seen = new HashSet<>();
            var definitions = NightCubeEntryRegistry.get(serverPlayer.f_8924_).entries();
            for (int slot = 0; slot < result.length; slot++) {
                String id = handler.getEntryId(slot);
                ResourceLocation parsed = id == null ? null : ResourceLocation.m_135820_(id);
                NightCubeEntryDefinition definition = parsed == null
                        ? null
                        : definitions.get(parsed);
                if (definition == null
                        || !NightCubeEntryService.isUnlocked(serverPlayer, parsed)
                        || !seen.add(parsed)) {
                    continue;
                }
                result[slot] = new SlotEntry(
                        definition.content(),
                        definition.effectStack(
                                handler.getEntryDisabledFeature(slot)),
                        slot
                );
            }
            return result;
        }
        return result;
    }

    /**
     * Each content runs in its own damage scope opened from the event source, closed by
     * try-with-resources even if the content throws.
     */
    public static void dispatchPlayerHurt(Player player, LivingHurtEvent event) {
        // Dismissal damage never triggers contents.
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            try (NightCubeSummonUtil.Scope ignored =
                         NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content.onPlayerHurt(player, e.stack, event);
            }
        }
    }

    public static void dispatchPlayerDamage(Player player, LivingDamageEvent event) {
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            try (NightCubeSummonUtil.Scope ignored =
                         NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content.onPlayerDamage(player, e.stack, event);
            }
        }
    }

    /**
     * Unlike the hurt dispatchers, this one uses a canProc gate and opens no damage scope.
     */
    public static void dispatchPlayerAttack(Player player, LivingAttackEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onPlayerAttack(player, e.stack, event);
        }
    }

    public static void dispatchTargetHurt(Player player, LivingHurtEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onTargetHurt(player, e.stack, event);
        }
    }

    /**
     * Uses the same dismissal skip and per-entry damage scope as dispatchPlayerHurt.
     */
    public static void dispatchServantHurt(Player player, LivingHurtEvent event) {
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            try (NightCubeSummonUtil.Scope ignored =
                         NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content.onServantHurt(player, e.stack, event);
            }
        }
    }

    public static void dispatchServantTargetHurt(Player player, LivingHurtEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onServantTargetHurt(player, e.stack, event);
        }
    }

    public static void dispatchTargetDamage(Player player, LivingDamageEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onTargetDamage(player, e.stack, event);
        }
    }

    public static void dispatchServantTargetDamage(Player player, LivingDamageEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onServantTargetDamage(player, e.stack, event);
        }
    }

    /**
     * No damage-source gate here; every functioning content sees every target change.
     */
    public static void dispatchChangeTarget(Player player, LivingChangeTargetEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content().onChangeTarget(player, e.stack(), event);
        }
    }

    public static void dispatchPlayerDeath(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onPlayerDeath(player, e.stack, event);
        }
    }

    public static void dispatchKill(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onKill(player, e.stack, event);
        }
    }

    public static void dispatchLivingFall(Player player, LivingFallEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onLivingFall(player, e.stack, event);
        }
    }

    /**
     * @deprecated Always returns true; use
     * {@link #canEntryFunction(Player, INightCubeContent, ItemStack)} instead.
     */
    @Deprecated(forRemoval = false)
    public static boolean canContentFunction(Player player, INightCubeContent content) {
        // Ignores both arguments and returns true.
        return true;
    }

    /** Synchronizes sessions, then runs tickStart for each functioning content. */
    public static void dispatchPlayerPreTick(Player player) {
        // Synchronizing first ends and starts sessions before any tickStart, and the list may be
        // reselected if a callback changed the cube.
        List<SlotEntry> functioning = synchronizeAndSelect(player, true);
        if (functioning.isEmpty()) return;
        for (SlotEntry e : functioning) {
            e.content.tickStart(player, e.stack);
        }
    }

    /**
     * Does not synchronize; it ticks whatever is functioning now. Scripted ticks run after every
     * native tick, and the id map is built only when the bridge has tick listeners.
     */
    public static void dispatchPlayerTick(Player player) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        List<SlotEntry> functioning = getFunctioningContents(cube, player);
        boolean dispatchKjs = NightCubeEffectBridge.hasTickListeners();
        Map<ResourceLocation, SlotEntry> byId = dispatchKjs ? new LinkedHashMap<>() : null;
        for (SlotEntry e : functioning) {
            if (byId != null) byId.put(e.content().getContentId(), e);
            e.content.tick(player, e.stack);
        }
        if (byId != null) dispatchKjsTicks(player, cube, byId);
    }

    public static void dispatchBreakSpeed(Player player, PlayerEvent.BreakSpeed event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onBreakSpeed(player, e.stack, event);
        }
    }

    public static void dispatchServantDeath(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onServantDeath(player, e.stack, event);
        }
    }

    /**
     * Merges the player's native sessions with the cube's current snapshot; putIfAbsent lets a
     * session entry win over a snapshot entry with the same id. Scripted sessions are left alone.
     */
    public static void dispatchRemoved(Player player, ItemStack nightCube) {
        if (player.m_9236_().m_5776_()) return;
        Map<ResourceLocation, SlotEntry> removed = EFFECT_SESSIONS.remove(player);
        if (removed == null) removed = new LinkedHashMap<>();

        // Also remove effects of the cube's current contents that have no session.
        if (!nightCube.m_41619_()) {
            for (SlotEntry entry : snapshotContents(
                    NightCubeItem.getHandler(nightCube), player)) {
                if (entry != null) {
                    removed.putIfAbsent(entry.content().getContentId(), entry);
                }
            }
        }
        for (SlotEntry entry : removed.values()) {
            removeContentEffects(player, entry.content(), entry.stack());
        }
    }

    public static void dispatchLooting(Player player, LootingLevelEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onLooting(player, e.stack, event);
        }
    }

    /**
     * The content's session entry is dropped before onRemoved, so the next synchronize does not
     * remove it a second time; a stack with no matching content does nothing.
     */
    public static void dispatchRemovedStack(Player player, ItemStack contentStack) {
        INightCubeContent content = getContent(contentStack);
        if (content != null) {
            Map<ResourceLocation, SlotEntry> session = EFFECT_SESSIONS.get(player);
            if (session != null) session.remove(content.getContentId());
            removeContentEffects(player, content, contentStack);
        }
    }

    /** Per-player flight sources. */
    private static final Map<Player, NightCubeFlightSession> FLIGHT_SESSIONS =
            new WeakHashMap<>();

    /**
     * Combine flight sources through reference counting. Mayfly can have several simultaneous contributors.
     */
    public static void grantFlight(Player player, String sourceId) {
        if (player.m_9236_().m_5776_()) return;
        // One session per player gathers every source, so two contents granting flight keep it
        // until both revoke.
        NightCubeFlightSession session = FLIGHT_SESSIONS.computeIfAbsent(player, ignored -> new NightCubeFlightSession());
        session.addSource(sourceId);
        syncFlight(player);
    }

    /**
     * Remove flight source. mayfly is only cancelled after the last contributor is released.
     */
    public static void revokeFlight(Player player, String sourceId) {
        if (player.m_9236_().m_5776_()) return;
        NightCubeFlightSession session = FLIGHT_SESSIONS.get(player);
        // An unknown source or player leaves abilities untouched and skips the sync.
        if (session == null || !session.removeSource(sourceId)) return;
        syncFlight(player);
    }

    /**
     * Actual flight synchronization: has >= 1 source -> mayfly enabled; no source remaining -> flight is only
     * revoked if the session owns the permission, the player is not creative or spectator and wears no protection item.
     */
    private static void syncFlight(Player player) {
        if (player.m_9236_().m_5776_()) return;
        NightCubeFlightSession session = FLIGHT_SESSIONS.get(player);
        if (session == null) return;
        // nativeFlight combines player.m_7500_() and player.m_5833_(); it is passed to the session
        // on both grant and release.
        boolean nativeFlight = player.m_7500_() || player.m_5833_();
        if (session.hasSources()) {
            // The session decides from the current f_35936_ value and nativeFlight whether
            // granting is needed; m_6885_ runs only when the field is set here.
            if (session.shouldGrantPermission(player.m_150110_().f_35936_, nativeFlight)) {
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
        } else {
            // The session is removed before release, so a later grant starts a fresh one.
            FLIGHT_SESSIONS.remove(player);
            // Both fields are cleared only if the session agrees to release and at least one of
            // them is set, so no update is sent for a player already grounded.
            if (session.releasePermission(nativeFlight, hasFlightProtectionItem(player))
                    && (player.m_150110_().f_35936_ || player.m_150110_().f_35935_)) {
                player.m_150110_().f_35936_ = false;
                // Also stop active flight
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
            }
        }
    }

    /**
     * Synchronize the flight session into the player's abilities and send them to the client.
     */
    public static void resyncFlight(Player player) {
        // m_6885_ runs even when syncFlight changed nothing or found no session.
        if (player.m_9236_().m_5776_()) return;
        syncFlight(player);
        player.m_6885_();
    }

    /** Whether the player wears a curio listed in flightProtectionBlacklist; an empty list means none. */
    private static boolean hasFlightProtectionItem(Player player) {
        // Ids are matched by exact string equality with the item's registry key; an empty list
        // means no item protects flight.
        List<? extends String> blacklist = Config.NIGHT_CUBE.flightProtectionBlacklist.get();
        if (blacklist.isEmpty()) return false;
        Optional<ICuriosItemHandler> curiosOpt = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosOpt.isEmpty()) return false;
        for (ICurioStacksHandler stacksHandler : curiosOpt.get().getCurios().values()) {
            for (int i = 0; i < stacksHandler.getSlots(); i++) {
                ItemStack stack = stacksHandler.getStacks().getStackInSlot(i);
                if (stack.m_41619_()) continue;
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (id == null) continue;
                for (String entry : blacklist) {
                    if (id.toString().equals(entry)) return true;
                }
            }
        }
        return false;
    }

    /**
     * slotIndex is the cube's functional slot the entry came from, and stack is the one handed to
     * every content callback.
     */
    public record SlotEntry(INightCubeContent content, ItemStack stack, int slotIndex) {}
}
