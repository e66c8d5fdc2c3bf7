package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Restores soul energy every second while a player's soul energy system is active.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class SoulRegenHandler {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;

        // Server-side only
        if (player.m_9236_().f_46443_) return;

        // Check if SE system is active
        if (!GoetySoulEnergyHelper.isSEActive(player)) return;

        // A flat amount and a fraction of maximum energy are added together.
        double soulRegen = player.m_21133_(ModAttributes.SOUL_REGEN.get());
        double soulRegenRatio = player.m_21133_(ModAttributes.SOUL_REGEN_RATIO.get());

        // 0 means no regeneration
        if (soulRegen <= 0 && soulRegenRatio <= 0) return;

        // Apply every second (20 ticks)
        if (player.f_19797_ % 20 != 0) return;

        // Read current soul energy
        GoetySoulEnergyHelper.getSoulEnergy(player);

        // Get maximum soul energy
        int maxEnergy = GoetySoulEnergyHelper.getMaxSoulEnergy(player);

        // Calculate total regeneration amount
        int regenAmount = (int) soulRegen;

        // Add ratio-based regeneration if enabled
        if (soulRegenRatio > 0 && maxEnergy > 0) {
            // Truncated to whole energy. Example: max 500, ratio 0.03 gives 15; added to flat 2,
            // 17 per second.
            int ratioRegen = (int) (maxEnergy * soulRegenRatio);
            regenAmount += ratioRegen;
        }

        // Apply regeneration
        if (regenAmount > 0) GoetySoulEnergyHelper.addSoulEnergy(player, regenAmount);
    }
}
