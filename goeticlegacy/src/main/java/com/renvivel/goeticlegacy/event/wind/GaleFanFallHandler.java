package com.renvivel.goeticlegacy.event.wind;

import com.renvivel.goeticlegacy.common.item.wind.GaleMaceItem;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The protection tag is set elsewhere; here it is cleared on landing or swimming, or consumed by a
 * mace fall.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GaleFanFallHandler {
    
    private static final String TAG = "GoeticLegacyGaleFanFallProtected";
    private static final float MACE_FALL_DAMAGE_SCALE = 0.5f;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick after movement so the landing state is current.
        if (event.phase != TickEvent.Phase.END) return;
        
        Player player = event.player;
        if (!player.getPersistentData().m_128471_(TAG)) return;
        
        // Remove tag once the player is on the ground or swimming
        if (player.m_20096_() || player.m_6069_()) {
            player.getPersistentData().m_128473_(TAG);
            return;
        }
        
        // Keep fall distance at 0 while protected, unless holding a Gale Mace
        if (!(player.m_21205_().m_41720_() instanceof GaleMaceItem) && 
            !(player.m_21206_().m_41720_() instanceof GaleMaceItem)) {
            // Resetting fall distance each airborne tick cancels fall damage. Holding a mace skips
            // this so fall distance builds up for the mace.
            player.m_183634_();
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Without a mace the fall distance is already zero, so nothing is done here.
        if (!player.getPersistentData().m_128471_(TAG)) return;

        // Check if holding Gale Mace
        boolean isMace = player.m_21205_().m_41720_() instanceof GaleMaceItem || 
                         player.m_21206_().m_41720_() instanceof GaleMaceItem;

        // With a mace, damage is halved, e.g. 8 becomes 4, and the protection ends after that one
        // fall.
        if (isMace) {
            // Reduce damage instead of cancel
            event.setDamageMultiplier(event.getDamageMultiplier() * MACE_FALL_DAMAGE_SCALE);
            // Consume the tag after this fall
            player.getPersistentData().m_128473_(TAG);
        }
    }
}
