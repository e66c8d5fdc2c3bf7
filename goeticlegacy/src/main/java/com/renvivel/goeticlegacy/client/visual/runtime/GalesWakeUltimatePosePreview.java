/*
 * Holds a debug preview of the ultimate's pose as a static state machine that moves from inactive
 * to CHARGE to DRAW. Client commands under gl_galeswake_ultimate drive it, and they are registered
 * only outside production. sample() turns the state into a stage and progress: stage 5 while
 * charging, then stage 6 running over 25 ticks, after which the preview stops itself. The tick
 * handler and logout stop it when the level, the player or the eligibility checks stop holding.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeUltimatePosePreview {
	public record Pose(int stage, float progress) {}
	/**
	 * Stage 6 progress is elapsed / 25, so 10 ticks gives 0.4, and the preview ends at 25.
	 */
	private static final double DRAW_TICKS = 25.0;
	private static ClientLevel level;
	private static UUID player;
	private static Phase phase;
	private static double drawStart;
	private static double chargeStart;

	/** Charge pose progress, reaching full after six ticks. */
	public static float chargeProgress(double elapsedTicks) {
		// Three ticks gives 0.5; negative elapsed time gives 0.
		return (float) Math.max(0.0, Math.min(1.0, elapsedTicks / 6.0));
	}
	private enum Phase { CHARGE, DRAW }
	private GalesWakeUltimatePosePreview() {}

	static void charge(ClientLevel ownerLevel, UUID owner) {
		// Overwrites any active preview, including one already in DRAW.
		level = ownerLevel; player = owner; phase = Phase.CHARGE;
		chargeStart = ownerLevel == null ? 0.0 : ownerLevel.m_46467_();
	}

	static boolean draw(double now) {
		// Refused unless charging, so draw cannot start twice or without a charge.
		if (phase != Phase.CHARGE) return false;
		drawStart = now; phase = Phase.DRAW; return true;
	}

	public static void stop() { level = null; player = null; phase = null; }

	public static Pose sample(ClientLevel currentLevel, UUID currentPlayer, double now) {
		if (phase == null) return null;
		// A different level or player ends the preview on the spot.
		if (level != currentLevel || !player.equals(currentPlayer)) { stop(); return null; }
		if (phase == Phase.CHARGE) return new Pose(5, chargeProgress(now - chargeStart));
		// Clamped so a now earlier than drawStart samples progress 0.
		double elapsed = Math.max(0.0, now - drawStart);
		if (elapsed >= DRAW_TICKS) { stop(); return null; }
		return new Pose(6, (float) (elapsed / DRAW_TICKS));
	}

	@SubscribeEvent
	public static void commands(RegisterClientCommandsEvent event) {
		if (FMLEnvironment.production) return;
		event.getDispatcher().register(Commands.m_82127_("gl_galeswake_ultimate")
			.then(Commands.m_82127_("charge").executes(context -> {
				Minecraft minecraft = Minecraft.m_91087_();
				if (!EffectDebugCommand.enabled() || minecraft.f_91073_ == null || minecraft.f_91074_ == null
						|| !GalesWakeCombat.eligible(minecraft.f_91074_) || GalesWakeClient.localAttack() != null) {
					context.getSource().m_81352_(Component.m_237113_("Ultimate pose preview unavailable"));
					return 0;
				}
				charge(minecraft.f_91073_, minecraft.f_91074_.m_20148_());
				context.getSource().m_288197_(() -> Component.m_237113_("Ultimate charge pose held"), false);
				return 1;
			}))
			.then(Commands.m_82127_("draw").executes(context -> {
				Minecraft minecraft = Minecraft.m_91087_();
				// Draw needs the same level and player that started the charge, with no local
				// attack running.
				if (!EffectDebugCommand.enabled() || minecraft.f_91073_ != level || minecraft.f_91074_ == null
						|| !minecraft.f_91074_.m_20148_().equals(player) || !GalesWakeCombat.eligible(minecraft.f_91074_)
						|| GalesWakeClient.localAttack() != null
						|| !draw(GalesWakeClient.now(0.0F))) {
					context.getSource().m_81352_(Component.m_237113_("Start the charge preview first"));
					return 0;
				}
				context.getSource().m_288197_(() -> Component.m_237113_("Ultimate draw pose started"), false);
				return 1;
			}))
			.then(Commands.m_82127_("off").executes(context -> {
				stop();
				context.getSource().m_288197_(() -> Component.m_237113_("Ultimate pose preview cleared"), false);
				return 1;
			})));
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Checks once per client tick, at END, and only while a preview is active.
		if (event.phase != TickEvent.Phase.END || phase == null) return;
		Minecraft minecraft = Minecraft.m_91087_();
		// Repeats the command checks, so the preview stops if debug effects turn off or an attack
		// begins.
		if (!EffectDebugCommand.enabled() || minecraft.f_91073_ != level || minecraft.f_91074_ == null
				|| !minecraft.f_91074_.m_20148_().equals(player) || !GalesWakeCombat.eligible(minecraft.f_91074_)
				|| GalesWakeClient.localAttack() != null) stop();
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { stop(); }
}
