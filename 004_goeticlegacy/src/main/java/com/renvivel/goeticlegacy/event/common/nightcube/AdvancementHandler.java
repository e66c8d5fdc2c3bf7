/*
 * Awards this mod's advancements on the server by polling. On login the base advancement is
 * granted and every per-player guard map is reset to false. After that, every 100th player tick
 * runs ten checks in a fixed order. Each check returns at once if its guard map says it already
 * granted. Otherwise it reads a persistent-data flag, Night Cube contents or scroll data, calls
 * grantAdvancement when its condition holds, and sets its guard to true. Three checks also require
 * the review-and-learn advancement to be complete, and grantAdvancement skips advancements that
 * are unknown or already done.
 */
package com.renvivel.goeticlegacy.event.common.nightcube;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeCapacityGoal;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.common.SacrificeRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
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
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Grants advancements when players meet certain conditions related to Night Cubes.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AdvancementHandler {

    // Advancement IDs
    private static final ResourceLocation GOETIC_LEGACY_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "goetic_legacy");
    private static final ResourceLocation FIRST_CONVERSION_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "first_conversion");
    private static final ResourceLocation UNWILLING_CREATION_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unwilling_creation");
    private static final ResourceLocation FULL_CAPACITY_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "full_capacity");
    private static final ResourceLocation SKILL_AWAKENING_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "skill_awakening");
    private static final ResourceLocation FIRST_SACRIFICE_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "first_sacrifice");
    private static final ResourceLocation TRINITY_UNION_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "trinity_union");
    private static final ResourceLocation PEAK_OF_PERFECTION_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "peak_of_perfection");
    private static final ResourceLocation FIRST_DEPLOY_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "first_deploy");
    private static final ResourceLocation CREATE_BLUEPRINT_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "create_blueprint");
    private static final ResourceLocation ALL_TYPES_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "all_types");
    private static final ResourceLocation DILIGENCE_REWARD_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "diligence_reward");
    private static final ResourceLocation REVIEW_AND_LEARN_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "review_and_learn");

    // Criterion name used for the base advancement
    private static final String CRITERION_NAME = "auto_grant";

    // NBT tags for tracking flags
    private static final String SKILL_USED_TAG = "GoeticLegacySkillUsed";
    private static final String SACRIFICE_DONE_TAG = "GoeticLegacySacrificeDone";
    private static final String TRINITY_PAGES_TAG = "GoeticLegacyTrinityPageGranted";

    // Per-player flags for advancements already granted this session
    private static final Map<UUID, Boolean> grantedFullCapacity = new HashMap<>();
    private static final Map<UUID, Boolean> grantedSkillAwakening = new HashMap<>();
    private static final Map<UUID, Boolean> grantedFirstSacrifice = new HashMap<>();
    private static final Map<UUID, Boolean> grantedTrinityUnion = new HashMap<>();
    private static final Map<UUID, Boolean> grantedPeakOfPerfection = new HashMap<>();
    private static final Map<UUID, Boolean> grantedFirstDeploy = new HashMap<>();
    private static final Map<UUID, Boolean> grantedCreateBlueprint = new HashMap<>();
    private static final Map<UUID, Boolean> grantedAllTypes = new HashMap<>();
    private static final Map<UUID, Boolean> grantedDiligenceReward = new HashMap<>();
    private static final Map<UUID, Boolean> grantedFirstConversion = new HashMap<>();

    /**
     * Grant base advancement when player joins the server.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled. The base advancement is awarded through the
        // auto_grant criterion, while every other grant in this class uses the impossible
        // criterion.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Grant the base advancement
            grantAdvancement(player, GOETIC_LEGACY_ID, CRITERION_NAME);

            // Initialize tracking maps for this player
            grantedFullCapacity.put(player.m_20148_(), false);
            // Every entry is reset to false on each login, so all checks run again in a new
            // session. Granting again is harmless because grantAdvancement does nothing for an
            // advancement that is already complete.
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

    /**
     * Check for advancements every 100 ticks (5 seconds).
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Filtering on the END phase and on ServerPlayer makes the checks run once per tick and
        // only on the server.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        // Only check every 100 ticks (5 seconds)
        if (player.f_19797_ % 100 != 0) return;

        // The player's tick counter must be an exact multiple of 100 (0, 100, 200 and so on), so
        // each player is checked at most once per 100 ticks. No check grants an advancement that
        // another check here depends on, so their order gates nothing.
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

    /**
     * Check for Full Capacity advancement.
     * Triggered when any Night Cube reaches its sacrifice capacity goal.
     */
    private static void checkFullCapacity(ServerPlayer player) {
        // A missing map entry counts as not yet granted, so a player with no login entry is still
        // checked.
        if (grantedFullCapacity.getOrDefault(player.m_20148_(), false)) return;

        // Every inventory and curio stack is scanned, so a single cube at capacity is enough.
        if (hasReachedSacrificeCapacity(player)) {
            grantAdvancement(player, FULL_CAPACITY_ID, "impossible");
            grantedFullCapacity.put(player.m_20148_(), true);
        }
    }

    /**
     * Check for Skill Awakening advancement.
     * Triggered once the skill-used flag is set.
     */
    private static void checkSkillAwakening(ServerPlayer player) {
        if (grantedSkillAwakening.getOrDefault(player.m_20148_(), false)) return;

        // Check via persistent data tag
        if (player.getPersistentData().m_128471_(SKILL_USED_TAG)) {
            grantAdvancement(player, SKILL_AWAKENING_ID, "impossible");
            grantedSkillAwakening.put(player.m_20148_(), true);
        }
    }

    /**
     * Check for First Sacrifice advancement.
     * Triggered once the sacrifice-done flag is set.
     */
    private static void checkFirstSacrifice(ServerPlayer player) {
        if (grantedFirstSacrifice.getOrDefault(player.m_20148_(), false)) return;

        // Check via persistent data tag
        if (player.getPersistentData().m_128471_(SACRIFICE_DONE_TAG)) {
            grantAdvancement(player, FIRST_SACRIFICE_ID, "impossible");
            grantedFirstSacrifice.put(player.m_20148_(), true);
        }
    }

    /**
     * Check for Trinity Union advancement.
     * Triggered when all three slots of an unlocked Night Cube page hold content.
     */
    private static void checkTrinityUnion(ServerPlayer player) {
        // Besides the session guard, a persistent flag written on success stops this scan for
        // good, even after the guard maps reset on a later login.
        if (grantedTrinityUnion.getOrDefault(player.m_20148_(), false)) return;

        // Check if trinity page was granted
        if (player.getPersistentData().m_128471_(TRINITY_PAGES_TAG)) return;

        // Look for Night Cube with trinity content
        ItemStack cube = findNightCube(player);
        // Only the first Night Cube found is examined. With no cube the check ends here and runs
        // again on a later poll.
        if (cube.m_41619_()) return;

        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        int maxPages = handler.getUnlockedPages();

        // Pages group slots in threes: page p covers slots 3p, 3p+1 and 3p+2, so page 2 reads
        // slots 6, 7 and 8.
        for (int page = 0; page < maxPages; page++) {
            int slot0 = page * 3;
            int slot1 = slot0 + 1;
            int slot2 = slot0 + 2;

            // A page whose last slot lies outside the functional slots ends the scan. For example,
            // with 8 functional slots page 2 needs slot 8 and stops the loop, so only pages 0 and
            // 1 are tested.
            if (slot2 >= handler.getFunctionalSlotCount()) break;

            ItemStack stack1 = handler.getStackInSlot(slot0);
            ItemStack stack2 = handler.getStackInSlot(slot1);
            ItemStack stack3 = handler.getStackInSlot(slot2);

            // A page with an empty stack is skipped before any content lookup. A page qualifies
            // only when all three stacks resolve to non-null content.
            if (stack1.m_41619_() || stack2.m_41619_() || stack3.m_41619_()) continue;

            if (NightCubeContentHandler.getContent(stack1) != null
                    && NightCubeContentHandler.getContent(stack2) != null
                    && NightCubeContentHandler.getContent(stack3) != null) {
                // Found a trinity page, mark it and grant advancement
                player.getPersistentData().m_128379_(TRINITY_PAGES_TAG, true);
                // The persistent flag is written before the grant so that later polls, and later
                // sessions, return early at the flag check.
                grantAdvancement(player, TRINITY_UNION_ID, "impossible");
                grantedTrinityUnion.put(player.m_20148_(), true);
                return;
            }
        }
    }

    /**
     * Check for Peak of Perfection advancement.
     * Triggered when the player's spell count reaches the maximum.
     */
    private static void checkPeakOfPerfection(ServerPlayer player) {
        if (grantedPeakOfPerfection.getOrDefault(player.m_20148_(), false)) return;

        // This depends on Review and Learn
        if (!isParentGranted(player, REVIEW_AND_LEARN_ID)) return;

        // Reaching or exceeding the maximum spell count qualifies. For example, 12 spells against
        // a maximum of 12 grants the advancement.
        int current = UnholyScrollItem.getSpellCount(player);
        int max = UnholyScrollItem.getMaxSpells();
        if (current >= max) {
            grantAdvancement(player, PEAK_OF_PERFECTION_ID, "impossible");
            grantedPeakOfPerfection.put(player.m_20148_(), true);
        }
    }

    /**
     * Check for First Deploy advancement.
     */
    private static void checkFirstDeploy(ServerPlayer player) {
        if (grantedFirstDeploy.getOrDefault(player.m_20148_(), false)) return;

        // The flag is a literal key in the player's persistent data. An absent key reads as false,
        // so nothing is granted until it is set.
        if (player.getPersistentData().m_128471_("GoeticLegacyFirstDeploy")) {
            grantAdvancement(player, FIRST_DEPLOY_ID, "impossible");
            grantedFirstDeploy.put(player.m_20148_(), true);
        }
    }

    /**
     * Check for Create Blueprint advancement.
     */
    private static void checkCreateBlueprint(ServerPlayer player) {
        if (grantedCreateBlueprint.getOrDefault(player.m_20148_(), false)) return;

        if (player.getPersistentData().m_128471_("GoeticLegacyCreateBlueprint")) {
            grantAdvancement(player, CREATE_BLUEPRINT_ID, "impossible");
            grantedCreateBlueprint.put(player.m_20148_(), true);
        }
    }

    /**
     * Check for All Types advancement.
     * Depends on Review and Learn.
     */
    private static void checkAllTypes(ServerPlayer player) {
        if (grantedAllTypes.getOrDefault(player.m_20148_(), false)) return;

        if (!isParentGranted(player, REVIEW_AND_LEARN_ID)) return;

        // Count spells by type
        var typeCounts = UnholyScrollPlayerData.countSpellsByType(player);

        // All 9 types must be present
        String[] allTypes = {"ABYSS", "FROST", "GEOMANCY", "NECROMANCY", "NETHER", "STORM", "VOID", "WILD", "WIND"};
        boolean allFound = true;

        for (String type : allTypes) {
            // A type counts only if it is present in the map with a count above zero. The first
            // type that fails stops the loop; for example, eight types present but WIND at 0 means
            // no grant.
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
     * Check for Diligence Reward advancement.
     * Depends on Review and Learn.
     * Triggered when the history size reaches 500.
     */
    private static void checkDiligenceReward(ServerPlayer player) {
        if (grantedDiligenceReward.getOrDefault(player.m_20148_(), false)) return;

        if (!isParentGranted(player, REVIEW_AND_LEARN_ID)) return;

        long historySize = UnholyScrollPlayerData.getHistorySize(player);
        // The history size is a long, and 500 or more entries qualifies.
        if (historySize >= 500) {
            grantAdvancement(player, DILIGENCE_REWARD_ID, "impossible");
            grantedDiligenceReward.put(player.m_20148_(), true);
        }
    }

    /**
     * Check for First Conversion advancement.
     */
    private static void checkFirstConversion(ServerPlayer player) {
        if (grantedFirstConversion.getOrDefault(player.m_20148_(), false)) return;

        // Same pattern as the other flag checks, keyed on the wild-biome conversion flag in
        // persistent data.
        if (player.getPersistentData().m_128471_("GoeticLegacyFirstWildBiomeConversion")) {
            grantAdvancement(player, FIRST_CONVERSION_ID, "impossible");
            grantedFirstConversion.put(player.m_20148_(), true);
        }
    }

    // ========== Helper Methods ==========

    /**
     * Check if a parent advancement has been granted.
     */
    private static boolean isParentGranted(ServerPlayer player, ResourceLocation parentId) {
        // The advancement is looked up on the server. An unknown id returns false, so the
        // dependent checks can never pass without that advancement. Otherwise the parent must be
        // fully completed.
        Advancement parent = player.m_20194_().m_129889_().m_136041_(parentId);
        if (parent == null) return false;

        var progress = player.m_8960_().m_135996_(parent);
        return progress.m_8193_();
    }

    /**
     * Find the first Night Cube in player's inventory or curios.
     */
    private static ItemStack findNightCube(ServerPlayer player) {
        // Check main inventory
        for (ItemStack stack : player.m_150109_().f_35974_) {
            // The main inventory is searched before curios and the first match wins, so a cube in
            // the inventory hides any worn cube.
            if (stack.m_41720_() == ModItems.NIGHT_CUBE.get()) {
                return stack;
            }
        }

        // Check curios
        Optional<ICuriosItemHandler> curiosHandler =
                CuriosApi.getCuriosInventory(player).resolve();

        // The curios inventory may be absent, in which case only the main inventory is searched.
        // Curio slot groups are visited in the map's iteration order.
        if (curiosHandler.isPresent()) {
            for (ICurioStacksHandler stacksHandler :
                    curiosHandler.get().getCurios().values()) {

                for (int i = 0; i < stacksHandler.getSlots(); i++) {
                    ItemStack stack = stacksHandler.getStacks().getStackInSlot(i);
                    if (stack.m_41720_() == ModItems.NIGHT_CUBE.get()) {
                        return stack;
                    }
                }
            }
        }

        // An empty stack rather than null signals that no cube was found, so callers test it for
        // emptiness.
        return ItemStack.f_41583_;
    }

    /**
     * Check if any of the player's Night Cubes has reached its sacrifice capacity goal.
     */
    private static boolean hasReachedSacrificeCapacity(ServerPlayer player) {
        // Check main inventory
        for (ItemStack stack : player.m_150109_().f_35974_) {
            // Uses the same search order as findNightCube, but tests every stack instead of
            // stopping at the first cube.
            if (isAtSacrificeCapacity(stack)) {
                return true;
            }
        }

        // Check curios
        Optional<ICuriosItemHandler> curiosHandler =
                CuriosApi.getCuriosInventory(player).resolve();

        if (curiosHandler.isPresent()) {
            for (ICurioStacksHandler stacksHandler :
                    curiosHandler.get().getCurios().values()) {

                for (int i = 0; i < stacksHandler.getSlots(); i++) {
                    ItemStack stack = stacksHandler.getStacks().getStackInSlot(i);
                    if (isAtSacrificeCapacity(stack)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check if a Night Cube has reached its sacrifice capacity goal.
     */
    private static boolean isAtSacrificeCapacity(ItemStack cube) {
        // Stacks that are not Night Cubes, including empty ones, are rejected before any handler
        // lookup.
        if (cube.m_41720_() != ModItems.NIGHT_CUBE.get()) return false;

        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        var permanent = handler.getPermanentUnlocked();
        // Counts permanently unlocked slots only within the functional range. For example, bits 0,
        // 1 and 5 set with 4 functional slots gives 2.
        int permanentUnlocked = permanent.get(0, handler.getFunctionalSlotCount()).cardinality();

        // The goal is computed from the functional slot count, the current permanent unlocks, the
        // configured sacrifice recipes, and this cube's sacrifice count for each recipe id.
        int target = NightCubeCapacityGoal.target(
                handler.getFunctionalSlotCount(),
                permanentUnlocked,
                SacrificeRegistry.getConfiguredRecipes(),
                recipe -> NightCubeItem.getSacrificeCount(cube, recipe.getRecipeId()));

        // A target of zero or less never counts as reached, even when no slots are unlocked.
        return target > 0 && permanentUnlocked >= target;
    }

    /**
     * Grant an advancement to a player.
     */
    private static void grantAdvancement(ServerPlayer player, ResourceLocation advancementId, String criterion) {
        // An unknown advancement id is ignored without any error.
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(advancementId);
        if (advancement == null) return;

        var progress = player.m_8960_().m_135996_(advancement);
        // Only the named criterion is awarded, so an advancement with other unmet criteria stays
        // incomplete. An advancement that is already complete is left untouched.
        if (!progress.m_8193_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }
}
