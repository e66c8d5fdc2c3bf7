package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.holyarmor.PacketSyncHolyDotData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class HolyArmorDOTHandler {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both START and END phases. Acting only on END advances the pool
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;
        if (!player.m_6084_()) return;
        if (!Config.HOLY_ARMOR.dotEnabled.get()) return;

        CompoundTag data = player.getPersistentData();
        // Drop the stale delay entry
        data.m_128473_("holyDotCurDelay");

        // The counter used below is the value before this increment. syncToClient(ServerPlayer)
        // subtracts 1 to recover it.
        int tickCounter = data.m_128451_("holyDotSyncTick");
        data.m_128405_("holyDotSyncTick", tickCounter + 1);

        double settledDamage = processDot(player, tickCounter);

        // Sync when the interval is reached or a batch was settled this tick.
        int syncInterval = Config.HOLY_ARMOR.dotSyncInterval.get();
        // dotSyncInterval must be non-zero, since % by 0 throws ArithmeticException. The same
        // applies to dotBatchInterval in processDot.
        if (tickCounter % syncInterval == 0 || settledDamage > 0) {
            syncToClient((ServerPlayer) player, tickCounter, settledDamage);
        }
    }

    private static double processDot(Player player, int tickCounter) {
        CompoundTag data = player.getPersistentData();
        int batchInterval = Config.HOLY_ARMOR.dotBatchInterval.get();
        double minHurtThreshold = Config.HOLY_ARMOR.dotMinHurtThreshold.get();
        int idleGraceTicks = Config.HOLY_ARMOR.dotIdleGraceTicks.get();
        double idleDecay = Config.HOLY_ARMOR.dotIdleDecay.get();

        if (!data.m_128471_("holyDotEnabled")) {
            return 0;
        }

        int damageDelay = getTotalDamageDelay(player);
        if (damageDelay <= 0) {
            return 0;
        }

        double pool = data.m_128459_("holyDotPool");
        // Work continues while either the pool or the pending accumulator is positive.
        if (pool <= 0 && data.m_128459_("holyDotAccumulator") <= 0) {
            return 0;
        }

        // With an empty pool, a pending amount below the threshold is discarded rather than left
        // to settle.
        if (pool <= 0) {
            double accumulated = data.m_128459_("holyDotAccumulator");
            if (accumulated < minHurtThreshold) {
                data.m_128347_("holyDotAccumulator", 0);
                return 0;
            }
        }

        // Diminishing release: the larger the pool, the more pressure is released per tick,
        // growing sub-linearly with the pool size:
        //
        //   release = k * pool^alpha
        //
        //   k     = 0.15 * (1 - DR * 0.5)   (higher DR → smaller coefficient)
        //   alpha = 0.8 - DR * 0.4           (higher DR → stronger sub-linear flattening)
        double delayRatio = damageDelay / 100.0;
        double alpha = 0.8 - delayRatio * 0.4;
        double k = 0.15 * (1.0 - delayRatio * 0.5);

        // At delay 50, alpha is 0.6 and k is 0.1125. A pool of 32 then releases 0.1125 × 32^0.6 =
        // 0.1125 × 8 = 0.9. At delay 100, alpha is 0.4 and k is 0.075.
        double release = pool > 0 ? k * Math.pow(pool, alpha) : 0;
        // For pools below 1, pool^alpha exceeds pool. For example, pool 0.001 with alpha 0.4 and k
        // 0.075 gives about 0.0047, so this clamp empties the pool instead.
        release = Math.min(release, pool);
        pool -= release;

        // When HP cannot survive the current settlement, the remaining pool is cut
        // to a quarter and capped at 1.
        float health = player.m_21223_();
        // The test compares health with this release plus what is already pending, which is the
        // next settlement. A pool of 10 becomes 2.5 and is then capped to 1.
        if (pool > 0 && health <= release + data.m_128459_("holyDotAccumulator")) {
            pool *= 0.25;
            pool = Math.min(pool, 1.0);
        }

        // Idle decay: after a grace period with no new damage intake, each tick
        // scales the remaining pool by the decay factor.
        int lastAddTick = data.m_128451_("holyDotLastAddTick");
        // holyDotLastAddTick is written on each pool intake in HolyArmorProtectionHandler. With
        // grace 40 and decay 0.9, every tick after the 40th idle one multiplies the pool by 0.9.
        int idleTicks = player.f_19797_ - lastAddTick;
        if (pool > 0 && idleTicks > idleGraceTicks) {
            pool *= idleDecay;
        }

        double accumulated = data.m_128459_("holyDotAccumulator") + release;
        data.m_128347_("holyDotAccumulator", accumulated);
        data.m_128347_("holyDotPool", Math.max(0, pool));

        // Settlement happens only on batch ticks, and only when the pending amount reaches the
        // threshold. Otherwise the accumulator keeps growing across ticks.
        if (tickCounter % batchInterval == 0) {
            double pending = data.m_128459_("holyDotAccumulator");
            if (pending >= minHurtThreshold) {
                return HolyArmorDotDamageSource.settlePending(player);
            }
        }
        return 0;
    }

    public static void syncToClient(ServerPlayer player) {
        if (!Config.HOLY_ARMOR.dotEnabled.get()) {
            return;
        }
        // Last processed tick for an immediate sync; 0 when no tick has run yet.
        int lastProcessedTick = player.getPersistentData().m_128451_("holyDotSyncTick") - 1;
        // The stored counter already points at the next tick, hence the -1. An absent counter
        // gives -1, which is raised to 0.
        syncToClient(player, Math.max(0, lastProcessedTick), 0);
    }

    private static void syncToClient(ServerPlayer player, int tickCounter, double settledDamage) {
        CompoundTag data = player.getPersistentData();
        int delay = getTotalDamageDelay(player);
        // Reported as disabled when no Holy Armor delay remains.
        boolean enabled = delay > 0 && data.m_128471_("holyDotEnabled");
        // The client sees the DOT as disabled whenever the flag is off or no Holy Armor delay
        // remains.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncHolyDotData(enabled,
                        data.m_128459_("holyDotPool"),
                        data.m_128459_("holyDotAccumulator"), tickCounter, delay, settledDamage));
    }

    public static int getTotalDamageDelay(Player player) {
        int total = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                ItemStack stack = player.m_6844_(slot);
                if (stack.m_41720_() instanceof HolyArmorItem armor) {
                    total += armor.getDamageDelay();
                }
            }
        }
        // Capped at 100 so delayRatio stays within [0, 1]. This keeps alpha at 0.4 or more and k
        // at 0.075 or more.
        return Math.min(100, total);
    }
}
