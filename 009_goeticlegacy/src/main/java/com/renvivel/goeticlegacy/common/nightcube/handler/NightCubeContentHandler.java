package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.utils.ResearchScrollHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.NightCubeAddonsCompat;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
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

/**
 * Dispatch entry point for Night Cube contents. Every dispatch finds the worn cube and skips
 * contents whose stack is all-disabled. One exception is dispatchRemovedStack, which skips
 * neither.
 */
public class NightCubeContentHandler {
    /**
     * All registered contents in registration order, including those without an item id.
     */
    private static final List<INightCubeContent> REGISTRY = new ArrayList<>();
    /**
     * Index by item id. Contents with a null item id are never in it and can only be reached
     * through the substitute lookup.
     */
    private static final Map<ResourceLocation, List<INightCubeContent>> CONTENT_BY_ITEM = new HashMap<>();

    public static void register(INightCubeContent content) {
        REGISTRY.add(content);
        ResourceLocation itemId = content.getItemId();
        if (itemId != null) {
            // Several contents may share one item id. getContent tries them in registration order
            // and the first match wins.
            CONTENT_BY_ITEM.computeIfAbsent(itemId, k -> new ArrayList<>()).add(content);
        }
    }

    /**
     * Find the matching content for the given ItemStack.
     * Uses the registered item-id index for real items.
     * For substitutes, looks up the research scroll registry instead.
     */
    public static INightCubeContent getContent(ItemStack stack) {
        // Returns null for a stack that has no content.
        if (stack.m_41619_()) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null) {
            List<INightCubeContent> candidates = CONTENT_BY_ITEM.get(id);
            if (candidates != null) {
                // A content registered for this item can still reject the stack, so matches()
                // decides. If none accepts, the substitute lookup runs next.
                for (INightCubeContent content : candidates) {
                    if (content.matches(stack)) return content;
                }
            }
        }
        // Substitute: look up via research scroll registry
        String subId = ResearchScrollHelper.getSubstituteId(stack);
        // Only reached when no real-item content matched, so a real match always takes precedence
        // over a substitute id.
        if (subId != null) return ResearchScrollHelper.getContentBySubstituteId(subId);
        return null;
    }

    public static List<INightCubeContent> getAllContents() {
        // Read-only view over REGISTRY, so later registrations show through it.
        return Collections.unmodifiableList(REGISTRY);
    }

    /** Air is treated as "no item" for representative stacks. */
    private static final Item MARKER_ITEM = Items.f_41852_;

    /**
     * Returns the representative real {@link ItemStack} for a content entry.
     *
     * @return the representative stack, or an empty stack if no item is available
     */
    public static ItemStack getRepresentativeStack(INightCubeContent content) {
        ResourceLocation itemId = content.getItemId();
        if (itemId == null) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        // A registry miss or the marker item both yield an empty stack, never a stack of the
        // marker.
        if (item == null || item == MARKER_ITEM) return ItemStack.f_41583_;
        return new ItemStack(item);
    }

    // ========== Player Curios lookup ==========

    /**
     * Find the Night Cube ItemStack in the player's Curios slots
     */
    public static ItemStack findPlayerNightCube(Player player) {
        // A player without a Curios inventory is treated as wearing no cube.
        Optional<ICuriosItemHandler> curiosHandler = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosHandler.isEmpty()) return ItemStack.f_41583_;

        for (ICurioStacksHandler stacksHandler : curiosHandler.get().getCurios().values()) {
            for (int i = 0; i < stacksHandler.getSlots(); i++) {
                ItemStack stack = stacksHandler.getStacks().getStackInSlot(i);
                // Returns the first cube found, in the order the Curios map lists its slot groups.
                // Any further cubes are ignored.
                if (!stack.m_41619_() && stack.m_41720_() instanceof NightCubeItem) {
                    return stack;
                }
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * slotIndex is the position in the cube's handler, not in the result list.
     */
    public record SlotEntry(INightCubeContent content, ItemStack stack, int slotIndex) {}

    /**
     * Collect the contents of the unlocked slots of the given Night Cube
     */
    public static List<SlotEntry> getActiveContents(ItemStack nightCube) {
        // A null player selects the server handler and is passed on to refreshUnlocks as is.
        return getActiveContents(nightCube, null);
    }

    /** Overload with player: unlocks are refreshed for that player before collecting. */
    public static List<SlotEntry> getActiveContents(ItemStack nightCube, Player player) {
        List<SlotEntry> result = new ArrayList<>();
        Set<ResourceLocation> seen = new HashSet<>();
        // On the client, read the synced display handler instead of the server handler.
        NightCubeItemHandler handler = (player != null && player.m_9236_().f_46443_)
                ? NightCubeItem.getDisplayHandler(nightCube)
                : NightCubeItem.getHandler(nightCube);
        // Unlocks are refreshed before they are read, so slot checks below see the current state.
        handler.refreshUnlocks(player);
        int capacity = handler.getFunctionalSlotCount();
        for (int i = 0; i < capacity; i++) {
            if (!handler.isSlotUnlocked(i)) continue;
            ItemStack slotStack = handler.getStackInSlot(i);
            INightCubeContent content = getContent(slotStack);
            // Empty slots and stacks with no matching content are skipped.
            if (content == null) continue;

            // Deduplicate by ResourceLocation: same item only runs logic once
            ResourceLocation key = content.getItemId();
            // The lowest-indexed slot wins for a given item id. Contents with a null item id are
            // never deduplicated and may run once per slot.
            if (key != null) {
                if (seen.contains(key)) continue;
                seen.add(key);
            }

            result.add(new SlotEntry(content, slotStack, i));
        }
        return result;
    }

    // ========== Event dispatch ==========

    /**
     * Snapshot each slot's content object and ItemStack.
     */
    public static SlotEntry[] snapshotContents(NightCubeItemHandler handler) {
        int capacity = handler.getFunctionalSlotCount();
        SlotEntry[] result = new SlotEntry[capacity];
        for (int i = 0; i < capacity; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            INightCubeContent content = getContent(stack);
            if (content != null) {
                result[i] = new SlotEntry(content, stack, i);
            }
        }
        return result;
    }

    /**
     * Accumulate Eldritch Betrayal on the server when the player is not worthy but is the Blessed One
     * and the worn Night Cube holds an enabled Eldritch content.
     */
    private static void consumeEldritchBetrayal(Player player) {
        if (player.m_9236_().f_46443_) return;
        // A cost of zero or less disables Betrayal accrual entirely.
        int cost = Config.NIGHT_CUBE.blessCompatBetrayalCost.get();
        if (cost <= 0) return;
        if (EnigmaticLegacyHelper.isWorthy(player)) return;
        if (!EnigmaticAddonsHelper.isTheBlessedOne(player)) return;
        // The cheap config and status checks come first, so the Curios scan only runs for a
        // Blessed One who is not worthy.
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        boolean hasEldritch = getActiveContents(cube, player).stream()
                .anyMatch(e -> !NightCubeFeatureHelper.isAllDisabled(e.stack())
                        && e.content().requireEldritch());
        if (!hasEldritch) return;
        // Charged once per event, however many Eldritch contents the cube holds.
        NightCubeAddonsCompat.addBetrayal(player, cost);
    }

    /** Player is injured by LivingHurtEvent */
    public static void dispatchPlayerHurt(Player player, LivingHurtEvent event) {
        // Dismissal damage does not trigger contents
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        // Betrayal is charged before contents react. It is charged even if no content then fires
        // for this event.
        consumeEldritchBetrayal(player);
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            // Each callback runs inside the damage scope of the source
            try (NightCubeSummonUtil.Scope scope = NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content.onPlayerHurt(player, e.stack, event);
            }
        }
    }

    /** Player takes damage LivingDamageEvent */
    public static void dispatchPlayerDamage(Player player, LivingDamageEvent event) {
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            // Each callback runs inside the damage scope of the source
            try (NightCubeSummonUtil.Scope scope = NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content.onPlayerDamage(player, e.stack, event);
            }
        }
    }

    /** Player is attacked LivingAttackEvent */
    public static void dispatchPlayerAttack(Player player, LivingAttackEvent event) {
        // Attack events are gated by canProc, not by the dismissal check used for hurt and damage.
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onPlayerAttack(player, e.stack, event);
        }
    }

    /** Player attacks target LivingHurtEvent */
    public static void dispatchTargetHurt(Player player, LivingHurtEvent event) {
        // Betrayal is only charged for sources that pass canProc.
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        // Dealing damage to a target accumulates Betrayal as well
        consumeEldritchBetrayal(player);
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onTargetHurt(player, e.stack, event);
        }
    }

    /** Servant is injured by LivingHurtEvent */
    public static void dispatchServantHurt(Player player, LivingHurtEvent event) {
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            // Each callback runs inside the damage scope of the source
            try (NightCubeSummonUtil.Scope scope = NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content.onServantHurt(player, e.stack, event);
            }
        }
    }

    /** Servant attacks target LivingHurtEvent */
    public static void dispatchServantTargetHurt(Player player, LivingHurtEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onServantTargetHurt(player, e.stack, event);
        }
    }

    /** Player damages target LivingDamageEvent. Intercepted by canProc at the top. */
    public static void dispatchTargetDamage(Player player, LivingDamageEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onTargetDamage(player, e.stack, event);
        }
    }

    /** Servant damages target LivingDamageEvent. Intercepted by canProc at the top. */
    public static void dispatchServantTargetDamage(Player player, LivingDamageEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onServantTargetDamage(player, e.stack, event);
        }
    }

    /** Mob retarget LivingChangeTargetEvent */
    public static void dispatchChangeTarget(Player player, LivingChangeTargetEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onChangeTarget(player, e.stack(), event);
        }
    }

    /** Player death LivingDeathEvent */
    public static void dispatchPlayerDeath(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onPlayerDeath(player, e.stack, event);
        }
    }

    /** Player kills entity LivingDeathEvent */
    public static void dispatchKill(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onKill(player, e.stack, event);
        }
    }

    /** Living falls LivingFallEvent */
    public static void dispatchLivingFall(Player player, LivingFallEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onLivingFall(player, e.stack, event);
        }
    }

    /**
     * Curse state check used by {@link #dispatchPlayerPreTick} and {@link #dispatchPlayerTick}.
     * <p>
     * Passes when the check is disabled or Enigmatic Legacy is not loaded.
     * - requireEldritch() = true: requires worthiness or being the Blessed One
     * - requireCursed() = true: requires being cursed or being the Blessed One
     * - Other cases: pass directly
     */
    public static boolean canContentFunction(Player player, INightCubeContent content) {
        if (!Config.NIGHT_CUBE.requireCurseCheck.get()) return true;
        if (!EnigmaticLegacyHelper.isLoaded()) return true;
        // requireEldritch takes precedence. A content that also requires cursed is judged by the
        // Eldritch rule alone.
        if (content.requireEldritch()) {
            return EnigmaticLegacyHelper.isWorthy(player)
                    || EnigmaticAddonsHelper.isTheBlessedOne(player);
        }
        if (content.requireCursed()) {
            return EnigmaticLegacyHelper.isCursed(player)
                    || EnigmaticAddonsHelper.isTheBlessedOne(player);
        }
        return true;
    }

    /** Pre-tick dispatch to contents that may function */
    public static void dispatchPlayerPreTick(Player player) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            // Only the tick dispatches apply the curse check. Event callbacks fire regardless of
            // it.
            if (!canContentFunction(player, e.content)) continue;
            e.content.tickStart(player, e.stack);
        }
    }

    /** Post-tick dispatch to contents that may function */
    public static void dispatchPlayerTick(Player player) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            if (!canContentFunction(player, e.content)) continue;
            e.content.tick(player, e.stack);
        }
    }

    /** Player breaks block PlayerEvent.BreakSpeed */
    public static void dispatchBreakSpeed(Player player, PlayerEvent.BreakSpeed event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onBreakSpeed(player, e.stack, event);
        }
    }

    /** Servant death LivingDeathEvent */
    public static void dispatchServantDeath(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onServantDeath(player, e.stack, event);
        }
    }

    /**
     * onRemoved callback for every enabled content of the given Night Cube
     */
    public static void dispatchRemoved(Player player, ItemStack nightCube) {
        if (nightCube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(nightCube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onRemoved(player, e.stack());
        }
    }

    /** Looting bonus LootingLevelEvent */
    public static void dispatchLooting(Player player, LootingLevelEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onLooting(player, e.stack, event);
        }
    }

    /**
     * onRemoved callback for a single content stack.
     * <p>
     * Unlike {@link #dispatchRemoved}, it does not check isAllDisabled; stacks with no matching content are ignored.
     */
    public static void dispatchRemovedStack(Player player, ItemStack contentStack) {
        // No unlock, deduplication or isAllDisabled checks apply here, so any stack with content
        // gets onRemoved.
        INightCubeContent content = getContent(contentStack);
        if (content != null) content.onRemoved(player, contentStack);
    }


    /** Per-player flight sources. */
    private static final Map<Player, NightCubeFlightSession> FLIGHT_SESSIONS =
            new WeakHashMap<>();

    /**
     * Combine flight sources through reference counting. Mayfly can have several simultaneous contributors.
     */
    public static void grantFlight(Player player, String sourceId) {
        if (player.m_9236_().m_5776_()) return;
        // Sources are a set of ids. Granting the same id twice counts once, so a single revoke
        // releases it.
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
        // An unknown source or a missing session changes nothing and sends no update.
        if (session == null || !session.removeSource(sourceId)) return;
        syncFlight(player);
    }

    /** Whether a flight source remains besides the given one. */
    public static boolean hasOtherFlightSource(Player player, String sourceId) {
        NightCubeFlightSession session = FLIGHT_SESSIONS.get(player);
        boolean nativeFlight = player.m_7500_() || player.m_5833_();
        // Without a session, only the current f_35936_ (mayfly) flag counts as another source.
        return session == null
                ? player.m_150110_().f_35936_
                : session.hasOtherSource(sourceId, player.m_150110_().f_35936_, nativeFlight);
    }

    /**
     * Actual flight synchronization: has >= 1 source -> mayfly enabled; no source remaining -> flight is only
     * revoked if the session owns the permission, the player is not creative or spectator and wears no protection item.
     */
    private static void syncFlight(Player player) {
        if (player.m_9236_().m_5776_()) return;
        NightCubeFlightSession session = FLIGHT_SESSIONS.get(player);
        if (session == null) return;
        boolean nativeFlight = player.m_7500_() || player.m_5833_();
        if (session.hasSources()) {
            // Writes and sends only when mayfly is currently off. If mayfly is already on, the
            // session does not claim it, so a later release leaves it alone.
            if (session.shouldGrantPermission(player.m_150110_().f_35936_, nativeFlight)) {
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
        } else {
            // The session is dropped before release. A later grant starts a fresh session that
            // owns nothing.
            FLIGHT_SESSIONS.remove(player);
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
        if (player.m_9236_().m_5776_()) return;
        syncFlight(player);
        // Sends abilities even when there is no session or nothing changed.
        player.m_6885_();
    }

    /**
     * Drop all flight sources of the player and release the permission if owned.
     */
    public static void clearFlightSession(Player player) {
        if (player.m_9236_().m_5776_()) return;
        NightCubeFlightSession session = FLIGHT_SESSIONS.get(player);
        if (session == null) return;
        session.clearSources();
        // With sources cleared, syncFlight removes the session and revokes mayfly only if this
        // session owned it.
        syncFlight(player);
    }

    /** Whether the player wears a curio listed in flightProtectionBlacklist; an empty list means none. */
    private static boolean hasFlightProtectionItem(Player player) {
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
                    // Exact match against the full id string, e.g. "modid:item". A bare path or a
                    // wildcard never matches.
                    if (id.toString().equals(entry)) return true;
                }
            }
        }
        return false;
    }
}
