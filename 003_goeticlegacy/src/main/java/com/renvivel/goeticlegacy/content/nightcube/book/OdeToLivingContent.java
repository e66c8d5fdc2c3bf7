/*
 * Shares beneficial effects both ways between a player and their Goety servants while the
 * ode_to_living item sits in the night cube's book slot. Each tick it takes the player's
 * beneficial effects once. For every servant it then copies those onto the servant, and the
 * servant's own effects onto the player, each copy at half amplifier rounded up and half duration.
 * Soul energy is charged once per tick, and only if at least one effect was actually added. The
 * singleton is handed to NightCubeContentHandler, which drives the matching, tick and tooltip
 * calls.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class OdeToLivingContent implements INightCubeContent {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Single shared instance; register() hands this exact object to the handler, and the class
     * keeps no per-player fields.
     */
    public static final OdeToLivingContent INSTANCE = new OdeToLivingContent();

    /**
     * Flat charge per tick that synced anything, whatever the number of effects or servants
     * involved.
     */
    private static final int SOUL_COST_PER_TICK = 5;
    private static final int SHARED_DURATION = 200;

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Matches by registry id rather than by item class; an item with no registry id gives null
        // and is rejected.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "ode_to_living"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        List<Summoned> servants = GoetyServantHelper.getServants(player);
        // No servants means nothing to share and no soul cost.
        if (servants.isEmpty()) {
            return;
        }

        // Taken once before the loop, so effects the player gains from one servant this tick are
        // not passed on to the next servant.
        List<MobEffectInstance> playerBeneficial = getBeneficialEffects(player.m_21220_());

        boolean anySynced = false;
        for (Summoned servant : servants) {
            // Read before the player's effects are pushed onto this servant, so copies just made
            // are not echoed straight back to the player at a further halved level.
            List<MobEffectInstance> servantBeneficial = getBeneficialEffects(servant.m_21220_());
            boolean playerToServant = syncEffects(playerBeneficial, servant);
            boolean servantToPlayer = syncEffects(servantBeneficial, player);

            if (playerToServant || servantToPlayer) {
                anySynced = true;
            }
        }

        if (anySynced) {
            // One charge per tick, no matter how many servants synced.
            consumeSoul(player, SOUL_COST_PER_TICK);
        }
    }

    /**
     * Keeps only effects whose category is beneficial, so harmful and neutral ones are never
     * shared; an empty input gives an empty list.
     */
    private List<MobEffectInstance> getBeneficialEffects(Collection<MobEffectInstance> effects) {
        List<MobEffectInstance> result = new ArrayList<>();
        for (MobEffectInstance effect : effects) {
            if (effect.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) {
                result.add(effect);
            }
        }
        return result;
    }

    /**
     * Copies each source effect onto the target at reduced strength and returns true if at least
     * one was added. Example: amplifier 3 with 300 ticks becomes amplifier 2 with 150 ticks,
     * amplifier 0 stays 0, and a 30-tick effect drops to the 20-tick floor.
     */
    private boolean syncEffects(List<MobEffectInstance> sources, LivingEntity target) {
        boolean synced = false;

        for (MobEffectInstance source : sources) {
            int originalAmp = source.m_19564_();
            // Half of the source amplifier, rounded up
            int sharedAmplifier = (originalAmp + 1) / 2;

            int originalDuration = source.m_19557_();
            int newDuration;
            // -1 marks an infinite effect and is kept as is
            if (originalDuration == -1) {
                newDuration = -1;
            } else {
                // The 20-tick floor keeps very short effects from producing a zero or near-zero
                // copy.
                newDuration = Math.max(20, originalDuration / 2);
            }

            MobEffect effect = source.m_19544_();
            MobEffectInstance existing = target.m_21124_(effect);
            // An existing effect at the shared level or higher is left untouched whatever its
            // remaining time, so a copy never replaces a stronger effect.
            if (existing != null && existing.m_19564_() >= sharedAmplifier) {
                continue;
            }

            // Added as an ambient effect with particles hidden.
            target.m_7292_(new MobEffectInstance(effect, newDuration, sharedAmplifier, true, false));
            synced = true;
        }

        return synced;
    }

    private void consumeSoul(Player player, int amount) {
        // Charges only when the full amount is available; otherwise nothing is taken, and the
        // effects already added this tick remain.
        if (GoetySoulEnergyHelper.hasSoulEnergy(player, amount)) {
            GoetySoulEnergyHelper.consumeSoulEnergy(player, amount);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // All lines go under the book section of the night cube tooltip.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("生灵颂词").m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD),
                Component.m_237113_("• 玩家与仆从将共享正面效果").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 共享效果等级向上取整减半").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 共享效果时长减半").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 持续时间10秒").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 每tick消耗少量灵魂能量").m_130940_(ChatFormatting.RED)
        );
    }
}
