/*
 * At the end of each server-side player tick, adds soul energy once every 20 ticks through
 * GoetySoulEnergyHelper. The amount is a flat SOUL_REGEN value plus SOUL_REGEN_RATIO percent of
 * the player's maximum soul energy.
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
        if (event.phase != TickEvent.Phase.END) return; // 每一 Tick 的末尾处理
        
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        // 从属性中获取回复值
        double staticRegen = player.m_21133_(ModAttributes.SOUL_REGEN.get());
        double ratioRegen = player.m_21133_(ModAttributes.SOUL_REGEN_RATIO.get());

        // The attributes are read on every tick before the once-per-second check, and the method
        // returns early when both are zero or less.
        if (staticRegen <= 0.0 && ratioRegen <= 0.0) return;

        // 每秒（20 ticks）结算一次回复
        if (player.f_19797_ % 20 != 0) return;

        GoetySoulEnergyHelper.getSoulEnergy(player);
        int max = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
        
        int totalRegen = (int) staticRegen;
        
        if (ratioRegen > 0.0 && max > 0) {
            // Each part is truncated on its own. For example, max 200 and ratio 5 give 200 * 0.05
            // = 10; a flat value of 2.7 becomes 2, for a total of 12.
            int ratioPart = (int) ((double) max * (ratioRegen / 100.0));
            totalRegen += ratioPart;
        }

        if (totalRegen > 0) {
            GoetySoulEnergyHelper.addSoulEnergy(player, totalRegen);
        }
    }
}
