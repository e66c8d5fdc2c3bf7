/*
 * Runs the lantern and soul phylactery passives on each server player tick and keeps a per-entity
 * sunscreen countdown. With the passive enabled, phylacteries in the hotbar or offhand refill the
 * player's soul energy from their SoulBuffer tag when it drops below the low threshold. This is
 * the reverse of the overflow storage done by NeroticLanternCombatHandler. A cursed metal or dark
 * alloy lantern in the hotbar or offhand gives 20 ticks of sunscreen to the player and to nearby
 * undead, and periodically heals the player's undead servants. The sunscreen value lives in entity
 * persistent data, is renewed while a lantern is carried, and falls by one on every living tick.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.config.ItemConfig;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySunscreenCompat;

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
    /**
     * Shared NBT key for the phylactery buffer: NeroticLanternCombatHandler fills it and this
     * class drains it.
     */
    public static final String TAG_SOUL_BUFFER = "SoulBuffer";
    public static final String TAG_SUNSCREEN = "GoeticLegacySunscreen";

    /**
     * Capacity per phylactery. With a positive max it is maxSE times the ratio, truncated, and at
     * least 1: 1000 * 0.25 gives 250, while 3 * 0.1 truncates to 0 and becomes 1. Without a max,
     * the fixed configured capacity applies.
     */
    public static int getBufferCapacity(Player player) {
        int maxSE = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
        return maxSE > 0
                ? Math.max(1, (int) (maxSE * Config.NEROTIC_LANTERN.bufferCapacityRatio.get()))
                : Config.NEROTIC_LANTERN.bufferCapacity.get();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;

        Player player = event.player;
        Level level = player.m_9236_();
        ItemConfig.NeroticLantern cfg = Config.NEROTIC_LANTERN;

        // Gates both refilling and the lantern effects.
        if (!cfg.enablePassive.get()) return;

        // 1. Scan Hotbar for Lanterns
        List<ItemStack> lanternsInHotbar = new ArrayList<>();
        List<ItemStack> soulPhylacteries = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && (stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get()) || stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get()))) {
                lanternsInHotbar.add(stack);
            }
            if (!stack.m_41619_() && stack.m_150930_(ModItems.SOUL_PHYLACTERY.get())) {
                soulPhylacteries.add(stack);
            }
        }
        ItemStack offhand = player.m_21206_();
        // Unlike the combat handler, either lantern type counts here, in any hotbar slot or the
        // offhand, whatever its content.
        boolean hasLantern = !lanternsInHotbar.isEmpty() ||
            (!offhand.m_41619_() && (offhand.m_150930_(ModItems.CURSED_METAL_LANTERN.get()) || offhand.m_150930_(ModItems.DARK_ALLOY_LANTERN.get())));
        if (!offhand.m_41619_() && offhand.m_150930_(ModItems.SOUL_PHYLACTERY.get())) {
            soulPhylacteries.add(offhand);
        }

        // Logic to Refill SE if below threshold
        if (!soulPhylacteries.isEmpty()) {
            int currentSE = GoetySoulEnergyHelper.getSoulEnergy(player);
            int maxSE = GoetySoulEnergyHelper.getMaxSoulEnergy(player);

            if (maxSE > 0) {
                double ratio = (double) currentSE / (double) maxSE;
                double lowThreshold = cfg.bufferThresholdLow.get();
                // Strictly below the threshold; refilling only tops energy up to the threshold,
                // not to the maximum.
                if (ratio < lowThreshold) {
                    // Calculate total buffer available across all phylacteries
                    int totalBuffer = 0;
                    for (ItemStack phylactery : soulPhylacteries) {
                        CompoundTag tag = phylactery.m_41783_();
                        if (tag != null) {
                            totalBuffer += tag.m_128451_(TAG_SOUL_BUFFER);
                        }
                    }

                    if (totalBuffer > 0) {
                        // Calculate deficit to reach threshold
                        int thresholdSE = (int)(maxSE * lowThreshold);
                        int deficit = thresholdSE - currentSE;
                        int toTake = Math.min(deficit, totalBuffer);
                        // Zero or negative when the truncated threshold does not exceed current
                        // energy, and then nothing moves.
                        if (toTake > 0) {
                            int remaining = toTake;
                            // Drain the first available phylactery(ies)
                            for (ItemStack phylactery : soulPhylacteries) {
                                if (remaining <= 0) break;
                                CompoundTag tag = phylactery.m_41783_();
                                if (tag == null) continue;
                                int buf = tag.m_128451_(TAG_SOUL_BUFFER);
                                if (buf <= 0) continue;
                                int take = Math.min(remaining, buf);
                                tag.m_128405_(TAG_SOUL_BUFFER, buf - take);
                                remaining -= take;
                            }
                            // Energy is added once for the total, after the buffers have been
                            // reduced.
                            GoetySoulEnergyHelper.addSoulEnergy(player, toTake);
                        }
                    }
                }
            }
        }

        if (hasLantern) {
            // 2. Sunscreen for nearby undead and the player

            double radius = 8.0;
            int healInterval = 100; // 5 seconds
            int healAmount = cfg.healAmount.get();

            // Scan for Undead
            AABB aabb = player.m_20191_().m_82400_(radius);
            // The player itself is included alongside every undead inside the box, which is
            // widened by 8 blocks on each side.
            List<LivingEntity> nearbyUndead = level.m_6443_(LivingEntity.class, aabb, e -> e.m_6336_() == MobType.f_21641_ || e == player);

            for (LivingEntity undead : nearbyUndead) {
                // Apply Sunscreen
                applySunscreen(undead, 20);
            }

            // Heal the player's undead servants
            List<LivingEntity> undeadServants = GoetyServantHelper.getUndeadServants(player);

            for (LivingEntity servant : undeadServants) {
                if (servant.m_21223_() < servant.m_21233_()) {
                    // Heals only on ticks where the servant's own tick count is a multiple of 100,
                    // which is about once every 5 seconds per servant.
                    if (servant.f_19797_ % healInterval == 0) {
                        servant.m_5634_(healAmount);
                    }
                }
            }
        }
    }

    /**
     * Writes this mod's countdown and also Goety's own sunscreen.
     */
    public static void applySunscreen(LivingEntity entity, int ticks) {
        setSunscreen(entity, ticks);
        
        // Also apply Goety's sunscreen
        GoetySunscreenCompat.apply(entity, ticks);
    }
    
    public static int getSunscreen(LivingEntity entity) {
        // Our own persistent tag is the source of truth for our logic.
        CompoundTag data = entity.getPersistentData();
        // Type 3 is the NBT int type; a missing entry, or one of another type, reads as 0.
        return data.m_128425_(TAG_SUNSCREEN, 3) ? data.m_128451_(TAG_SUNSCREEN) : 0;
    }

    public static void setSunscreen(LivingEntity entity, int ticks) {
        // Negative input is stored as 0.
        entity.getPersistentData().m_128405_(TAG_SUNSCREEN, Math.max(0, ticks));
    }

    public static boolean isSunscreen(LivingEntity entity) {
        return getSunscreen(entity) > 0;
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;

        // Sunscreen Decay
        int ticks = getSunscreen(entity);
        if (ticks > 0) {
            setSunscreen(entity, ticks - 1);
        }
    }
}
