/*
 * Ties three effects to a dark alloy lantern held in the offhand: a 25% total attack damage
 * multiplier kept in sync each server tick, a five-second Wane effect on whatever the holder
 * damages, and a config multiplier on soul energy the holder gains. When the lantern passive is
 * on, gains that arrive while soul energy is above the high threshold are diverted into
 * "SoulBuffer" tags on the dark alloy lanterns in the hotbar and offhand. Each lantern is capped
 * by NeroticLanternPassiveHandler.getBufferCapacity, and that handler's tick releases the buffer
 * when soul energy runs low.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.events.spell.ChangeSoulEnergyEvent;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.config.ItemConfig;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NeroticLanternCombatHandler {
    /**
     * A fixed UUID lets each tick find and replace only this handler's modifier.
     */
    private static final UUID ATTACK_DAMAGE_UUID = UUID.fromString("f1e2d3c4-b5a6-7890-abcd-ef1234567890");

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;
        Player player = event.player;
        boolean inOffhand = isDarkAlloyLantern(player.m_21206_());

        AttributeInstance att = player.m_21051_(Attributes.f_22281_);
        if (att == null) return;

        // Setting inOffhand to false reuses the removal branch below, so turning the option off
        // also strips a modifier added earlier.
        if (!Config.NEROTIC_LANTERN.enableAttackDamage.get()) {
            // disabled in config — don't apply bonus
            inOffhand = false;
        }

        // With MULTIPLY_TOTAL, 0.25 scales the final damage by 1.25; for example, 8 becomes 10.
        double bonus = 0.25;

        AttributeModifier existing = att.m_22111_(ATTACK_DAMAGE_UUID);
        if (!inOffhand) {
            if (existing != null) att.m_22120_(ATTACK_DAMAGE_UUID);
        } else {
            // The modifier is re-added only when it is missing or its amount differs, so a steady
            // state does no work on each tick.
            if (existing == null || existing.m_22218_() != bonus) {
                if (existing != null) att.m_22120_(ATTACK_DAMAGE_UUID);
                att.m_22118_(new AttributeModifier(ATTACK_DAMAGE_UUID, "nerotic_lantern_attack_damage",
                    bonus, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getSource().m_7639_() instanceof Player player) {
            if (isDarkAlloyLantern(player.m_21206_()) && Config.NEROTIC_LANTERN.enableWane.get()) {
                int duration = 100; // 5 seconds
                // Amplifier 0 is level I. The two false flags make the effect non-ambient and hide
                // its particles.
                event.getEntity().m_7292_(new MobEffectInstance(GoetyEffects.WANE.get(), duration, 0, false, false));
            }
        }
    }

    @SubscribeEvent
    public static void onSoulEnergyGain(ChangeSoulEnergyEvent.Gain event) {
        Player player = event.getEntity();
        if (player == null) return;
        if (player.m_9236_().f_46443_) return;

        int gained = event.getSoulChange();
        // Losses and zero changes leave the event untouched.
        if (gained <= 0) return;

        boolean inOffhand = isDarkAlloyLantern(player.m_21206_());

        ItemConfig.NeroticLantern cfg = Config.NEROTIC_LANTERN;

        if (inOffhand) {
            double multiplier = cfg.soulMultiplier.get();
            // The cast truncates toward zero. A gain of 3 with multiplier 1.5 becomes 4, and with
            // a multiplier below 1 a gain of 1 can become 0.
            gained = (int) ((double) gained * multiplier);
        }

        // The list holds the inventory's own stacks, so writing to their tags changes the lanterns
        // the player holds.
        List<ItemStack> bufferLanterns = new ArrayList<>();
        if (cfg.enablePassive.get()) {
            // Find all dark alloy lanterns in hotbar
            for (int i = 0; i < 9; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!stack.m_41619_() && stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get())) bufferLanterns.add(stack);
            }

            // Add offhand
            if (inOffhand) bufferLanterns.add(player.m_21206_());
        }

        // Divert gained soul energy into the lantern buffers while the player is above the high threshold
        if (!bufferLanterns.isEmpty()) {
            int currentSE = GoetySoulEnergyHelper.getSoulEnergy(player);
            int maxSE = GoetySoulEnergyHelper.getMaxSoulEnergy(player);

            if (maxSE > 0) {
                // The ratio uses soul energy from before this gain is applied.
                double ratio = (double) currentSE / maxSE;
                double highThreshold = cfg.bufferThresholdHigh.get();
                int dynamicCap = NeroticLanternPassiveHandler.getBufferCapacity(player);

                if (ratio > highThreshold) {
                    // Calculate total remaining capacity across ALL lanterns
                    int remainingCapacity = 0;
                    for (ItemStack lantern : bufferLanterns) {
                        CompoundTag tag = lantern.m_41784_();
                        int buf = tag.m_128451_(NeroticLanternPassiveHandler.TAG_SOUL_BUFFER);
                        // A lantern already over the current cap, for example after max soul
                        // energy shrank, adds a negative amount and lowers the total.
                        remainingCapacity += (dynamicCap - buf);
                    }

                    if (remainingCapacity > 0) {
                        // Distribute incoming SE among all lanterns
                        // Fill up to remaining capacity, store what we can, give rest
                        int toStore = Math.min(gained, remainingCapacity);
                        int remain = toStore;

                        for (ItemStack lantern : bufferLanterns) {
                            // Lanterns fill in list order. With a cap of 100, buffers of 90 and
                            // 20, and a gain of 30: the first takes 10, the second takes 20, and
                            // the player gets 0. A gain of 100 would store 90 and pass 10 on.
                            if (remain <= 0) break;
                            CompoundTag tag = lantern.m_41784_();
                            int buf = tag.m_128451_(NeroticLanternPassiveHandler.TAG_SOUL_BUFFER);
                            int free = dynamicCap - buf;
                            int give = Math.min(remain, free);
                            tag.m_128405_(NeroticLanternPassiveHandler.TAG_SOUL_BUFFER, buf + give);
                            remain -= give;
                        }

                        // Deduct stored amount from gained, pass rest to player
                        gained -= toStore;
                    }
                }
            }
        }

        // Update event with remaining gained value
        event.setSoulChange(Math.max(gained, 0));
    }

    private static boolean isDarkAlloyLantern(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get());
    }

    private static boolean isAnyLantern(ItemStack stack) {
        return !stack.m_41619_() && (stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get()) || stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get()));
    }
}
