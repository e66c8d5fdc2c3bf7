/*
 * Spreads damage out over time for wearers of HolyArmorItem pieces. Once per server tick it moves
 * part of a "holyDotPool" value, kept in the player's persistent data, into "holyDotAccumulator".
 * Every batch interval, it deals the accumulated amount as one marked hit. The armor's summed
 * damage delay sets how fast the pool drains. After processing, the state is sent to the client on
 * an interval, or at once when damage was dealt.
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

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class HolyArmorDOTHandler {

    /**
     * True only around the hurt call in processDot, so code in this package can tell that hit
     * apart while it is running.
     */
    static boolean applyingDot = false;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Tick events fire in two phases. Checking for END makes the work run once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;
        if (!player.m_6084_()) return;
        if (!Config.HOLY_ARMOR.dotEnabled.get()) return;

        CompoundTag data = player.getPersistentData();
        // The counter handed on is the value from before the increment. The stored value is
        // therefore always one ahead, which syncToClient(ServerPlayer) relies on when it subtracts
        // 1.
        int tickCounter = data.m_128451_("holyDotSyncTick");
        data.m_128405_("holyDotSyncTick", tickCounter + 1);

        double settledDamage = processDot(player, tickCounter);

        int syncInterval = Config.HOLY_ARMOR.dotSyncInterval.get();
        // Sends a sync when the counter is a multiple of the interval, or right away on any tick
        // that dealt damage.
        if (tickCounter % syncInterval == 0 || settledDamage > 0.0) {
            syncToClient((ServerPlayer) player, tickCounter, settledDamage);
        }
    }

    /**
     * Returns the damage dealt this tick, or 0.0. All state lives in the player's persistent data,
     * so it survives between ticks.
     */
    private static double processDot(Player player, int tickCounter) {
        CompoundTag data = player.getPersistentData();

        int batchInterval = Config.HOLY_ARMOR.dotBatchInterval.get();
        double minHurtThreshold = Config.HOLY_ARMOR.dotMinHurtThreshold.get();
        int idleGraceTicks = Config.HOLY_ARMOR.dotIdleGraceTicks.get();
        double idleDecay = Config.HOLY_ARMOR.dotIdleDecay.get();

        if (!data.m_128471_("holyDotEnabled")) return 0.0;
        int damageDelay = getTotalDamageDelay(player);
        // Without holy armor, the pool and accumulator are left as they are, not cleared.
        if (damageDelay <= 0) return 0.0;

        double pool = data.m_128459_("holyDotPool");
        // With an empty pool, any leftover below the threshold is thrown away. A larger leftover
        // falls through, so it can still be dealt on the next batch tick.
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

        // A higher total damage delay lowers both exponent and factor, so the pool drains more slowly
        double delayRatio = damageDelay / 100.0;
        double alpha = 0.8 - delayRatio * 0.4;
        double k = 0.15 * (1.0 - delayRatio * 0.5);

        // Worked example: with delay 50, alpha is 0.6 and k is 0.1125, so a pool of 100 releases
        // 0.1125 × 100^0.6, about 1.78.
        double release = pool > 0.0 ? k * Math.pow(pool, alpha) : 0.0;
        // For very small pools the formula can exceed the pool itself. For example, a pool of
        // 0.001 gives about 0.0018, so the cap drains it to zero.
        release = Math.min(release, pool);
        pool -= release;

        float health = player.m_21223_();
        // If the remaining pool plus pending damage could use up the player's current health, the
        // pool is cut to a quarter and capped at 1.0. For example, 40 becomes 10, then 1.0.
        if (pool > 0.0 && health <= release + data.m_128459_("holyDotAccumulator")) {
            pool *= 0.25;
            pool = Math.min(pool, 1.0);
        }

        int lastAddTick = data.m_128451_("holyDotLastAddTick");
        int idleTicks = player.f_19797_ - lastAddTick;
        // When more ticks than the grace period have passed since the tick stored in
        // holyDotLastAddTick, the pool shrinks by the decay factor on each tick.
        if (pool > 0.0 && idleTicks > idleGraceTicks) {
            pool *= idleDecay;
        }

        double accumulated = data.m_128459_("holyDotAccumulator") + release;
        data.m_128347_("holyDotAccumulator", accumulated);
        data.m_128347_("holyDotPool", Math.max(0.0, pool));

        // Released damage builds up between batch ticks. An amount below the threshold carries
        // over to the next batch.
        if (tickCounter % batchInterval == 0) {
            double pending = data.m_128459_("holyDotAccumulator");
            if (pending >= minHurtThreshold) {
                applyingDot = true;
                DamageSource dotSource = player.m_269291_().m_269425_();
                ((ITrueDamageSource) dotSource).goeticLegacy$markPierce(9);
                player.m_6469_(dotSource, (float) pending);
                applyingDot = false;
                // The accumulator is cleared only after the hurt call. Returning the amount makes
                // onPlayerTick send a sync on that same tick.
                data.m_128347_("holyDotAccumulator", 0.0);
                return pending;
            }
        }
        return 0.0;
    }

    /**
     * A public sync that reports the last processed counter, never below 0, with no damage dealt.
     */
    public static void syncToClient(ServerPlayer player) {
        if (!Config.HOLY_ARMOR.dotEnabled.get()) return;
        int lastProcessedTick = player.getPersistentData().m_128451_("holyDotSyncTick") - 1;
        syncToClient(player, Math.max(0, lastProcessedTick), 0.0);
    }

    private static void syncToClient(ServerPlayer player, int tickCounter, double settledDamage) {
        CompoundTag data = player.getPersistentData();
        int delay = getTotalDamageDelay(player);
        // Reported as enabled only when holy armor is worn and the holyDotEnabled flag is set.
        boolean enabled = delay > 0 && data.m_128471_("holyDotEnabled");

        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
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
     * Sums the damage delay of HolyArmorItem pieces in armor-type slots only. The cap of 100 keeps
     * delayRatio at or below 1, so for example four pieces of 30 give 100, not 120.
     */
    public static int getTotalDamageDelay(Player player) {
        int total = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) continue;
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41720_() instanceof HolyArmorItem armor) {
                total += armor.getDamageDelay();
            }
        }
        return Math.min(100, total);
    }
}
