/*
 * Runs a damage-over-time drain for players wearing holy armor, driven entirely by values kept in
 * each player's persistent data. On each player tick, onPlayerTick advances a per-player counter
 * and calls processDot. processDot moves part of the pool into the accumulator and, on batch
 * ticks, deals the accumulator as one piercing hit. onPlayerTick then sends a sync packet, either
 * at its regular interval or whenever damage was dealt. getTotalDamageDelay sums the armor pieces'
 * delay, which sets the release curve and the enabled flag in the packet. This class never raises
 * the pool or sets holyDotEnabled or holyDotLastAddTick; it only reads them and drains.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ITrueDamageSource;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.holyarmor.PacketSyncHolyDotData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * 神圣盔甲持续伤害机制。
 * <p>
 * 总延迟 = Σ 各件神圣盔甲 damageDelay（上限 100），总延迟为 0 时不处理 DOT。
 * <p>
 * 蓄水池中的伤害逐 tick 释放到累加器，并按批次结算为穿透伤害。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class HolyArmorDOTHandler {

    /** 标记位：当前正在应用 DOT 伤害，防止递归 */
    static boolean applyingDot = false;

    /** 每 tick 结算一次 DOT 蓄水池 */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Both tick phases fire for each player tick, so handling only END keeps the counter and
        // pool advancing once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        var player = event.player;
        if (player.m_9236_().f_46443_) return;
        if (!player.m_6084_()) return;
        if (!Config.HOLY_ARMOR.dotEnabled.get()) return;

        CompoundTag data = player.getPersistentData();
        // holyDotSyncTick is the one counter shared by batching and syncing. tickCounter is the
        // value before the increment, so the first handled tick sees 0 and counts as both a batch
        // tick and a sync tick.
        int tickCounter = data.m_128451_("holyDotSyncTick");
        data.m_128405_("holyDotSyncTick", tickCounter + 1);

        double settledDamage = processDot(player, tickCounter);

        // 按同步间隔定期同步；发生伤害结算时立即同步
        int syncInterval = Config.HOLY_ARMOR.dotSyncInterval.get();
        // With syncInterval 20 and batchInterval 10, counters 0, 20 and 40 always sync, while 10
        // and 30 sync only when their batch dealt damage.
        if (tickCounter % syncInterval == 0 || settledDamage > 0) {
            syncToClient((ServerPlayer) player, tickCounter, settledDamage);
        }
    }

    /**
     * 核心 DOT 结算逻辑（每 tick 执行一次）。
     * <p>
     * 每 tick 从蓄水池释放 <code>out = k · pool<sup>α</sup></code>，α 与 k 随总延迟变化；
     * 释放量累积到累加器，每 batchInterval tick 在达到最小阈值时以穿透伤害结算。
     * <p>
     * 参数均从 config 读取。
     *
     * @return 本 tick 结算的伤害量（无结算时为 0）
     */
    private static double processDot(Player player, int tickCounter) {
        CompoundTag data = player.getPersistentData();
        int batchInterval = Config.HOLY_ARMOR.dotBatchInterval.get();
        double minHurtThreshold = Config.HOLY_ARMOR.dotMinHurtThreshold.get();
        int idleGraceTicks = Config.HOLY_ARMOR.dotIdleGraceTicks.get();
        double idleDecay = Config.HOLY_ARMOR.dotIdleDecay.get();

        // 未启用 DOT → 完全跳过
        if (!data.m_128471_("holyDotEnabled")) return 0;

        // 无延迟 → 无 DOT
        int damageDelay = getTotalDamageDelay(player);
        // Delay doubles as the on switch: with no holy armor worn, the pool and accumulator are
        // left untouched, not drained or cleared, and they resume once armor is worn again.
        if (damageDelay <= 0) return 0;

        // ── 基础量检查 ──
        double pool = data.m_128459_("holyDotPool");
        // With an empty pool, an accumulator below minHurtThreshold can never grow, so it is
        // zeroed and the tick ends. An accumulator at or above the threshold falls through with
        // zero release, so the next batch tick can still deal it.
        if (pool <= 0) {
            double accumulated = data.m_128459_("holyDotAccumulator");
            if (accumulated <= 0 || accumulated < minHurtThreshold) {
                if (accumulated > 0) data.m_128347_("holyDotAccumulator", 0);
                return 0;
            }
        }

        // ── 计算本 tick 释放量 ──
        // delay 越大 α 越小：delay 0 时 α=0.8、k=0.15；delay 100 时 α=0.4、k=0.075
        double alpha;
        double k;
        {
            // damageDelay is 1..100 here, so delayRatio lies in (0, 1]; for example, delay 50
            // gives α = 0.6 and k = 0.1125.
            double delayRatio = damageDelay / 100.0;
            alpha = 0.8 - delayRatio * 0.4;
            k = 0.15 * (1 - delayRatio * 0.5);
        }
        // Because α < 1, release grows slower than the pool. At delay 50 a pool of 100 releases
        // about 0.1125 · 15.85 ≈ 1.78 per tick and a pool of 10 about 0.45, so large pools drain
        // proportionally slower.
        double release = (pool > 0) ? k * Math.pow(pool, alpha) : 0.0;
        // For very small pools k · pool^α can exceed the pool itself, so the cap makes the release
        // empty the pool exactly.
        release = Math.min(release, pool);
        pool -= release;

        // 待结算伤害已达当前生命值时，削减蓄水池剩余量（保留 25%，上限 1）
        float health = player.m_21223_();
        // Health is compared with what is already owed, this release plus the stored accumulator.
        // For example, a pool of 40 becomes 10 and is then capped to 1, while a pool of 2 becomes
        // 0.5.
        if (pool > 0 && health <= release + data.m_128459_("holyDotAccumulator")) {
            pool *= 0.25;
            pool = Math.min(pool, 1);
        }

        // ── 闲置衰减：超过宽限期未新增 DOT 时，蓄水池按 idleDecay 逐 tick 衰减 ──
        {
            // holyDotLastAddTick is subtracted from player.f_19797_, so both must count on the
            // same clock. Decay is applied after release, and every tick past the grace period
            // multiplies the pool again, so the shrink compounds.
            int lastAddTick = data.m_128451_("holyDotLastAddTick");
            int idleTicks = player.f_19797_ - lastAddTick;
            if (pool > 0 && idleTicks > idleGraceTicks) {
                pool *= idleDecay;
            }
        }

        // 将本 tick 释放量累积到伤害累加器
        double accumulated = data.m_128459_("holyDotAccumulator") + release;
        // Release is added to the accumulator on every tick, batch tick or not. The accumulator
        // only empties when a batch deals it or when the empty-pool check discards a sub-threshold
        // remainder.
        data.m_128347_("holyDotAccumulator", accumulated);
        data.m_128347_("holyDotPool", Math.max(0, pool));

        // ── 批量结算 ──
        if (tickCounter % batchInterval == 0) {
            double pending = data.m_128459_("holyDotAccumulator");
            if (pending >= minHurtThreshold) {
                // applyingDot is one static flag for all players and is true only for the duration
                // of the hurt call below.
                applyingDot = true;
                // The source is then cast to ITrueDamageSource and marked with
                // goeticLegacy$markPierce(9); a source that does not implement that interface
                // would throw ClassCastException.
                DamageSource dotSource = player.m_269291_().m_269425_();
                ((ITrueDamageSource) dotSource).goeticLegacy$markPierce(9);
                player.m_6469_(dotSource, (float) pending);
                applyingDot = false;
                // The accumulator is zeroed and the dealt amount returned, so onPlayerTick syncs
                // with this settledDamage on the same tick.
                data.m_128347_("holyDotAccumulator", 0);
                return pending;
            }
        }
        return 0;
    }

    /**
     * 立即向客户端同步当前 DOT 状态。
     */
    public static void syncToClient(ServerPlayer player) {
        if (!Config.HOLY_ARMOR.dotEnabled.get()) return;
        // holyDotSyncTick already holds the next counter, so subtracting one gives the last
        // processed tick; a stored 0 gives -1, which is clamped to 0. settledDamage is 0 because
        // no hit happens on this path.
        int lastProcessedTick = player.getPersistentData().m_128451_("holyDotSyncTick") - 1;
        syncToClient(player, Math.max(0, lastProcessedTick), 0);
    }

    /**
     * 发送 DOT 状态到客户端。
     * @param settledDamage 最近一次结算造成的伤害量（0 表示本 tick 无结算）
     */
    private static void syncToClient(ServerPlayer player, int tickCounter, double settledDamage) {
        CompoundTag data = player.getPersistentData();
        int delay = getTotalDamageDelay(player);
        // The packet reports enabled only when both conditions that let processDot run hold: a
        // positive total delay and the holyDotEnabled flag.
        boolean enabled = delay > 0 && data.m_128471_("holyDotEnabled");
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
            new PacketSyncHolyDotData(enabled,
                data.m_128459_("holyDotPool"),
                data.m_128459_("holyDotAccumulator"),
                tickCounter,
                delay,
                settledDamage));
    }

    /**
     * 计算玩家当前装备的所有神圣盔甲的总 damageDelay（上限 100）。
     */
    public static int getTotalDamageDelay(Player player) {
        // Only slots of type ARMOR are checked, so held items never count. For example, four
        // pieces with delay 30 each sum to 120 and are capped to 100, which keeps processDot's
        // delayRatio at most 1.
        int total = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) continue;
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41720_() instanceof HolyArmorItem holyArmor) {
                total += holyArmor.getDamageDelay();
            }
        }
        return Math.min(100, total);
    }
}
