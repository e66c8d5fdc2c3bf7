/*
 * Once a second, on the server, adds soul energy to players whose SOUL_REGEN or SOUL_REGEN_RATIO
 * attribute is positive.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class SoulRegenHandler {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both START and END phases, so this keeps one run per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;
        if (player.m_9236_().f_46443_) {
            return;
        }

        double flatRegen = player.m_21133_(ModAttributes.SOUL_REGEN.get());
        double ratioRegen = player.m_21133_(ModAttributes.SOUL_REGEN_RATIO.get());

        if (flatRegen <= 0 && ratioRegen <= 0) {
            return;
        }

        // At one run per 20 ticks, this is once a second at the normal 20 ticks per second.
        if (player.f_19797_ % 20 != 0) return;

        GoetySoulEnergyHelper.getSoulEnergy(player);
        int maxSouls = GoetySoulEnergyHelper.getMaxSoulEnergy(player);

        // The flat value is truncated, so 2.7 gives 2.
        int regenAmount = (int) flatRegen;
        
        if (ratioRegen > 0 && maxSouls > 0) {
            // The ratio is a percentage of the maximum: max 500 with ratio 3 gives 15, plus flat 2
            // gives 17.
            int ratioRegenAmount = (int) (maxSouls * (ratioRegen / 100.0));
            regenAmount += ratioRegenAmount;
        }

        if (regenAmount > 0) {
            GoetySoulEnergyHelper.addSoulEnergy(player, regenAmount);
        }
    }
}
