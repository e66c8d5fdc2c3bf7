/*
 * Grants combat and soul-energy effects while a dark alloy lantern sits in the offhand and its
 * content, as judged by PhylacteryContentPolicy, is EMPTY or SERVANT. Each server player tick adds
 * or removes a 25% MULTIPLY_TOTAL attack-damage modifier. Each hit by such a player gives the
 * target Wane for 100 ticks, and each Goety soul-energy gain is scaled by the configured
 * multiplier. Gains that arrive while energy is above the high threshold are then partly diverted
 * into the SoulBuffer tag of soul phylacteries in the hotbar or offhand. The capacity and tag key
 * come from NeroticLanternPassiveHandler, which drains those buffers back later.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.events.spell.ChangeSoulEnergyEvent;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;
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
     * A fixed id lets each tick find, compare and remove this handler's own modifier.
     */
    private static final UUID ATTACK_DAMAGE_UUID = UUID.fromString("f1e2d3c4-b5a6-7890-abcd-ef1234567890");

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;
        Player player = event.player;
        // Checks the offhand only; a lantern in a hotbar slot does not count here.
        boolean inOffhand = hasDarkLanternHandEffects(player);

        AttributeInstance att = player.m_21051_(Attributes.f_22281_);
        if (att == null) return; // skip modifying logic if attribute instance missing

        // Config gate: if disabled, force inOffhand false so modifier gets removed
        if (!Config.NEROTIC_LANTERN.enableAttackDamage.get()) {
            inOffhand = false;
        }
        // MULTIPLY_TOTAL with 0.25 scales the final value by 1.25, so 8 attack damage becomes 10.
        final double bonus = 0.25; // +25%
        AttributeModifier existing = att.m_22111_(ATTACK_DAMAGE_UUID);
        if (!inOffhand) {
            // Remove if no longer needed
            if (existing != null) {
                att.m_22120_(ATTACK_DAMAGE_UUID);
            }
        } else if (existing == null || existing.m_22218_() != bonus) {
            // Replace if missing or amount changed
            if (existing != null) {
                att.m_22120_(ATTACK_DAMAGE_UUID);
            }
            // Added only when missing or different, so the modifier is not re-added on every tick.
            att.m_22118_(new AttributeModifier(ATTACK_DAMAGE_UUID, "nerotic_lantern_attack_damage", bonus, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }


    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Only hits credited to a player count; Wane goes on the entity being hurt, at amplifier
        // 0, not ambient and without visible particles.
        if (event.getSource().m_7639_() instanceof Player player) {
            if (hasDarkLanternHandEffects(player)) {
                if (Config.NEROTIC_LANTERN.enableWane.get()) {
                    // 5 seconds = 100 ticks
                    int duration = 100;
                    event.getEntity().m_7292_(new MobEffectInstance(GoetyEffects.WANE.get(), duration, 0, false, false));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onSoulEnergyGain(ChangeSoulEnergyEvent.Gain event) {
        Player player = event.getEntity();
        if (player == null) return;
        if (player.m_9236_().f_46443_) return;
        // Losses and zero changes pass through unchanged.
        int gained = event.getSoulChange();
        if (gained <= 0) return;
        boolean inOffhand = hasDarkLanternHandEffects(player);
        ItemConfig.NeroticLantern cfg = Config.NEROTIC_LANTERN;

        // Calculate multiplier value; we'll apply bonus then check thresholds for storage.
        if (inOffhand) {
            double multiplier = cfg.soulMultiplier.get();
            // Truncated toward zero: a gain of 3 with multiplier 1.5 becomes 4.
            gained = (int)(gained * multiplier);
        }

        // Buffering logic: if SE is above the high threshold, push overflowing soul energy into Soul Phylacteries (hotbar & offhand) up to cap
        List<ItemStack> bufferPhylacteries = new ArrayList<>();
        // Buffering follows the passive switch, not the lantern, so phylacteries collect overflow
        // even when no lantern is held.
        if (cfg.enablePassive.get()) {
            // Slots 0 to 8 are the hotbar.
            for (int i = 0; i < 9; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!stack.m_41619_() && stack.m_150930_(ModItems.SOUL_PHYLACTERY.get())) {
                    bufferPhylacteries.add(stack);
                }
            }
            // The offhand phylactery is added last, so it fills after the hotbar ones.
            if (player.m_21206_().m_150930_(ModItems.SOUL_PHYLACTERY.get())) {
                bufferPhylacteries.add(player.m_21206_());
            }
        }
        if (!bufferPhylacteries.isEmpty()) {
            int currentSE = GoetySoulEnergyHelper.getSoulEnergy(player);
            int maxSE = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
            // Guards the division; with no maximum energy nothing is buffered.
            if (maxSE > 0) {
                double ratio = (double) currentSE / (double) maxSE;
                double highThreshold = cfg.bufferThresholdHigh.get();
                int dynamicCap = NeroticLanternPassiveHandler.getBufferCapacity(player); // unified capacity helper
                // Strictly above and measured before this gain applies: with max 1000 and
                // threshold 0.8, buffering starts from a current energy of 801.
                if (ratio > highThreshold) {
                    int remainingCapacity = 0;
                    for (ItemStack phylactery : bufferPhylacteries) {
                        // The free space of each phylactery is the cap minus its current
                        // SoulBuffer value, and a missing key reads as 0.
                        CompoundTag tag = phylactery.m_41784_();
                        int buf = tag.m_128451_(NeroticLanternPassiveHandler.TAG_SOUL_BUFFER);
                        remainingCapacity += (dynamicCap - buf);
                    }
                    if (remainingCapacity > 0) {
                        // Example: cap 200 and buffers of 150 and 0 give 250 free; a gain of 300
                        // stores 250 and the remaining 50 reaches the player.
                        int toStore = Math.min(gained, remainingCapacity);
                        int remain = toStore;
                        // Fills phylacteries in scan order, each up to the cap, until the stored
                        // amount is placed.
                        for (ItemStack phylactery : bufferPhylacteries) {
                            if (remain <= 0) break;
                            CompoundTag tag = phylactery.m_41784_();
                            int buf = tag.m_128451_(NeroticLanternPassiveHandler.TAG_SOUL_BUFFER);
                            int free = dynamicCap - buf;
                            int give = Math.min(remain, free);
                            tag.m_128405_(NeroticLanternPassiveHandler.TAG_SOUL_BUFFER, buf + give);
                            remain -= give;
                        }
                        gained -= toStore; // reduce immediate SE gain
                    }
                }
            }
        }
        // Clamped so the event never reports a negative change.
        event.setSoulChange(Math.max(gained, 0));
    }

    private static boolean isDarkAlloyLantern(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get());
    }

    private static boolean hasDarkLanternHandEffects(Player player) {
        ItemStack stack = player.m_21206_();
        if (!isDarkAlloyLantern(stack)) return false;
        // Content is judged from the lantern's tag together with the current game time.
        PhylacteryContentPolicy.Content content = PhylacteryContentPolicy.content(stack.m_41783_(), player.m_9236_().m_46467_());
        return content == PhylacteryContentPolicy.Content.EMPTY || content == PhylacteryContentPolicy.Content.SERVANT;
    }
}
