/*
 * Defers part of the damage taken by a player wearing HolyArmorItem pieces into a pool and pays it
 * back over time. On each end-phase player tick, processDot moves part of holyDotPool into
 * holyDotAccumulator. On counter values divisible by 30 it hands an accumulator of at least 0.5 to
 * HolyArmorDotDamageSource.settlePending. The pool is filled by
 * HolyArmorProtectionHandler.onLivingDamage, and all state sits in the player's persistent data
 * under holyDot keys. getTotalDamageDelay sets both the release rate and whether anything happens
 * at all. A sync packet goes to the client every 5 counter ticks, on any tick that settled damage,
 * and on demand.
 */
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
    /**
     * The interval is tested against the per-player counter, so packets go out at counter values
     * 0, 5, 10 and so on, independent of the 30-tick settlement batches.
     */
    private static final int DOT_SYNC_INTERVAL_TICKS = 5;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        if (player.m_9236_().f_46443_) {
            return;
        }
        if (!player.m_6084_()) {
            return;
        }
        if (!Config.read(Config.COMBAT.holyArmor.dotEnabled)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.m_128473_("holyDotCurDelay");
        // tickCounter is the value before the increment; syncToClient(ServerPlayer) recovers it
        // later by subtracting one from the stored count.
        int tickCounter = data.m_128451_("holyDotSyncTick");
        data.m_128405_("holyDotSyncTick", tickCounter + 1);
        double settledDamage = processDot(player, tickCounter);
        int syncInterval = DOT_SYNC_INTERVAL_TICKS;
        if (tickCounter % syncInterval == 0 || settledDamage > 0.0) {
            syncToClient((ServerPlayer) player, tickCounter, settledDamage);
        }
    }

    private static double processDot(Player player, int tickCounter) {
        CompoundTag data = player.getPersistentData();
        // Settlement is tried on counter values divisible by 30. Accumulators under 0.5 are never
        // used to hurt. After 200 ticks without new pooled damage, the pool shrinks by 1.5% per
        // tick.
        int batchInterval = 30;
        double minHurtThreshold = 0.5;
        int idleGraceTicks = 200;
        double idleDecay = 0.985;
        // Without the flag or any worn delay nothing is released, so the pool and accumulator keep
        // their values until both return.
        if (!data.m_128471_("holyDotEnabled")) {
            return 0.0;
        }
        int damageDelay = getTotalDamageDelay(player);
        if (damageDelay <= 0) {
            return 0.0;
        }
        double pool = data.m_128459_("holyDotPool");
        // An empty pool with a leftover accumulator below 0.5 is discarded. An accumulator of 0.5
        // or more falls through with a release of 0 so a batch tick can still settle it.
        if (pool <= 0.0) {
            double accumulated = data.m_128459_("holyDotAccumulator");
            if (accumulated <= 0.0) {
                return 0.0;
            }
            if (accumulated < minHurtThreshold) {
                data.m_128347_("holyDotAccumulator", 0.0);
                return 0.0;
            }
        }
        // Release a sub-linear share of the pool; more delay means a slower release
        double delayRatio = (double) damageDelay / 100;
        // Example with damageDelay 50: ratio 0.5, alpha 0.6, k 0.1125. A pool of 10 releases
        // 0.1125 × 10^0.6 ≈ 0.448, leaving about 9.55. The cap of 100 keeps alpha at least 0.4 and
        // k at least 0.075.
        double alpha = 0.8 - (delayRatio * 0.4);
        double k = 0.15 * (1 - (delayRatio * 0.5));
        double release = pool > 0.0 ? k * Math.pow(pool, alpha) : 0.0;
        // The clamp only matters for very small pools, where k × pool^alpha can exceed the pool
        // itself.
        release = Math.min(release, pool);
        pool -= release;
        float health = player.m_21223_();
        // Shrink the remaining pool when the pending damage would be lethal
        if (pool > 0.0 && health <= release + data.m_128459_("holyDotAccumulator")) {
            pool *= 0.25;
            pool = Math.min(pool, 1.0);
        }
        int lastAddTick = data.m_128451_("holyDotLastAddTick");
        // onLivingDamage stamps holyDotLastAddTick from the same f_19797_ field, so this counts
        // ticks since damage last entered the pool.
        int idleTicks = player.f_19797_ - lastAddTick;
        if (pool > 0.0 && idleTicks > idleGraceTicks) {
            pool *= idleDecay;
        }
        // Released damage is only banked here; this method hurts the player only through
        // settlePending on a batch tick.
        double accumulated = data.m_128459_("holyDotAccumulator") + release;
        data.m_128347_("holyDotAccumulator", accumulated);
        data.m_128347_("holyDotPool", Math.max(0.0, pool));
        if (tickCounter % batchInterval == 0) {
            double pending = data.m_128459_("holyDotAccumulator");
            if (pending >= minHurtThreshold) {
                // A positive settled amount also makes onPlayerTick send a packet off the 5-tick
                // cadence.
                return HolyArmorDotDamageSource.settlePending(player);
            }
        }
        return 0.0;
    }

    /**
     * Lets other code push state outside the tick loop, for example right after new damage enters
     * the pool. It reports the last processed counter (stored count minus one, floored at 0) and
     * no settled damage.
     */
    public static void syncToClient(ServerPlayer player) {
        if (!Config.read(Config.COMBAT.holyArmor.dotEnabled)) {
            return;
        }
        int lastProcessedTick = player.getPersistentData().m_128451_("holyDotSyncTick") - 1;
        syncToClient(player, Math.max(0, lastProcessedTick), 0.0);
    }

    private static void syncToClient(ServerPlayer player, int tickCounter, double settledDamage) {
        CompoundTag data = player.getPersistentData();
        int delay = getTotalDamageDelay(player);
        // Removing the armor reports the effect as disabled even though the pool and accumulator
        // values are still sent.
        boolean enabled = delay > 0 && data.m_128471_("holyDotEnabled");
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncHolyDotData(
                        enabled,
                        data.m_128459_("holyDotPool"),
                        data.m_128459_("holyDotAccumulator"),
                        tickCounter,
                        delay,
                        settledDamage
                )
        );
    }

    /**
     * Sums getDamageDelay over armor-type slots holding a HolyArmorItem and caps the total at 100,
     * the value both handlers divide by 100. Example: 30 + 30 + 25 + 25 = 110 is returned as 100.
     */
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
        return Math.min(100, total);
    }
}
