/*
 * Grants the mod's advancements on the server. The root advancement is granted at login, and each
 * player is swept periodically by ten condition checks, each of which awards one advancement once
 * its condition holds. Conditions come from persistent-data flags, the contents of a Night Cube
 * found in the main inventory or Curios slots, and Unholy Scroll spell counts and history. Ten
 * static per-UUID maps remember which checks have granted this session so later sweeps skip them.
 * Login resets every map to false, and grantAdvancement separately skips any advancement whose
 * existing progress passes m_8193_.
 */
package com.renvivel.goeticlegacy.event.common.nightcube;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeCapacityGoal;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeRetirement;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRegistry;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AdvancementHandler {
    /**
     * GOETIC_LEGACY_ID is granted with CRITERION_NAME at login, while every id granted by a check
     * method uses the criterion "impossible".
     */
    private static final ResourceLocation GOETIC_LEGACY_ID      = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "goetic_legacy");
    private static final ResourceLocation FIRST_CONVERSION_ID   = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "first_conversion");
    private static final ResourceLocation UNWILLING_CREATION_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unwilling_creation");
    private static final ResourceLocation FULL_CAPACITY_ID    = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "full_capacity");
    private static final ResourceLocation SKILL_AWAKENING_ID  = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "skill_awakening");
    private static final ResourceLocation FIRST_SACRIFICE_ID  = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "first_sacrifice");
    private static final ResourceLocation TRINITY_UNION_ID    = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "trinity_union");
    private static final ResourceLocation PEAK_OF_PERFECTION_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "peak_of_perfection");
    private static final ResourceLocation FIRST_DEPLOY_ID      = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "first_deploy");
    private static final ResourceLocation CREATE_BLUEPRINT_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "create_blueprint");
    private static final ResourceLocation ALL_TYPES_ID        = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "all_types");
    /**
     * Never granted here; checkDiligenceReward only reads it as a prerequisite.
     */
    private static final ResourceLocation REVIEW_AND_LEARN_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "review_and_learn");
    private static final ResourceLocation DILIGENCE_REWARD_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "diligence_reward");

    private static final String CRITERION_NAME = "auto_grant";

    /**
     * These flags are only read in this class, and the matching check grants as soon as the flag
     * is true.
     */
    private static final String SKILL_USED_TAG = "GoeticLegacySkillUsed";
    private static final String SACRIFICE_DONE_TAG = "GoeticLegacySacrificeDone";

    /**
     * Unlike the session maps, this flag lives in persistent data and is written here, so once set
     * it makes checkTrinityUnion return early even after a login resets its memo.
     */
    private static final String TRINITY_PAGES_TAG = "GoeticLegacyTrinityPageGranted";

    /**
     * Session memo per player UUID: true once the matching check has granted. getOrDefault treats
     * a missing UUID as false, so a player ticked before any login entry still gets checked.
     */
    private static final Map<UUID, Boolean> grantedFullCapacity     = new HashMap<>();
    private static final Map<UUID, Boolean> grantedSkillAwakening   = new HashMap<>();
    private static final Map<UUID, Boolean> grantedFirstSacrifice   = new HashMap<>();
    private static final Map<UUID, Boolean> grantedTrinityUnion     = new HashMap<>();
    private static final Map<UUID, Boolean> grantedPeakOfPerfection = new HashMap<>();
    private static final Map<UUID, Boolean> grantedFirstDeploy      = new HashMap<>();
    private static final Map<UUID, Boolean> grantedCreateBlueprint = new HashMap<>();
    private static final Map<UUID, Boolean> grantedAllTypes        = new HashMap<>();
    private static final Map<UUID, Boolean> grantedDiligenceReward = new HashMap<>();
    private static final Map<UUID, Boolean> grantedFirstConversion = new HashMap<>();
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Non-server players are ignored. Setting every memo to false makes each check run again
        // this session, and grantAdvancement keeps an already-finished advancement from being
        // re-awarded.
        if (event.getEntity() instanceof ServerPlayer player) {
            grantAdvancement(player, GOETIC_LEGACY_ID, CRITERION_NAME);
            grantedFullCapacity.put(player.m_20148_(), false);
            grantedSkillAwakening.put(player.m_20148_(), false);
            grantedFirstSacrifice.put(player.m_20148_(), false);
            grantedTrinityUnion.put(player.m_20148_(), false);
            grantedPeakOfPerfection.put(player.m_20148_(), false);
            grantedFirstDeploy.put(player.m_20148_(), false);
            grantedCreateBlueprint.put(player.m_20148_(), false);
            grantedAllTypes.put(player.m_20148_(), false);
            grantedDiligenceReward.put(player.m_20148_(), false);
            grantedFirstConversion.put(player.m_20148_(), false);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both START and END phases, so filtering to END keeps the sweep
        // to at most once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer player) {
            // Throttles the sweep to ticks where f_19797_ is a multiple of 100: for example 100
            // and 200 pass, while 150 returns.
            if (player.f_19797_ % 100 != 0) return;

            // Check all unachieved advancements
            checkFullCapacity(player);
            checkSkillAwakening(player);
            checkFirstSacrifice(player);
            checkTrinityUnion(player);
            checkPeakOfPerfection(player);
            checkFirstDeploy(player);
            checkCreateBlueprint(player);
            checkAllTypes(player);
            checkDiligenceReward(player);
            checkFirstConversion(player);
        }
    }


    /**
     * Grants full_capacity once any Night Cube the player holds is at its sacrifice capacity, as
     * decided by hasReachedSacrificeCapacity.
     */
    private static void checkFullCapacity(ServerPlayer player) {
        if (grantedFullCapacity.getOrDefault(player.m_20148_(), false)) return;

        if (hasReachedSacrificeCapacity(player)) {
            grantAdvancement(player, FULL_CAPACITY_ID, "impossible");
            grantedFullCapacity.put(player.m_20148_(), true);
        }
    }

    private static void checkSkillAwakening(ServerPlayer player) {
        if (grantedSkillAwakening.getOrDefault(player.m_20148_(), false)) return;

        if (player.getPersistentData().m_128471_(SKILL_USED_TAG)) {
            grantAdvancement(player, SKILL_AWAKENING_ID, "impossible");
            grantedSkillAwakening.put(player.m_20148_(), true);
        }
    }

    private static void checkFirstSacrifice(ServerPlayer player) {
        if (grantedFirstSacrifice.getOrDefault(player.m_20148_(), false)) return;

        if (player.getPersistentData().m_128471_(SACRIFICE_DONE_TAG)) {
            grantAdvancement(player, FIRST_SACRIFICE_ID, "impossible");
            grantedFirstSacrifice.put(player.m_20148_(), true);
        }
    }

    /**
     * Grants trinity_union when some page of the first Night Cube found has all three of its slots
     * filled, where page p covers slots 3p, 3p+1 and 3p+2.
     */
    private static void checkTrinityUnion(ServerPlayer player) {
        if (grantedTrinityUnion.getOrDefault(player.m_20148_(), false)) return;

        if (player.getPersistentData().m_128471_(TRINITY_PAGES_TAG)) return;

        // Only the cube returned by findNightCube is examined, so a second cube elsewhere in the
        // inventory is ignored.
        ItemStack cube = findNightCube(player);
        if (cube.m_41619_()) return;

        List<NightCubeContentHandler.SlotEntry> entries = NightCubeContentHandler.getActiveContents(cube, player);

        // Marks the occupied slot indices. BitSet.get returns false for indices never set, so
        // slots missing from entries count as empty.
        BitSet filled = new BitSet();
        for (NightCubeContentHandler.SlotEntry entry : entries) {
            filled.set(entry.slotIndex());
        }

        // maxPages is re-read from config on each loop test. For example, maxPages 2 tests slots
        // 0-2 and then 3-5, and the first full page wins.
        for (int page = 0; page < Config.read(Config.NIGHT_CUBE.maxPages); page++) {
            int first = page * 3;
            if (filled.get(first) && filled.get(first + 1) && filled.get(first + 2)) {
                // The persistent flag is written before granting, so it stays set even if the
                // advancement id is not loaded and grantAdvancement does nothing.
                player.getPersistentData().m_128379_(TRINITY_PAGES_TAG, true);
                grantAdvancement(player, TRINITY_UNION_ID, "impossible");
                grantedTrinityUnion.put(player.m_20148_(), true);
                return;
            }
        }
    }

    private static void checkPeakOfPerfection(ServerPlayer player) {
        if (grantedPeakOfPerfection.getOrDefault(player.m_20148_(), false)) return;

        int current = UnholyScrollItem.getSpellCount(player);
        int max = UnholyScrollItem.getMaxSpells();
        // Uses >= against getMaxSpells, so a maximum of zero or less grants on the first sweep.
        if (current >= max) {
            grantAdvancement(player, PEAK_OF_PERFECTION_ID, "impossible");
            grantedPeakOfPerfection.put(player.m_20148_(), true);
        }
    }

    private static void checkFirstDeploy(ServerPlayer player) {
        if (grantedFirstDeploy.getOrDefault(player.m_20148_(), false)) return;
        if (player.getPersistentData().m_128471_("GoeticLegacyFirstDeploy")) {
            grantAdvancement(player, FIRST_DEPLOY_ID, "impossible");
            grantedFirstDeploy.put(player.m_20148_(), true);
        }
    }

    private static void checkCreateBlueprint(ServerPlayer player) {
        if (grantedCreateBlueprint.getOrDefault(player.m_20148_(), false)) return;
        if (player.getPersistentData().m_128471_("GoeticLegacyCreateBlueprint")) {
            grantAdvancement(player, CREATE_BLUEPRINT_ID, "impossible");
            grantedCreateBlueprint.put(player.m_20148_(), true);
        }
    }

    private static void checkAllTypes(ServerPlayer player) {
        if (grantedAllTypes.getOrDefault(player.m_20148_(), false)) return;
        // Requires a positive count under each of the nine exact type keys listed. A key that is
        // missing or has a count of zero or less stops the loop at that type and fails the check.
        Map<String, Integer> typeCounts = UnholyScrollPlayerData.countSpellsByType(player);
        String[] allTypes = {"ABYSS", "FROST", "GEOMANCY", "NECROMANCY", "NETHER", "STORM", "VOID", "WILD", "WIND"};
        boolean allFound = true;
        for (String type : allTypes) {
            if (!typeCounts.containsKey(type) || typeCounts.get(type) <= 0) {
                allFound = false;
                break;
            }
        }
        if (allFound) {
            grantAdvancement(player, ALL_TYPES_ID, "impossible");
            grantedAllTypes.put(player.m_20148_(), true);
        }
    }

    /**
     * Needs review_and_learn loaded and passing m_8193_ on the player's progress, plus a history
     * size of at least 500. Any early return leaves the memo false, so the check retries on the
     * next sweep.
     */
    private static void checkDiligenceReward(ServerPlayer player) {
        if (grantedDiligenceReward.getOrDefault(player.m_20148_(), false)) return;
        Advancement prerequisite = player.f_8924_.m_129889_().m_136041_(REVIEW_AND_LEARN_ID);
        if (prerequisite == null || !player.m_8960_().m_135996_(prerequisite).m_8193_()) return;
        if (UnholyScrollPlayerData.getHistorySize(player) >= 500) {
            grantAdvancement(player, DILIGENCE_REWARD_ID, "impossible");
            grantedDiligenceReward.put(player.m_20148_(), true);
        }
    }

    private static void checkFirstConversion(ServerPlayer player) {
        if (grantedFirstConversion.getOrDefault(player.m_20148_(), false)) return;
        if (player.getPersistentData().m_128471_("GoeticLegacyFirstWildBiomeConversion")) {
            grantAdvancement(player, FIRST_CONVERSION_ID, "impossible");
            grantedFirstConversion.put(player.m_20148_(), true);
        }
    }

    /**
     * Returns the first NIGHT_CUBE stack, scanning f_35974_ and then every Curios slot handler. If
     * resolve yields an empty optional, only f_35974_ is searched. With no match it returns
     * ItemStack.f_41583_, which the caller tests with m_41619_.
     */
    private static ItemStack findNightCube(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() == ModItems.NIGHT_CUBE.get()) return stack;
        }
        var curiosOpt = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosOpt.isPresent()) {
            var handler = curiosOpt.get();
            for (var stacksHandler : handler.getCurios().values()) {
                for (int i = 0; i < stacksHandler.getSlots(); i++) {
                    ItemStack stack = stacksHandler.getStacks().getStackInSlot(i);
                    if (stack.m_41720_() == ModItems.NIGHT_CUBE.get()) return stack;
                }
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Uses the same search order as findNightCube but tests every stack and returns true at the
     * first cube at capacity. Non-cube stacks are rejected inside isAtSacrificeCapacity.
     */
    private static boolean hasReachedSacrificeCapacity(ServerPlayer player) {
        for (ItemStack cube : player.m_150109_().f_35974_) {
            if (isAtSacrificeCapacity(player, cube)) return true;
        }

        var curiosOpt = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosOpt.isPresent()) {
            var handler = curiosOpt.get();
            for (var stacksHandler : handler.getCurios().values()) {
                for (int i = 0; i < stacksHandler.getSlots(); i++) {
                    ItemStack stack = stacksHandler.getStacks().getStackInSlot(i);
                    if (isAtSacrificeCapacity(player, stack)) return true;
                }
            }
        }

        return false;
    }

    /**
     * Calls NightCubeRetirement.prepare before reading the handler. It then counts the permanently
     * unlocked entries in the range 0 up to getFunctionalSlotCount, and compares that count with
     * NightCubeCapacityGoal.target, which is fed this cube's sacrifice count per ritual rule. A
     * goal of zero or less never passes; with a goal of 6, a count of 6 passes and 5 fails.
     */
    private static boolean isAtSacrificeCapacity(ServerPlayer player, ItemStack cube) {
        if (cube.m_41720_() != ModItems.NIGHT_CUBE.get()) return false;
        NightCubeRetirement.prepare(player, cube);
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        int permanent = handler.getPermanentUnlocked().get(0, handler.getFunctionalSlotCount()).cardinality();
        int goal = NightCubeCapacityGoal.target(
                handler.getFunctionalSlotCount(), permanent, NightCubeSacrificeRegistry.rules(player.f_8924_),
                recipe -> NightCubeItem.getSacrificeCount(cube, recipe.getRecipeId()));
        return goal > 0 && permanent >= goal;
    }

    /**
     * Looks the id up in the server's advancement list, and an id with no loaded advancement is
     * ignored without error. The criterion is awarded only while m_8193_ on the player's progress
     * is false.
     */
    private static void grantAdvancement(ServerPlayer player, ResourceLocation id, String criterion) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(id);
        if (advancement != null && !player.m_8960_().m_135996_(advancement).m_8193_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }
}
