/*
 * Runs the lantern passives each server tick for a player with a cursed metal or dark alloy
 * lantern in the hotbar or offhand. When soul energy falls below the low threshold, energy stored
 * in the dark alloy lanterns' "SoulBuffer" tags (filled by NeroticLanternCombatHandler) is paid
 * back up to that threshold. Nearby entities of the matched mob type, plus the player, get a
 * sunscreen counter, and the player's undead servants are healed. The counter lives in each
 * entity's persistent data and the living-tick handler lowers it by one per tick, so it runs out
 * shortly after the lantern is gone.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.config.ItemConfig;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NeroticLanternPassiveHandler {
    public static final String TAG_SOUL_BUFFER = "SoulBuffer";
    public static final String TAG_SUNSCREEN = "GoeticLegacySunscreen";

    // Scales the buffer capacity with the player's max soul energy; falls back to the fixed config value.
    public static int getBufferCapacity(Player player){
        int maxSE = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
        // Example: a max of 1000 with a ratio of 0.1 gives 100. Math.max keeps a very small max
        // from giving a capacity of zero.
        return maxSE > 0 ? Math.max(1, (int)(maxSE * Config.NEROTIC_LANTERN.bufferCapacityRatio.get())) : Config.NEROTIC_LANTERN.bufferCapacity.get();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;
        Player player = event.player;
        Level level = player.m_9236_();

        // Check configurable enable flag (master/general passive)
        ItemConfig.NeroticLantern cfg = Config.NEROTIC_LANTERN;
        // This early return also stops sunscreen and servant healing, not only the buffer release.
        if (!cfg.enablePassive.get()) return;

        // Check if player has a lantern in hotbar or offhand
        List<ItemStack> lanternsInHotbar = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && (stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get()) || stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get()))) {
                lanternsInHotbar.add(stack);
            }
        }
        // An offhand lantern of either kind makes hasLantern true, but only a dark alloy one joins
        // the list, because only those act as buffer sources.
        boolean hasLantern = !lanternsInHotbar.isEmpty() || (!player.m_21206_().m_41619_() && (player.m_21206_().m_150930_(ModItems.CURSED_METAL_LANTERN.get()) || player.m_21206_().m_150930_(ModItems.DARK_ALLOY_LANTERN.get())));
        if (player.m_21206_().m_150930_(ModItems.DARK_ALLOY_LANTERN.get())) lanternsInHotbar.add(player.m_21206_());

        if (hasLantern) {
            int currentSE = GoetySoulEnergyHelper.getSoulEnergy(player);
            int maxSE = GoetySoulEnergyHelper.getMaxSoulEnergy(player);

            // Release buffered soul energy to the player when the ratio is below the configured low threshold
            if (maxSE > 0) {
                double ratio = (double) currentSE / maxSE;
                double lowThreshold = cfg.bufferThresholdLow.get();
                if (ratio < lowThreshold) {
                    // Only use dark alloy lanterns as sources; accumulate total buffer across them
                    int totalBuffer = 0;
                    for (ItemStack lantern : lanternsInHotbar) {
                        if (!lantern.m_150930_(ModItems.DARK_ALLOY_LANTERN.get())) continue;
                        // A lantern without a tag holds no buffer, and no tag is created while
                        // reading.
                        CompoundTag tag = lantern.m_41783_();
                        if (tag != null) totalBuffer += tag.m_128451_(TAG_SOUL_BUFFER);
                    }
                    if (totalBuffer > 0) {
                        // Release stops at the threshold, not at full. With a max of 1000, a
                        // threshold of 0.3 and a current value of 200, the target is 300 and the
                        // deficit is 100; buffers of 60 and 80 give 60 and 40.
                        int thresholdSE = (int) (maxSE * lowThreshold);
                        int deficit = thresholdSE - currentSE;
                        int toTake = Math.min(deficit, totalBuffer);
                        if (toTake > 0) {
                            int remaining = toTake;
                            for (ItemStack lantern : lanternsInHotbar) {
                                if (remaining <= 0) break;
                                if (!lantern.m_150930_(ModItems.DARK_ALLOY_LANTERN.get())) continue;
                                CompoundTag tag = lantern.m_41783_();
                                if (tag == null) continue;
                                int buf = tag.m_128451_(TAG_SOUL_BUFFER);
                                if (buf <= 0) continue;
                                int take = Math.min(remaining, buf);
                                tag.m_128405_(TAG_SOUL_BUFFER, buf - take);
                                remaining -= take;
                            }
                            // The whole amount is added once, after the per-lantern deductions.
                            GoetySoulEnergyHelper.addSoulEnergy(player, toTake);
                        }
                    }
                }
            }
        }

        // Apply lantern healing and sunscreen effects if there is any lantern
        if (hasLantern) {
            double radius = 8.0;
            // Heal amount comes from config; the interval is fixed
            int healInterval = 100;
            int healAmount = cfg.healAmount.get();
            // The player's bounding box is grown by 8 blocks in every direction.
            AABB aabb = player.m_20191_().m_82400_(radius);
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, aabb, e -> e.m_6336_() == MobType.f_21641_ || e == player)) {
                // Setting 20 every tick keeps the counter full while a lantern is held.
                // onLivingTick drains it afterwards.
                setSunscreen(entity, 20);
            }
            List<LivingEntity> undeadServants = GoetyServantHelper.getUndeadServants(player);
            for (LivingEntity servant : undeadServants) {
                // Each servant is healed only on ticks where its own tick count is a multiple of
                // 100, and only if it is below max health. Servants therefore heal at different
                // times.
                if (servant.m_21223_() < servant.m_21233_() && servant.f_19797_ % healInterval == 0) {
                    servant.m_5634_(healAmount);
                }
            }
        }
    }

    public static int getSunscreen(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();

        // 3 is the NBT int tag type
        return data.m_128425_(TAG_SUNSCREEN, 3) ? data.m_128451_(TAG_SUNSCREEN) : 0;
    }

    public static void setSunscreen(LivingEntity entity, int ticks) {
        CompoundTag data = entity.getPersistentData();
        // Negative values are clamped to 0.
        data.m_128405_(TAG_SUNSCREEN, Math.max(0, ticks));
    }

    public static boolean isSunscreen(LivingEntity entity) {
        return getSunscreen(entity) > 0;
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        int ticks = getSunscreen(entity);

        // The counter only goes down while positive, so entities without sunscreen never get the
        // key written.
        if (ticks > 0) {
            setSunscreen(entity, ticks - 1);
        }
    }
}
