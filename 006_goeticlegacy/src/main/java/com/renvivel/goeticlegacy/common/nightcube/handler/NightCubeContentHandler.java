/*
 * Keeps a static registry of INightCubeContent entries indexed by item id, works out which
 * contents sit in the functional slots of the NightCubeItem a player wears in a Curios slot, and
 * forwards game events to them. Almost every dispatch method finds the cube with
 * findPlayerNightCube, lists entries with getActiveContents, skips stacks that
 * NightCubeFeatureHelper reports as all disabled, and then calls one hook on each content. Some
 * hurt paths first charge a betrayal cost, and the tick paths also gate each content through
 * canContentFunction. Contents must be registered before getContent can resolve them. The second
 * half manages a creative-flight attribute: grantFlight and revokeFlight add or remove per-source
 * modifiers, FLIGHT_BASELINE records the flag state seen when the first source arrived, and
 * syncFlight reconciles the player's flag from the value before and after the change.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.ResearchScrollHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.NightCubeAddonsCompat;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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
     * All registered contents in registration order, including those whose item id is null, which
     * CONTENT_BY_ITEM never holds.
     */
    private static final List<INightCubeContent> REGISTRY = new ArrayList<>();
    /**
     * Several contents may share one item id; getContent returns the first whose matches accepts
     * the stack, so registration order decides priority.
     */
    private static final Map<ResourceLocation, List<INightCubeContent>> CONTENT_BY_ITEM = new HashMap<>();

    /**
     * There is no duplicate check, so registering the same content twice adds it twice to both
     * collections.
     */
    public static void register(INightCubeContent content) {
        REGISTRY.add(content);
        ResourceLocation itemId = content.getItemId();
        if (itemId != null) {
            CONTENT_BY_ITEM.computeIfAbsent(itemId, k -> new ArrayList<>()).add(content);
        }
    }

    /**
     * Resolution order is the item-id candidates first, then the research scroll substitute id;
     * null comes back for an m_41619_ stack, or when no candidate matches and the stack has no
     * substitute id.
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

        // Also reached when candidates exist for the item but none of them matches this stack.
        String subId = ResearchScrollHelper.getSubstituteId(stack);
        if (subId != null) {
            return ResearchScrollHelper.getContentBySubstituteId(subId);
        }
        return null;
    }

    public static List<INightCubeContent> getAllContents() {
        return Collections.unmodifiableList(REGISTRY);
    }

    /**
     * Gives ItemStack.f_41583_ when the content has no item id, the id is not in the registry, or
     * it resolves to Items.f_41852_; otherwise a new stack of that item.
     */
    public static ItemStack getRepresentativeStack(INightCubeContent content) {
        ResourceLocation itemId = content.getItemId();
        if (itemId == null) return ItemStack.f_41583_;

        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;

        return new ItemStack(item);
    }

    /**
     * Walks every Curios slot type in the order the map yields them and returns the first
     * NightCubeItem stack found, so when two cubes are worn only one of them is dispatched to.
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
     * Scans slots from 0 up to the smaller of FUNCTIONAL_SLOT_COUNT and the handler's slot count,
     * so any slots beyond that never produce entries. Example: if slots 0 and 2 hold contents with
     * the same item id, only the slot 0 entry is kept; contents with a null item id are never
     * deduplicated.
     */
    public static List<SlotEntry> getActiveContents(ItemStack nightCube) {
        List<SlotEntry> result = new ArrayList<>();
        Set<ResourceLocation> seen = new HashSet<>();
        NightCubeItemHandler handler = NightCubeItem.getHandler(nightCube);
        for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT && i < handler.getSlots(); i++) {
            ItemStack slotStack = handler.getStackInSlot(i);
            INightCubeContent content = getContent(slotStack);
            if (content != null) {
                ResourceLocation key = content.getItemId();
                if (key != null) {
                    // Deduplication is keyed by the content's item id, not by the item of the
                    // stack in the slot, so a substitute-id stack counts as that content's item.
                    if (seen.contains(key)) continue;
                    seen.add(key);
                }
                result.add(new SlotEntry(content, slotStack, i));
            }
        }
        return result;
    }

    /**
     * Charges betrayal only when the m_9236_().f_46443_ check is false, the configured cost is
     * positive, the player is not worthy but is the blessed one, a cube is worn, and at least one
     * enabled active content requires eldritch.
     */
    private static void consumeEldritchBetrayal(Player player) {
        if (player.m_9236_().f_46443_) return;
        int cost = Config.NIGHT_CUBE.blessCompatBetrayalCost.get();
        if (cost <= 0) return;
        if (EnigmaticLegacyHelper.isWorthy(player)) return;
        if (!EnigmaticAddonsHelper.isTheBlessedOne(player)) return;

        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        // Applies the same isAllDisabled filter as the dispatch loops, so a fully disabled
        // eldritch content adds no cost.
        boolean hasEldritch = getActiveContents(cube).stream()
                .anyMatch(e -> !NightCubeFeatureHelper.isAllDisabled(e.stack())
                        && e.content().requireEldritch());
        if (!hasEldritch) return;

        NightCubeAddonsCompat.addBetrayal(player, cost);
    }

    public static void dispatchPlayerHurt(Player player, LivingHurtEvent event) {
        // Called from both this method and dispatchTargetHurt, so a qualifying player is charged
        // once per hurt event on either side of the exchange.
        consumeEldritchBetrayal(player);

        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onPlayerHurt(player, e.stack, event);
        }
    }

    public static void dispatchPlayerDamage(Player player, LivingDamageEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onPlayerDamage(player, e.stack, event);
        }
    }

    public static void dispatchPlayerAttack(Player player, LivingAttackEvent event) {
        // Hooks are not run for damage whose source entity, taken from m_7640_,
        // NightCubeSummonUtil reports as a night cube summon.
        if (NightCubeSummonUtil.isNightCubeSummoned(event.getSource().m_7640_())) return;

        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onPlayerAttack(player, e.stack, event);
        }
    }

    public static void dispatchTargetHurt(Player player, LivingHurtEvent event) {
        // The summon check comes before the betrayal charge, so hits by such summons cost no
        // betrayal either.
        if (NightCubeSummonUtil.isNightCubeSummoned(event.getSource().m_7640_())) return;

        consumeEldritchBetrayal(player);

        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onTargetHurt(player, e.stack, event);
        }
    }

    /**
     * Unlike the servant-target paths, this one has no summon filter, so every hurt event passed
     * in reaches the contents.
     */
    public static void dispatchServantHurt(Player player, LivingHurtEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onServantHurt(player, e.stack, event);
        }
    }

    public static void dispatchServantTargetHurt(Player player, LivingHurtEvent event) {
        if (NightCubeSummonUtil.isNightCubeSummoned(event.getSource().m_7640_())) return;

        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onServantTargetHurt(player, e.stack, event);
        }
    }

    public static void dispatchTargetDamage(Player player, LivingDamageEvent event) {
        if (NightCubeSummonUtil.isNightCubeSummoned(event.getSource().m_7640_())) return;

        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onTargetDamage(player, e.stack, event);
        }
    }

    public static void dispatchServantTargetDamage(Player player, LivingDamageEvent event) {
        if (NightCubeSummonUtil.isNightCubeSummoned(event.getSource().m_7640_())) return;

        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onServantTargetDamage(player, e.stack, event);
        }
    }

    public static void dispatchChangeTarget(Player player, LivingChangeTargetEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onChangeTarget(player, e.stack(), event);
        }
    }

    public static void dispatchPlayerDeath(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onPlayerDeath(player, e.stack, event);
        }
    }

    public static void dispatchKill(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onKill(player, e.stack, event);
        }
    }

    public static void dispatchLivingFall(Player player, LivingFallEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onLivingFall(player, e.stack, event);
        }
    }

    /**
     * Returns true outright when the curse check is turned off in config or EnigmaticLegacy is not
     * loaded. Eldritch contents need the player to be worthy or the blessed one; cursed contents
     * need the player to be cursed or the blessed one. The eldritch rule is checked first, so a
     * content requiring both follows only that rule.
     */
    private static boolean canContentFunction(Player player, INightCubeContent content) {
        if (!Config.NIGHT_CUBE.requireCurseCheck.get()) return true;
        if (!EnigmaticLegacyHelper.isLoaded()) return true;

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

    /**
     * Only this and dispatchPlayerTick consult canContentFunction; the event hooks run for every
     * enabled content regardless of curse state.
     */
    public static void dispatchPlayerPreTick(Player player) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            // A content failing the check is skipped for this call only.
            if (!canContentFunction(player, e.content)) continue;
            e.content.tickStart(player, e.stack);
        }
    }

    public static void dispatchPlayerTick(Player player) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            if (!canContentFunction(player, e.content)) continue;
            e.content.tick(player, e.stack);
        }
    }

    public static void dispatchBreakSpeed(Player player, PlayerEvent.BreakSpeed event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onBreakSpeed(player, e.stack, event);
        }
    }

    public static void dispatchServantDeath(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onServantDeath(player, e.stack, event);
        }
    }

    /**
     * Works on the cube passed in instead of calling findPlayerNightCube, so it also reaches a
     * cube no longer in any Curios slot.
     */
    public static void dispatchRemoved(Player player, ItemStack nightCube) {
        if (nightCube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(nightCube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content().onRemoved(player, e.stack());
        }
    }

    public static void dispatchLooting(Player player, LootingLevelEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;

        for (SlotEntry e : getActiveContents(cube)) {
            if (NightCubeFeatureHelper.isAllDisabled(e.stack())) continue;
            e.content.onLooting(player, e.stack, event);
        }
    }

    /**
     * Handles one content stack on its own, and unlike dispatchRemoved it calls onRemoved without
     * consulting isAllDisabled.
     */
    public static void dispatchRemovedStack(Player player, ItemStack contentStack) {
        INightCubeContent content = getContent(contentStack);
        if (content != null) {
            content.onRemoved(player, contentStack);
        }
    }

    /**
     * Maps a player UUID to whether the m_150110_().f_35936_ flag was set outside the m_7500_ and
     * m_5833_ states when the first flight source was added; syncFlight removes the entry once the
     * attribute value falls back to zero or below.
     */
    private static final Map<UUID, Boolean> FLIGHT_BASELINE = new ConcurrentHashMap<>();

    /**
     * A name-based UUID means the same sourceId always yields the same modifier UUID, which is how
     * revokeFlight finds the modifier grantFlight added. Example: sourceId "boots" hashes the
     * bytes of "goeticlegacy:creative_flight:boots".
     */
    private static UUID flightSourceUuid(String sourceId) {
        return UUID.nameUUIDFromBytes(("goeticlegacy:creative_flight:" + sourceId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each sourceId adds a single +1.0 ADDITION modifier, and granting an existing source again
     * does not stack. Example: two sources raise the value from 0 to 1 to 2; revoking one leaves
     * 1, so flight stays on.
     */
    public static void grantFlight(Player player, String sourceId) {
        if (player.m_9236_().m_5776_()) return;
        AttributeInstance attr =
                player.m_21051_(ModAttributes.CREATIVE_FLIGHT.get());
        if (attr == null) return;
        UUID uuid = flightSourceUuid(sourceId);
        // The value is read before the modifier is added so that syncFlight can see the transition
        // from zero.
        double oldValue = attr.m_22135_();
        if (attr.m_22111_(uuid) == null) {
            attr.m_22118_(new AttributeModifier(
                    uuid, "creative_flight_" + sourceId, 1.0,
                    AttributeModifier.Operation.ADDITION));
            // The baseline is recorded only on the move from a non-positive value, so the snapshot
            // from the first source is kept while more sources are added.
            if (oldValue <= 0) {
                boolean baseline = !player.m_7500_() && !player.m_5833_()
                        && player.m_150110_().f_35936_;
                FLIGHT_BASELINE.put(player.m_20148_(), baseline);
            }
        }
        // Runs even when the modifier already existed, which sets the flag again if something else
        // cleared it.
        syncFlight(player, oldValue);
    }

    /**
     * Revoking a source that was never granted leaves the value unchanged, so syncFlight either
     * returns early at a positive value or does nothing at zero.
     */
    public static void revokeFlight(Player player, String sourceId) {
        if (player.m_9236_().m_5776_()) return;
        AttributeInstance attr =
                player.m_21051_(ModAttributes.CREATIVE_FLIGHT.get());
        if (attr == null) return;
        UUID uuid = flightSourceUuid(sourceId);
        double oldValue = attr.m_22135_();
        if (attr.m_22111_(uuid) != null) {
            attr.m_22120_(uuid);
        }
        syncFlight(player, oldValue);
    }

    /**
     * A positive value forces the f_35936_ flag on and calls m_6885_ only when the flag actually
     * changed. When the value drops from positive to non-positive, the outcome is: nothing changes
     * in the m_7500_ or m_5833_ state; the flag is restored if the baseline was true; it is left
     * alone if a listed curio is worn; otherwise f_35936_ and f_35935_ are cleared. If oldValue
     * was already non-positive, nothing happens.
     */
    public static void syncFlight(Player player, double oldValue) {
        if (player.m_9236_().m_5776_()) return;
        AttributeInstance attr =
                player.m_21051_(ModAttributes.CREATIVE_FLIGHT.get());
        double newValue = attr != null ? attr.m_22135_() : 0;

        if (newValue > 0) {
            if (!player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
            return;
        }

        if (oldValue > 0) {
            // The entry is removed before the m_7500_ and m_5833_ early return, so it never
            // lingers after flight ends.
            Boolean baseline = FLIGHT_BASELINE.remove(player.m_20148_());
            if (player.m_7500_() || player.m_5833_()) return;
            if (Boolean.TRUE.equals(baseline)) {
                if (!player.m_150110_().f_35936_) {
                    player.m_150110_().f_35936_ = true;
                    player.m_6885_();
                }
                return;
            }
            // Any worn curio whose id appears in flightProtectionBlacklist leaves the flag
            // untouched.
            if (hasFlightProtectionItem(player)) return;
            if (player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = false;
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
            }
        }
    }

    /**
     * Matching is an exact comparison with the item's full namespace:path id, so an entry such as
     * "modid:wings" matches only that item. An empty list returns false without touching the
     * Curios inventory.
     */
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
                if (id != null) {
                    for (String entry : blacklist) {
                        if (id.toString().equals(entry)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * slotIndex records which cube slot the stack came from; none of the dispatchers here read it.
     */
    public record SlotEntry(INightCubeContent content, ItemStack stack, int slotIndex) {}
}
