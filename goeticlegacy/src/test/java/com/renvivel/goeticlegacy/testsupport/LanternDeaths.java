package com.renvivel.goeticlegacy.testsupport;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Deaths as the lantern mixins see them: mobs carrying the death-cycle state that
 * LanternSoulDeathCommitMixin adds to every LivingEntity, and a kill by a player's hand.
 */
public final class LanternDeaths {
    private LanternDeaths() {
    }

    /** A wither with the mixin's death state. */
    public static final class Wither extends WitherBoss implements LanternSoulCaptureService.NativeDeathState {
        private LanternSoulCaptureService.DeathCycle cycle;

        public Wither(Level level) {
            super(EntityType.f_20496_, level);
        }

        @Override
        public boolean goeticLegacy$nativeDeathStarted() {
            return f_20890_;
        }

        @Override
        @Nullable
        public LanternSoulCaptureService.DeathCycle goeticLegacy$lanternDeathCycle() {
            return cycle;
        }

        @Override
        public void goeticLegacy$lanternDeathCycle(@Nullable LanternSoulCaptureService.DeathCycle value) {
            cycle = value;
        }
    }

    /** An ordinary mob (a wither skeleton) with the mixin's death state. */
    public static final class Skeleton extends WitherSkeleton implements LanternSoulCaptureService.NativeDeathState {
        private LanternSoulCaptureService.DeathCycle cycle;

        public Skeleton(Level level) {
            super(EntityType.f_20497_, level);
        }

        @Override
        public boolean goeticLegacy$nativeDeathStarted() {
            return f_20890_;
        }

        @Override
        @Nullable
        public LanternSoulCaptureService.DeathCycle goeticLegacy$lanternDeathCycle() {
            return cycle;
        }

        @Override
        public void goeticLegacy$lanternDeathCycle(@Nullable LanternSoulCaptureService.DeathCycle value) {
            cycle = value;
        }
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
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, player.f_8924_));
    }
}
