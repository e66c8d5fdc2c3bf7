package com.renvivel.goeticlegacy.network.lantern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulKind;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** The lantern settings' capture filter: the server keeps the choice, echoes it, and ordinary souls stay out. */
class PacketLanternCaptureFilterTest {
    /** A wither skeleton carrying the death state that the lantern mixins add to every living entity. */
    private static final class Skeleton extends WitherSkeleton implements LanternSoulCaptureService.NativeDeathState {
        private LanternSoulCaptureService.DeathCycle cycle;

        Skeleton(Level level) {
            super(EntityType.f_20497_, level);
        }

        @Override
        public boolean goeticLegacy$nativeDeathStarted() {
            return f_20890_;
        }

        @Override
        public LanternSoulCaptureService.DeathCycle goeticLegacy$lanternDeathCycle() {
            return cycle;
        }

        @Override
        public void goeticLegacy$lanternDeathCycle(LanternSoulCaptureService.DeathCycle value) {
            cycle = value;
        }
    }

    /** Kills the mob by the player's hand the way the lantern mixins see a death. */
    private static void kill(ServerPlayer player, LivingEntity victim) {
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

    private static LanternSoulKind soulAfterKillingASkeleton(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        ItemStack lantern = new ItemStack(ModItems.DARK_ALLOY_LANTERN.get());
        player.m_21008_(InteractionHand.MAIN_HAND, lantern);
        LivingEntity skeleton = new Skeleton(level);
        level.m_7967_(skeleton);
        kill(player, skeleton);
        return LanternSoulData.read(lantern.m_41783_(), level.m_46467_()).orElse(null);
    }

    @Test
    void blockingOrdinarySoulsIsKeptEchoedAndKeepsOrdinarySoulsOut() {
        ServerPlayer player = NightCubeServer.join(NightCubeServer.start(), "Collector");
        SimpleChannel.setLoopbackSender(() -> player);
        assertEquals(LanternSoulKind.GENERIC, soulAfterKillingASkeleton(player));

        ModNetwork.INSTANCE.sendToServer(new PacketLanternCaptureFilter(true));
        assertTrue(TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncLanternCaptureFilter.class).blockOrdinary());
        assertEquals(null, soulAfterKillingASkeleton(player));

        ModNetwork.INSTANCE.sendToServer(new PacketLanternCaptureFilter(false));
        assertFalse(TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncLanternCaptureFilter.class).blockOrdinary());
    }
}
