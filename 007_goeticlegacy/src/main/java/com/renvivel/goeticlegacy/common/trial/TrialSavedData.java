/*
 * Keeps a per-level ledger of trial encounters, keyed by spawner position, and saves it with the
 * level. Each encounter moves through the states idle, active, settling, failed, cooldown and
 * completed. The spawner calls tick, which binds the official encounter or picks an active test
 * run kept in a separate map. While idle it watches the triggers. While active it spawns mobs wave
 * by wave, keeps them inside the arena and, after the last wave, rolls rewards into a pending list
 * that deliver drops in batches. A save with another version or that fails validation is kept
 * verbatim in unsupported, which halts running and is written back unchanged.
 */
package com.renvivel.goeticlegacy.common.trial;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class TrialSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key in each spawned mob's persistent data under which the core position, the encounter id
     * and the drop and experience flags are stored; acceptEntity and death read it back.
     */
    public static final String ENTITY_TAG = "GoeticTrialV1";
    private static final String FILE = "goetic_trial_v1";
    /**
     * Shared caps for rewards: at most 4096 stacks and an estimated 16 MiB of saved data, enforced
     * before rolling by rewardBudgetError and on real stacks by RewardBudget.
     */
    private static final int MAX_REWARD_STACKS = 4096;
    private static final long MAX_REWARD_DATA_BYTES = 16L * 1024L * 1024L;
    /**
     * Official encounters by spawner position; only this map is written by m_7176_, so test runs
     * in the map below exist only in memory.
     */
    private final Map<BlockPos, Encounter> encounters = new HashMap<>();
    private final Map<BlockPos, Encounter> tests = new HashMap<>();
    /**
     * Raw root tag of a save that load rejected; while non-null, ticking stops, writable throws
     * and saving returns this tag unchanged.
     */
    private CompoundTag unsupported;

    /**
     * One tracked mob: plan is its spawn-entry index in the current wave, home the spawn block it
     * is teleported back to, last its latest known block, missing a count of ticks it could not be
     * found, and suspended its saved tag while peaceful.
     */
    private static final class Unit {
        UUID uuid; int plan; BlockPos home; BlockPos last; int missing; CompoundTag suspended;
        Unit(UUID uuid, int plan, BlockPos home) { this.uuid = uuid; this.plan = plan; this.home = home; this.last = home; }
    }

    private static final class Encounter {
        /**
         * id is replaced at every start and stamped into spawned mobs, so mobs from an earlier run
         * no longer match; instance is only set at construction or from the save.
         */
        UUID id = UUID.randomUUID(), instance = UUID.randomUUID(); String key, state = "idle", message = "就绪"; BlockPos pos, altar; boolean test, fault, powered;
        /**
         * spawned, next and blocked hold one slot per spawn entry of the current wave and are
         * resized by beginWave; next is measured in ticks of elapsed.
         */
        int wave, elapsed, wait, empty, spawnCursor; int[] spawned = new int[0], next = new int[0], blocked = new int[0];
        /**
         * deaths buffers dying units until reconcile or finishDeaths confirms them; definition is
         * the copy frozen at start and pose the block-state string used to detect rotation during
         * a run.
         */
        Set<UUID> participants = new HashSet<>(); Map<UUID, Unit> units = new LinkedHashMap<>(); Map<UUID, LivingEntity> deaths = new HashMap<>(); TrialDefinition definition; String pose;
        List<ItemStack> pending = new ArrayList<>(); boolean prepared;
        Encounter(BlockPos pos, String key) { this.pos = pos.m_7949_(); this.key = key; }
    }

    /**
     * Loads the ledger through the level's data storage with load, or creates an empty one, under
     * the FILE name.
     */
    public static TrialSavedData get(ServerLevel level) { return level.m_8895_().m_164861_(TrialSavedData::load, TrialSavedData::new, FILE); }

    /**
     * Called before changes that could otherwise be saved over a preserved unsupported ledger.
     */
    private void writable() { if (unsupported != null) throw new IllegalStateException("试炼存档版本未知，已停止写入"); }

    /**
     * Returns the official encounter for the spawner, creating it on first use up to the same 4096
     * limit load enforces. Outside a run the stored key and altar follow the spawner's current
     * design; during active or settling they stay as they were when the run began.
     */
    private Encounter bind(TrialSpawnerBlockEntity core, ServerLevel level) {
        writable(); Encounter e = encounters.get(core.m_58899_());
        if (e == null) {
            if (e == null && encounters.size() >= 4096) throw new IllegalStateException("本维度试炼数量已达4096");
            e = new Encounter(core.m_58899_(), core.designKey()); encounters.put(e.pos, e);
            // The altar comes from the trigger's local offset turned into a world position by
            // TrialSpace.world; no altar leaves it null.
            TrialDefinition d = core.definition(); e.altar = d.trigger.altar() == null ? null : TrialSpace.world(core, d.trigger.altar()); m_77762_();
        }
        if (!e.state.equals("active") && !e.state.equals("settling") && !e.key.equals(core.designKey())) { e.key = core.designKey(); m_77762_(); }
        if (!e.state.equals("active") && !e.state.equals("settling")) {
            BlockPos altar = core.definition().trigger.altar() == null ? null : TrialSpace.world(core, core.definition().trigger.altar());
            if (!Objects.equals(altar, e.altar)) { e.altar = altar; m_77762_(); }
        }
        return e;
    }

    /**
     * During active or settling the frozen copy is used so edits to the spawner's design cannot
     * change wave sizes mid-run; otherwise the spawner's current definition applies.
     */
    private static TrialDefinition definition(TrialSpawnerBlockEntity core, Encounter e) { return (e.state.equals("active") || e.state.equals("settling")) && e.definition != null ? e.definition : core.definition(); }

    public UUID instance(TrialSpawnerBlockEntity core, ServerLevel level) { return bind(core, level).instance; }

    /**
     * Rejects an altar position already claimed by another official encounter in this level; test
     * runs are not checked, and no altar means no check.
     */
    public void validatePlacement(TrialSpawnerBlockEntity core, TrialDefinition definition) {
        writable();
        if (definition.trigger.altar() == null) return; BlockPos altar = TrialSpace.world(core, definition.trigger.altar());
        for (Encounter other : encounters.values()) if (!other.pos.equals(core.m_58899_()) && altar.equals(other.altar)) throw new IllegalArgumentException("祭坛位置已绑定另一座试炼刷怪笼：" + other.pos.m_123344_());
    }

    public void refreshPlacement(TrialSpawnerBlockEntity core) { if (core.m_58904_() instanceof ServerLevel level) bind(core, level); else throw new IllegalArgumentException("只能在服务端更新标记"); }

    /**
     * Reports a test run before the official one. Pending sums count minus spawned per entry,
     * where an entry beyond the spawned array counts in full: counts 5 and 3 with spawned {2} give
     * 3 + 3 = 6. After the last wave, wave equals the wave count, so the display clamps to, for
     * example, 3/3.
     */
    public String status(TrialSpawnerBlockEntity core) {
        if (unsupported != null) return "试炼存档版本未知；保留原数据，禁止运行";
        if (core.definition() == null) return core.error();
        Encounter e = tests.getOrDefault(core.m_58899_(), encounters.get(core.m_58899_())); if (e == null) return "就绪";
        int pending = 0; TrialDefinition d = definition(core, e);
        if (e.wave < d.waves.size()) { List<TrialDefinition.Spawn> plans = d.waves.get(e.wave).spawns(); for (int i = 0; i < plans.size(); i++) pending += Math.max(0, plans.get(i).count() - (i < e.spawned.length ? e.spawned[i] : 0)); }
        return e.message + " | " + (e.test ? "测试 | " : "") + "波次 " + Math.min(e.wave + 1, d.waves.size()) + "/" + d.waves.size() + " | 待生成 " + pending + " | 存活 " + e.units.size();
    }

    /**
     * Dead or spectating players never count. In test runs the abilities flag f_35937_ admits a
     * player in any mode; otherwise only survival or adventure count, each only when listed in
     * d.modes.
     */
    private static boolean allowed(ServerPlayer player, TrialDefinition d, boolean test) {
        if (!player.m_6084_() || player.m_5833_()) return false; if (test && player.m_150110_().f_35937_) return true;
        GameType mode = player.f_8941_.m_9290_(); return (mode == GameType.SURVIVAL && d.modes.contains("survival")) || (mode == GameType.ADVENTURE && d.modes.contains("adventure"));
    }

    private static List<ServerPlayer> nearby(ServerLevel level, TrialSpawnerBlockEntity core, TrialDefinition d, boolean test) {
        // Returns allowed players whose position lies inside the arena box built from the spawner
        // and d.arena.
        AABB arena = TrialSpace.box(core, d.arena); return level.m_6907_().stream().filter(p -> allowed(p, d, test) && arena.m_82390_(p.m_20182_())).toList();
    }

    /**
     * Estimates reward size before any rolling and returns an error text or null. Example: 100
     * items with max stack 64 give 2 stacks per share; per-player with 3 participants gives 6
     * copies at 128 bytes plus 2 bytes per character of the NBT text. Each loot-table roll is
     * estimated as one 128-byte stack, since real results are unknown until rolled.
     */
    private static String rewardBudgetError(TrialDefinition d, int participants) {
        if (!d.rewards.enabled()) return null;
        // Here zero participants still count as one share, so a per-player reward is budgeted for
        // at least one player.
        int shares = d.rewards.perPlayer() ? Math.max(1, participants) : 1; long stacks = 0L, bytes = 0L;
        for (TrialDefinition.Reward reward : d.rewards.entries()) {
            if (reward.item() != null) {
                Item item = ForgeRegistries.ITEMS.getValue(reward.item()); if (item == null || new ItemStack(item).m_41619_()) return "奖励物品不可用：" + reward.item();
                int maxStack = Math.max(1, item.m_41459_());
                long perShare = ((long)reward.count() + maxStack - 1L) / maxStack;
                long copies = perShare * (long)shares;
                long tagBytes = reward.nbt() == null ? 0L : reward.nbt().toString().length() * 2L;
                long bytesPerStack = 128L + tagBytes;
                // The check runs before adding, so the running totals never exceed either cap.
                if (!withinRewardBudget(stacks, bytes, copies, bytesPerStack)) return "奖励规模超过首版安全上限（4096堆或16MiB）";
                stacks += copies;
                bytes += copies * bytesPerStack;
            } else {
                long rolls = (long)reward.rolls() * (long)shares;
                if (!withinRewardBudget(stacks, bytes, rolls, 128L)) return "奖励规模超过首版安全上限（4096堆或16MiB）";
                stacks += rolls;
                bytes += rolls * 128L;
            }
        }
        return null;
    }

    /**
     * Compares against the remaining headroom instead of summing, so a huge addStacks cannot
     * overflow. Example: with 4000 stacks used, adding 100 fails because 100 > 96; bytes are
     * divided by bytesPerStack and rounded down.
     */
    private static boolean withinRewardBudget(long stacks, long bytes, long addStacks, long bytesPerStack) {
        // Checks that the added stacks keep both the stack count and the estimated saved size within their caps.
        return addStacks >= 0L && addStacks <= MAX_REWARD_STACKS - stacks
            && bytesPerStack > 0L
            && addStacks <= (MAX_REWARD_DATA_BYTES - bytes) / bytesPerStack;
    }

    /** Enforces the same reward stack and size budget while rolling and loading pending rewards. */
    private static final class RewardBudget {
        private int stacks;
        private long bytes;

        /**
         * Reserves the whole amount before creating any stack, so an overflow throws with output
         * untouched. Example: 130 items with max stack 64 reserve 3 stacks and add copies of 64,
         * 64 and 2.
         */
        void add(List<ItemStack> output, ItemStack source, int totalCount) {
            if (source.m_41619_() || totalCount <= 0) return;
            int maxStack = Math.max(1, source.m_41741_());
            long addedStacks = ((long)totalCount + maxStack - 1L) / (long)maxStack;
            long tagBytes = source.m_41782_() ? source.m_41783_().toString().length() * 2L : 0L;
            reserve(addedStacks, addedStacks * (128L + tagBytes));
            int remaining = totalCount;
            while (remaining > 0) {
                int count = Math.min(remaining, maxStack);
                output.add(source.m_255036_(count));
                remaining -= count;
            }
        }

        /**
         * Each saved stack counts as one stack, with the same per-stack size estimate used when
         * rolling.
         */
        void acceptLoaded(ItemStack stack) {
            if (stack.m_41619_()) throw new IllegalArgumentException("空的待发奖励物品");
            long tagBytes = stack.m_41782_() ? stack.m_41783_().toString().length() * 2L : 0L;
            reserve(1L, 128L + tagBytes);
        }

        /**
         * Throws IllegalArgumentException, which complete and load catch as RuntimeException; the
         * int cast cannot overflow because addedStacks is at most 4096 minus stacks here.
         */
        private void reserve(long addedStacks, long addedBytes) {
            if (addedStacks > MAX_REWARD_STACKS - stacks || addedBytes > MAX_REWARD_DATA_BYTES - bytes) {
                throw new IllegalArgumentException("奖励超出首版安全上限（4096堆或16MiB）");
            }
            stacks += (int)addedStacks;
            bytes += addedBytes;
        }
    }

    /**
     * True only if the box lies within the level's height range, every chunk under it is loaded
     * and both corners are inside the world border. Chunk ranges use ceil minus one on the max
     * side: maxX 32.0 gives chunk 1, so chunk 2 is not required, while minX -0.5 floors to -1 and
     * chunk -1.
     */
    private static boolean loaded(ServerLevel level, AABB box) {
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ > level.m_151558_()) return false;
        for (int x = (int)Math.floor(box.f_82288_) >> 4; x <= ((int)Math.ceil(box.f_82291_) - 1) >> 4; x++)
            for (int z = (int)Math.floor(box.f_82290_) >> 4; z <= ((int)Math.ceil(box.f_82293_) - 1) >> 4; z++)
                if (!level.m_7232_(x, z)) return false;
        return level.m_6857_().m_61937_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_))
            && level.m_6857_().m_61937_(BlockPos.m_274561_(box.f_82291_ - 1D, box.f_82292_ - 1D, box.f_82293_ - 1D));
    }

    /**
     * Runs every precondition in order and returns a message instead of throwing; a
     * RuntimeException from any step becomes a refusal text. A busy official encounter also blocks
     * tests. With no initiator, as in automatic triggers, held is empty, so a configured offering
     * makes the start fail and only offering-free definitions start on their own.
     */
    public String start(TrialSpawnerBlockEntity core, Player initiator, InteractionHand hand, boolean test) {
        if (!(core.m_58904_() instanceof ServerLevel level) || core.definition() == null) return "配置无效：" + core.error();
        try {
            TrialDefinition d = core.definition(); Encounter official = bind(core, level);
            if (official.state.equals("active") || official.state.equals("settling")) return "挑战已在进行中或等待奖励生成";
            Encounter runningTest = tests.get(core.m_58899_());
            if (runningTest != null && runningTest.state.equals("active")) return "测试已在进行中";
            // Tests use a fresh idle encounter; an official one that is failed, in cooldown or
            // completed returns its stored message until it is idle again.
            Encounter e = test ? new Encounter(core.m_58899_(), core.designKey()) : official; if (e.state.equals("active")) return "挑战已在进行中"; if (!e.state.equals("idle")) return e.message;
            if (test && (!(initiator instanceof ServerPlayer p) || !TrialTool.allowed(p))) return "没有测试权限";
            if (level.m_46791_() == Difficulty.PEACEFUL) return "和平难度下暂停试炼";
            if (!loaded(level, TrialSpace.box(core, d.arena))) return "场地区块尚未全部加载或超出世界边界";
            // validateRegistries may throw, and the catch below turns that into a refusal.
            validatePlacement(core, d); d.validateRegistries(level);
            if (e.altar != null && level.m_8055_(e.altar).m_60795_()) return "祭坛位置没有方块";
            List<ServerPlayer> players = nearby(level, core, d, test);
            // Tests skip the minimum player count but still need the initiator inside the arena.
            if (!test && players.size() < d.trigger.players()) return "场内参与人数不足";
            if (initiator != null && !players.contains(initiator)) return "请以允许的游戏模式进入战斗区域";
            String rewardLimit = rewardBudgetError(d, players.size()); if (rewardLimit != null) return rewardLimit;
            ItemStack held = initiator == null || hand == null ? ItemStack.f_41583_ : initiator.m_21120_(hand); TrialDefinition.Offering offering = test ? null : d.trigger.offering();
            // The offering must match the item, reach the count and, when NBT is configured, equal
            // the held tag, with a missing tag compared as an empty compound.
            if (offering != null && (!held.m_150930_(ForgeRegistries.ITEMS.getValue(offering.item())) || held.m_41613_() < offering.count() || (offering.nbt() != null && !offering.nbt().equals(held.m_41783_() == null ? new CompoundTag() : held.m_41783_())))) return "请在交互手中出示祭品：" + offering.count() + " × " + offering.item();
            // A new official start discards any leftover test record at this spawner.
            if (test) tests.put(core.m_58899_(), e); else tests.remove(core.m_58899_());
            // All per-run state is reset and participants are taken from the players present now;
            // beginWave then sets wait and the per-entry arrays.
            e.id = UUID.randomUUID(); e.state = "active"; e.definition = d; e.pose = core.m_58900_().toString(); e.message = "挑战进行中"; e.test = test; e.fault = false; e.wave = 0; e.empty = 0; e.pending.clear(); e.prepared = false; e.participants.clear(); players.forEach(p -> e.participants.add(p.m_20148_())); beginWave(e, d, 0);
            // The offering is consumed only after the run state is set, and only when the offering
            // asks for it.
            if (offering != null && offering.consume()) held.m_41774_(offering.count());
            m_77762_(); return test ? "测试已开始（无奖励、掉落和经验）" : "挑战已开启";
        } catch (RuntimeException ex) { return "无法开启：" + ex.getMessage(); }
    }

    /**
     * Requires TrialTool permission. A test run is preferred over the official encounter, though
     * bind still runs because getOrDefault evaluates its default first.
     */
    public void control(TrialSpawnerBlockEntity core, String action, Player player, InteractionHand hand) {
        if (!(core.m_58904_() instanceof ServerLevel level) || !TrialTool.allowed(player)) throw new IllegalArgumentException("没有配置权限");
        Encounter e = tests.getOrDefault(core.m_58899_(), bind(core, level));
        switch (action) {
            case "test" -> { String result = start(core, player, hand, true); player.m_5661_(Component.m_237113_(result), false); }
            // A stop is not a fault, so a definition with retry counts down back to idle.
            case "stop" -> fail(level, e, definition(core, e), "已停止", false);
            // Reset removes a test record entirely; on the official one it returns to idle and
            // drops the frozen definition and pose, so the next run reads the spawner's current
            // design.
            case "reset" -> { cleanup(level, e); if (e.test) tests.remove(core.m_58899_()); else { e.state = "idle"; e.message = "就绪"; e.wait = 0; e.wave = 0; e.fault = false; e.participants.clear(); e.pending.clear(); e.prepared = false; e.definition = null; e.pose = null; } m_77762_(); }
            default -> throw new IllegalArgumentException("未知试炼操作");
        }
    }

    /**
     * rest from the previous wave is added to this wave's delay before spawning starts; each
     * entry's first spawn waits until elapsed reaches its own delay.
     */
    private static void beginWave(Encounter e, TrialDefinition d, int rest) {
        TrialDefinition.Wave wave = d.waves.get(e.wave); int n = wave.spawns().size();
        e.elapsed = 0; e.wait = rest + wave.delay(); e.spawnCursor = 0; e.spawned = new int[n]; e.next = new int[n]; e.blocked = new int[n];
        for (int i = 0; i < n; i++) e.next[i] = wave.spawns().get(i).delay();
    }

    /**
     * Any RuntimeException in advance fails the active test, or the official encounter, as a
     * fault, which blocks the automatic retry countdown, and is logged with the spawner position.
     */
    public void tick(ServerLevel level, TrialSpawnerBlockEntity core) {
        try { advance(level, core); } catch (RuntimeException ex) {
            Encounter test = tests.get(core.m_58899_()); Encounter e = test != null && test.state.equals("active") ? test : encounters.get(core.m_58899_());
            if (e != null) fail(level, e, definition(core, e), "运行异常，已停止；请检查服务端日志后重置", true);
            LOGGER.error("Trial failed at {}", core.m_58899_(), ex);
        }
    }

    private void advance(ServerLevel level, TrialSpawnerBlockEntity core) {
        // If bind fails this tick is skipped. While a test runs, the official encounter still
        // tracks redstone power, so a signal held through the test is not seen as a new rising
        // edge afterwards.
        if (unsupported != null) return; Encounter e; try { Encounter official = bind(core, level); Encounter test = tests.get(core.m_58899_()); e = test != null && test.state.equals("active") ? test : official; if (e == test) { boolean power = level.m_276867_(core.m_58899_()); if (official.powered != power) { official.powered = power; m_77762_(); } } } catch (RuntimeException ex) { return; }
        TrialDefinition d = definition(core, e);
        // Settling retries delivery each tick until the pending list is empty or a fault stops it.
        if (e.state.equals("settling")) { deliver(level, core, e); return; }
        if (!e.state.equals("active")) {
            // Cooldown always counts down; failed counts down only with retry on and no fault. At
            // zero the state returns to idle; otherwise the ledger is marked dirty only every 100
            // ticks.
            if (e.wait > 0 && (e.state.equals("cooldown") || (e.state.equals("failed") && d.retry && !e.fault))) { if (--e.wait == 0) { e.state = "idle"; e.message = "就绪"; m_77762_(); } else if (level.m_46467_() % 100L == 0L) m_77762_(); }
            // edge is true only on the tick power rises from off to on.
            boolean power = level.m_276867_(core.m_58899_()), edge = power && !e.powered; if (power != e.powered) { e.powered = power; m_77762_(); }
            if (!e.state.equals("idle")) return;
            // Player-enter triggers are checked every 10 ticks against the trigger area, not the
            // arena.
            if (d.trigger.type().equals("player_enter") && level.m_46467_() % 10L == 0L && level.m_6907_().stream().anyMatch(p -> allowed(p, d, false) && TrialSpace.box(core, d.trigger.area()).m_82390_(p.m_20182_()))) start(core, null, null, false);
            if (d.trigger.type().equals("redstone") && edge) start(core, null, null, false); return;
        }
        // Power is tracked during runs too, so a signal held through a run gives no edge once it
        // ends.
        e.powered = level.m_276867_(core.m_58899_());
        // A changed block state, such as a rotation, fails the run as a fault because spawn points
        // and the arena derive from it.
        if (!core.m_58900_().toString().equals(e.pose)) { fail(level, e, d, "进行中的刷怪笼朝向被修改，请重置", true); return; }
        // Peaceful difficulty stores the mobs as tags and pauses; they are added back by
        // restoreSuspended before anything else proceeds.
        if (level.m_46791_() == Difficulty.PEACEFUL) { suspend(level, e); e.message = "暂停：和平难度"; return; } if (!restoreSuspended(level, e)) { e.message = "暂停：怪物区块未加载或生成遭拒"; return; }
        if (!loaded(level, TrialSpace.box(core, d.arena))) { e.message = "暂停：场地区块未就绪"; return; }
        // Guards against saved counters that do not fit the frozen definition.
        if (e.wave >= d.waves.size() || e.spawned.length != d.waves.get(e.wave).spawns().size()) { fail(level, e, d, "场次存档与配置不匹配，请重置", true); return; }
        // With join on, latecomers in the arena become participants only if the budget allows one
        // more share; otherwise they are told why.
        List<ServerPlayer> players = nearby(level, core, d, e.test); if (d.join) for (ServerPlayer player : players) if (!e.participants.contains(player.m_20148_())) { String rewardLimit = rewardBudgetError(d, e.participants.size() + 1); if (rewardLimit == null) e.participants.add(player.m_20148_()); else player.m_5661_(Component.m_237113_(rewardLimit + "；本场不再接纳更多参与者"), true); }
        // Only participants count. empty grows per tick with none present: with grace 0 the limit
        // is 1, so the first empty tick waits and the second fails.
        players = players.stream().filter(p -> e.participants.contains(p.m_20148_())).toList(); if (players.isEmpty()) { if (++e.empty > Math.max(1, d.grace)) fail(level, e, d, "无人参与，挑战失败", false); else { e.message = "暂停：等待参与者返回"; if (level.m_46467_() % 20L == 0L) m_77762_(); } return; }
        // A false reconcile pauses the run; wait counts down before elapsed starts counting.
        e.empty = 0; if (!reconcile(level, core, e, players)) return; e.message = "挑战进行中"; if (e.wait > 0) { e.wait--; if (level.m_46467_() % 100L == 0L) m_77762_(); return; }
        TrialDefinition.Wave wave = d.waves.get(e.wave); e.elapsed++;
        // spawnCursor rotates the starting entry: with 3 entries, a spawn from entry 0 sets the
        // cursor to 1, so the next pass checks 1, 2, 0.
        int planCount = wave.spawns().size(); int startPlan = e.spawnCursor % planCount;
        // attempts is the smallest of batch, remaining count, the entry's alive cap minus its live
        // units, and maxAlive minus all units. Example: batch 3, 2 left, cap 4 with 3 alive and
        // maxAlive 20 with 19 units give 1. A pass with no success raises blocked, and reaching
        // blockedTimeout fails the run as a fault.
        for (int offset = 0; offset < planCount; offset++) { int i = (startPlan + offset) % planCount; TrialDefinition.Spawn plan = wave.spawns().get(i); if (e.spawned[i] >= plan.count() || e.elapsed < e.next[i]) continue; int planIndex = i; int alive = (int) e.units.values().stream().filter(u -> u.plan == planIndex).count(); int attempts = Math.min(plan.batch(), Math.min(plan.count() - e.spawned[i], Math.min(plan.alive() - alive, d.maxAlive - e.units.size()))); if (attempts <= 0) continue; boolean any = false; for (int n = 0; n < attempts; n++) if (spawn(level, core, e, plan, i, players)) { e.spawned[i]++; any = true; } if (any) { e.blocked[i] = 0; e.next[i] = e.elapsed + plan.interval(); e.spawnCursor = (i + 1) % planCount; } else if (++e.blocked[i] >= d.blockedTimeout) { fail(level, e, d, "刷怪点被阻挡或生成遭拒，已停止；请检查位置后重置", true); return; } }
        // Clear needs every entry fully spawned and no live units from required entries; survivors
        // of non-required entries do not hold the wave.
        boolean clear = true; for (int i = 0; i < wave.spawns().size(); i++) { int index = i; if (e.spawned[i] < wave.spawns().get(i).count() || (wave.spawns().get(i).required() && e.units.values().stream().anyMatch(u -> u.plan == index))) { clear = false; break; } }
        // survive ends on duration alone, clear_and_time needs both, and any other value needs
        // only clear.
        boolean done = switch (wave.completion()) { case "survive" -> e.elapsed >= wave.duration(); case "clear_and_time" -> clear && e.elapsed >= wave.duration(); default -> clear; };
        // Leftover mobs, including non-required ones, are removed before the next wave begins or
        // the run completes.
        if (done) { cleanup(level, e); if (++e.wave < d.waves.size()) beginWave(e, d, wave.rest()); else complete(level, core, e, players); } if (done || level.m_46467_() % 20L == 0L) m_77762_();
    }

    private boolean reconcile(ServerLevel level, TrialSpawnerBlockEntity core, Encounter e, List<ServerPlayer> players) {
        // Buffered deaths are applied first, for entities that are dead and either removed or no
        // longer alive.
        for (Map.Entry<UUID, LivingEntity> death : e.deaths.entrySet()) { LivingEntity entity = death.getValue(); if (entity.m_21224_() && (entity.m_213877_() || !entity.m_6084_())) e.units.remove(death.getKey()); }
        e.deaths.clear(); AABB arena = TrialSpace.box(core, definition(core, e).arena);
        // Iterates over a copy because dead units are removed from the map inside the loop.
        for (Unit unit : new ArrayList<>(e.units.values())) {
            Entity entity = level.m_8791_(unit.uuid);
            if (entity instanceof Mob mob) {
                // A found mob resets missing and updates last, so a later absence waits for the
                // chunk it was last seen in.
                unit.missing = 0; unit.last = mob.m_20183_(); if (mob.m_21224_()) { e.units.remove(unit.uuid); m_77762_(); continue; }
                if (!arena.m_82390_(mob.m_20182_())) {
                    // A mob outside the arena is moved to home only when that chunk is loaded and
                    // its box, moved so the feet sit at the home block's center, is
                    // collision-free; otherwise the whole run pauses.
                    if (!level.m_46805_(unit.home)) { e.message = "暂停：怪物返回点未加载"; return false; }
                    AABB target = mob.m_20191_().m_82386_(unit.home.m_123341_() + 0.5D - mob.m_20185_(), unit.home.m_123342_() - mob.m_20186_(), unit.home.m_123343_() + 0.5D - mob.m_20189_());
                    if (!level.m_45756_(mob, target)) { e.message = "暂停：怪物返回点被阻挡，请清理位置"; return false; }
                    mob.m_6021_(unit.home.m_123341_() + 0.5D, unit.home.m_123342_(), unit.home.m_123343_() + 0.5D);
                    // Navigation is stopped after the teleport.
                    mob.m_21573_().m_26573_();
                }
                // Retargets the nearest participant when the mob has no target or targets anything
                // other than a current participant.
                if (!players.isEmpty() && (mob.m_5448_() == null || !(mob.m_5448_() instanceof ServerPlayer p) || !players.contains(p))) mob.m_6710_(players.stream().min(Comparator.comparingDouble(p -> p.m_20280_(mob))).orElse(null));
            } else {
                // An absent mob pauses the run. missing only grows while its last chunk is loaded,
                // and past 100 ticks the run fails as a fault.
                if (!level.m_46805_(unit.last)) { e.message = "暂停：本场怪物所在区块未加载"; return false; }
                if (++unit.missing > 100) { fail(level, e, definition(core, e), "本场怪物失踪，未计作击杀；请重置", true); return false; } e.message = "等待本场怪物加载"; return false;
            }
        }
        return true;
    }

    /**
     * Makes up to 8 attempts with a random location from the entry. A box location picks each axis
     * inclusively: min 0 and max 2 gives nextInt(3), so 0 to 2. An entity type that does not
     * create a Mob returns false at once without retrying.
     */
    private boolean spawn(ServerLevel level, TrialSpawnerBlockEntity core, Encounter e, TrialDefinition.Spawn plan, int index, List<ServerPlayer> players) {
        TrialDefinition d = definition(core, e); TrialDefinition.Template template = d.templates.get(plan.template());
        for (int attempt = 0; attempt < 8; attempt++) {
            TrialDefinition.Location location = d.locations.get(plan.locations().get(level.f_46441_.m_188503_(plan.locations().size()))); BlockPos local = location.point();
            if (local == null) { TrialDefinition.Box b = location.box(); local = new BlockPos(b.min().m_123341_() + level.f_46441_.m_188503_(b.max().m_123341_() - b.min().m_123341_() + 1), b.min().m_123342_() + level.f_46441_.m_188503_(b.max().m_123342_() - b.min().m_123342_() + 1), b.min().m_123343_() + level.f_46441_.m_188503_(b.max().m_123343_() - b.min().m_123343_() + 1)); }
            BlockPos pos = TrialSpace.world(core, local); EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(template.entity());
            if (!(type.m_20615_(level) instanceof Mob mob)) return false;
            mob.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, TrialSpace.yaw(core.m_58900_(), location.yaw()), location.pitch());
            // Each attempt needs a loaded chunk, a position inside the world border and no
            // collision for the mob.
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_45786_(mob)) continue;
            // collision_only skips the floor test; other placements need a sturdy top face on the
            // block below.
            if (!(template.placement().equals("collision_only") || level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP))) continue;
            // natural also applies the mob's own spawn rules for the SPAWNER reason.
            if (template.placement().equals("natural") && !mob.m_5545_(level, MobSpawnType.SPAWNER)) continue;
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.SPAWNER, null, null);
            // The mob is saved to a tag, the template NBT is merged over it and the result is
            // loaded back, so template values override what the finalized spawn set.
            CompoundTag merged = mob.m_20240_(new CompoundTag()); merged.m_128391_(template.nbt().m_6426_()); mob.m_20258_(merged);
            // Health is refilled to maximum unless the template sets Health itself.
            if (!template.nbt().m_128441_("Health")) mob.m_21153_(mob.m_21233_());
            AABB arena = TrialSpace.box(core, d.arena); AABB bounds = mob.m_20191_();
            // After the NBT is applied the mob must still be alive, collision-free and have its
            // whole bounding box inside the arena.
            if (!mob.m_6084_() || !level.m_45786_(mob) || bounds.f_82288_ < arena.f_82288_ || bounds.f_82291_ > arena.f_82291_ || bounds.f_82289_ < arena.f_82289_ || bounds.f_82292_ > arena.f_82292_ || bounds.f_82290_ < arena.f_82290_ || bounds.f_82293_ > arena.f_82293_) continue;
            // Drops and experience are stored as false for test runs, whatever the definition
            // says.
            mob.m_21530_(); CompoundTag tag = new CompoundTag(); tag.m_128356_("Core", e.pos.m_121878_()); tag.m_128362_("Encounter", e.id); tag.m_128379_("Drops", !e.test && d.drops); tag.m_128379_("Experience", !e.test && d.experience);
            // The unit is recorded before the entity is added and removed again if adding is
            // refused, so the next attempt starts clean.
            mob.getPersistentData().m_128365_(ENTITY_TAG, tag); e.units.put(mob.m_20148_(), new Unit(mob.m_20148_(), index, pos));
            if (!players.isEmpty()) mob.m_6710_(players.get(level.f_46441_.m_188503_(players.size())));
            if (level.m_7967_(mob)) { m_77762_(); return true; } e.units.remove(mob.m_20148_());
        }
        return false;
    }

    /**
     * Settling is set and saved before rolling. If rolling is cut short, prepared stays false and
     * deliver later turns that into a fault.
     */
    private void complete(ServerLevel level, TrialSpawnerBlockEntity core, Encounter e, List<ServerPlayer> players) {
        TrialDefinition d = definition(core, e); e.state = "settling"; e.message = "等待奖励生成"; m_77762_();
        if (!e.test && d.rewards.enabled()) {
            try {
                // The budget is checked again with the final participant count, since join may
                // have added players.
                String rewardLimit = rewardBudgetError(d, e.participants.size());
                if (rewardLimit != null) throw new IllegalArgumentException(rewardLimit);
                BlockPos pos = TrialSpace.world(core, d.rewards.point()); Vec3 origin = Vec3.m_82539_(pos);
                // Here shares use the raw participant count, so a per-player reward with no
                // participants rolls nothing.
                int shares = d.rewards.perPlayer() ? e.participants.size() : 1; ArrayList<ItemStack> pending = new ArrayList<>();
                RewardBudget budget = new RewardBudget();
                for (int share = 0; share < shares; share++)
                    for (TrialDefinition.Reward reward : d.rewards.entries()) {
                        if (reward.item() != null) {
                            ItemStack item = new ItemStack(ForgeRegistries.ITEMS.getValue(reward.item()));
                            if (reward.nbt() != null) item.m_41751_(reward.nbt().m_6426_());
                            budget.add(pending, item, reward.count());
                        } else {
                            // The loot context carries the reward point as origin and, when
                            // present, the first arena player as entity.
                            LootParams.Builder builder = new LootParams.Builder(level).m_287286_(LootContextParams.f_81460_, origin); if (!players.isEmpty()) builder.m_287289_(LootContextParams.f_81455_, players.get(0));
                            LootParams params = builder.m_287235_(LootContextParamSets.f_81411_);
                            // Every non-empty rolled stack goes through the budget, which throws
                            // once a cap is exceeded.
                            for (int roll = 0; roll < reward.rolls(); roll++) for (ItemStack item : level.m_7654_().m_278653_().m_278676_(reward.table()).m_287195_(params)) if (!item.m_41619_()) budget.add(pending, item, item.m_41613_());
                        }
                    }
                e.pending = pending; e.prepared = true; m_77762_();
            } catch (RuntimeException ex) {
                // Any failure leaves settling with fault set, so deliver does nothing until a
                // reset.
                e.state = "settling"; e.fault = true; e.message = "奖励生成异常或超出安全上限；未自动发放，请检查服务端日志后重置";
                LOGGER.error("Trial reward settlement failed at {}", e.pos, ex);
                m_77762_(); return;
            }
        }
        // Tests and runs without rewards arrive with an empty pending list and complete at once in
        // deliver.
        e.prepared = true; deliver(level, core, e);
    }

    /**
     * Drops pending stacks at the center of the reward block. The chunk must be loaded and a
     * quarter-block box there must be clear, or the run waits.
     */
    private void deliver(ServerLevel level, TrialSpawnerBlockEntity core, Encounter e) {
        if (e.fault) return;
        if (!e.prepared) { e.fault = true; e.message = "奖励清单缺失，请检查后重置"; m_77762_(); return; }
        TrialDefinition d = definition(core, e); Vec3 point = Vec3.m_82539_(TrialSpace.world(core, d.rewards.point()));
        if (!e.pending.isEmpty()) {
            if (!level.m_46805_(BlockPos.m_274446_(point)) || !level.m_45772_(new AABB(point.f_82479_ - .125D, point.f_82480_, point.f_82481_ - .125D, point.f_82479_ + .125D, point.f_82480_ + .25D, point.f_82481_ + .125D))) { e.message = "奖励点未加载或被阻挡；清理后继续"; return; }
            // At most 64 stacks drop per tick: 130 pending take three ticks, 64, 64 and 2. Each
            // stack leaves the list as soon as its entity is added, so the saved list holds only
            // undropped stacks.
            for (int i = 0; i < 64 && !e.pending.isEmpty(); i++) {
                ItemStack stack = e.pending.get(0);
                // A refused drop stops the run with a fault rather than retrying each tick.
                if (level.m_7967_(new ItemEntity(level, point.f_82479_, point.f_82480_, point.f_82481_, stack.m_41777_()))) { e.pending.remove(0); m_77762_(); }
                else { e.fault = true; e.message = "奖励生成遭拒，已停止重试，请检查日志后处理"; m_77762_(); return; }
            }
            if (!e.pending.isEmpty()) return;
        }
        e.state = "completed"; e.message = e.test ? "测试完成（没有发放奖励）" : "挑战完成";
        // Official runs with repeat set to cooldown wait at least one tick before returning to
        // idle.
        if (!e.test && d.repeat.equals("cooldown")) { e.state = "cooldown"; e.wait = Math.max(1, d.cooldown); e.message = "冷却中"; }
        m_77762_();
    }

    /**
     * On peaceful difficulty, suspends the mobs of every active official or test run.
     */
    public void preparePeaceful(ServerLevel level) {
        if (level.m_46791_() != Difficulty.PEACEFUL) return;
        ArrayList<Encounter> all = new ArrayList<>(encounters.values()); all.addAll(tests.values());
        for (Encounter e : all) if (e.state.equals("active")) suspend(level, e);
    }

    private void suspend(ServerLevel level, Encounter e) {
        // Only loaded, living mobs not yet suspended are saved to a tag, with their last block
        // recorded, and then removed from the world.
        for (Unit unit : e.units.values()) if (unit.suspended == null && level.m_8791_(unit.uuid) instanceof Mob mob && mob.m_6084_()) {
            CompoundTag data = new CompoundTag(); mob.m_20223_(data); unit.suspended = data; unit.last = mob.m_20183_(); mob.m_146870_(); m_77762_();
        }
    }

    /**
     * Adds suspended mobs back, unless an entity with that UUID is already present. It returns
     * false, pausing the run, when the last chunk is unloaded or the entity cannot be created or
     * added.
     */
    private boolean restoreSuspended(ServerLevel level, Encounter e) {
        for (Unit unit : e.units.values()) if (unit.suspended != null) {
            if (!level.m_46805_(unit.last)) return false;
            if (level.m_8791_(unit.uuid) == null) { Entity mob = EntityType.m_20645_(unit.suspended.m_6426_(), level, value -> value); if (mob == null || !level.m_7967_(mob)) return false; }
            unit.suspended = null; m_77762_();
        }
        return true;
    }

    /**
     * wait is at least one tick so the retry countdown in advance can run; fault decides whether
     * it runs at all.
     */
    private void fail(ServerLevel level, Encounter e, TrialDefinition d, String message, boolean fault) { cleanup(level, e); e.state = "failed"; e.message = message; e.fault = fault; e.wait = Math.max(1, d.retryDelay); m_77762_(); }

    /**
     * Removes loaded mobs; units whose entities are not loaded are only dropped from the ledger,
     * so acceptEntity no longer matches them.
     */
    private static void cleanup(ServerLevel level, Encounter e) { for (UUID uuid : e.units.keySet()) { Entity mob = level.m_8791_(uuid); if (mob != null) mob.m_146870_(); } e.units.clear(); e.deaths.clear(); }

    /**
     * Removes both the test and official records at a position and their mobs; nothing changes
     * while the ledger is unsupported.
     */
    public void remove(ServerLevel level, BlockPos pos) { if (unsupported != null) return; Encounter test = tests.remove(pos); if (test != null) cleanup(level, test); Encounter e = encounters.remove(pos); if (e != null) { cleanup(level, e); m_77762_(); } }
    /**
     * Not marked dirty because test runs are never saved.
     */
    public void stopTest(ServerLevel level, BlockPos pos) { Encounter test = tests.remove(pos); if (test != null) cleanup(level, test); }
    /**
     * True only when the mob's tag points to an active run at that core with the same encounter id
     * and the mob is still a tracked unit; the test run is looked up first. Always true while the
     * ledger is unsupported.
     */
    public boolean acceptEntity(Entity entity) { CompoundTag tag = entity.getPersistentData().m_128469_(ENTITY_TAG); if (unsupported != null) return true; BlockPos pos = BlockPos.m_122022_(tag.m_128454_("Core")); Encounter e = tests.getOrDefault(pos, encounters.get(pos)); return e != null && e.state.equals("active") && tag.m_128403_("Encounter") && e.id.equals(tag.m_128342_("Encounter")) && e.units.containsKey(entity.m_20148_()); }
    /**
     * Buffers the death so reconcile or finishDeaths can confirm it.
     */
    public void death(LivingEntity entity) { CompoundTag tag = entity.getPersistentData().m_128469_(ENTITY_TAG); BlockPos pos = BlockPos.m_122022_(tag.m_128454_("Core")); Encounter e = tests.getOrDefault(pos, encounters.get(pos)); if (e != null && acceptEntity(entity)) e.deaths.put(entity.m_20148_(), entity); }
    /**
     * Removes units whose buffered entities are dead and no longer alive, then clears each buffer.
     */
    public void finishDeaths() { ArrayList<Encounter> all = new ArrayList<>(encounters.values()); all.addAll(tests.values()); for (Encounter e : all) { for (Map.Entry<UUID, LivingEntity> death : e.deaths.entrySet()) if (death.getValue().m_21224_() && !death.getValue().m_6084_()) { e.units.remove(death.getKey()); m_77762_(); } e.deaths.clear(); } }
    /**
     * Returns the spawner only when exactly one official encounter claims the altar position, its
     * chunk is loaded and a trial spawner block entity stands there; two claims give null.
     */
    public TrialSpawnerBlockEntity altar(ServerLevel level, BlockPos pos) { Encounter match = null; for (Encounter e : encounters.values()) if (pos.equals(e.altar)) { if (match != null) return null; match = e; } return match != null && level.m_46805_(match.pos) && level.m_7702_(match.pos) instanceof TrialSpawnerBlockEntity core ? core : null; }

    @Override public CompoundTag m_7176_(CompoundTag root) {
        // An unsupported ledger is written back as a copy of what was loaded.
        if (unsupported != null) return unsupported.m_6426_(); root.m_128405_("Version", 1); ListTag entries = new ListTag();
        // Only official encounters are written; buffered deaths and each unit's missing count are
        // not saved.
        for (Encounter e : encounters.values()) { CompoundTag t = new CompoundTag(); t.m_128356_("Pos", e.pos.m_121878_()); t.m_128362_("Id", e.id); t.m_128362_("Instance", e.instance); t.m_128359_("Key", e.key); t.m_128359_("State", e.state); t.m_128359_("Message", e.message); t.m_128379_("Test", e.test); t.m_128379_("Fault", e.fault); t.m_128379_("Powered", e.powered); t.m_128379_("RewardsPrepared", e.prepared); t.m_128405_("SpawnCursor", e.spawnCursor); ListTag pending = new ListTag(); e.pending.forEach(stack -> pending.add(stack.m_41739_(new CompoundTag()))); t.m_128365_("PendingRewards", pending); if (e.definition != null) t.m_128359_("FrozenDefinition", e.definition.text()); if (e.pose != null) t.m_128359_("Pose", e.pose); if (e.altar != null) t.m_128356_("Altar", e.altar.m_121878_()); t.m_128405_("Wave", e.wave); t.m_128405_("Elapsed", e.elapsed); t.m_128405_("Wait", e.wait); t.m_128405_("Empty", e.empty); t.m_128385_("Spawned", e.spawned); t.m_128385_("Next", e.next); t.m_128385_("Blocked", e.blocked); ListTag players = new ListTag(); e.participants.forEach(p -> players.add(NbtUtils.m_129226_(p))); t.m_128365_("Players", players); ListTag units = new ListTag(); for (Unit u : e.units.values()) { CompoundTag v = new CompoundTag(); v.m_128362_("Id", u.uuid); v.m_128405_("Plan", u.plan); v.m_128356_("Home", u.home.m_121878_()); v.m_128356_("Last", u.last.m_121878_()); if (u.suspended != null) v.m_128365_("Suspended", u.suspended.m_6426_()); units.add(v); } t.m_128365_("Units", units); entries.add(t); } root.m_128365_("Entries", entries); return root;
    }

    private static TrialSavedData load(CompoundTag root) {
        // Any version other than 1 is kept whole and the ledger stays inert.
        TrialSavedData data = new TrialSavedData(); if (root.m_128451_("Version") != 1) { data.unsupported = root.m_6426_(); return data; }
        // Every entry is checked: pending rewards against the same budget, known states, counters
        // and array lengths, unit plan indexes, at most 256 units and no duplicate positions. Any
        // failure clears all entries and keeps the raw root as unsupported.
        try { ListTag list = root.m_128437_("Entries", 10); if (list.size() > 4096) throw new IllegalArgumentException("场次数量超限"); for (Tag value : list) { CompoundTag t = (CompoundTag) value; Encounter e = new Encounter(BlockPos.m_122022_(t.m_128454_("Pos")), t.m_128461_("Key")); e.id = t.m_128342_("Id"); e.state = t.m_128461_("State"); e.message = t.m_128461_("Message"); e.test = t.m_128471_("Test"); e.fault = t.m_128471_("Fault"); e.powered = t.m_128471_("Powered"); if (t.m_128403_("Instance")) e.instance = t.m_128342_("Instance"); if (t.m_128441_("FrozenDefinition")) e.definition = TrialDefinition.parse(t.m_128461_("FrozenDefinition")); e.pose = t.m_128461_("Pose"); e.prepared = t.m_128471_("RewardsPrepared"); e.spawnCursor = t.m_128425_("SpawnCursor", 3) ? t.m_128451_("SpawnCursor") : 0; ListTag pendingRewards = t.m_128437_("PendingRewards", 10); if (pendingRewards.size() > MAX_REWARD_STACKS) throw new IllegalArgumentException("待发奖励堆数超限"); RewardBudget loadedBudget = new RewardBudget(); for (Tag pending : pendingRewards) { ItemStack stack = ItemStack.m_41712_((CompoundTag) pending); loadedBudget.acceptLoaded(stack); e.pending.add(stack); } if (!Set.of("idle", "active", "failed", "completed", "cooldown", "settling").contains(e.state)) throw new IllegalArgumentException("未知场次状态"); e.altar = t.m_128441_("Altar") ? BlockPos.m_122022_(t.m_128454_("Altar")) : null; e.wave = t.m_128451_("Wave"); e.elapsed = t.m_128451_("Elapsed"); e.wait = t.m_128451_("Wait"); e.empty = t.m_128451_("Empty"); e.spawned = t.m_128465_("Spawned"); e.next = t.m_128465_("Next"); e.blocked = t.m_128465_("Blocked"); if (e.wave < 0 || e.wave > 64 || e.elapsed < 0 || e.wait < 0 || e.empty < 0 || e.spawnCursor < 0 || e.spawned.length > 64 || (e.spawned.length > 0 && e.spawnCursor >= e.spawned.length) || e.next.length != e.spawned.length || e.blocked.length != e.spawned.length) throw new IllegalArgumentException("场次计数无效"); for (Tag p : t.m_128437_("Players", 11)) e.participants.add(NbtUtils.m_129233_(p)); for (Tag unit : t.m_128437_("Units", 10)) { CompoundTag v = (CompoundTag) unit; Unit u = new Unit(v.m_128342_("Id"), v.m_128451_("Plan"), BlockPos.m_122022_(v.m_128454_("Home"))); u.last = BlockPos.m_122022_(v.m_128454_("Last")); if (v.m_128441_("Suspended")) u.suspended = v.m_128469_("Suspended").m_6426_(); if (u.plan < 0 || u.plan >= e.spawned.length || e.units.size() >= 256) throw new IllegalArgumentException("实体账目无效"); e.units.put(u.uuid, u);} if (data.encounters.put(e.pos, e) != null) throw new IllegalArgumentException("重复场地"); } }
        catch (RuntimeException ex) { data.encounters.clear(); data.unsupported = root.m_6426_(); LOGGER.error("Trial ledger is invalid; preserving it without running or overwriting", ex); }
        return data;
    }
}
