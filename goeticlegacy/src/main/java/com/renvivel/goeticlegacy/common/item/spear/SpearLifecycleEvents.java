/*
 * Routes Forge events to SpearCombat and SpearEnhancements, with every handler except logout and
 * stop guarded by the level flag f_46443_ being false. A stopped item use, or an end-of-tick
 * check, ends a spear charge. Death, leaving a level and logout make SpearCombat forget the
 * entity, and server stop clears it. Each end-of-tick player update also refreshes the wind speed
 * modifier.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class SpearLifecycleEvents {
	private SpearLifecycleEvents() {}

	@SubscribeEvent
	public static void onUseStopped(LivingEntityUseItemEvent.Stop event) {
		if (!event.getEntity().m_9236_().f_46443_) SpearCombat.endCharge(event.getEntity());
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (!event.getEntity().m_9236_().f_46443_) SpearCombat.forget(event.getEntity());
	}

	@SubscribeEvent
	public static void onLeaveLevel(EntityLeaveLevelEvent event) {
		if (event.getEntity() instanceof LivingEntity living && !living.m_9236_().f_46443_) {
			SpearCombat.forget(living);
		}
	}

	@SubscribeEvent
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_) {
			// Recomputed at every end of tick on this side, so the modifier drops to none once no
			// wind charge is active.
			SpearEnhancements.updateWindSpeed(event.player);
		}
		if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_ &&
				(!event.player.m_6117_() || !(event.player.m_21211_().m_41720_() instanceof SpearItem))) {
			SpearCombat.endCharge(event.player);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Unlike the other entity handlers, this one has no side check.
		SpearCombat.forget(event.getEntity());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) { SpearCombat.clear(); }
}
