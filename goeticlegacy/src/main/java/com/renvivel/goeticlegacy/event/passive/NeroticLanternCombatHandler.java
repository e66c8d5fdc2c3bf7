/*
 * Each combat effect first checks hasDarkLanternHandEffects: a dark alloy lantern must be in the
 * offhand, and its stored content must be EMPTY or SERVANT. The tick handler keeps one attack
 * damage modifier in step with config, and the hurt handler applies Wane to whatever the player
 * damages. The soul gain handler multiplies the gain only under the lantern condition. Separately,
 * when soul energy is above the high threshold, it diverts part of the gain into SoulBuffer tags
 * on soul phylacteries in the hotbar and offhand. Per-phylactery capacity comes from
 * NeroticLanternPassiveHandler.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.events.spell.ChangeSoulEnergyEvent;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;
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

/**
 * Handles combat-related effects of a dark alloy lantern in the player's offhand:
 * attack-damage bonus, Wane on hit and soul energy gain multiplication, plus
 * diverting gained soul energy into phylactery buffers.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NeroticLanternCombatHandler{
    /**
     * 100 ticks, which is five seconds at the standard 20 ticks per second.
     */
    private static final int OFFHAND_WANE_DURATION_TICKS = 100;

    /**
     * A fixed UUID lets each tick find, replace or remove the same modifier instead of stacking
     * new ones.
     */
    private static final UUID ATTACK_DAMAGE_UUID =
            UUID.fromString("f1e2d3c4-b5a6-7890-abcd-ef1234567890");

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;

        Player player = event.player;
        boolean inOffhand = hasDarkLanternHandEffects(player);

        AttributeInstance att = player.m_21051_(Attributes.f_22281_);
        if (att == null) return;

        double bonus = Config.read(Config.LANTERN_SOULS.offhandAttackDamageBonus);
        // A zero or negative configured bonus is treated like having no lantern, so any existing
        // modifier is removed.
        inOffhand &= (bonus > 0.0);
        AttributeModifier existing = att.m_22111_(ATTACK_DAMAGE_UUID);

        if (!inOffhand) {
            if (existing != null) att.m_22120_(ATTACK_DAMAGE_UUID);
        } else if (existing == null || existing.m_22218_() != bonus) {
            if (existing != null) att.m_22120_(ATTACK_DAMAGE_UUID);
            att.m_22118_(new AttributeModifier(
                    ATTACK_DAMAGE_UUID,
                    "nerotic_lantern_attack_damage",
                    bonus,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        // Only apply if the attacker is a player with the lantern in offhand
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        if (!hasDarkLanternHandEffects(player)) return;
        if (!Config.read(Config.LANTERN_SOULS.offhandWaneEnabled)) return;

        int duration = OFFHAND_WANE_DURATION_TICKS;

        // Applied on each hit whose source entity is the player, including indirect hits.
        // Amplifier 0, with the ambient and particle flags off.
        event.getEntity().m_7292_(new MobEffectInstance(
                GoetyEffects.WANE.get(),
                duration,
                0,
                false,
                false
        ));
    }

    @SubscribeEvent
    public static void onSoulEnergyGain(ChangeSoulEnergyEvent.Gain event) {
        Player player = event.getEntity();
        if (player == null) return;
        if (player.m_9236_().f_46443_) return;

        int gained = event.getSoulChange();
        // Losses and zero changes pass through untouched.
        if (gained <= 0) return;

        // Offhand lantern: multiply by offhand soul multiplier
        boolean inOffhand = hasDarkLanternHandEffects(player);
        if (inOffhand) {
            double multiplier = Config.read(Config.LANTERN_SOULS.offhandSoulMultiplier);
            // The cast truncates toward zero: a gain of 7 with a multiplier of 1.5 gives 10.
            gained = (int)(gained * multiplier);
        }

        // Buffer intercept
        List<ItemStack> bufferPhylacteries = new ArrayList<>();
        if (Config.read(Config.LANTERN_SOULS.passiveEnabled)) {
            // Scans hotbar slots 0 to 8 and then the offhand, so buffers fill in that order.
            for (int i = 0; i < 9; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!stack.m_41619_() && stack.m_150930_(ModItems.SOUL_PHYLACTERY.get())) {
                    bufferPhylacteries.add(stack);
                }
            }
            if (player.m_21206_().m_150930_(ModItems.SOUL_PHYLACTERY.get())) {
                bufferPhylacteries.add(player.m_21206_());
            }
        }

        if (!bufferPhylacteries.isEmpty()) {
            int currentSE = GoetySoulEnergyHelper.getSoulEnergy(player);
            int maxSE = GoetySoulEnergyHelper.getMaxSoulEnergy(player);

            // Guards the division; with a maximum of zero nothing is buffered.
            if (maxSE > 0) {
                double ratio = (double) currentSE / (double) maxSE;
                double highThreshold = Config.read(Config.LANTERN_SOULS.bufferThresholdHigh);
                int dynamicCap = NeroticLanternPassiveHandler.getBufferCapacity(player);

                // Buffering starts only above the threshold. At 900 of 1000 soul energy the ratio
                // is 0.9, so a high threshold of 0.8 diverts the gain.
                if (ratio > highThreshold) {
                    // Total remaining capacity across all phylacteries
                    int remainingCapacity = 0;
                    for (ItemStack phylactery : bufferPhylacteries) {
                        CompoundTag tag = phylactery.m_41784_();
                        int buf = tag.m_128451_("SoulBuffer");
                        // Capacity applies to each phylactery. Two phylacteries with a cap of 100
                        // holding 30 and 60 leave 110 free.
                        remainingCapacity += (dynamicCap - buf);
                    }

                    if (remainingCapacity > 0) {
                        // Only the part that fits is taken: a gain of 150 with 110 free stores 110
                        // and passes 40 on.
                        int toStore = Math.min(gained, remainingCapacity);
                        int remain = toStore;

                        // Fills phylacteries in scan order, each up to the shared cap, until the
                        // stored amount is used up.
                        for (ItemStack phylactery : bufferPhylacteries) {
                            if (remain <= 0) break;
                            CompoundTag tag = phylactery.m_41784_();
                            int buf = tag.m_128451_("SoulBuffer");
                            int free = dynamicCap - buf;
                            int give = Math.min(remain, free);
                            tag.m_128405_("SoulBuffer", buf + give);
                            remain -= give;
                        }

                        // Whatever couldn't be stored in buffers still goes to normal storage
                        gained = gained - toStore;
                    }
                }
            }
        }

        // Clamped at zero before the result goes back to Goety.
        event.setSoulChange(Math.max(gained, 0));
    }

    private static boolean isDarkAlloyLantern(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get());
    }

    /**
     * Needs the lantern in the offhand and its content, read at the current game time, to be EMPTY
     * or SERVANT. Any other content turns off the damage bonus, Wane and soul multiplier.
     */
    private static boolean hasDarkLanternHandEffects(Player player) {
        ItemStack stack = player.m_21206_();
        if (!isDarkAlloyLantern(stack)) return false;
        PhylacteryContentPolicy.Content content = PhylacteryContentPolicy.content(stack.m_41783_(), player.m_9236_().m_46467_());
        return content == PhylacteryContentPolicy.Content.EMPTY || content == PhylacteryContentPolicy.Content.SERVANT;
    }
}
