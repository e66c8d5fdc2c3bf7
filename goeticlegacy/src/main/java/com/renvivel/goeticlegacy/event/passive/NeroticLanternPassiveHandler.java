package com.renvivel.goeticlegacy.event.passive;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySunscreenCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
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
    // Remaining sunscreen ticks, stored in the entity's persistent data and counted
    // down in onLivingTick.
    public static final String TAG_SUNSCREEN = "GoeticLegacySunscreen";

    /**
     * Resolves the soul buffer capacity for the given player: a non-zero Goety max-SE
     * routes through {@code bufferCapacityRatio}; otherwise the static
     * {@code bufferCapacity} fallback fires.
     */
    public static int getBufferCapacity(Player player) {
        int maxSE = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
        if (maxSE > 0) {
            // Truncates toward zero and never returns below 1. With max SE 1000 and a ratio of
            // 0.25 the capacity is 250; max SE 3 at that ratio would give 0 and is raised to 1.
            return Math.max(1, (int) (maxSE * Config.read(Config.LANTERN_SOULS.bufferCapacityRatio)));
        }
        // Reached when Goety reports a max SE of zero or less, and returned without clamping.
        return Config.read(Config.LANTERN_SOULS.bufferCapacity);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both START and END phases. Acting only on END keeps the refill, the
        // sunscreen pulse and the heals to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Soul energy, phylactery tags and servant health change only on the server side.
        if (event.player.level().isClientSide) return;

        Player player = event.player;
        Level level = player.level();

        // Disabled gate: skip both halves entirely when the global passive toggle is off.
        if (!Config.read(Config.LANTERN_SOULS.passiveEnabled)) return;
        
        List<ItemStack> lanternsInHotbar = new ArrayList<>();
        List<ItemStack> soulPhylacteries = new ArrayList<>();

        // Only hotbar slots 0 to 8 are scanned, so lanterns or phylacteries elsewhere in the main
        // inventory count for nothing.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && (stack.is(ModItems.CURSED_METAL_LANTERN.get()) || stack.is(ModItems.DARK_ALLOY_LANTERN.get()))) {
                lanternsInHotbar.add(stack);
            }
            if (!stack.isEmpty() && stack.is(ModItems.SOUL_PHYLACTERY.get())) {
                soulPhylacteries.add(stack);
            }
        }

        ItemStack offhand = player.getOffhandItem();
        boolean hasLantern = !lanternsInHotbar.isEmpty() || (!offhand.isEmpty() && (offhand.is(ModItems.CURSED_METAL_LANTERN.get()) || offhand.is(ModItems.DARK_ALLOY_LANTERN.get())));

        // An offhand phylactery is appended after the hotbar ones, so it is drained last.
        if (!offhand.isEmpty() && offhand.is(ModItems.SOUL_PHYLACTERY.get())) {
            soulPhylacteries.add(offhand);
        }

        // Phylactery SE buffer refill: gated on a phylactery being present, independent
        // of whether a lantern is held.
        if (!soulPhylacteries.isEmpty()) {
            int currentSE = GoetySoulEnergyHelper.getSoulEnergy(player);
            int maxSE = GoetySoulEnergyHelper.getMaxSoulEnergy(player);

            // A max SE of zero skips the refill and keeps the ratio below from dividing by zero.
            if (maxSE > 0) {
                double ratio = (double) currentSE / maxSE;
                double lowThreshold = Config.read(Config.LANTERN_SOULS.bufferThresholdLow);

                if (ratio < lowThreshold) {
                    int totalBuffer = 0;
                    for (ItemStack phylactery : soulPhylacteries) {
                        CompoundTag tag = phylactery.getTag();
                        if (tag != null) {
                            totalBuffer += tag.getInt(TAG_SOUL_BUFFER);
                        }
                    }

                    if (totalBuffer > 0) {
                        // Take energy to bring it up to the low threshold
                        int thresholdSE = (int) (maxSE * lowThreshold);
                        int deficit = thresholdSE - currentSE;
                        int toTake = Math.min(deficit, totalBuffer);

                        // Truncation can leave the threshold at or below current SE while the
                        // ratio is still under it. That gives a deficit of zero or less, and
                        // nothing is transferred.
                        if (toTake > 0) {
                            int remaining = toTake;
                            // Drains phylacteries in list order, so buffers of 60 and 80 against a
                            // take of 100 end as 0 and 40. Since toTake never exceeds the summed
                            // buffers, the full amount is removed before it is added as energy.
                            for (ItemStack phylactery : soulPhylacteries) {
                                if (remaining <= 0) break;
                                CompoundTag tag = phylactery.getTag();
                                if (tag == null) continue;
                                int buf = tag.getInt(TAG_SOUL_BUFFER);
                                if (buf <= 0) continue;
                                int take = Math.min(remaining, buf);
                                tag.putInt(TAG_SOUL_BUFFER, buf - take);
                                remaining -= take;
                            }
                            GoetySoulEnergyHelper.addSoulEnergy(player, toTake);
                        }
                    }
                }
            }
        }

        if (hasLantern) {
            double radius = 8.0;
            int healInterval         = 100; // every 5 seconds
            int healAmount           = Config.read(Config.LANTERN_SOULS.passiveHealAmount);

            AABB aabb = player.getBoundingBox().inflate(radius);

            // The holder passes this filter by identity, so it gets sunscreen even when it is not
            // undead.
            List<LivingEntity> undeadNearby = level.getEntitiesOfClass(LivingEntity.class, aabb, entity -> entity.getMobType() == MobType.UNDEAD || entity == player);

            // Sunscreen pulse: short-lived flag on each undead nearby (and the holder).
            // If the player walks away, the timer drains back to 0.
            int sunscreenDuration = 20;
            for (LivingEntity entity : undeadNearby) {
                applySunscreen(entity, sunscreenDuration);
            }

            // Servants are searched in a 64-block box, far wider than the 8-block sunscreen box.
            // Each servant is healed only when its own tickCount is a multiple of 100, so heals
            // are staggered per servant.
            List<LivingEntity> servants = level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(64.0), e -> 
                    e.tickCount % healInterval == 0 && 
                    e.getMobType() == MobType.UNDEAD && 
                    e.getHealth() < e.getMaxHealth() &&
                    GoetyServantHelper.isAnyServant(e) &&
                    GoetyServantHelper.isOwnedByPlayer(e, player));

            for (LivingEntity servant : servants) {
                servant.heal(healAmount);
            }
        }
    }

    /**
     * Apply the sunscreen pulse to {@code entity}: sets the local {@link #TAG_SUNSCREEN}
     * timer (consumed by {@link #onLivingTick} for timed expiry) and forwards the pulse
     * to {@link GoetySunscreenCompat}.
     */
    public static void applySunscreen(LivingEntity entity, int durationTicks) {
        setSunscreen(entity, durationTicks);
        GoetySunscreenCompat.apply(entity, durationTicks);
    }

    /**
     * Reads the remaining sunscreen ticks for {@code entity}. Returns 0 when the flag
     * is missing or already expired.
     */
    public static int getSunscreen(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(TAG_SUNSCREEN, Tag.TAG_INT)) return 0;
        return data.getInt(TAG_SUNSCREEN);
    }

    public static void setSunscreen(LivingEntity entity, int ticks) {
        // Negative durations are stored as 0.
        entity.getPersistentData().putInt(TAG_SUNSCREEN, Math.max(0, ticks));
    }

    public static boolean isSunscreen(LivingEntity entity) {
        return getSunscreen(entity) > 0;
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Run on the server only.
        if (entity.level().isClientSide) return;
        int ticks = getSunscreen(entity);
        if (ticks > 0) {
            // Counts down by one per living tick, so a 20-tick pulse lasts one second unless
            // renewed. At 0 the entry stays in the data and is not removed.
            setSunscreen(entity, ticks - 1);
        }
    }
}
