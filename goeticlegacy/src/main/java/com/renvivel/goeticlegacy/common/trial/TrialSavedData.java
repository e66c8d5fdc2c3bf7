/*
 * Keeps a per-dimension ledger of trial encounters, keyed by spawner core position, and runs their
 * lifecycle tick by tick. It binds a core to its saved record, starts official runs or temporary
 * test runs, spawns and reconciles tracked mobs wave by wave, and settles rewards. Test runs live
 * in a separate map that is never written to disk. The state string moves from idle to active and
 * then to settling, completed or cooldown, or from active to failed; cooldown and retryable
 * failures count back to idle. Spawned mobs carry a persistent-data tag with the core position and
 * run id, which acceptEntity, death and reconcile use to link them back. A ledger whose version or
 * contents cannot be read is kept verbatim, blocks all writes and is saved back unchanged.
 */
package com.renvivel.goeticlegacy.common.trial;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class TrialSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key of the compound stored in each spawned mob's persistent data. It holds Core (packed core
     * position), Encounter (run id) and the Drops and Experience flags.
     */
    public static final String ENTITY_TAG = "GoeticTrialV1";

    /**
     * Name under which the level's data storage reads and writes this ledger.
     */
    private static final String FILE = "goetic_trial_v1";
    /**
     * Stack cap for one reward list. singleRewardBudgetError checks it in advance, and
     * RewardBudget enforces it while stacks are built or a saved pending list is loaded.
     */
    private static final int MAX_REWARD_STACKS = 4096;
    /**
     * Cap on the estimated serialized size of one reward list. Each stack is counted as 128 bytes
     * plus twice the length of its tag's string form.
     */
    private static final long MAX_REWARD_DATA_BYTES = 16L * 1024 * 1024;
    /**
     * Official encounters, at most one per core position; these are the only records written by
     * save.
     */
    private final Map<BlockPos, Encounter> encounters = new HashMap<>();
    /**
     * Temporary test runs per core position, never saved. status, control, acceptEntity and death
     * look here before the official map.
     */
    private final Map<BlockPos, Encounter> tests = new HashMap<>();
    /**
     * Verbatim copy of a ledger that could not be loaded. While it is set, writable throws,
     * advance and remove do nothing, and save returns this copy.
     */
    private CompoundTag unsupported;

    /**
     * Run state for one core. The non-transient fields are written by save and restored by load;
     * the transient ones are rebuilt at run time.
     */
    private static final class Encounter {
        /**
         * Replaced on every start. Mobs store it, so mobs left over from an earlier run fail the
         * id comparison in acceptEntity.
         */
        UUID id = UUID.randomUUID();
        /**
         * Stays the same for the life of the record and is saved, unlike id. A saved ledger
         * without it keeps the random value given here.
         */
        UUID instance = UUID.randomUUID();
        String key;
        String state = "idle";
        String message = "就绪";
        BlockPos pos;
        /**
         * World position of the altar block, or null when the trigger has no altar; used by
         * validatePlacement and altar lookup.
         */
        BlockPos altar;
        boolean test;
        boolean fault;
        /**
         * Last redstone power seen at the core. Comparing it with the current power detects rising
         * edges for the redstone trigger.
         */
        boolean powered;
        /**
         * Index of the current wave; it equals the wave count only briefly, after the last wave
         * finishes.
         */
        int wave;
        /**
         * Ticks of spawning time in the current wave, counted only after wait reaches zero;
         * compared with each plan's next time and with the wave duration.
         */
        int elapsed;
        /**
         * Ticks left before the wave starts while active, or ticks left in a cooldown or retry
         * delay while inactive.
         */
        int wait;
        /**
         * Consecutive active ticks with no participant inside the arena; reaching the grace limit
         * fails the run.
         */
        int empty;
        /**
         * Index of the spawn plan that gets the first spawn chance on the next tick.
         */
        int spawnCursor;
        /**
         * Per-plan arrays indexed like the wave's spawn list: mobs spawned so far, the elapsed
         * tick when the plan is next due, and consecutive rounds in which the plan was due but
         * nothing could spawn.
         */
        int[] spawned = new int[0];
        int[] next = new int[0];
        int[] blocked = new int[0];
        Set<UUID> participants = new HashSet<>();
        /**
         * Tracked mobs by UUID. Insertion order is kept, so boss re-binding picks the earliest
         * spawned match.
         */
        Map<UUID, Unit> units = new LinkedHashMap<>();
        /**
         * Deaths recorded by death(), consumed by reconcile or finishDeaths once the entity has
         * finished dying.
         */
        Map<UUID, LivingEntity> deaths = new HashMap<>();
        /**
         * Definition frozen at start, so edits to the core's design do not affect a run that is
         * active or settling.
         */
        TrialDefinition definition;
        /**
         * String form of the core's block state at start; if the state changes during the run, the
         * run fails.
         */
        String pose;
        /**
         * Reward stacks built at completion and not yet dropped; deliver removes them one at a
         * time.
         */
        List<ItemStack> pending = new ArrayList<>();
        /**
         * True once the reward list has been built, or once it was found that no rewards apply;
         * deliver treats false as a missing list.
         */
        boolean prepared;

        // Transient audiovisual state is intentionally not persisted.
        transient int waitTotal;
        /**
         * Ticks before the next straggler highlight is allowed.
         */
        transient int highlightCooldown;
        /**
         * Whether the first telegraph for the current wave has been shown.
         */
        transient boolean telegraphed;
        // Latest spawn blocker, shown in fault messages. Not persisted.
        transient String lastSpawnFailure = "";
        // Boss marker for the boss bar; re-resolved from the wave's boss plan when missing.
        transient UUID bossUuid;
        /**
         * Boss bars are created lazily by updateBossBars, so after a reload they are rebuilt on
         * first use.
         */
        transient ServerBossEvent waveBar;
        transient ServerBossEvent bossBar;

        Encounter(BlockPos pos, String key) {
            // Stores an immutable copy of the position, since it is also used as a map key.
            this.pos = pos.m_7949_();
            this.key = key;
        }
    }

    /**
     * Book entry for one tracked mob, so the run can count it even while its chunk is unloaded or
     * it is suspended.
     */
    private static final class Unit {
        UUID uuid;
        /**
         * Index into the wave's spawn list, used for per-plan alive counts and the required and
         * boss checks.
         */
        int plan;
        /**
         * Spawn block; a mob found outside the arena is teleported back here.
         */
        BlockPos home;
        /**
         * Last known block of the mob; while the mob is absent, its chunk must be loaded before
         * the mob counts as missing.
         */
        BlockPos last;
        /**
         * Consecutive reconcile passes in which the chunk at last was loaded but the mob could not
         * be found.
         */
        int missing;
        /**
         * Full saved entity data while the run is paused on peaceful; null otherwise.
         */
        CompoundTag suspended;

        Unit(UUID uuid, int plan, BlockPos home) {
            this.uuid = uuid;
            this.plan = plan;
            this.home = home;
            this.last = home;
        }
    }

    public static TrialSavedData get(ServerLevel level) {
        // Loads the ledger from the level's data storage, or creates an empty one on first use.
        return level.m_8895_().m_164861_(
                TrialSavedData::load,
                TrialSavedData::new,
                FILE);
    }

    /**
     * Guard called before any change to the ledger, so a ledger with an unknown version is never
     * overwritten.
     */
    private void writable() {
        if (unsupported != null) throw new IllegalStateException("试炼存档版本未知，已停止写入");
    }

    /**
     * Returns this core's official record, creating it with a cap of 4096 per dimension. Key and
     * altar follow the core's current design only while no run is active or settling; a running
     * encounter keeps what it started with. Each change marks the data dirty.
     */
    private Encounter bind(TrialSpawnerBlockEntity core, ServerLevel level) {
        writable();
        Encounter e = encounters.get(core.m_58899_());
        if (e == null) {
            if (encounters.size() >= 4096) throw new IllegalStateException("本维度试炼数量已达4096");
            e = new Encounter(core.m_58899_(), core.designKey());
            encounters.put(e.pos, e);
            TrialDefinition d = core.definition();
            e.altar = d.trigger.altar() == null ? null : TrialSpace.world(core, d.trigger.altar());
            m_77762_();
        }
        // Example: a core redesigned while idle gets the new key now; if it is redesigned during a
        // run, the key is updated on the first bind after the run ends.
        if (!e.state.equals("active") && !e.state.equals("settling") && !e.key.equals(core.designKey())) {
            e.key = core.designKey();
            m_77762_();
        }
        if (!e.state.equals("active") && !e.state.equals("settling")) {
            BlockPos altar = core.definition().trigger.altar() == null ? null : TrialSpace.world(core, core.definition().trigger.altar());
            if (!Objects.equals(altar, e.altar)) {
                e.altar = altar;
                m_77762_();
            }
        }
        return e;
    }

    /**
     * An active or settling run uses its frozen copy; otherwise, or when no copy exists, the
     * core's current definition applies.
     */
    private static TrialDefinition definition(TrialSpawnerBlockEntity core, Encounter e) {
        return (e.state.equals("active") || e.state.equals("settling")) && e.definition != null
                ? e.definition
                : core.definition();
    }

    public UUID instance(TrialSpawnerBlockEntity core, ServerLevel level) {
        return bind(core, level).instance;
    }

    /**
     * Rejects the design when its altar's world position is already bound to a different core. The
     * core's own record is skipped, so moving the altar of the same core is allowed.
     */
    public void validatePlacement(TrialSpawnerBlockEntity core, TrialDefinition definition) {
        writable();
        if (definition.trigger.altar() == null) return;
        BlockPos altar = TrialSpace.world(core, definition.trigger.altar());
        for (Encounter other : encounters.values()) {
            if (!other.pos.equals(core.m_58899_()) && altar.equals(other.altar)) {
                throw new IllegalArgumentException("祭坛位置已绑定另一座试炼刷怪笼："
                        + other.pos.m_123344_());
            }
        }
    }

    public void refreshPlacement(TrialSpawnerBlockEntity core) {
        // Re-binding applies any key or altar change immediately, as long as no run is active or
        // settling.
        if (core.m_58904_() instanceof ServerLevel level) bind(core, level);
        else throw new IllegalArgumentException("只能在服务端更新标记");
    }

    /**
     * Builds a one-line summary for the core. A test run is shown in preference to the official
     * record.
     */
    public String status(TrialSpawnerBlockEntity core) {
        if (unsupported != null) return "试炼存档版本未知；保留原数据，禁止运行";
        if (core.definition() == null) return core.error();
        Encounter e = tests.getOrDefault(core.m_58899_(), encounters.get(core.m_58899_()));
        if (e == null) return "就绪";
        int pending = 0;
        TrialDefinition d = definition(core, e);
        // Counts mobs still to spawn in the current wave; an index past the spawned array counts
        // as none spawned. Example: counts 5 and 3 with spawned {2, 3} give 3 pending.
        if (e.wave < d.waves.size()) {
            List<TrialDefinition.Spawn> plans = d.waves.get(e.wave).spawns();
            for (int i = 0; i < plans.size(); i++) {
                pending += Math.max(0, plans.get(i).count() - (i < e.spawned.length ? e.spawned[i] : 0));
            }
        }
        // The wave number is shown 1-based and capped at the total, so a finished run shows for
        // example 3/3 rather than 4/3.
        return e.message + " | " + (e.test ? "测试 | " : "") + "波次 " + Math.min(e.wave + 1, d.waves.size())
                + "/" + d.waves.size() + " | 待生成 " + pending + " | 存活 " + e.units.size();
    }

    /**
     * True when either the test run or the official run at this position is active.
     */
    public boolean isActive(BlockPos pos) {
        Encounter test = tests.get(pos);
        if (test != null && test.state.equals("active")) return true;
        Encounter official = encounters.get(pos);
        return official != null && official.state.equals("active");
    }

    /**
     * Dead players and spectators never qualify. Creative flight ability admits a player only in
     * test runs; otherwise the game mode must be survival or adventure and listed in the
     * definition's modes.
     */
    private static boolean allowed(ServerPlayer player, TrialDefinition d, boolean test) {
        if (!player.m_6084_() || player.m_5833_()) return false;
        if (test && player.m_150110_().f_35937_) return true;
        GameType mode = player.f_8941_.m_9290_();
        return (mode == GameType.SURVIVAL && d.modes.contains("survival"))
                || (mode == GameType.ADVENTURE && d.modes.contains("adventure"));
    }

    /**
     * Players of the level who qualify and stand inside the arena shape.
     */
    private static List<ServerPlayer> nearby(ServerLevel level, TrialSpawnerBlockEntity core, TrialDefinition d, boolean test) {
        return level.m_6907_().stream()
                .filter(p -> allowed(p, d, test) && TrialSpace.containsWorld(core, d.arenaSpec, p.m_20182_()))
                .toList();
    }

    /**
     * Checks the top-level rewards and then every wave's rewards, each against its own budget. The
     * first error found is returned; null means everything fits.
     */
    private static String rewardBudgetError(TrialDefinition d, int participants) {
        String topErr = singleRewardBudgetError(d.rewards, participants);
        if (topErr != null) return topErr;
        for (TrialDefinition.Wave wave : d.waves) {
            String waveErr = singleRewardBudgetError(wave.rewards(), participants);
            if (waveErr != null) return waveErr;
        }
        return null;
    }

    /**
     * Estimates without building. Each item entry costs ceil(count / max stack) stacks per share,
     * and each loot roll is counted as one 128-byte stack. Example: 100 of a 64-stack item for 3
     * players with per-player rewards gives 2 × 3 = 6 stacks and 6 × 128 bytes.
     */
    private static String singleRewardBudgetError(TrialDefinition.Rewards rewards, int participants) {
        if (!rewards.enabled()) return null;
        // Per-player rewards make at least one share even with no participants.
        int shares = rewards.perPlayer() ? Math.max(1, participants) : 1;
        long stacks = 0;
        long bytes = 0;
        for (TrialDefinition.Reward reward : rewards.entries()) {
            if (reward.item() != null) {
                Item item = ForgeRegistries.ITEMS.getValue(reward.item());
                // An item id that resolves to nothing, or only to an empty stack, is reported
                // instead of estimated.
                if (item == null || new ItemStack(item).m_41619_()) return "奖励物品不可用：" + reward.item();
                int maxStack = Math.max(1, item.m_41459_());
                long perShare = ((long) reward.count() + maxStack - 1) / maxStack;
                long copies = perShare * shares;
                long tagBytes = reward.nbt() == null ? 0 : reward.nbt().toString().length() * 2L;
                long bytesPerStack = 128 + tagBytes;
                if (!withinRewardBudget(stacks, bytes, copies, bytesPerStack)) {
                    return "奖励规模超过首版安全上限（" + MAX_REWARD_STACKS + "堆或" + (MAX_REWARD_DATA_BYTES >>> 20) + "MiB）";
                }
                stacks += copies;
                bytes += copies * bytesPerStack;
            } else {
                long rolls = (long) reward.rolls() * shares;
                if (!withinRewardBudget(stacks, bytes, rolls, 128)) {
                    return "奖励规模超过首版安全上限（" + MAX_REWARD_STACKS + "堆或" + (MAX_REWARD_DATA_BYTES >>> 20) + "MiB）";
                }
                stacks += rolls;
                bytes += rolls * 128;
            }
        }
        return null;
    }

    /**
     * Compares by subtraction and division, so the product of added stacks and bytes per stack is
     * never computed and cannot overflow. Example: with nothing used yet and 128 bytes per stack,
     * bytes allow 131072 stacks, so the 4096-stack cap is the binding limit.
     */
    private static boolean withinRewardBudget(long stacks, long bytes, long addStacks, long bytesPerStack) {
        return addStacks >= 0 && addStacks <= MAX_REWARD_STACKS - stacks
                && bytesPerStack > 0 && addStacks <= (MAX_REWARD_DATA_BYTES - bytes) / bytesPerStack;
    }

    /**
     * Running totals for one reward list being built or loaded. Unlike the estimate above, it
     * throws once the list would exceed either cap.
     */
    private static final class RewardBudget {
        private int stacks;
        private long bytes;

        /**
         * Reserves the whole amount before appending, so nothing is added when the budget would be
         * exceeded. Then it splits the amount into stacks of at most the max stack size; for
         * example, 130 with a max of 64 gives 64, 64 and 2.
         */
        void add(List<ItemStack> output, ItemStack source, int totalCount) {
            if (source.m_41619_() || totalCount <= 0) return;
            int maxStack = Math.max(1, source.m_41741_());
            long addedStacks = ((long) totalCount + maxStack - 1) / maxStack;
            long tagBytes = source.m_41782_() ? source.m_41783_().toString().length() * 2L : 0L;
            reserve(addedStacks, addedStacks * (128 + tagBytes));
            for (int remaining = totalCount; remaining > 0;) {
                int count = Math.min(remaining, maxStack);
                output.add(source.m_255036_(count));
                remaining -= count;
            }
        }

        /**
         * Counts one stack read from a saved pending list; an empty stack is rejected as invalid
         * ledger data.
         */
        void acceptLoaded(ItemStack stack) {
            if (stack.m_41619_()) throw new IllegalArgumentException("空的待发奖励物品");
            long tagBytes = stack.m_41782_() ? stack.m_41783_().toString().length() * 2L : 0L;
            reserve(1L, 128 + tagBytes);
        }

        /**
         * Both caps are checked by subtraction, so the running totals never overflow before the
         * comparison.
         */
        private void reserve(long addedStacks, long addedBytes) {
            if (addedStacks > MAX_REWARD_STACKS - stacks
                    || addedBytes > MAX_REWARD_DATA_BYTES - bytes) {
                throw new IllegalArgumentException("奖励超出首版安全上限（" + MAX_REWARD_STACKS + "堆或"
                        + (MAX_REWARD_DATA_BYTES >>> 20) + "MiB）");
            }
            stacks += (int) addedStacks;
            bytes += addedBytes;
        }
    }

    /**
     * False when the box leaves the build height, when any chunk it touches is not loaded, or when
     * its first or last block lies outside the world border.
     */
    private static boolean loaded(ServerLevel level, AABB box) {
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ > level.m_151558_()) return false;
        // The max coordinates are exclusive: ceil(max) - 1 is the last block. For example, a box
        // from x 0.0 to 16.0 covers only chunk column 0.
        for (int x = (int) Math.floor(box.f_82288_) >> 4; x <= ((int) Math.ceil(box.f_82291_) - 1) >> 4; x++) {
            for (int z = (int) Math.floor(box.f_82290_) >> 4; z <= ((int) Math.ceil(box.f_82293_) - 1) >> 4; z++) {
                if (!level.m_7232_(x, z)) return false;
            }
        }
        return level.m_6857_().m_61937_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_))
                && level.m_6857_().m_61937_(BlockPos.m_274561_(
                box.f_82291_ - 1, box.f_82292_ - 1, box.f_82293_ - 1));
    }

    /**
     * Starts from the first wave; only test runs can use another start wave.
     */
    public String start(TrialSpawnerBlockEntity core, Player initiator, InteractionHand hand, boolean test) {
        return start(core, initiator, hand, test, 0);
    }

    /**
     * Returns a message for the player rather than throwing, since any runtime error becomes
     * "cannot start". Checks that can refuse come first; the run's state is set only after every
     * check passes, and the offering is consumed after the first wave is set up.
     */
    public String start(TrialSpawnerBlockEntity core, Player initiator, InteractionHand hand, boolean test,
                        int startWave) {
        if (!(core.m_58904_() instanceof ServerLevel level) || core.definition() == null) {
            return "配置无效：" + core.error();
        }
        try {
            TrialDefinition d = core.definition();
            Encounter official = bind(core, level);
            // A busy official run also blocks tests, because mobs and bars would overlap in the
            // same arena.
            if (official.state.equals("active") || official.state.equals("settling")) {
                return "挑战已在进行中或等待奖励生成";
            }
            Encounter runningTest = tests.get(core.m_58899_());
            if (runningTest != null && runningTest.state.equals("active")) {
                return "测试已在进行中";
            }
            // 测试使用临时运行态，不污染唯一的正式存档场次。
            Encounter e = test ? new Encounter(core.m_58899_(), core.designKey()) : official;
            // Only reachable for the official record, since a fresh test record always starts
            // idle.
            if (e.state.equals("active")) return "挑战已在进行中";
            // Failed, completed and cooldown records return their own message; they must count
            // back to idle or be reset first.
            if (!e.state.equals("idle")) return e.message;
            // A test needs a server-side player who passes the tool permission check; a null
            // initiator cannot start a test.
            if (test && !(initiator instanceof ServerPlayer p && TrialTool.allowed(p))) {
                return "没有测试权限";
            }
            if (level.m_46791_() == Difficulty.PEACEFUL) return "和平难度下暂停试炼";
            // All chunks under the arena box must be loaded, so no spawn or return-home step lands
            // in unloaded terrain.
            if (!loaded(level, TrialSpace.box(core, d.arena))) return "场地区块尚未全部加载或超出世界边界";
            validatePlacement(core, d);
            d.validateRegistries(level);
            // An altar-bound trial needs a non-air block at the altar position.
            if (e.altar != null && level.m_8055_(e.altar).m_60795_()) return "祭坛位置没有方块";
            List<ServerPlayer> players = new ArrayList<>(nearby(level, core, d, test));
            // 祭坛触发时，发起者即使不在场内也计入参与者。
            if (d.trigger.type().equals("altar") && initiator instanceof ServerPlayer sp
                    && !players.contains(sp)) {
                if (!allowed(sp, d, test)) return "请以允许的游戏模式开启试炼";
                players.add(sp);
            }
            // Tests skip the minimum player count, so one tester can run a multiplayer design.
            if (!test && players.size() < d.trigger.players()) return "场内参与人数不足";
            // Automatic triggers pass a null initiator and skip this check; a player who starts a
            // run by hand must be a participant.
            if (initiator != null && !players.contains(initiator)) {
                return "请以允许的游戏模式进入战斗区域";
            }
            // The budget is checked for the current participant count; late joiners are checked
            // again in advance.
            String rewardLimit = rewardBudgetError(d, players.size());
            if (rewardLimit != null) return rewardLimit;
            ItemStack held = initiator == null || hand == null ? ItemStack.f_41583_ : initiator.m_21120_(hand);
            TrialDefinition.Offering offering = test ? null : d.trigger.offering();
            // The held stack must be the offered item with at least the required count. When NBT
            // is specified it must match exactly, and a stack without a tag is compared as an
            // empty compound. Tests ignore offerings.
            if (offering != null && (!held.m_150930_(ForgeRegistries.ITEMS.getValue(offering.item()))
                    || held.m_41613_() < offering.count()
                    || (offering.nbt() != null && !offering.nbt().equals(held.m_41783_() == null ? new CompoundTag() : held.m_41783_())))) {
                return "请在交互手中出示祭品：" + offering.count() + " × " + offering.item();
            }
            // An official start drops any finished test entry at this position, so lookups that
            // prefer tests fall through to the official run.
            if (test) tests.put(core.m_58899_(), e);
            else tests.remove(core.m_58899_());
            // Example: with 3 waves, a start wave of 7 becomes index 2 and -1 becomes 0.
            int clampedWave = test ? Mth.m_14045_(startWave, 0, Math.max(0, d.waves.size() - 1)) : 0;
            // A new run id, so mobs from an earlier run at this core are no longer accepted.
            e.id = UUID.randomUUID();
            e.state = "active";
            // Freezes the definition and the core's block state, so design edits and rotations
            // during the run are detected or ignored.
            e.definition = d;
            e.pose = core.m_58900_().toString();
            e.message = "挑战进行中";
            e.test = test;
            e.fault = false;
            e.wave = clampedWave;
            e.empty = 0;
            e.pending.clear();
            e.prepared = false;
            e.bossUuid = null;
            e.lastSpawnFailure = "";
            e.participants.clear();
            players.forEach(p -> e.participants.add(p.m_20148_()));
            // No rest time before the first wave; only the wave's own delay applies.
            beginWave(e, d, 0);
            // Consumed only after the run is fully set up, so a refused start never takes the
            // offering.
            if (offering != null && offering.consume()) held.m_41774_(offering.count());
            TrialAudioVisuals.onTrialStart(level, core.m_58899_(), d.visualTheme);
            updateBossBars(level, core, e, d, players);
            m_77762_();
            if (!test) return "挑战已开启";
            return clampedWave > 0
                    ? "测试已开始（从第 " + (clampedWave + 1) + " 波起；无奖励、掉落和经验）"
                    : "测试已开始（无奖励、掉落和经验）";
        } catch (RuntimeException ex) {
            return "无法开启：" + ex.getMessage();
        }
    }

    /**
     * Calls the full form with an empty payload, so a test starts from the first wave.
     */
    public void control(TrialSpawnerBlockEntity core, String action, Player player, InteractionHand hand) {
        control(core, action, player, hand, "");
    }

    /**
     * Needs server side and tool permission. The test run is used when one exists; otherwise the
     * official record, created by bind if needed. Because bind is always called, the 4096 cap and
     * the unsupported guard apply to every action.
     */
    public void control(TrialSpawnerBlockEntity core, String action, Player player, InteractionHand hand, String payload) {
        if (!(core.m_58904_() instanceof ServerLevel level) || !TrialTool.allowed(player)) {
            throw new IllegalArgumentException("没有配置权限");
        }
        Encounter e = tests.getOrDefault(core.m_58899_(), bind(core, level));
        switch (action) {
            case "test" -> {
                int startWave = 0;
                // The payload is a start wave index; blank or malformed text leaves 0.
                if (payload != null && !payload.isBlank()) {
                    try {
                        startWave = Integer.parseInt(payload.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                String result = start(core, player, hand, true, startWave);
                player.m_5661_(Component.m_237113_(result), false);
            }
            // Fails without a fault, so a design with retry enabled counts back to idle after its
            // retry delay.
            case "stop" -> fail(level, e, definition(core, e), "已停止", false);
            case "reset" -> {
                // Reset discards tracked mobs and bars. A test entry is removed outright; an
                // official record returns to idle and drops its frozen definition, so the next
                // start reads the current design.
                cleanup(level, e);
                clearBossBars(e);
                if (e.test) tests.remove(core.m_58899_());
                else {
                    e.state = "idle";
                    e.message = "就绪";
                    e.wait = 0;
                    e.wave = 0;
                    e.fault = false;
                    e.participants.clear();
                    e.pending.clear();
                    e.prepared = false;
                    e.definition = null;
                    e.pose = null;
                    e.bossUuid = null;
                    e.lastSpawnFailure = "";
                }
                m_77762_();
            }
            default -> throw new IllegalArgumentException("未知试炼操作");
        }
    }

    /**
     * Resets the per-wave counters and sizes the per-plan arrays to the wave's spawn list. The
     * wait is rest plus the wave's delay; for example, rest 40 and delay 60 give 100 ticks. Each
     * plan's next time starts at its own delay, measured in elapsed ticks after the wait.
     */
    private static void beginWave(Encounter e, TrialDefinition d, int rest) {
        TrialDefinition.Wave wave = d.waves.get(e.wave);
        int n = wave.spawns().size();
        e.elapsed = 0;
        e.wait = rest + wave.delay();
        e.waitTotal = Math.max(1, e.wait);
        e.telegraphed = false;
        e.highlightCooldown = 0;
        e.bossUuid = null;
        e.lastSpawnFailure = "";
        e.spawnCursor = 0;
        e.spawned = new int[n];
        e.next = new int[n];
        e.blocked = new int[n];
        for (int i = 0; i < n; i++) e.next[i] = wave.spawns().get(i).delay();
    }

    /**
     * Entry point per core tick. Any runtime error from advance fails the active run as a fault,
     * so it needs a reset, and the error is logged with the position.
     */
    public void tick(ServerLevel level, TrialSpawnerBlockEntity core) {
        try {
            advance(level, core);
        } catch (RuntimeException ex) {
            Encounter test = tests.get(core.m_58899_());
            // Uses the same choice of record as advance: an active test first, otherwise the
            // official record.
            Encounter e = test != null && test.state.equals("active") ? test : encounters.get(core.m_58899_());
            if (e != null) fail(level, e, definition(core, e), "运行异常，已停止；请检查服务端日志后重置", true);
            LOGGER.error("Trial failed at {}", core.m_58899_(), ex);
        }
    }

    /**
     * Runs one tick for the core. Settling records only deliver rewards, and inactive records
     * count down timers and check triggers. Active records go through these gates in order: pose,
     * peaceful, suspended mobs, arena chunks, ledger shape, participants, reconcile and wait. Only
     * then does spawning and completion run.
     */
    private void advance(ServerLevel level, TrialSpawnerBlockEntity core) {
        if (unsupported != null) return;
        Encounter e;
        // If bind fails, for example because the ledger is frozen or full, the tick is skipped
        // silently.
        try {
            Encounter official = bind(core, level);
            Encounter test = tests.get(core.m_58899_());
            e = test != null && test.state.equals("active") ? test : official;
            // 测试运行不得吞掉正式触发器的边沿判断。
            if (e == test) {
                boolean power = level.m_276867_(core.m_58899_());
                // Keeps the official power in step while a test runs, so releasing the signal
                // during the test does not give a false rising edge later.
                if (official.powered != power) {
                    official.powered = power;
                    m_77762_();
                }
            }
        } catch (RuntimeException ex) {
            return;
        }
        TrialDefinition d = definition(core, e);
        // A settling run only tries to deliver pending rewards until delivery finishes or faults.
        if (e.state.equals("settling")) {
            deliver(level, core, e);
            return;
        }
        if (!e.state.equals("active")) {
            clearBossBars(e);
            // Cooldown always counts down. A failure counts down only when the design allows retry
            // and the failure was not a fault; a faulted run stays failed until reset. While
            // counting, the data is saved every 100 game ticks as well as on reaching idle.
            if (e.wait > 0 && (e.state.equals("cooldown") || e.state.equals("failed") && d.retry && !e.fault)) {
                if (--e.wait == 0) {
                    e.state = "idle";
                    e.message = "就绪";
                    m_77762_();
                } else if (level.m_46467_() % 100 == 0) m_77762_();
            }
            // 记录红石信号，用于检测上升沿。
            boolean power = level.m_276867_(core.m_58899_());
            boolean edge = power && !e.powered;
            if (power != e.powered) {
                e.powered = power;
                m_77762_();
            }
            // Power is tracked in every inactive state, so a signal held through a cooldown gives
            // no edge when the record returns to idle.
            if (!e.state.equals("idle")) return;
            // Checked every 10 game ticks against either the arena shape or the trigger's own area
            // box.
            if (d.trigger.type().equals("player_enter") && level.m_46467_() % 10 == 0) {
                if (level.m_6907_().stream().anyMatch(p -> allowed(p, d, false)
                        && (d.trigger.followArena()
                        ? TrialSpace.containsWorld(core, d.arenaSpec, p.m_20182_())
                        : TrialSpace.box(core, d.trigger.area()).m_82390_(p.m_20182_())))) {
                    start(core, null, null, false);
                }
            }
            if (d.trigger.type().equals("redstone") && edge) start(core, null, null, false);
            return;
        }
        // Power is tracked while running too, so a signal already on at the end of the run is not
        // read as a new edge.
        e.powered = level.m_276867_(core.m_58899_());
        // Any change to the core's block state, such as a rotation, fails the run as a fault,
        // because spawn points follow the core's facing.
        if (!core.m_58900_().toString().equals(e.pose)) {
            fail(level, e, d, "进行中的刷怪笼朝向被修改，请重置", true);
            return;
        }
        // Peaceful pauses the run by saving and removing its mobs; restoreSuspended brings them
        // back once the difficulty allows spawns again.
        if (level.m_46791_() == Difficulty.PEACEFUL) {
            suspend(level, e);
            e.message = "暂停：和平难度";
            updateBossBars(level, core, e, d, List.of());
            return;
        }
        // All suspended mobs must come back before the wave continues; otherwise the run waits and
        // its timers do not advance.
        if (!restoreSuspended(level, e)) {
            e.message = "暂停：怪物区块未加载或生成遭拒";
            return;
        }
        if (!loaded(level, TrialSpace.box(core, d.arena))) {
            e.message = "暂停：场地区块未就绪";
            return;
        }
        // Guards a reloaded or edited ledger: the wave index and the per-plan arrays must match
        // the frozen definition.
        if (e.wave >= d.waves.size() || e.spawned.length != d.waves.get(e.wave).spawns().size()) {
            fail(level, e, d, "场次存档与配置不匹配，请重置", true);
            return;
        }
        List<ServerPlayer> players = nearby(level, core, d, e.test);
        // With joining enabled, any qualifying newcomer in the arena is admitted only if the
        // budget still fits with one more participant.
        if (d.join) {
            for (ServerPlayer player : players) {
                if (!e.participants.contains(player.m_20148_())) {
                    // 晚加入者：先核预算，未过则拒入并提示。
                    String rewardLimit = rewardBudgetError(d, e.participants.size() + 1);
                    if (rewardLimit == null) {
                        e.participants.add(player.m_20148_());
                    } else {
                        player.m_5661_(Component.m_237113_(rewardLimit
                                + "；本场不再接纳更多参与者"), true);
                    }
                }
            }
        }
        // From here on, only registered participants count; other qualifying players in the arena
        // are ignored.
        players = players.stream().filter(p -> e.participants.contains(p.m_20148_())).toList();
        if (players.isEmpty()) {
            // The grace is counted in ticks, with at least 1. For example, a grace of 100 fails
            // the run on the 101st empty tick in a row.
            if (++e.empty > Math.max(1, d.grace)) fail(level, e, d, "无人参与，挑战失败", false);
            else {
                e.message = "暂停：等待参与者返回";
                updateBossBars(level, core, e, d, players);
                if (level.m_46467_() % 20 == 0) m_77762_();
            }
            return;
        }
        e.empty = 0;
        // While tracked mobs are unaccounted for, the wave does not advance; only the bars are
        // refreshed.
        if (!reconcile(level, core, e, players)) {
            updateBossBars(level, core, e, d, players);
            return;
        }
        e.message = "挑战进行中";
        TrialDefinition.Wave wave = d.waves.get(e.wave);
        // During the wait, the telegraph plays on the first tick and then whenever the remaining
        // wait is a multiple of 10.
        if (e.wait > 0) {
            if (!e.telegraphed || e.wait % 10 == 0) {
                TrialAudioVisuals.onWaveTelegraph(level, core.m_58899_(),
                        waveTelegraphPoints(core, d, wave), d.visualTheme, !e.telegraphed);
                e.telegraphed = true;
            }
            e.wait--;
            updateBossBars(level, core, e, d, players);
            if (level.m_46467_() % 100 == 0) m_77762_();
            return;
        }
        // Elapsed counts only ticks that got past the wait, the participant check and reconcile,
        // so pauses do not use up wave time.
        e.elapsed++;
        int planCount = wave.spawns().size();
        // 从游标处开始轮转，各实体组依次获得刷怪机会。
        int startPlan = e.spawnCursor % planCount;
        for (int offset = 0; offset < planCount; offset++) {
            int i = (startPlan + offset) % planCount;
            TrialDefinition.Spawn plan = wave.spawns().get(i);
            // Skips a plan whose count is already reached or whose next time has not come yet.
            if (e.spawned[i] >= plan.count() || e.elapsed < e.next[i]) continue;
            // after_mobs 须等其它必需实体组全部生成并清除后出场。
            if (plan.afterMobs() && hasPendingNonAfterMobs(wave, e)) continue;
            int planIndex = i;
            // Attempts are the smallest of the batch, the plan's remaining count, its alive cap
            // minus its living mobs, and the arena-wide cap minus all tracked mobs. Example: batch
            // 3, count 10 with 8 spawned, alive cap 4 with 3 alive, and 19 of 20 tracked give 1.
            int alive = (int) e.units.values().stream().filter(u -> u.plan == planIndex).count();
            int attempts = Math.min(plan.batch(), Math.min(plan.count() - e.spawned[i],
                    Math.min(plan.alive() - alive, d.maxAlive - e.units.size())));
            // A plan held back only by caps does not count as blocked.
            if (attempts <= 0) continue;
            boolean any = false;
            for (int n = 0; n < attempts; n++) {
                if (spawn(level, core, e, plan, i, players)) {
                    e.spawned[i]++;
                    any = true;
                }
            }
            // Any success clears the blocked counter and schedules the plan interval ticks later.
            if (any) {
                e.blocked[i] = 0;
                e.next[i] = e.elapsed + plan.interval();
                // 游标移到下一组，避免单组独占出场。
                e.spawnCursor = (i + 1) % planCount;
            } else {
                // Counts due rounds in which every attempt failed; reaching the design's blocked
                // timeout fails the run as a fault, showing the last recorded reason.
                if (++e.blocked[i] >= d.blockedTimeout) {
                    String detail = e.lastSpawnFailure.isEmpty() ? "刷怪点被阻挡或生成遭拒"
                            : e.lastSpawnFailure;
                    fail(level, e, d, "第 " + (e.wave + 1) + " 波 [" + plan.id()
                            + "] 刷怪受阻（" + detail + "）；请检查位置后重置", true);
                    return;
                }
            }
        }
        maybeHighlightStragglers(level, core, e, d, wave);
        // The wave is clear when every plan has spawned its full count and no required plan has a
        // living mob; mobs from optional plans may remain.
        boolean clear = true;
        for (int i = 0; i < wave.spawns().size(); i++) {
            final int index = i;
            if (e.spawned[i] < wave.spawns().get(i).count()
                    || (wave.spawns().get(i).required()
                    && e.units.values().stream().anyMatch(u -> u.plan == index))) {
                clear = false;
                break;
            }
        }
        // Survive needs only the duration, clear_and_time needs both, and any other completion
        // value means clear alone.
        boolean done = switch (wave.completion()) {
            case "survive" -> e.elapsed >= wave.duration();
            case "clear_and_time" -> clear && e.elapsed >= wave.duration();
            default -> clear;
        };
        if (done) {
            // Rewards are granted before cleanup and only for official runs; participants inside
            // the arena this tick receive the experience.
            if (!e.test) grantWaveCompletionRewards(level, core, e, d, wave, players);
            // Remaining mobs, for example optional ones or survivors of a survive wave, are
            // discarded before the next wave starts.
            cleanup(level, e);
            if (++e.wave < d.waves.size()) beginWave(e, d, wave.rest());
            else complete(level, core, e, players);
        }
        updateBossBars(level, core, e, d, players);
        // Saves on wave change, and otherwise every 20 game ticks.
        if (done || level.m_46467_() % 20 == 0) m_77762_();
    }

    /**
     * True while any required plan that is not after_mobs still has mobs to spawn or alive.
     */
    private static boolean hasPendingNonAfterMobs(TrialDefinition.Wave wave, Encounter e) {
        for (int i = 0; i < wave.spawns().size(); i++) {
            TrialDefinition.Spawn other = wave.spawns().get(i);
            if (other.afterMobs() || !other.required()) continue;
            int idx = i;
            if (e.spawned[i] < other.count()
                    || e.units.values().stream().anyMatch(u -> u.plan == idx)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 收集该波非 after_mobs 实体组的预警点，去重并最多取 8 个。
     */
    private static List<BlockPos> waveTelegraphPoints(TrialSpawnerBlockEntity core,
                                                      TrialDefinition d,
                                                      TrialDefinition.Wave wave) {
        LinkedHashSet<BlockPos> unique = new LinkedHashSet<>();
        for (TrialDefinition.Spawn plan : wave.spawns()) {
            if (plan.afterMobs()) continue;
            for (String locKey : plan.locations()) {
                TrialDefinition.Location loc = d.locations.get(locKey);
                if (loc == null) continue;
                // Box locations use the box centre on x and z at its bottom y, with integer
                // division; for example, min x 2 and max x 5 give 3.
                BlockPos local = loc.point() != null ? loc.point()
                        : new BlockPos((loc.box().min().m_123341_() + loc.box().max().m_123341_()) / 2,
                                loc.box().min().m_123342_(),
                                (loc.box().min().m_123343_() + loc.box().max().m_123343_()) / 2);
                unique.add(TrialSpace.world(core, local));
                if (unique.size() >= 8) break;
            }
            if (unique.size() >= 8) break;
        }
        return List.copyOf(unique);
    }

    /**
     * 散兵高亮：全部生成后仅剩 3 只以内，或波次持续过久时触发。
     */
    private static void maybeHighlightStragglers(ServerLevel level, TrialSpawnerBlockEntity core,
                                                 Encounter e, TrialDefinition d,
                                                 TrialDefinition.Wave wave) {
        // The cooldown runs down only while there are tracked units and this method is reached.
        if (e.units.isEmpty()) return;
        if (e.highlightCooldown > 0) {
            e.highlightCooldown--;
            return;
        }
        boolean allSpawned = true;
        for (int i = 0; i < wave.spawns().size(); i++) {
            if (e.spawned[i] < wave.spawns().get(i).count()) {
                allSpawned = false;
                break;
            }
        }
        // Few remaining requires every plan to be fully spawned, at most 3 tracked units and 200
        // elapsed ticks; a long wave needs 1200 elapsed ticks. After a highlight, the next one
        // waits 160 calls.
        boolean fewRemaining = allSpawned && e.units.size() <= 3 && e.elapsed >= 200;
        boolean longWave = e.elapsed >= 1200;
        if (!fewRemaining && !longWave) return;
        List<Mob> alive = new ArrayList<>();
        for (UUID id : e.units.keySet()) {
            if (level.m_8791_(id) instanceof Mob mob && mob.m_6084_()) alive.add(mob);
        }
        if (alive.isEmpty()) return;
        TrialAudioVisuals.onStragglerHighlight(level, core.m_58899_(), alive, d.visualTheme);
        e.highlightCooldown = 160;
    }

    /**
     * 波次完成奖励：经验球与物品直接在现场生成；失败只记日志。
     */
    private void grantWaveCompletionRewards(ServerLevel level, TrialSpawnerBlockEntity core,
                                            Encounter e, TrialDefinition d,
                                            TrialDefinition.Wave wave,
                                            List<ServerPlayer> players) {
        // Every participant in the arena gets the full wave experience, split into orbs of at most
        // 16 placed just above the player. For example, 40 gives orbs of 16, 16 and 8.
        if (wave.exp() > 0 && !players.isEmpty()) {
            for (ServerPlayer player : players) {
                for (int remaining = wave.exp(); remaining > 0;) {
                    int orb = Math.min(remaining, 16);
                    level.m_7967_(new ExperienceOrb(level, player.m_20185_(),
                            player.m_20186_() + 0.35, player.m_20189_(), orb));
                    remaining -= orb;
                }
            }
        }
        TrialDefinition.Rewards wr = wave.rewards();
        if (!wr.enabled() || wr.entries().isEmpty()) return;
        try {
            // Shares use the participant count, while the loot context uses the player list.
            String limit = singleRewardBudgetError(wr, e.participants.size());
            if (limit != null) {
                LOGGER.warn("Skipped wave {} reward at {}: {}", wave.id(), e.pos, limit);
                return;
            }
            BlockPos pos = TrialSpace.world(core, wr.point());
            Vec3 origin = Vec3.m_82539_(pos);
            List<ItemStack> stacks = buildRewardStacks(level, wr, origin, players, e.participants.size());
            if (stacks.isEmpty()) return;
            // Each stack is copied into its own item entity at the wave's reward point.
            for (ItemStack stack : stacks) {
                level.m_7967_(new ItemEntity(level, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        stack.m_41777_()));
            }
            TrialAudioVisuals.onRewardDrop(level, origin, d.visualTheme, false);
        } catch (RuntimeException ex) {
            LOGGER.error("Wave {} reward settlement failed at {}", wave.id(), e.pos, ex);
        }
    }

    /** 按份数生成奖励物品堆，只计算不生成实体。 */
    private static List<ItemStack> buildRewardStacks(ServerLevel level,
                                                     TrialDefinition.Rewards rewards,
                                                     Vec3 origin,
                                                     List<ServerPlayer> players,
                                                     int participantCount) {
        // Every share repeats every entry. An item entry becomes stacks of its count, carrying a
        // copy of its NBT when that NBT is not empty. A table entry is rolled once per roll with
        // the origin, and with the first listed player as optional entity. The budget throws when
        // a cap would be exceeded, so nothing partial is returned.
        int shares = rewards.perPlayer() ? Math.max(1, participantCount) : 1;
        ArrayList<ItemStack> output = new ArrayList<>();
        RewardBudget budget = new RewardBudget();
        for (int share = 0; share < shares; share++) {
            for (TrialDefinition.Reward reward : rewards.entries()) {
                if (reward.item() != null) {
                    ItemStack item = new ItemStack(ForgeRegistries.ITEMS.getValue(reward.item()));
                    if (reward.nbt() != null && !reward.nbt().m_128456_()) item.m_41751_(reward.nbt().m_6426_());
                    budget.add(output, item, reward.count());
                    continue;
                }
                LootParams.Builder builder = new LootParams.Builder(level)
                        .m_287286_(LootContextParams.f_81460_, origin);
                if (!players.isEmpty()) {
                    builder.m_287289_(LootContextParams.f_81455_, players.get(0));
                }
                LootParams params = builder.m_287235_(LootContextParamSets.f_81411_);
                for (int roll = 0; roll < reward.rolls(); roll++) {
                    for (ItemStack generated : level.m_7654_().m_278653_()
                            .m_278676_(reward.table()).m_287195_(params)) {
                        if (!generated.m_41619_()) {
                            budget.add(output, generated, generated.m_41613_());
                        }
                    }
                }
            }
        }
        return output;
    }

    /**
     * The bar colour follows the visual theme; unknown themes are purple.
     */
    private static BossEvent.BossBarColor themeColor(String theme) {
        return switch (theme) {
            case "soul" -> BossEvent.BossBarColor.BLUE;
            case "void" -> BossEvent.BossBarColor.PINK;
            case "vanilla" -> BossEvent.BossBarColor.YELLOW;
            default -> BossEvent.BossBarColor.PURPLE;
        };
    }

    /**
     * 更新波次与 Boss 血条。接收者：场内玩家，及 96 格内的本场参与者。
     */
    private static void updateBossBars(ServerLevel level, TrialSpawnerBlockEntity core,
                                       Encounter e, TrialDefinition d,
                                       List<ServerPlayer> activePlayers) {
        // Bars exist only for active runs whose theme is not none; otherwise both are emptied and
        // hidden.
        if ("none".equals(d.visualTheme) || !e.state.equals("active")) {
            clearBossBars(e);
            return;
        }
        if (e.waveBar == null) {
            e.waveBar = new ServerBossEvent(Component.m_237113_(d.name),
                    themeColor(d.visualTheme), BossEvent.BossBarOverlay.NOTCHED_10);
        }
        if (e.bossBar == null) {
            e.bossBar = new ServerBossEvent(Component.m_237119_(),
                    BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_6);
            e.bossBar.m_8321_(false);
        }
        e.waveBar.m_6451_(themeColor(d.visualTheme));

        // Recipients are the participants in the arena, plus participants in the same level within
        // 96 blocks of the core's centre, compared by squared distance.
        Set<ServerPlayer> recipients = new LinkedHashSet<>(activePlayers);
        for (UUID pid : e.participants) {
            ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(pid);
            if (sp == null || sp.m_9236_() != level) continue;
            if (sp.m_20275_(core.m_58899_().m_123341_() + 0.5, core.m_58899_().m_123342_() + 0.5,
                    core.m_58899_().m_123343_() + 0.5) <= 96.0 * 96.0) {
                recipients.add(sp);
            }
        }
        syncBarPlayers(e.waveBar, recipients);
        syncBarPlayers(e.bossBar, recipients);

        TrialDefinition.Wave wave = e.wave < d.waves.size() ? d.waves.get(e.wave) : null;
        String prefix = (e.test ? "[测试] " : "") + d.name + " · ";
        // While nobody is in the arena, the bar shows a countdown rounded up to whole seconds. For
        // example, grace 100 and empty 30 give (100 - 30 + 19) / 20 = 4 s with progress 0.7.
        if (e.empty > 0) {
            int remSec = Math.max(0, (Math.max(1, d.grace) - e.empty + 19) / 20);
            e.waveBar.m_6456_(Component.m_237113_(prefix + "无人参战，返回倒计时 " + remSec + "s"));
            e.waveBar.m_142711_(Mth.m_14036_(
                    1f - (float) e.empty / Math.max(1, d.grace), 0f, 1f));
            e.waveBar.m_8321_(true);
            e.bossBar.m_8321_(false);
            return;
        }
        if (wave != null) {
            String waveTitle = wave.name() == null || wave.name().isBlank()
                    ? "第 " + (e.wave + 1) + " 波" : wave.name();
            // During preparation the seconds round up with a minimum of 1, and progress fills from
            // 0 towards 1 as the wait runs out.
            if (e.wait > 0) {
                int sec = Math.max(1, (e.wait + 19) / 20);
                e.waveBar.m_6456_(Component.m_237113_(prefix + waveTitle + " 准备中 (" + sec + "s)"));
                e.waveBar.m_142711_(Mth.m_14036_(
                        1f - (float) e.wait / Math.max(1, e.waitTotal), 0f, 1f));
            } else {
                int total = 0;
                int pending = 0;
                for (int i = 0; i < wave.spawns().size(); i++) {
                    int c = wave.spawns().get(i).count();
                    total += c;
                    pending += Math.max(0, c - (i < e.spawned.length ? e.spawned[i] : 0));
                }
                // Remaining counts unspawned mobs plus tracked ones. For example, 10 in total with
                // 2 pending and 3 alive shows 5 and progress 0.5.
                int remaining = pending + e.units.size();
                e.waveBar.m_6456_(Component.m_237113_(prefix + waveTitle
                        + " (" + (e.wave + 1) + "/" + d.waves.size() + ") · 剩余 " + remaining));
                e.waveBar.m_142711_(total > 0
                        ? Mth.m_14036_((float) remaining / total, 0f, 1f) : 1f);
            }
            e.waveBar.m_8321_(true);
        }

        // Boss 血条：绑定的 boss 存活，且不是自带血条的实体时显示。
        if (e.bossUuid == null && wave != null) {
            // 绑定缺失时，按波内 boss 计划重新认领存活实体。
            for (Unit u : e.units.values()) {
                // Only a unit whose plan index is valid for this wave and marked boss can be
                // bound.
                if (u.plan >= 0 && u.plan < wave.spawns().size()
                        && wave.spawns().get(u.plan).boss()) {
                    e.bossUuid = u.uuid;
                    break;
                }
            }
        }
        Mob liveBoss = null;
        // The bound mob must still be tracked, loaded and alive; the types excluded here are not
        // given this bar.
        if (e.bossUuid != null && e.units.containsKey(e.bossUuid)
                && level.m_8791_(e.bossUuid) instanceof Mob m && m.m_6084_()
                && !(m instanceof SageEntity)
                && !(m instanceof WitherBoss)
                && !(m instanceof EnderDragon)) {
            liveBoss = m;
        }
        if (liveBoss != null) {
            e.bossBar.m_6456_(liveBoss.m_5446_());
            // Progress is health over max health, with the divisor at least 1 and the result
            // clamped to 0..1.
            e.bossBar.m_142711_(Mth.m_14036_(
                    liveBoss.m_21223_() / Math.max(1f, liveBoss.m_21233_()), 0f, 1f));
            e.bossBar.m_8321_(true);
        } else {
            e.bossBar.m_8321_(false);
        }
    }

    /** 让 bar 的接收者集合等于 desired（按差异增删）。 */
    private static void syncBarPlayers(ServerBossEvent bar, Set<ServerPlayer> desired) {
        // Iterates over a copy, because removing a player changes the bar's own player set.
        for (ServerPlayer existing : new ArrayList<>(bar.m_8324_())) {
            if (!desired.contains(existing)) bar.m_6539_(existing);
        }
        for (ServerPlayer p : desired) {
            if (!bar.m_8324_().contains(p)) bar.m_6543_(p);
        }
    }

    /**
     * Empties and hides both bars but keeps them, so the same objects are reused when the run
     * shows bars again.
     */
    private static void clearBossBars(Encounter e) {
        if (e.waveBar != null) {
            e.waveBar.m_7706_();
            e.waveBar.m_8321_(false);
        }
        if (e.bossBar != null) {
            e.bossBar.m_7706_();
            e.bossBar.m_8321_(false);
        }
    }

    /**
     * Brings the books up to date and returns false to pause the wave. It drops units whose deaths
     * have finished, updates loaded mobs, returns strays to their spawn block and retargets them
     * at the nearest participant. It waits for absent mobs and faults once one has been absent for
     * more than 100 passes while its chunk was loaded.
     */
    private boolean reconcile(ServerLevel level, TrialSpawnerBlockEntity core, Encounter e, List<ServerPlayer> players) {
        for (Map.Entry<UUID, LivingEntity> death : e.deaths.entrySet()) {
            LivingEntity entity = death.getValue();
            if (entity.m_21224_() && (entity.m_213877_() || !entity.m_6084_())) {
                e.units.remove(death.getKey());
            }
        }
        e.deaths.clear();
        TrialDefinition.Arena arenaSpec = definition(core, e).arenaSpec;
        // Iterates over a copy, because dead units are removed from the map inside the loop.
        for (Unit unit : new ArrayList<>(e.units.values())) {
            Entity entity = level.m_8791_(unit.uuid);
            if (entity instanceof Mob mob) {
                unit.missing = 0;
                unit.last = mob.m_20183_();
                if (mob.m_21224_()) {
                    e.units.remove(unit.uuid);
                    m_77762_();
                    continue;
                }
                // Goals are not saved with the entity, so attach at runtime.
                attachForgiveTeammateGoal(mob, e.id);
                if (!TrialSpace.containsWorld(core, arenaSpec, mob.m_20182_())) {
                    if (!level.m_46805_(unit.home)) {
                        e.message = "暂停：怪物返回点未加载";
                        return false;
                    }
                    // The mob's current bounding box moved so its bottom centre sits on the home
                    // block, used to test for collisions before teleporting.
                    AABB target = mob.m_20191_().m_82386_(
                            unit.home.m_123341_() + 0.5 - mob.m_20185_(),
                            unit.home.m_123342_() - mob.m_20186_(),
                            unit.home.m_123343_() + 0.5 - mob.m_20189_());
                    if (!level.m_45756_(mob, target)) {
                        e.message = "暂停：怪物返回点被阻挡，请清理位置";
                        return false;
                    }
                    mob.m_6021_(unit.home.m_123341_() + 0.5, unit.home.m_123342_(), unit.home.m_123343_() + 0.5);
                    mob.m_21573_().m_26573_();
                }
                // A mob without a target, or with a target that is not a participant in the arena,
                // is retargeted at the nearest one.
                if (!players.isEmpty()
                        && (mob.m_5448_() == null || !(mob.m_5448_() instanceof ServerPlayer p) || !players.contains(p))) {
                    mob.m_6710_(players.stream().min(Comparator.comparingDouble(mob::m_20280_)).orElse(null));
                }
            } else {
                // An unloaded chunk at the last position is only waited for; the missing count
                // rises only while that chunk is loaded.
                if (!level.m_46805_(unit.last)) {
                    e.message = "暂停：本场怪物所在区块未加载";
                    return false;
                }
                if (++unit.missing > 100) {
                    fail(level, e, definition(core, e), "本场怪物失踪，未计作击杀；请重置", true);
                    return false;
                }
                e.message = "等待本场怪物加载";
                return false;
            }
        }
        return true;
    }

    /**
     * Up to 8 attempts, each at a randomly chosen location of the plan. Returns true on the first
     * mob added to the world, and records the last reason in lastSpawnFailure otherwise. Box
     * locations pick a uniform block within inclusive bounds; for example, min 0 and max 2 draw
     * from 3 values.
     */
    private boolean spawn(ServerLevel level, TrialSpawnerBlockEntity core, Encounter e, TrialDefinition.Spawn plan,
                          int index, List<ServerPlayer> players) {
        TrialDefinition d = definition(core, e);
        TrialDefinition.Template template = d.resolveTemplate(plan);
        if (template == null) {
            e.lastSpawnFailure = "找不到怪物模板";
            return false;
        }
        for (int attempt = 0; attempt < 8; attempt++) {
            String locKey = plan.locations().get(level.f_46441_.m_188503_(plan.locations().size()));
            TrialDefinition.Location location = d.locations.get(locKey);
            BlockPos local = location.point();
            if (local == null) {
                TrialDefinition.Box b = location.box();
                local = new BlockPos(b.min().m_123341_() + level.f_46441_.m_188503_(b.max().m_123341_() - b.min().m_123341_() + 1),
                        b.min().m_123342_() + level.f_46441_.m_188503_(b.max().m_123342_() - b.min().m_123342_() + 1),
                        b.min().m_123343_() + level.f_46441_.m_188503_(b.max().m_123343_() - b.min().m_123343_() + 1));
            }
            BlockPos pos = TrialSpace.world(core, local);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(template.entity());
            if (type == null || !(type.m_20615_(level) instanceof Mob mob)) {
                e.lastSpawnFailure = "实体创建失败：" + template.entity();
                return false;
            }
            // The location's yaw is rotated by the core's facing, so designs turn with the block.
            float worldYaw = TrialSpace.yaw(core.m_58900_(), location.yaw());
            mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, worldYaw, location.pitch());
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) {
                e.lastSpawnFailure = "点位 " + locKey + "(" + pos.m_123344_() + ") 区块未加载或越界";
                continue;
            }
            if (!level.m_45786_(mob)) {
                e.lastSpawnFailure = "点位 " + locKey + "(" + pos.m_123344_() + ") 被方块碰撞阻挡";
                continue;
            }
            // Unless the placement is collision_only, the block below must have a sturdy top face
            // or some collision shape.
            if (!template.placement().equals("collision_only")) {
                BlockState belowState = level.m_8055_(pos.m_7495_());
                boolean supported = belowState.m_60783_(level, pos.m_7495_(), Direction.UP)
                        || !belowState.m_60812_(level, pos.m_7495_()).m_83281_();
                if (!supported) {
                    e.lastSpawnFailure = "点位 " + locKey + "(" + pos.m_123344_()
                            + ") 脚下无落脚方块（可改用 collision_only）";
                    continue;
                }
            }
            // Natural placement also applies the mob's own spawn rules for a spawner spawn.
            if (template.placement().equals("natural")
                    && !mob.m_5545_(level, MobSpawnType.SPAWNER)) {
                e.lastSpawnFailure = "点位 " + locKey + "(" + pos.m_123344_()
                        + ") 不满足自然生成条件";
                continue;
            }
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.SPAWNER,
                    null, null);
            // 把模板 NBT 合并进实体当前数据后重新载入。
            CompoundTag merged = mob.m_20240_(new CompoundTag());
            // Merging lets template keys override the values from spawn finalization before the
            // entity reloads its data.
            merged.m_128391_(template.nbt().m_6426_());
            mob.m_20258_(merged);
            if (template.equipment() != null) {
                applyEquipment(level, mob, template.equipment(), !e.test && d.drops);
            }
            // Unless the template sets Health, the mob starts at full health under its possibly
            // changed maximum.
            if (!template.nbt().m_128441_("Health")) mob.m_21153_(mob.m_21233_());
            AABB bounds = mob.m_20191_();
            // Checked again after NBT and equipment are applied, since they can change the mob's
            // size or kill it.
            if (!mob.m_6084_() || !level.m_45786_(mob)
                    || !TrialSpace.containsWorldBounds(core, d.arenaSpec, bounds)) {
                e.lastSpawnFailure = "点位 " + locKey + "(" + pos.m_123344_()
                        + ") 怪物碰撞箱超出战斗区或被阻挡";
                continue;
            }
            // Marks the mob as persistent so it does not despawn and break the books.
            mob.m_21530_();
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Core", e.pos.m_121878_());
            tag.m_128362_("Encounter", e.id);
            // 测试场次不产生掉落与经验。
            tag.m_128379_("Drops", !e.test && d.drops);
            tag.m_128379_("Experience", !e.test && d.experience);
            mob.getPersistentData().m_128365_(ENTITY_TAG, tag);
            attachForgiveTeammateGoal(mob, e.id);
            // Registered before the mob is added, since acceptEntity accepts only mobs already in
            // units; the entry is removed again below if the add is refused.
            e.units.put(mob.m_20148_(), new Unit(mob.m_20148_(), index, pos));
            if (!players.isEmpty()) {
                mob.m_6710_(players.get(level.f_46441_.m_188503_(players.size())));
            }
            if (level.m_7967_(mob)) {
                e.lastSpawnFailure = "";
                if (plan.boss()) {
                    e.bossUuid = mob.m_20148_();
                    TrialAudioVisuals.onBossSpawn(level, mob, pos, worldYaw, plan.portal(),
                            d.visualTheme);
                } else TrialAudioVisuals.onMobSpawn(level, mob, d.visualTheme);
                m_77762_();
                return true;
            }
            e.units.remove(mob.m_20148_());
            e.lastSpawnFailure = "点位 " + locKey + "(" + pos.m_123344_()
                    + ") 实体加入世界被拦截";
        }
        return false;
    }

    /**
     * Rolls the equipment table for the mob. The equipment parameter set with the mob as required
     * entity is used when the table's required parameters fit it; otherwise the chest set with the
     * entity optional. Each non-empty stack goes to its natural slot, so later stacks replace
     * earlier ones in the same slot. The drop chance is 0.025 only when drops are allowed.
     */
    private static void applyEquipment(ServerLevel level, Mob mob, ResourceLocation tableId, boolean allowDrops) {
        LootTable table = level.m_7654_().m_278653_().m_278676_(tableId);
        Set<LootContextParam<?>> required = table.m_79122_().m_81394_();
        var builder = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, mob.m_20182_());
        LootParams params;
        if (LootContextParamSets.f_81416_.m_81398_().containsAll(required)) {
            builder.m_287286_(LootContextParams.f_81455_, mob);
            params = builder.m_287235_(LootContextParamSets.f_81416_);
        } else {
            builder.m_287289_(LootContextParams.f_81455_, mob);
            params = builder.m_287235_(LootContextParamSets.f_81411_);
        }
        for (ItemStack stack : table.m_287195_(params)) {
            if (stack.m_41619_()) continue;
            EquipmentSlot slot = Mob.m_147233_(stack);
            mob.m_8061_(slot, stack.m_41777_());
            mob.m_21409_(slot, allowDrops ? 0.025F : 0.0F);
        }
    }

    /**
     * Adds at priority 0 of the target selector, once per mob and run id; it is called on spawn,
     * on reconcile and on restore.
     */
    private static void attachForgiveTeammateGoal(Mob mob, UUID encounterId) {
        // 已挂有同一场次的宽恕目标时不重复添加。
        for (WrappedGoal wrapped : mob.f_21346_.m_148105_()) {
            if (wrapped.m_26015_() instanceof ForgiveTrialTeammateGoal goal && goal.encounterId.equals(encounterId)) {
                return;
            }
        }
        mob.f_21346_.m_25352_(0, new ForgiveTrialTeammateGoal(mob, encounterId));
    }

    /**
     * Makes mobs of one run stop targeting each other. It applies when the current target carries
     * this run's id; starting it clears the target and also forgets the last attacker if that
     * attacker is a teammate.
     */
    private static final class ForgiveTrialTeammateGoal extends Goal {
        private final Mob mob;
        private final UUID encounterId;

        ForgiveTrialTeammateGoal(Mob mob, UUID encounterId) {
            this.mob = mob;
            this.encounterId = encounterId;
            m_7021_(EnumSet.of(Flag.TARGET));
        }

        @Override public boolean m_8036_() {
            LivingEntity target = mob.m_5448_();
            return isTeammate(target);
        }

        @Override public void m_8056_() {
            // Drop a teammate target and forget a teammate attacker.
            mob.m_6710_(null);
            if (isTeammate(mob.m_21188_())) mob.m_6703_(null);
        }

        /**
         * Untagged entities, the mob itself and mobs of other runs are not teammates.
         */
        private boolean isTeammate(LivingEntity target) {
            if (target == null || target == mob) return false;
            CompoundTag data = target.getPersistentData();
            if (!data.m_128441_(ENTITY_TAG)) return false;
            CompoundTag tag = data.m_128469_(ENTITY_TAG);
            return tag.m_128403_("Encounter") && encounterId.equals(tag.m_128342_("Encounter"));
        }
    }

    /**
     * Moves the run to settling. Tests, and runs with rewards disabled, go straight to delivery
     * with an empty list. Otherwise the pending list is built within budget and saved before
     * delivery starts; a failure leaves the run settling with a fault, so nothing is dropped until
     * reset.
     */
    private void complete(ServerLevel level, TrialSpawnerBlockEntity core, Encounter e, List<ServerPlayer> players) {
        TrialDefinition d = definition(core, e);
        clearBossBars(e);
        e.state = "settling";
        e.message = "等待奖励生成";
        m_77762_();
        if (e.test || !d.rewards.enabled()) {
            e.prepared = true;
            deliver(level, core, e);
            return;
        }
        try {
            String limit = singleRewardBudgetError(d.rewards, e.participants.size());
            if (limit != null) {
                throw new IllegalArgumentException(limit);
            }
            BlockPos pos = TrialSpace.world(core, d.rewards.point());
            Vec3 origin = Vec3.m_82539_(pos);
            // Shares use the participant count, while the loot context gets the players in the
            // arena.
            e.pending = buildRewardStacks(level, d.rewards, origin, players, e.participants.size());
            e.prepared = true;
            m_77762_();
        } catch (RuntimeException ex) {
            e.state = "settling";
            e.fault = true;
            e.message = "奖励生成异常或超出安全上限；未自动发放，请检查服务端日志后重置";
            LOGGER.error("Trial reward settlement failed at {}", e.pos, ex);
            m_77762_();
            return;
        }
        e.prepared = true;
        deliver(level, core, e);
    }

    /**
     * Drops at most 64 pending stacks per call at the reward point. Each stack is removed after
     * its entity is added, and the data is marked dirty after each one, so a save in between does
     * not repeat a drop. An unloaded or obstructed point waits; a refused add faults. When the
     * list is empty, the run ends as completed or cooldown.
     */
    private void deliver(ServerLevel level, TrialSpawnerBlockEntity core, Encounter e) {
        if (e.fault) return;
        if (!e.prepared) {
            e.fault = true;
            e.message = "奖励清单缺失，请检查后重置";
            m_77762_();
            return;
        }
        TrialDefinition d = definition(core, e);
        Vec3 point = Vec3.m_82539_(TrialSpace.world(core, d.rewards.point()));
        boolean emittedAny = false;
        if (!e.pending.isEmpty()) {
            // The reward point must be loaded and free in a small box around it, otherwise
            // delivery waits until a later tick.
            if (!level.m_46805_(BlockPos.m_274446_(point))
                    || !level.m_45772_(new AABB(point.f_82479_ - 0.125, point.f_82480_, point.f_82481_ - 0.125,
                    point.f_82479_ + 0.125, point.f_82480_ + 0.25, point.f_82481_ + 0.125))) {
                e.message = "奖励点未加载或被阻挡；清理后继续";
                return;
            }
            for (int i = 0; i < 64 && !e.pending.isEmpty(); i++) {
                ItemStack stack = e.pending.get(0);
                if (!level.m_7967_(new ItemEntity(level, point.f_82479_, point.f_82480_, point.f_82481_, stack.m_41777_()))) {
                    e.fault = true;
                    e.message = "奖励生成遭拒，已停止重试，请检查日志后处理";
                    m_77762_();
                    return;
                }
                e.pending.remove(0);
                emittedAny = true;
                m_77762_();
            }
            if (!e.pending.isEmpty()) return;
        }
        // The final effect plays for official runs that dropped something or had rewards disabled.
        if (!e.test && (emittedAny || !d.rewards.enabled())) {
            TrialAudioVisuals.onRewardDrop(level, point, d.visualTheme, true);
        }
        e.state = "completed";
        e.message = e.test ? "测试完成（没有发放奖励）" : "挑战完成";
        // Only a cooldown repeat mode counts back to idle, after at least 1 tick; a completed
        // official run stays completed until reset.
        if (!e.test && d.repeat.equals("cooldown")) {
            e.state = "cooldown";
            e.wait = Math.max(1, d.cooldown);
            e.message = "冷却中";
        }
        m_77762_();
    }

    /**
     * Pauses every active run, official or test, when the level is on peaceful.
     */
    public void preparePeaceful(ServerLevel level) {
        if (level.m_46791_() != Difficulty.PEACEFUL) return;
        List<Encounter> all = new ArrayList<>(encounters.values());
        all.addAll(tests.values());
        for (Encounter e : all) if (e.state.equals("active")) suspend(level, e);
    }

    /**
     * Saves each loaded, living mob's full data including its type, records its block and removes
     * it from the world. Units that are already suspended or not loaded are left as they are.
     */
    private void suspend(ServerLevel level, Encounter e) {
        for (Unit u : e.units.values()) {
            if (u.suspended != null) continue;
            if (level.m_8791_(u.uuid) instanceof Mob mob && mob.m_6084_()) {
                CompoundTag data = new CompoundTag();
                mob.m_20223_(data);
                u.suspended = data;
                u.last = mob.m_20183_();
                mob.m_146870_();
                m_77762_();
            }
        }
    }

    /**
     * Recreates a suspended mob only when its last chunk is loaded and no entity with that UUID is
     * present. It stops at the first failure, leaving later units suspended, and returns false so
     * the run waits.
     */
    private boolean restoreSuspended(ServerLevel level, Encounter e) {
        for (Unit u : e.units.values()) {
            if (u.suspended == null) continue;
            if (!level.m_46805_(u.last)) return false;
            if (level.m_8791_(u.uuid) == null) {
                Entity mob = EntityType.m_20645_(u.suspended.m_6426_(), level, entity -> entity);
                if (mob == null || !level.m_7967_(mob)) return false;
                if (mob instanceof Mob restoredMob) attachForgiveTeammateGoal(restoredMob, e.id);
            }
            u.suspended = null;
            m_77762_();
        }
        return true;
    }

    /**
     * Discards the run's mobs and bars and sets the retry delay to at least 1 tick; advance counts
     * it down only when retry is allowed and the failure is not a fault.
     */
    private void fail(ServerLevel level, Encounter e, TrialDefinition d, String message, boolean fault) {
        cleanup(level, e);
        clearBossBars(e);
        e.state = "failed";
        e.message = message;
        e.fault = fault;
        e.wait = Math.max(1, d.retryDelay);
        m_77762_();
    }

    /**
     * Discards every loaded tracked mob and clears the books; unloaded mobs stay in the world but
     * are no longer tracked.
     */
    private static void cleanup(ServerLevel level, Encounter e) {
        for (UUID uuid : e.units.keySet()) {
            Entity mob = level.m_8791_(uuid);
            if (mob != null) mob.m_146870_();
        }
        e.units.clear();
        e.deaths.clear();
        e.bossUuid = null;
    }

    /**
     * Removes both the test and the official record at this position and discards their mobs; only
     * removing an official record needs a save.
     */
    public void remove(ServerLevel level, BlockPos pos) {
        if (unsupported != null) return;
        Encounter test = tests.remove(pos);
        if (test != null) {
            cleanup(level, test);
            clearBossBars(test);
        }
        Encounter e = encounters.remove(pos);
        if (e != null) {
            cleanup(level, e);
            clearBossBars(e);
            m_77762_();
        }
    }

    /**
     * Ends only a test run; the official record and the saved data are untouched.
     */
    public void stopTest(ServerLevel level, BlockPos pos) {
        Encounter test = tests.remove(pos);
        if (test != null) {
            cleanup(level, test);
            clearBossBars(test);
        }
    }

    /**
     * True only for a mob of the currently active run at its core: the run id must match and the
     * UUID must be tracked. A frozen ledger accepts every entity.
     */
    public boolean acceptEntity(Entity entity) {
        CompoundTag tag = entity.getPersistentData().m_128469_(ENTITY_TAG);
        if (unsupported != null) return true;
        BlockPos pos = BlockPos.m_122022_(tag.m_128454_("Core"));
        Encounter e = tests.getOrDefault(pos, encounters.get(pos));
        return e != null
                && e.state.equals("active")
                && tag.m_128403_("Encounter")
                && e.id.equals(tag.m_128342_("Encounter"))
                && e.units.containsKey(entity.m_20148_());
    }

    /**
     * Only records the dying entity; its unit is dropped later by reconcile or finishDeaths, once
     * the entity has finished dying.
     */
    public void death(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData().m_128469_(ENTITY_TAG);
        BlockPos pos = BlockPos.m_122022_(tag.m_128454_("Core"));
        Encounter e = tests.getOrDefault(pos, encounters.get(pos));
        if (e != null && acceptEntity(entity)) e.deaths.put(entity.m_20148_(), entity);
    }

    /** Drops units whose recorded deaths have completed. */
    public void finishDeaths() {
        List<Encounter> all = new ArrayList<>(encounters.values());
        all.addAll(tests.values());
        for (Encounter e : all) {
            // The death list is emptied afterwards even for entries not yet finished; their units
            // stay tracked until reconcile resolves them.
            for (Map.Entry<UUID, LivingEntity> death : e.deaths.entrySet()) {
                if (death.getValue().m_21224_() && !death.getValue().m_6084_()) {
                    e.units.remove(death.getKey());
                    m_77762_();
                }
            }
            e.deaths.clear();
        }
    }

    /** 仅在祭坛唯一匹配一座刷怪笼时返回它；0 个或多个匹配返回 null。 */
    public TrialSpawnerBlockEntity altar(ServerLevel level, BlockPos pos) {
        Encounter match = null;
        for (Encounter e : encounters.values()) {
            if (pos.equals(e.altar)) {
                if (match != null) return null;
                match = e;
            }
        }
        // The core's chunk must be loaded and the block entity there must still be a trial
        // spawner; only official records are searched.
        if (match == null || !level.m_46805_(match.pos)) return null;
        return level.m_7702_(match.pos) instanceof TrialSpawnerBlockEntity core ? core : null;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // A frozen ledger is written back as a copy of what was read.
        if (unsupported != null) return unsupported.m_6426_();
        root.m_128405_("Version", 1);
        ListTag entries = new ListTag();
        // Only official records are written; test runs and transient fields are not, and the
        // frozen definition is stored as its source text.
        for (Encounter e : encounters.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Pos", e.pos.m_121878_());
            t.m_128362_("Id", e.id);
            t.m_128362_("Instance", e.instance);
            t.m_128359_("Key", e.key);
            t.m_128359_("State", e.state);
            t.m_128359_("Message", e.message);
            t.m_128379_("Test", e.test);
            t.m_128379_("Fault", e.fault);
            t.m_128379_("Powered", e.powered);
            t.m_128379_("RewardsPrepared", e.prepared);
            t.m_128405_("SpawnCursor", e.spawnCursor);
            ListTag pending = new ListTag();
            e.pending.forEach(stack -> pending.add(stack.m_41739_(new CompoundTag())));
            t.m_128365_("PendingRewards", pending);
            if (e.definition != null) t.m_128359_("FrozenDefinition", e.definition.text());
            if (e.pose != null) t.m_128359_("Pose", e.pose);
            if (e.altar != null) t.m_128356_("Altar", e.altar.m_121878_());
            t.m_128405_("Wave", e.wave);
            t.m_128405_("Elapsed", e.elapsed);
            t.m_128405_("Wait", e.wait);
            t.m_128405_("Empty", e.empty);
            t.m_128385_("Spawned", e.spawned);
            t.m_128385_("Next", e.next);
            t.m_128385_("Blocked", e.blocked);
            ListTag players = new ListTag();
            e.participants.forEach(p -> players.add(NbtUtils.m_129226_(p)));
            t.m_128365_("Players", players);
            ListTag units = new ListTag();
            for (Unit u : e.units.values()) {
                CompoundTag v = new CompoundTag();
                v.m_128362_("Id", u.uuid);
                v.m_128405_("Plan", u.plan);
                v.m_128356_("Home", u.home.m_121878_());
                v.m_128356_("Last", u.last.m_121878_());
                if (u.suspended != null) v.m_128365_("Suspended", u.suspended.m_6426_());
                units.add(v);
            }
            t.m_128365_("Units", units);
            entries.add(t);
        }
        root.m_128365_("Entries", entries);
        return root;
    }

    /**
     * Rebuilds the official records from version 1 data. Another version is kept verbatim as
     * unsupported. Any invalid entry clears everything loaded so far and preserves the whole root
     * unchanged, so the ledger neither runs nor gets overwritten.
     */
    private static TrialSavedData load(CompoundTag root) {
        TrialSavedData data = new TrialSavedData();
        if (root.m_128451_("Version") != 1) {
            data.unsupported = root.m_6426_();
            return data;
        }
        try {
            ListTag list = root.m_128437_("Entries", 10);
            // The entry cap matches the 4096 limit in bind.
            if (list.size() > 4096) throw new IllegalArgumentException("场次数量超限");
            for (Tag value : list) {
                CompoundTag t = (CompoundTag) value;
                Encounter e = new Encounter(BlockPos.m_122022_(t.m_128454_("Pos")), t.m_128461_("Key"));
                e.id = t.m_128342_("Id");
                e.state = t.m_128461_("State");
                e.message = t.m_128461_("Message");
                e.test = t.m_128471_("Test");
                e.fault = t.m_128471_("Fault");
                e.powered = t.m_128471_("Powered");
                if (t.m_128403_("Instance")) e.instance = t.m_128342_("Instance");
                if (t.m_128441_("FrozenDefinition")) {
                    e.definition = TrialDefinition.parse(t.m_128461_("FrozenDefinition"));
                }
                e.pose = t.m_128461_("Pose");
                e.prepared = t.m_128471_("RewardsPrepared");
                // Only an int tag is read; otherwise the cursor starts at the first plan.
                e.spawnCursor = t.m_128425_("SpawnCursor", 3) ? t.m_128451_("SpawnCursor") : 0;
                ListTag pendingRewards = t.m_128437_("PendingRewards", 10);
                // Pending rewards must fit the same stack and byte caps that were used to build
                // them.
                if (pendingRewards.size() > MAX_REWARD_STACKS) throw new IllegalArgumentException("待发奖励堆数超限");
                RewardBudget loadedBudget = new RewardBudget();
                for (Tag pending : pendingRewards) {
                    ItemStack stack = ItemStack.m_41712_((CompoundTag) pending);
                    loadedBudget.acceptLoaded(stack);
                    e.pending.add(stack);
                }
                if (!Set.of("idle", "active", "failed", "completed", "cooldown", "settling").contains(e.state)) {
                    throw new IllegalArgumentException("未知场次状态");
                }
                e.altar = t.m_128441_("Altar") ? BlockPos.m_122022_(t.m_128454_("Altar")) : null;
                e.wave = t.m_128451_("Wave");
                e.elapsed = t.m_128451_("Elapsed");
                e.wait = t.m_128451_("Wait");
                e.empty = t.m_128451_("Empty");
                e.spawned = t.m_128465_("Spawned");
                e.next = t.m_128465_("Next");
                e.blocked = t.m_128465_("Blocked");
                // Counters must be non-negative and the wave index at most 64. There can be at
                // most 65 plans; the three per-plan arrays must have equal length, and the cursor
                // must index into them.
                if (e.wave < 0 || e.wave > 64 || e.elapsed < 0 || e.wait < 0 || e.empty < 0
                        || e.spawnCursor < 0
                        || e.spawned.length > 65
                        || (e.spawned.length > 0 && e.spawnCursor >= e.spawned.length)
                        || e.next.length != e.spawned.length || e.blocked.length != e.spawned.length) {
                    throw new IllegalArgumentException("场次计数无效");
                }
                for (Tag p : t.m_128437_("Players", 11)) e.participants.add(NbtUtils.m_129233_(p));
                for (Tag unit : t.m_128437_("Units", 10)) {
                    CompoundTag v = (CompoundTag) unit;
                    Unit u = new Unit(v.m_128342_("Id"), v.m_128451_("Plan"), BlockPos.m_122022_(v.m_128454_("Home")));
                    u.last = BlockPos.m_122022_(v.m_128454_("Last"));
                    if (v.m_128441_("Suspended")) u.suspended = v.m_128469_("Suspended").m_6426_();
                    // A unit's plan must index the spawned array, and an entry may hold at most
                    // 256 units.
                    if (u.plan < 0 || u.plan >= e.spawned.length || e.units.size() >= 256) {
                        throw new IllegalArgumentException("实体账目无效");
                    }
                    e.units.put(u.uuid, u);
                }
                // Two entries for the same core position make the whole ledger invalid.
                if (data.encounters.put(e.pos, e) != null) throw new IllegalArgumentException("重复场地");
            }
        } catch (RuntimeException ex) {
            data.encounters.clear();
            data.unsupported = root.m_6426_();
            LOGGER.error("Trial ledger is invalid; preserving it without running or overwriting", ex);
        }
        return data;
    }
}
