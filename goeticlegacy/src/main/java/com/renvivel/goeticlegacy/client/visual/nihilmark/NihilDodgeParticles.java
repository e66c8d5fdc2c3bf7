/*
 * Spawns a ring of NIHIL_DODGE_SQUARE particles around an entity, limited to 64 particles per
 * client tick across all bursts. The budget resets at the start of each client tick and when a
 * level whose m_5776_ is true unloads.
 */
package com.renvivel.goeticlegacy.client.visual.nihilmark;

import com.renvivel.goeticlegacy.registries.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilDodgeParticles {
    private static int remaining = 64;

    private NihilDodgeParticles() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            remaining = 64;
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            remaining = 64;
        }
    }

    /**
     * Skips entities outside the client's current level and those for which m_6084_ is false. Each
     * call takes up to 16 particles from the budget, so at most four full bursts fit in one tick
     * and later bursts get fewer or none.
     */
    public static void burst(LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != entity.m_9236_() || !entity.m_6084_()) return;

        int count = Math.min(16, remaining);
        remaining -= count;
        RandomSource random = entity.m_217043_();
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            // Particles start on a circle 0.45 to 0.70 times m_20205_() from the entity, at a
            // height between 0.15 and 0.15 + 0.85 * m_20206_() above its position. They move
            // outward at 0.045 to 0.135, with an upward push of 0.015 to 0.06.
            double radius = entity.m_20205_() * (0.45 + random.m_188500_() * 0.25);
            double speed = 0.045 + random.m_188500_() * 0.09;
            mc.f_91073_.m_7106_(ModParticles.NIHIL_DODGE_SQUARE.get(),
                    entity.m_20185_() + Math.cos(angle) * radius,
                    entity.m_20186_() + 0.15 + random.m_188500_() * entity.m_20206_() * 0.85,
                    entity.m_20189_() + Math.sin(angle) * radius,
                    Math.cos(angle) * speed, 0.015 + random.m_188500_() * 0.045, Math.sin(angle) * speed);
        }
    }
}
