/*
 * Registers night cube content definitions, indexes them by item id, and routes player events and
 * ticks to the contents in the first NightCubeItem stack found in the player's Curios slots. Every
 * dispatch goes through selectContents. On the server it prepares retirement, refreshes slot
 * unlocks and snapshots slot entries from the server entry registry; on the other side it resolves
 * them from the local REGISTRY. It then filters them by unlock state and, for functioning lists,
 * by registry presence and the disabled-feature flag. synchronizeContents runs at the start of
 * each pre-tick dispatch and compares the functioning set with per-player sessions, calling
 * onRemoved for dropped contents and driving script enter and exit callbacks through
 * NightCubeEffectBridge. Script session bookkeeping uses weak per-player maps plus reconciling,
 * dirty and suspended-server sets, so a callback that reenters the handler marks a rerun instead
 * of recursing.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.Polarice3.Goety.utils.ModDamageSource;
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
     * Every registered content in registration order. The snapshot branch for a player whose level
     * reports m_5776_ scans it linearly, and getAllContents exposes it read-only.
     */
    private static final List<INightCubeContent> REGISTRY = new ArrayList<>();
    /**
     * Maps an item id to every content sharing that item, so getContent only tests matches on
     * candidates for the stack's item. A content whose getItemId is null is left out of this index
     * but still sits in REGISTRY.
     */
    private static final java.util.Map<ResourceLocation, List<INightCubeContent>> CONTENT_BY_ITEM = new HashMap<>();

    /**
     * No duplicate check is made, so registering the same content twice puts it twice in both
     * structures. Among contents sharing an item, registration order decides which one getContent
     * tries first.
     */
    public static void register(INightCubeContent content) {
        REGISTRY.add(content);
        ResourceLocation itemId = content.getItemId();
        if (itemId != null) {
            CONTENT_BY_ITEM.computeIfAbsent(itemId, k -> new ArrayList<>()).add(content);
        }
    }

    /**
     * Returns the first candidate, in registration order, whose matches accepts the stack. Returns
     * null when m_41619_ is true, when the item has no registry key, or when no candidate matches.
     */
    public static INightCubeContent getContent(ItemStack stack) {
        if (stack.m_41619_()) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null) {
            List<INightCubeContent> candidates = CONTENT_BY_ITEM.get(id);
            if (candidates != null) {
                for (INightCubeContent content : candidates) {
                    if (content.matches(stack)) {
                        return content;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collections.unmodifiableList is a view, so later register calls show through it, but callers
     * cannot add or remove entries.
     */
    public static List<INightCubeContent> getAllContents() {
        return Collections.unmodifiableList(REGISTRY);
    }

    /**
     * Builds a new stack of the content's item for display and snapshot use. It yields
     * ItemStack.f_41583_ when the content has no item id, or when the lookup gives null or
     * Items.f_41852_.
     */
    public static ItemStack getRepresentativeStack(INightCubeContent content) {
        ResourceLocation itemId = content.getItemId();
        if (itemId == null) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null || item == Items.f_41852_) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(item);
    }

    /**
     * Walks every curio stacks handler and slot in iteration order and returns the first non-empty
     * stack whose item is a NightCubeItem. With several cubes equipped, only the first one visited
     * is used. A player without a Curios inventory gets ItemStack.f_41583_.
     */
    public static ItemStack findPlayerNightCube(Player player) {
        Optional<ICuriosItemHandler> curiosHandler = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosHandler.isEmpty()) return ItemStack.f_41583_;

        for (ICurioStacksHandler stacksHandler : curiosHandler.get().getCurios().values()) {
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
     * Passes a null player, which selectContents answers with List.of() before reading the cube.
     */
    public static List<SlotEntry> getActiveContents(ItemStack nightCube) {
        return getActiveContents(nightCube, null);
    }

    public static List<SlotEntry> getActiveContents(ItemStack nightCube, Player player) {
        return selectContents(nightCube, player, false);
    }

    /**
     * Functioning entries are the active ones that also pass canEntryFunction; every dispatcher
     * below iterates this list.
     */
    public static List<SlotEntry> getFunctioningContents(ItemStack nightCube, Player player) {
        return selectContents(nightCube, player, true);
    }

    /**
     * A null player, or a non-ServerPlayer asking for functioning contents, gets an empty list. A
     * non-ServerPlayer whose level reports m_5776_ false also gets an empty list. So only a player
     * whose level reports m_5776_ true can get active entries without being a ServerPlayer, and
     * never functioning ones.
     */
    private static List<SlotEntry> selectContents(ItemStack nightCube, Player player, boolean functioningOnly) {
        if (player == null) return List.of();
        if (player instanceof ServerPlayer serverPlayer) {
            // Retirement preparation runs before the handler is read, so the snapshot below sees
            // the cube as prepare leaves it.
            NightCubeRetirement.prepare(serverPlayer, nightCube);
        } else if (functioningOnly || !player.m_9236_().m_5776_()) {
            return List.of();
        }
        // The side check picks the display handler when m_5776_ is true and the real handler
        // otherwise. refreshUnlocks must run before isSlotUnlocked is consulted, or newly unlocked
        // slots would be filtered out for this call.
        NightCubeItemHandler handler = player.m_9236_().m_5776_()
                ? NightCubeItem.getDisplayHandler(nightCube)
                : NightCubeItem.getHandler(nightCube);
        handler.refreshUnlocks(player);
        List<SlotEntry> result = new ArrayList<>();
        // The snapshot array holds null for slots with no resolved entry, so nulls are skipped
        // along with locked slots. Result order follows slot index.
        for (SlotEntry entry : snapshotContents(handler, player)) {
            if (entry != null && handler.isSlotUnlocked(entry.slotIndex) &&
                    (!functioningOnly || canEntryFunction(player, entry.content, entry.stack))) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * For a ServerPlayer, a content with an id that is absent from the server's current entry
     * registry cannot function. Other players, and contents with a null id, skip that check. In
     * every case the stack's all-disabled flag has the final say.
     */
    public static boolean canEntryFunction(Player player, INightCubeContent content, ItemStack stack) {
        if (player instanceof ServerPlayer serverPlayer &&
                content.getContentId() != null &&
                !NightCubeEntryRegistry.get(serverPlayer.f_8924_).entries().containsKey(content.getContentId())) {
            return false;
        }
        return !NightCubeFeatureHelper.isAllDisabled(stack);
    }

    /**
     * The last functioning set recorded per player, keyed by content id, with stacks taken through
     * m_41777_. It is the baseline synchronizeContents compares against to decide which contents
     * get onRemoved. Weak keys let unreferenced Player objects drop out without an explicit clear.
     */
    private static final Map<Player, Map<ResourceLocation, SlotEntry>> EFFECT_SESSIONS = new WeakHashMap<>();
    /**
     * Script-side sessions per player and content id; only entries present here receive enter,
     * tick and exit callbacks from the bridge.
     */
    private static final Map<Player, Map<ResourceLocation, EffectSession>> KJS_EFFECT_SESSIONS = new WeakHashMap<>();
    /**
     * Players currently inside a script reconcile or clear. add returning false marks a reentrant
     * call, which only sets the dirty flag.
     */
    private static final Set<Player> KJS_RECONCILING = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Players whose script state changed while a reconcile was running or was deferred. The retry
     * loop reads and clears it.
     */
    private static final Set<Player> KJS_DIRTY = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Servers whose script reconciliation is suspended while a clear runs. reconcileKjsEffects on
     * their players only marks them dirty.
     */
    private static final Set<MinecraftServer> KJS_SUSPENDING = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * revision is the number handed to scripts for this session, and it survives
     * context-preserving updates. definitionRevision is the entry registry revision in force when
     * the session was recorded.
     */
    private record EffectSession(ItemStack cube, SlotEntry entry, long revision, long definitionRevision) {
        /**
         * The cube is compared by identity, so a different stack object counts as a new context
         * even with equal contents. Slot index, content id and registry revision must also match;
         * the entry's stack itself is not compared.
         */
        boolean sameContext(ItemStack currentCube, SlotEntry currentEntry, long currentRevision) {
            return cube == currentCube
                    && entry.slotIndex == currentEntry.slotIndex
                    && entry.content.getContentId().equals(currentEntry.content.getContentId())
                    && definitionRevision == currentRevision;
        }
    }

    /**
     * Does nothing when the level reports m_5776_. Builds the current functioning map in slot
     * order; the snapshot already keeps one entry per content id, so each put here adds a new key.
     */
    public static void synchronizeContents(Player player) {
        if (player.m_9236_().m_5776_()) {
            return;
        }
        ItemStack cube = findPlayerNightCube(player);
        Map<ResourceLocation, SlotEntry> current = new LinkedHashMap<>();
        if (!cube.m_41619_()) {
            for (SlotEntry entry : getFunctioningContents(cube, player)) {
                current.put(entry.content.getContentId(), new SlotEntry(entry.content, entry.stack.m_41777_(), entry.slotIndex));
            }
        }
        // An empty current map drops the player's baseline; otherwise the baseline is replaced.
        // Either way the previous map is returned for comparison. Example: previous {a, b} and
        // current {b} gives onRemoved for a only, and b gets no callback.
        Map<ResourceLocation, SlotEntry> removed = current.isEmpty()
                ? EFFECT_SESSIONS.remove(player)
                : EFFECT_SESSIONS.put(player, current);
        if (removed != null) {
            removed.forEach((id, entry) -> {
                if (!current.containsKey(id)) {
                    removeContentEffects(player, entry.content, entry.stack);
                }
            });
        }
        // Java-side removals run first, then script sessions are reconciled, then servant
        // modifiers are reconciled against the surviving content ids.
        reconcileKjsEffects(player, cube, current);
        NightCubeServantModifiers.reconcile(player, current.keySet());
    }

    /**
     * Deferred when the player's server is suspended or a reconcile for this player is already on
     * the stack. The dirty flag records the skipped work, and the outer reconcile or a later
     * synchronize picks it up.
     */
    private static void reconcileKjsEffects(Player player, ItemStack cube, Map<ResourceLocation, SlotEntry> current) {
        if (player instanceof ServerPlayer serverPlayer && KJS_SUSPENDING.contains(serverPlayer.f_8924_)) {
            KJS_DIRTY.add(player);
            return;
        }
        if (!KJS_RECONCILING.add(player)) {
            KJS_DIRTY.add(player);
            return;
        }
        try {
            Map<ResourceLocation, SlotEntry> pending = current;
            // A script callback may change the contents mid-pass; rebuild and retry once.
            for (int pass = 0; pass < 2; pass++) {
                // Dirty is cleared before each pass so that only changes made during this pass
                // count as a reason to retry.
                KJS_DIRTY.remove(player);
                reconcileKjsPass(player, cube, pending);
                // A clean pass ends the loop. Otherwise the contents are rebuilt from the live
                // cube and reconciled once more. If the second pass is also dirty the loop ends
                // anyway, and the finally block clears the flag, so further changes wait for the
                // next synchronize.
                if (!KJS_DIRTY.remove(player)) {
                    return;
                }
                cube = findPlayerNightCube(player);
                pending = new LinkedHashMap<>();
                if (!cube.m_41619_()) {
                    for (SlotEntry entry : getFunctioningContents(cube, player)) {
                        pending.put(entry.content.getContentId(), new SlotEntry(entry.content, entry.stack.m_41777_(), entry.slotIndex));
                    }
                }
            }
        } finally {
            // Runs on normal exit and on exceptions alike, so a throwing callback cannot leave the
            // player permanently marked as reconciling.
            KJS_RECONCILING.remove(player);
            KJS_DIRTY.remove(player);
        }
    }

    private static void reconcileKjsPass(Player player, ItemStack cube, Map<ResourceLocation, SlotEntry> current) {
        Map<ResourceLocation, EffectSession> sessions = KJS_EFFECT_SESSIONS.computeIfAbsent(player, unused -> new LinkedHashMap<>());
        // Non-server players record revision 0, so for them only a cube, slot or id change can
        // alter the context.
        long definitionRevision = player instanceof ServerPlayer serverPlayer
                ? NightCubeEntryRegistry.get(serverPlayer.f_8924_).revision()
                : 0L;
        // New sessions get one more than the highest revision held. Example: sessions at 3 and 5
        // give 6 to every session entered in this pass, and an empty map gives 1.
        long staleRevision = sessions.values().stream().mapToLong(EffectSession::revision).max().orElse(0L) + 1L;
        // Iterates a copy of the entries because sessions is changed inside the loop and script
        // callbacks may also touch it.
        for (var iterator = new ArrayList<>(sessions.entrySet()).iterator(); iterator.hasNext();) {
            var pair = iterator.next();
            ResourceLocation id = pair.getKey();
            EffectSession session = pair.getValue();
            SlotEntry currentEntry = current.get(id);
            // A session whose content is gone exits with "removed", and one whose context differs
            // exits with "context_changed". The session is removed before exit is called, so the
            // callback already sees it gone.
            if (currentEntry == null || !session.sameContext(cube, currentEntry, definitionRevision)) {
                sessions.remove(id);
                NightCubeEffectBridge.exit(player, session.cube, session.entry.stack, id, session.entry.slotIndex,
                        currentEntry == null ? "removed" : "context_changed", session.revision);
                // If a callback replaced or removed this player's session map, for example through
                // a clear, or flagged the player dirty, the pass stops. It marks dirty so
                // reconcileKjsEffects rebuilds and retries.
                if (KJS_EFFECT_SESSIONS.get(player) != sessions || KJS_DIRTY.contains(player)) {
                    KJS_DIRTY.add(player);
                    return;
                }
            } else {
                // An unchanged context keeps its revision but stores the current entry, so later
                // ticks and exits receive this pass's stack.
                sessions.put(id, new EffectSession(cube, currentEntry, session.revision, definitionRevision));
            }
        }
        // Contents with no session, or whose context changed and was exited above, are entered.
        // The session is stored before enter runs, so a reentrant tick can already find it.
        for (var pair : current.entrySet()) {
            ResourceLocation id = pair.getKey();
            SlotEntry entry = pair.getValue();
            EffectSession session = sessions.get(id);
            if (session == null || !session.sameContext(cube, entry, definitionRevision)) {
                sessions.put(id, new EffectSession(cube, entry, staleRevision, definitionRevision));
                NightCubeEffectBridge.enter(player, cube, entry.stack, id, entry.slotIndex, staleRevision);
                if (KJS_EFFECT_SESSIONS.get(player) != sessions || KJS_DIRTY.contains(player)) {
                    KJS_DIRTY.add(player);
                    return;
                }
            }
        }
        // Leaves no empty map behind, so dispatchKjsTicks returns early and clearAllEffects does
        // not visit the player for scripts.
        if (sessions.isEmpty()) {
            KJS_EFFECT_SESSIONS.remove(player);
        }
    }

    /**
     * Ticks only contents with a session bound to this same cube object. It uses the session's
     * stored stack and revision rather than this tick's entry. It stops as soon as a callback
     * swaps or removes the player's session map.
     */
    private static void dispatchKjsTicks(Player player, ItemStack cube, Map<ResourceLocation, SlotEntry> current) {
        Map<ResourceLocation, EffectSession> sessions = KJS_EFFECT_SESSIONS.get(player);
        if (sessions == null || cube.m_41619_()) return;
        for (var pair : current.entrySet()) {
            if (KJS_EFFECT_SESSIONS.get(player) != sessions) return;
            EffectSession session = sessions.get(pair.getKey());
            if (session != null && session.cube == cube) {
                NightCubeEffectBridge.tick(player, cube, session.entry.stack, pair.getKey(), session.entry.slotIndex, session.revision);
            }
        }
    }

    /**
     * Servant modifiers for the content id are removed before the content's own onRemoved runs.
     */
    private static void removeContentEffects(Player player, INightCubeContent content, ItemStack stack) {
        NightCubeServantModifiers.removeContent(player, content.getContentId());
        content.onRemoved(player, stack);
    }

    /**
     * dispatchRemoved consumes the EFFECT_SESSIONS baseline and the cube's current snapshot.
     * Script sessions then exit with "player_removed", and servant modifiers are reconciled
     * against an empty set.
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
     * Collects players from both session maps and suspends each of their servers, remembering only
     * the servers this call added. That way it never lifts a suspension set by an outer caller.
     * While suspended, any reconcile triggered from a callback only marks dirty, and the dirty set
     * is wiped afterwards.
     */
    public static void clearAllEffects() {
        Set<Player> players = new HashSet<>(EFFECT_SESSIONS.keySet());
        players.addAll(KJS_EFFECT_SESSIONS.keySet());
        Set<MinecraftServer> suspended = new HashSet<>();
        for (Player player : players) {
            if (player instanceof ServerPlayer serverPlayer && KJS_SUSPENDING.add(serverPlayer.f_8924_)) {
                suspended.add(serverPlayer.f_8924_);
            }
        }
        try {
            for (Player player : players) clearPlayerEffects(player);
            EFFECT_SESSIONS.clear();
            KJS_EFFECT_SESSIONS.clear();
            KJS_DIRTY.clear();
            NightCubeServantModifiers.clear();
        } finally {
            KJS_SUSPENDING.removeAll(suspended);
        }
    }

    /**
     * Suspends the server for the duration so exit callbacks cannot start new reconciles for its
     * players. Keys are copied first because each player clear removes its own entry, and the
     * suspension is lifted only if this call set it.
     */
    public static void clearScriptEffects(MinecraftServer server, String reason) {
        boolean added = KJS_SUSPENDING.add(server);
        try {
            for (Player player : new ArrayList<>(KJS_EFFECT_SESSIONS.keySet())) {
                if (player instanceof ServerPlayer serverPlayer && serverPlayer.f_8924_ == server) {
                    clearScriptEffects(player, reason);
                }
            }
        } finally {
            if (added) {
                KJS_SUSPENDING.remove(server);
            }
        }
    }

    /**
     * Removes the session map before running exits, so reentrant code sees no sessions. Only the
     * call that took the reconciling guard releases it and clears dirty. A clear nested inside a
     * running reconcile leaves both for that reconcile, which then sees its map replaced and
     * retries.
     */
    private static void clearScriptEffects(Player player, String reason) {
        boolean owner = KJS_RECONCILING.add(player);
        try {
            Map<ResourceLocation, EffectSession> sessions = KJS_EFFECT_SESSIONS.remove(player);
            if (sessions != null) {
                sessions.forEach((id, session) -> NightCubeEffectBridge.exit(player, session.cube, session.entry.stack,
                        id, session.entry.slotIndex, reason, session.revision));
            }
        } finally {
            if (owner) {
                KJS_RECONCILING.remove(player);
                KJS_DIRTY.remove(player);
            }
        }
    }

    /**
     * With no player neither branch below applies, so the array comes back sized to the functional
     * slot count and filled with null.
     */
    public static SlotEntry[] snapshotContents(NightCubeItemHandler handler) {
        return snapshotContents(handler, null);
    }

    public static SlotEntry[] snapshotContents(NightCubeItemHandler handler, Player player) {
        SlotEntry[] contents = new SlotEntry[handler.getFunctionalSlotCount()];
        // This branch matches each slot's entry id against String.valueOf of each content id and
        // takes the first registered match. It builds a representative stack carrying the slot's
        // disabled feature. The seen set keeps each content id in one slot only; later duplicates
        // stay null.
        if (player != null && player.m_9236_().m_5776_()) {
            Set<ResourceLocation> seen = new HashSet<>();
            for (int index = 0; index < contents.length; index++) {
                String entryId = handler.getEntryId(index);
                if (entryId == null) continue;
                for (INightCubeContent content : REGISTRY) {
                    if (entryId.equals(String.valueOf(content.getContentId())) && seen.add(content.getContentId())) {
                        ItemStack representative = getRepresentativeStack(content);
                        NightCubeFeatureHelper.setDisabled(representative, handler.getEntryDisabledFeature(index));
                        contents[index] = new SlotEntry(content, representative, index);
                        break;
                    }
                }
            }
            return contents;
        }
        // The server branch resolves entry ids through m_135820_ against the server entry registry
        // and requires NightCubeEntryService.isUnlocked. Example: slot ids [a, a, b] with both
        // unlocked give [a, null, b]. Players matching neither branch get an all-null array.
        if (player instanceof ServerPlayer serverPlayer) {
            Set<ResourceLocation> seen = new HashSet<>();
            Map<ResourceLocation, NightCubeEntryDefinition> definitions = NightCubeEntryRegistry.get(serverPlayer.f_8924_).entries();
            for (int index = 0; index < contents.length; index++) {
                String entryId = handler.getEntryId(index);
                ResourceLocation id = entryId == null ? null : ResourceLocation.m_135820_(entryId);
                NightCubeEntryDefinition definition = id == null ? null : definitions.get(id);
                if (definition != null && NightCubeEntryService.isUnlocked(serverPlayer, id) && seen.add(id)) {
                    contents[index] = new SlotEntry(definition.content(), definition.effectStack(handler.getEntryDisabledFeature(index)), index);
                }
            }
            return contents;
        }
        return contents;
    }

    /**
     * slotIndex is the handler slot index; it is checked with isSlotUnlocked and passed to script
     * callbacks.
     */
    public record SlotEntry(INightCubeContent content, ItemStack stack, int slotIndex) {}

    public static void dispatchPlayerHurt(Player player, LivingHurtEvent event) {
        // Damage from the ModDamageSource.DISMISSED type is ignored entirely. Each content
        // callback runs inside its own damageScope, which try-with-resources closes even if the
        // callback throws.
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            try (NightCubeSummonUtil.Scope ignored = NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content.onPlayerHurt(player, e.stack, event);
            }
        }
    }

    public static void dispatchPlayerDamage(Player player, LivingDamageEvent event) {
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            try (NightCubeSummonUtil.Scope ignored = NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content.onPlayerDamage(player, e.stack, event);
            }
        }
    }

    public static void dispatchPlayerAttack(Player player, LivingAttackEvent event) {
        // Attack-side dispatchers gate on canProc instead of the DISMISSED check and open no
        // damage scope.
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
     * Same shape as dispatchPlayerHurt: DISMISSED damage is skipped and each callback gets its own
     * damage scope.
     */
    public static void dispatchServantHurt(Player player, LivingHurtEvent event) {
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            try (NightCubeSummonUtil.Scope ignored = NightCubeSummonUtil.damageScope(event.getSource())) {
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
     * Target changes, deaths, falls, break speed and looting dispatch with no damage-source gate;
     * the only precondition is an equipped cube.
     */
    public static void dispatchChangeTarget(Player player, LivingChangeTargetEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.onChangeTarget(player, e.stack, event);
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
     * Always returns true; the real per-entry check is canEntryFunction.
     */
    @Deprecated(forRemoval = false)
    public static boolean canContentFunction(Player player, INightCubeContent content) {
        return true;
    }

    public static void dispatchPlayerPreTick(Player player) {
        // Synchronization runs before tickStart so onRemoved and script enter or exit for changed
        // contents happen before this tick's callbacks. The cube is then looked up again.
        synchronizeContents(player);
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getFunctioningContents(cube, player)) {
            e.content.tickStart(player, e.stack);
        }
    }

    /**
     * Java tick callbacks run first, in slot order. The same entries, keyed by content id, then
     * drive script ticks for contents that hold a matching session.
     */
    public static void dispatchPlayerTick(Player player) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        List<SlotEntry> contents = getFunctioningContents(cube, player);
        Map<ResourceLocation, SlotEntry> functioning = new LinkedHashMap<>();
        for (SlotEntry e : contents) {
            functioning.put(e.content.getContentId(), e);
            e.content.tick(player, e.stack);
        }
        dispatchKjsTicks(player, cube, functioning);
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
     * Does nothing when the level reports m_5776_. Merges the removed baseline with the cube's
     * current snapshot; putIfAbsent keeps the baseline entry and its stored stack when both have
     * an id. Each content id thus gets onRemoved once, including unlocked slots that never made it
     * into the baseline.
     */
    public static void dispatchRemoved(Player player, ItemStack nightCube) {
        if (player.m_9236_().m_5776_()) return;
        Map<ResourceLocation, SlotEntry> removed = EFFECT_SESSIONS.remove(player);
        if (removed == null) removed = new LinkedHashMap<>();
        if (!nightCube.m_41619_()) {
            for (SlotEntry snapshot : snapshotContents(NightCubeItem.getHandler(nightCube), player)) {
                if (snapshot != null) removed.putIfAbsent(snapshot.content.getContentId(), snapshot);
            }
        }
        for (SlotEntry entry : removed.values()) {
            removeContentEffects(player, entry.content, entry.stack);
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
     * Resolves the content from the stack itself and drops it from the player's baseline so the
     * next synchronize does not call onRemoved for it again. Script sessions are untouched, and a
     * content still functioning in the cube returns to the baseline at the next synchronize.
     */
    public static void dispatchRemovedStack(Player player, ItemStack contentStack) {
        INightCubeContent content = getContent(contentStack);
        if (content != null) {
            Map<ResourceLocation, SlotEntry> sessions = EFFECT_SESSIONS.get(player);
            if (sessions != null) {
                sessions.remove(content.getContentId());
            }
            removeContentEffects(player, content, contentStack);
        }
    }
}
