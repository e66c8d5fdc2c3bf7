/*
 * Spawns a ring of square particles around a living entity. All bursts share a budget of 64
 * particles, refilled at the start of each client tick and when the client level unloads.
 */
package com.renvivel.goeticlegacy.client.visual.voidmark;

import com.renvivel.goeticlegacy.registries.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Square particle burst around an entity when it dodges, drawn from a per-tick budget.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidDodgeParticles {
	private static int remaining = 64;

	private VoidDodgeParticles() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase == TickEvent.Phase.START) remaining = 64;
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel().m_5776_()) remaining = 64;
	}

	/** One-shot burst of up to 16 particles, taken from this tick's remaining budget. */
	public static void burst(LivingEntity entity) {
		Minecraft mc = Minecraft.m_91087_();
		// Skips entities outside the level the client shows, and entities failing m_6084_.
		if (mc.f_91073_ != entity.m_9236_() || !entity.m_6084_()) return;
		// Each burst takes up to 16 particles, so four bursts use up a tick's budget and any later
		// burst in that tick spawns nothing.
		int count = Math.min(16, remaining);
		remaining -= count;
		RandomSource random = entity.m_217043_();
		for (int i = 0; i < count; i++) {
			double angle = random.m_188500_() * Math.PI * 2.0D;
			// Each particle starts 0.45 to 0.70 widths from the centre and moves outward along its
			// angle, slightly upward.
			double radius = entity.m_20205_() * (0.45D + random.m_188500_() * 0.25D);
			double speed = 0.045D + random.m_188500_() * 0.090D;
			mc.f_91073_.m_7106_(
				ModParticles.VOID_DODGE_SQUARE.get(),
				entity.m_20185_() + Math.cos(angle) * radius,
				entity.m_20186_() + 0.15D + random.m_188500_() * entity.m_20206_() * 0.85D,
				entity.m_20189_() + Math.sin(angle) * radius,
				Math.cos(angle) * speed,
				0.015D + random.m_188500_() * 0.045D,
				Math.sin(angle) * speed
			);
		}
	}
}
