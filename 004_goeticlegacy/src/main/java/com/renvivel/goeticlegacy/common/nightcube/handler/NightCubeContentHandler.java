/*
 * Routes gameplay events from a player's equipped night cube to the content entries registered for
 * the items in its slots, and tracks shared flight grants. Contents are registered once into a
 * list and an index keyed by item id. Each event handler finds the first night cube in the
 * player's curios slots, builds a de-duplicated list of filled, unlocked slots, and calls the
 * matching hook on each content not fully disabled by NightCubeFeatureHelper. Flight sources live
 * in per-player weak maps and are reconciled against the player's ability flags through
 * syncFlight.
 */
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
 * 夜魔方内容调度器。统一管理所有内容注册、分发与查询。
 */
public class NightCubeContentHandler {

    /**
     * Holds every registered content in registration order, including ones with no item id, which
     * can never be found by stack lookup through the index below.
     */
    private static final List<INightCubeContent> REGISTRY = new ArrayList<>();

    /** 按物品 ID 索引，同一物品可对应多个内容 */
    private static final Map<ResourceLocation, List<INightCubeContent>> CONTENT_BY_ITEM = new HashMap<>();

    // ================================================================
    //  注册
    // ================================================================

    public static void register(INightCubeContent content) {
        // Registering the same content twice adds it twice here and twice to its index bucket;
        // getContent still returns the first match, but getAllContents shows both.
        REGISTRY.add(content);
        ResourceLocation id = content.getItemId();
        if (id != null) {
            // Buckets keep registration order, so when several contents share an item id, the one
            // registered first that accepts the stack wins in getContent.
            CONTENT_BY_ITEM.computeIfAbsent(id, k -> new ArrayList<>()).add(content);
        }
    }

    // ================================================================
    //  查询
    // ================================================================

    public static INightCubeContent getContent(ItemStack stack) {
        // A stack for which m_41619_ holds resolves to no content; neither the index nor the
        // scroll substitute path is tried.
        if (stack.m_41619_()) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null) {
            List<INightCubeContent> candidates = CONTENT_BY_ITEM.get(id);
            if (candidates != null) {
                for (INightCubeContent content : candidates) {
                    // matches lets several contents share one item and split on stack data, for
                    // example by NBT. Only the first accepting candidate is returned, even if
                    // later ones would also match.
                    if (content.matches(stack)) return content;
                }
            }
        }

        // Fallback for stacks the index did not resolve, either because their item has no bucket
        // or no candidate matched. A substitute id from ResearchScrollHelper maps straight to a
        // content without calling matches.
        String substituteId = ResearchScrollHelper.getSubstituteId(stack);
        if (substituteId != null) {
            return ResearchScrollHelper.getContentBySubstituteId(substituteId);
        }
        return null;
    }

    public static List<INightCubeContent> getAllContents() {
        // Read-only view of the live list, so contents registered later still show up through an
        // earlier returned view.
        return Collections.unmodifiableList(REGISTRY);
    }

    public static ItemStack getRepresentativeStack(INightCubeContent content) {
        ResourceLocation id = content.getItemId();
        // Gives ItemStack.f_41583_ instead of null when the content has no item id, when the
        // registry has no item for the id, or when it resolves to Items.f_41852_. Callers can
        // therefore always use the result as a stack.
        if (id == null) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        return new ItemStack(item);
    }

    // ================================================================
    //  玩家与方快照
    // ================================================================

    /** 在玩家的饰品栏中找到夜魔方 */
    public static ItemStack findPlayerNightCube(Player player) {
        // When the player has no curios inventory, the result is the f_41583_ stack, which every
        // dispatcher's m_41619_ guard then turns into an early return.
        Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player).resolve();
        if (curios.isEmpty()) return ItemStack.f_41583_;
        // Returns the first NightCubeItem found while walking slot handlers and their slots. If a
        // player wears more than one cube, only that first one ever receives events.
        for (ICurioStacksHandler stacksHandler : curios.get().getCurios().values()) {
            for (int i = 0; i < stacksHandler.getSlots(); i++) {
                ItemStack s = stacksHandler.getStacks().getStackInSlot(i);
                if (!s.m_41619_() && s.m_41720_() instanceof NightCubeItem) {
                    return s;
                }
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * 槽位快照：内容、物品与槽位索引。
     */
    public record SlotEntry(INightCubeContent content, ItemStack stack, int slotIndex) {}

    /**
     * Lookup without a player. handler.refreshUnlocks then gets null, and the getHandler branch is
     * always taken.
     */
    public static List<SlotEntry> getActiveContents(ItemStack nightCube) {
        return getActiveContents(nightCube, null);
    }

    public static List<SlotEntry> getActiveContents(ItemStack nightCube, Player player) {
        List<SlotEntry> result = new ArrayList<>();
        Set<ResourceLocation> seenIds = new HashSet<>();
        // With a non-null player whose level has f_46443_ set, slots are read from the display
        // handler; otherwise the plain handler is used. Unlocks are refreshed before the slot
        // count is read, so both the count and isSlotUnlocked reflect the current player.
        NightCubeItemHandler handler = player != null && player.m_9236_().f_46443_
                ? NightCubeItem.getDisplayHandler(nightCube)
                : NightCubeItem.getHandler(nightCube);
        handler.refreshUnlocks(player);
        int limit = handler.getFunctionalSlotCount();
        for (int i = 0; i < limit; i++) {
            if (!handler.isSlotUnlocked(i)) continue;
            ItemStack s = handler.getStackInSlot(i);
            INightCubeContent content = getContent(s);
            if (content != null) {
                ResourceLocation loc = content.getItemId();
                if (loc != null) {
                    // De-duplicates by item id: if slots 0 and 3 hold contents for the same item,
                    // only slot 0's entry is kept, so its hooks run once per event. Contents
                    // without an item id are never de-duplicated.
                    if (seenIds.contains(loc)) continue;
                    seenIds.add(loc);
                }
                result.add(new SlotEntry(content, s, i));
            }
        }
        return result;
    }

    /**
     * Unlike getActiveContents, this skips refreshUnlocks and the unlock and duplicate checks. The
     * array is indexed by slot and has one cell per functional slot, with null cells where
     * getContent found nothing.
     */
    public static SlotEntry[] snapshotContents(NightCubeItemHandler handler) {
        int limit = handler.getFunctionalSlotCount();
        SlotEntry[] result = new SlotEntry[limit];
        for (int i = 0; i < limit; i++) {
            ItemStack s = handler.getStackInSlot(i);
            INightCubeContent content = getContent(s);
            if (content != null) {
                result[i] = new SlotEntry(content, s, i);
            }
        }
        return result;
    }

    // ================================================================
    //  事件分发
    // ================================================================

    private static void consumeEldritchBetrayal(Player player) {
        // Runs only when the player's level lacks the f_46443_ flag. It returns early when the
        // configured cost is zero or negative, when the player is worthy, or when they are not the
        // blessed one. The charge therefore only applies to blessed, unworthy players.
        if (player.m_9236_().f_46443_) return;
        int cost = Config.NIGHT_CUBE.blessCompatBetrayalCost.get();
        if (cost <= 0) return;
        if (EnigmaticLegacyHelper.isWorthy(player)) return;
        if (!EnigmaticAddonsHelper.isTheBlessedOne(player)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        // Entries fully disabled through NightCubeFeatureHelper do not count. A single enabled
        // entry with requireEldritch is enough to charge the full cost once per call, however many
        // such entries there are.
        boolean hasEldritch = getActiveContents(cube, player).stream()
                .anyMatch(e -> !NightCubeFeatureHelper.isAllDisabled(e.stack())
                        && e.content().requireEldritch());
        if (!hasEldritch) return;
        NightCubeAddonsCompat.addBetrayal(player, cost);
    }

    /**
     * Damage from ModDamageSource.DISMISSED is ignored before any betrayal cost is charged. The
     * betrayal check builds its own active list, and the loop below builds another.
     */
    public static void dispatchPlayerHurt(Player player, LivingHurtEvent event) {
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        consumeEldritchBetrayal(player);
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            // The try-with-resources closes the damage scope after each content's hook. The scope
            // is opened and closed once per entry, so one content's failure to close cannot leak
            // into the next.
            try (var scope = NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content().onPlayerHurt(player, e.stack(), event);
            }
        }
    }

    public static void dispatchPlayerDamage(Player player, LivingDamageEvent event) {
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            try (var scope = NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content().onPlayerDamage(player, e.stack(), event);
            }
        }
    }

    public static void dispatchPlayerAttack(Player player, LivingAttackEvent event) {
        // Attack and target-side dispatchers gate on NightCubeSummonUtil.canProc rather than the
        // DISMISSED check used for hurt and damage on the player and servants. These dispatchers
        // do not open a damage scope.
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onPlayerAttack(player, e.stack(), event);
        }
    }

    public static void dispatchTargetHurt(Player player, LivingHurtEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        // The betrayal cost is charged only after canProc passes, and for both the hurt-taken and
        // target-hurt paths. A single exchange that fires both events can therefore charge twice.
        consumeEldritchBetrayal(player);
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onTargetHurt(player, e.stack(), event);
        }
    }

    public static void dispatchServantHurt(Player player, LivingHurtEvent event) {
        // Same DISMISSED filter and per-content damage scope as the player hurt path, but without
        // the betrayal charge.
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            try (var scope = NightCubeSummonUtil.damageScope(event.getSource())) {
                e.content().onServantHurt(player, e.stack(), event);
            }
        }
    }

    public static void dispatchServantTargetHurt(Player player, LivingHurtEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onServantTargetHurt(player, e.stack(), event);
        }
    }

    public static void dispatchTargetDamage(Player player, LivingDamageEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onTargetDamage(player, e.stack(), event);
        }
    }

    public static void dispatchServantTargetDamage(Player player, LivingDamageEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onServantTargetDamage(player, e.stack(), event);
        }
    }

    /**
     * The change-target, death, kill, fall, break-speed, servant-death and looting dispatchers
     * have no damage-source gate. Apart from the disabled check, they call every active entry
     * unconditionally.
     */
    public static void dispatchChangeTarget(Player player, LivingChangeTargetEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onChangeTarget(player, e.stack(), event);
        }
    }

    public static void dispatchPlayerDeath(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onPlayerDeath(player, e.stack(), event);
        }
    }

    public static void dispatchKill(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onKill(player, e.stack(), event);
        }
    }

    public static void dispatchLivingFall(Player player, LivingFallEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onLivingFall(player, e.stack(), event);
        }
    }

    public static boolean canContentFunction(Player player, INightCubeContent content) {
        // The curse requirement applies only when the config check is on and Enigmatic Legacy is
        // loaded; otherwise every content may run. Of the dispatchers here, only the two tick
        // paths consult this method.
        if (!Config.NIGHT_CUBE.requireCurseCheck.get()) return true;
        if (!EnigmaticLegacyHelper.isLoaded()) return true;
        // Eldritch contents need worthiness or the blessed-one status. Cursed contents need the
        // cursed state or the blessed-one status. The eldritch test comes first, so a content
        // flagged as both is judged by the eldritch rule alone.
        if (content.requireEldritch()) {
            if (EnigmaticLegacyHelper.isWorthy(player)) return true;
            return EnigmaticAddonsHelper.isTheBlessedOne(player);
        }
        if (content.requireCursed()) {
            if (EnigmaticLegacyHelper.isCursed(player)) return true;
            if (EnigmaticAddonsHelper.isTheBlessedOne(player)) return true;
            return false;
        }
        return true;
    }

    public static void dispatchPlayerPreTick(Player player) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            // Reads the record component field directly; this is equivalent to e.content().
            if (!canContentFunction(player, e.content)) continue;
            e.content().tickStart(player, e.stack());
        }
    }

    public static void dispatchPlayerTick(Player player) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            if (!canContentFunction(player, e.content)) continue;
            e.content().tick(player, e.stack());
        }
    }

    public static void dispatchBreakSpeed(Player player, PlayerEvent.BreakSpeed event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onBreakSpeed(player, e.stack(), event);
        }
    }

    public static void dispatchServantDeath(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onServantDeath(player, e.stack(), event);
        }
    }

    /** 方被移除时通知所有有效内容 */
    public static void dispatchRemoved(Player player, ItemStack nightCube) {
        // Works from the cube passed in rather than searching curios slots, so it can notify
        // contents of a cube that the lookup would no longer find.
        if (nightCube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(nightCube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onRemoved(player, e.stack());
        }
    }

    public static void dispatchLooting(Player player, LootingLevelEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube, player)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onLooting(player, e.stack(), event);
        }
    }

    /** 从槽位中移除内容时通知 */
    public static void dispatchRemovedStack(Player player, ItemStack contentStack) {
        // Notifies only the content resolved from the removed stack. Unlike the cube-wide
        // dispatchers, it applies no disabled check and no curse check.
        INightCubeContent content = getContent(contentStack);
        if (content != null) {
            content.onRemoved(player, contentStack);
        }
    }

    // ================================================================
    //  飞行管理（内置，所有内容共享）
    // ================================================================

    private static final Map<Player, Boolean> FLIGHT_BASELINE = new WeakHashMap<>();
    /**
     * Weak keys let entries for discarded Player objects be collected. A player is present here
     * only while they hold at least one source, and revokeFlight removes emptied sets to keep that
     * invariant.
     */
    private static final Map<Player, Set<String>> FLIGHT_SOURCES = new WeakHashMap<>();

    public static void grantFlight(Player player, String sourceId) {
        // Ignored wherever m_5776_ holds on the player's level, so flight bookkeeping only changes
        // where that flag is false.
        if (player.m_9236_().m_5776_()) return;
        Set<String> sources = FLIGHT_SOURCES.computeIfAbsent(player, k -> new HashSet<>());
        boolean previouslyEmpty = sources.isEmpty();
        // The baseline is captured only when the first source is actually added. It records
        // whether f_35936_ was already set while neither m_7500_ nor m_5833_ held. Granting "a"
        // twice leaves the set unchanged and does not overwrite the baseline.
        if (sources.add(sourceId) && previouslyEmpty) {
            boolean baseline = !player.m_7500_()
                    && !player.m_5833_()
                    && player.m_150110_().f_35936_;
            FLIGHT_BASELINE.put(player, baseline);
        }
        // For a first grant, previouslyHadFlight is false. Because a source now exists, syncFlight
        // only sets f_35936_ and never reaches the restore branch.
        syncFlight(player, !previouslyEmpty);
    }

    public static void revokeFlight(Player player, String sourceId) {
        if (player.m_9236_().m_5776_()) return;
        Set<String> sources = FLIGHT_SOURCES.get(player);
        // Revoking an id that was never granted does nothing, including no flag sync.
        if (sources == null || !sources.remove(sourceId)) return;
        if (sources.isEmpty()) FLIGHT_SOURCES.remove(player);
        // Example with sources {a, b}: revoking "a" leaves {b}, and syncFlight keeps flight.
        // Revoking "b" then empties the set, removes the player, and syncFlight restores the
        // recorded baseline.
        syncFlight(player, true);
    }

    public static boolean hasOtherFlightSource(Player player, String sourceId) {
        Set<String> sources = FLIGHT_SOURCES.get(player);
        if (sources != null) {
            for (String s : sources) {
                if (!s.equals(sourceId)) return true;
            }
        }
        // Returns true if any id other than sourceId is held, or if the player could already fly
        // before the first grant. A caller revoking sourceId can use this to predict whether
        // flight will survive.
        return Boolean.TRUE.equals(FLIGHT_BASELINE.get(player));
    }

    public static void syncFlight(Player player, boolean previouslyHadFlight) {
        if (player.m_9236_().m_5776_()) return;
        // Presence in FLIGHT_SOURCES alone decides flight, since empty sets are removed. m_6885_
        // is called only when f_35936_ actually changes.
        boolean shouldFly = FLIGHT_SOURCES.containsKey(player);
        if (shouldFly) {
            if (!player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
            return;
        }
        if (previouslyHadFlight) {
            // The baseline is consumed here even when the m_7500_ or m_5833_ early return follows.
            // A later first grant records a fresh value.
            Boolean baseline = FLIGHT_BASELINE.remove(player);
            if (player.m_7500_() || player.m_5833_()) return;
            // A true baseline re-enables flight. Otherwise a configured protection item leaves the
            // flags as they are. Failing both, f_35936_ and f_35935_ are cleared together, so
            // ending flight also stops it mid-air.
            if (Boolean.TRUE.equals(baseline)) {
                if (!player.m_150110_().f_35936_) {
                    player.m_150110_().f_35936_ = true;
                    player.m_6885_();
                }
            } else if (hasFlightProtectionItem(player)) {
                // 飞行保护道具阻止关闭飞行
            } else if (player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = false;
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
            }
        }
    }

    public static void clearFlightSession(Player player) {
        // Drops both maps' entries without touching the player's ability flags, unlike
        // revokeFlight, which restores them.
        FLIGHT_SOURCES.remove(player);
        FLIGHT_BASELINE.remove(player);
    }

    private static boolean hasFlightProtectionItem(Player player) {
        // An empty config list short-circuits before the curios inventory is read.
        List<? extends String> blacklistIds = Config.NIGHT_CUBE.flightProtectionBlacklist.get();
        if (blacklistIds.isEmpty()) return false;
        Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player).resolve();
        if (curios.isEmpty()) return false;
        for (ICurioStacksHandler stacksHandler : curios.get().getCurios().values()) {
            for (int i = 0; i < stacksHandler.getSlots(); i++) {
                ItemStack stack = stacksHandler.getStacks().getStackInSlot(i);
                if (stack.m_41619_()) continue;
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (key == null) continue;
                for (String id : blacklistIds) {
                    // Matches the item's full registry key string exactly, such as
                    // "modid:item_name". Entries without a namespace or with different casing
                    // never match.
                    if (key.toString().equals(id)) return true;
                }
            }
        }
        return false;
    }
}
