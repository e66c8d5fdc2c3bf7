package com.renvivel.goeticlegacy.testsupport;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/** Deaths as the lantern mixins see them: a kill by a player's hand. */
public final class LanternDeaths {
    private LanternDeaths() {
    }

    /** Kills the mob by the player's hand the way the lantern mixins see a death. */
    public static void kill(ServerPlayer player, LivingEntity victim) {
        DamageSource source = player.m_284548_().m_269111_().m_269075_(player);
        float before = victim.m_21223_();
        victim.m_21153_(0.0F);
        // As LanternSoulDeathCommitMixin after the setHealth in actuallyHurt.
        LanternSoulCaptureService.healthCommitted(victim, source, before);
        // As LanternSoulDeathDispatchMixin around the death event post in ForgeHooks.onLivingDeath.
        LivingDeathEvent death = new LivingDeathEvent(victim, source);
        LanternSoulCaptureService.DeathCycle cycle = LanternSoulCaptureService.beginNativeDeath(death);
        boolean canceled = MinecraftForge.EVENT_BUS.post(death);
        LanternSoulCaptureService.endNativeDeath(death, cycle, !canceled);
        victim.m_6667_(source);
        TestGame.tick(player.m_284548_(), 1);
    }
}
