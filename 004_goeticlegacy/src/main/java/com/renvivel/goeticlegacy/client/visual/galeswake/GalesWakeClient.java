/*
 * Keeps each player's Gale's Wake attack playback on the client. It turns presses and releases of
 * two key mappings into input packets with a rising sequence number, and it predicts the local
 * player's attack at once. It then reconciles that prediction with server state packets through
 * receive. Every end-of-tick client tick advances playback, sends heartbeats while a hold lasts
 * and prunes players who have left the level. Ticks, render ticks and received packets all rebuild
 * the pose state and animation snapshots through updatePoses. All static state is reset when the
 * level or local player object changes, and on logout.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakePerformanceProbe;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakePoseState;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeUltimatePosePreview;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeWeaponSocket;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackProfile;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackState;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeState;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeClient {
	/**
	 * Entries are created lazily by local() and receive(), and are dropped in tick once the level
	 * no longer resolves that UUID.
	 */
	private static final Map<UUID, GalesWakePlayback> PLAYERS = new HashMap<>();
	/**
	 * Holds the level and player objects seen last. ensureWorld compares them by reference, so any
	 * new object wipes all state.
	 */
	private static Object level;
	private static Object localPlayer;
	/**
	 * Only one of held and remoteHeld can become true, because input rejects a press while either
	 * is set.
	 */
	private static boolean held;
	private static boolean remoteHeld;
	private static boolean debug;
	/**
	 * Pre-incremented in send, so the first packet carries 1. Only logout resets it, so numbers
	 * keep rising across world changes.
	 */
	private static int sequence;
	/**
	 * Game time of the last press or heartbeat packet.
	 */
	private static long heartbeat;
	/**
	 * Bumped on every clear() and passed into each animation sample.
	 */
	private static long animationSession;

	private GalesWakeClient() {
	}

	/**
	 * True only with a level and player present, mc.f_91080_ and mc.m_91265_() both null,
	 * mc.m_91302_() true, mc.m_91104_() false, and the player eligible for Gale's Wake.
	 */
	private static boolean ready() {
		var mc = Minecraft.m_91087_();
		return mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null && mc.m_91265_() == null
				&& mc.m_91302_() && !mc.m_91104_()
				&& GalesWakeCombat.eligible(mc.f_91074_);
	}

	/**
	 * Must run before touching PLAYERS or the hold flags, so that state from an old world is never
	 * reused.
	 */
	private static void ensureWorld() {
		var mc = Minecraft.m_91087_();
		if (level != mc.f_91073_ || localPlayer != mc.f_91074_) {
			clear();
			level = mc.f_91073_;
			localPlayer = mc.f_91074_;
		}
	}

	private static GalesWakePlayback local() {
		var player = Minecraft.m_91087_().f_91074_;
		// computeIfAbsent guarantees a playback for the local player whenever that player exists.
		return player == null ? null : PLAYERS.computeIfAbsent(player.m_20148_(), id -> new GalesWakePlayback());
	}

	public static GalesWakeAttackState.Attack localAttack() {
		var p = local();
		return p == null ? null : p.attack();
	}

	public static GalesWakeAttackState.Attack attack(UUID player) {
		var p = PLAYERS.get(player);
		return p == null ? null : p.attack();
	}

	/**
	 * Returns 0 without a level; otherwise it maps game time plus the partial tick onto the
	 * animation clock.
	 */
	public static double now(float partial) {
		var mc = Minecraft.m_91087_();
		return mc.f_91073_ == null ? 0 : GalesWakeAnimationClock.at(mc.f_91073_.m_46467_(), partial);
	}

	private static void send(PacketGalesWakeInput.Action action) {
		ModNetwork.INSTANCE.sendToServer(new PacketGalesWakeInput(++sequence, action));
	}

	/**
	 * Unlike a release, this sends CANCEL even when nothing was held.
	 */
	public static void cancelForUltimate() {
		ensureWorld();
		held = false;
		remoteHeld = false;
		send(PacketGalesWakeInput.Action.CANCEL);
		var playback = local();
		if (playback != null) playback.cancel();
	}

	private static void input(int action, boolean remote) {
		ensureWorld();
		// A release sends RELEASE only if the same kind was held. For example, releasing the
		// remote button during a normal hold does nothing.
		if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) {
			if (remote ? remoteHeld : held) {
				if (remote) remoteHeld = false; else held = false;
				send(PacketGalesWakeInput.Action.RELEASE);
			}
			return;
		}
		// A press is also refused when an attack is running whose stage is of the other kind, so
		// the chain cannot switch kinds mid-attack.
		if (action != org.lwjgl.glfw.GLFW.GLFW_PRESS || !ready() || GalesWakeUltimateClient.locksAttacks() || held || remoteHeld
				|| localAttack() != null && GalesWakeAttackProfile.remote(localAttack().stage()) != remote) return;
		if (remote) remoteHeld = true; else held = true;
		// Sets the start of the hold so that the first heartbeat comes 10 game ticks later.
		heartbeat = Minecraft.m_91087_().f_91073_.m_46467_();
		send(remote ? PacketGalesWakeInput.Action.REMOTE_PRESS : PacketGalesWakeInput.Action.PRESS);
		// Predicting after send stores the sequence just sent as the request. local() is non-null
		// here because ready() required a player.
		local().predict(now(0), Minecraft.m_91087_().f_91074_.m_21133_(Attributes.f_22283_), sequence, remote);
		updatePoses(0);
	}

	@SubscribeEvent
	public static void mouse(InputEvent.MouseButton.Post event) {
		// The ultimate handler gets the input first, and a consumed input never reaches the normal
		// path.
		if (GalesWakeUltimateClient.route(InputConstants.Type.MOUSE.m_84895_(event.getButton()), event.getAction())) return;
		var options = Minecraft.m_91087_().f_91066_;
		if (options.f_92096_.m_90830_(event.getButton())) input(event.getAction(), false);
		else if (options.f_92095_.m_90830_(event.getButton())) input(event.getAction(), true);
	}

	@SubscribeEvent
	public static void key(InputEvent.Key event) {
		if (GalesWakeUltimateClient.route(InputConstants.m_84827_(event.getKey(), event.getScanCode()), event.getAction())) return;
		var options = Minecraft.m_91087_().f_91066_;
		if (options.f_92096_.m_90832_(event.getKey(), event.getScanCode())) input(event.getAction(), false);
		else if (options.f_92095_.m_90832_(event.getKey(), event.getScanCode()))
			input(event.getAction(), true);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		ensureWorld();
		var mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91073_ == null) return;
		// While not ready, the first tick with anything active sends one CANCEL. Later ticks find
		// nothing active and send nothing.
		if (!ready()) {
			if (held || remoteHeld || localAttack() != null) {
				held = false;
				remoteHeld = false;
				send(PacketGalesWakeInput.Action.CANCEL);
				local().cancel();
			}
		} else {
			// Ends a hold whose mapping is no longer down, even if no release event arrived.
			if (held && !mc.f_91066_.f_92096_.m_90857_()) input(org.lwjgl.glfw.GLFW.GLFW_RELEASE, false);
			if (remoteHeld && !mc.f_91066_.f_92095_.m_90857_()) input(org.lwjgl.glfw.GLFW.GLFW_RELEASE, true);
			// Sends heartbeats at least 10 game ticks apart. For example, a press at tick 100
			// heartbeats at 110, 120 and so on.
			if ((held || remoteHeld) && mc.f_91073_.m_46467_() - heartbeat >= 10) {
				heartbeat = mc.f_91073_.m_46467_();
				send(PacketGalesWakeInput.Action.HEARTBEAT);
			}
			local().tick(now(0), held || remoteHeld, mc.f_91074_.m_21133_(Attributes.f_22283_), sequence);
		}
		// Other players tick with held false and speed 0, so they never predict and only let
		// attacks expire.
		if (!mc.m_91104_())
			for (var entry : PLAYERS.entrySet())
				if (!entry.getKey().equals(mc.f_91074_.m_20148_())) entry.getValue().tick(now(0), false, 0, 0);
		PLAYERS.keySet().removeIf(id -> mc.f_91073_.m_46003_(id) == null);
		GalesWakeWeaponSocket.retainPlayers(mc.f_91073_.m_6907_().stream().map(p -> p.m_20148_()).collect(Collectors.toSet()));
		updatePoses(0);
	}

	public static void receive(PacketGalesWakeState packet) {
		ensureWorld();
		var mc = Minecraft.m_91087_();
		// Ignores packets whose dimension differs from the current level's.
		if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())) return;
		boolean self = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(packet.player());
		var playback = PLAYERS.computeIfAbsent(packet.player(), id -> new GalesWakePlayback());
		long previous = playback.attack() == null ? -1 : playback.attack().serial();
		// A server "not held" clears the holds only if it answers the latest input sent. A reply
		// to an older sequence leaves the current hold alone.
		if (self && !packet.held() && packet.inputSequence() >= sequence) held = remoteHeld = false;
		var before = playback.attack();
		// Progress is captured before receive so the correction probe can compare old and new
		// progress on the same attack serial.
		double beforeProgress = before == null ? 0 : before.progress(now(0));
		playback.receive(packet, now(0), self, held || remoteHeld);
		var after = playback.attack();
		if (self && before != null && after != null && before.serial() == after.serial())
			GalesWakePerformanceProbe.correction(beforeProgress, after.progress(now(0)));
		// Clears the weapon socket whenever the attack ends or changes serial.
		if (playback.attack() == null || playback.attack().serial() != previous)
			GalesWakeWeaponSocket.clear(packet.player());
		updatePoses(0);
	}

	@SubscribeEvent
	public static void render(TickEvent.RenderTickEvent event) {
		if (event.phase == TickEvent.Phase.START) updatePoses(event.renderTickTime);
	}

	/**
	 * Rebuilds pose state from scratch for every eligible player; ineligible players get no pose
	 * and no snapshot. A running attack wins unless an ultimate pose exists. Only the local player
	 * falls back to the ultimate preview sampled from the level; otherwise the player is set to
	 * idle.
	 */
	public static void updatePoses(float partial) {
		var mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		long start = GalesWakePerformanceProbe.start();
		GalesWakePoseState.clear();
		Map<UUID, GalesWakeAnimationApi.Snapshot> snapshots = new HashMap<>();
		double frameTime = now(partial);
		for (var player : mc.f_91073_.m_6907_()) {
			if (!GalesWakeCombat.eligible(player)) continue;
			var playback = PLAYERS.get(player.m_20148_());
			var attack = playback == null ? null : playback.attack();
			snapshots.put(player.m_20148_(), GalesWakeAnimationApi.sample(attack, frameTime, animationSession, playback != null && playback.predicted(), player.m_5737_() == HumanoidArm.LEFT));
			var preview = GalesWakeUltimateClient.pose(player.m_20148_(), frameTime);
			if (attack != null && preview == null) {
				if (player == mc.f_91074_) GalesWakeUltimatePosePreview.stop();
				GalesWakePoseState.set(player.m_20148_(), player.m_5737_(), (float) attack.progress(frameTime), attack.stage());
				continue;
			}
			if (preview == null && player == mc.f_91074_) preview = GalesWakeUltimatePosePreview.sample(mc.f_91073_, player.m_20148_(), frameTime);
			if (preview == null) GalesWakePoseState.setIdle(player.m_20148_(), player.m_5737_());
			else GalesWakePoseState.set(player.m_20148_(), player.m_5737_(), preview.progress(), preview.stage());
		}
		GalesWakeAnimationApi.publish(snapshots);
		GalesWakePerformanceProbe.end(7, start);
	}

	@SubscribeEvent
	public static void commands(RegisterClientCommandsEvent event) {
		// Client command that toggles the debug overlay line below.
		event.getDispatcher().register(Commands.m_82127_("gl_galeswake_debug").executes(ctx -> {
			debug = !debug;
			return 1;
		}));
	}

	@SubscribeEvent
	public static void debug(CustomizeGuiOverlayEvent.DebugText event) {
		if (!debug) return;
		var p = local();
		var a = p == null ? null : p.attack();
		event.getLeft().add("Gale's Wake: " + (a == null ? "idle" : GalesWakeAttackProfile.stage(a.stage()).name() + " #" + a.serial() + " " + String.format(Locale.ROOT, "%.0f%% / %.2f ticks", 100 * a.progress(now(0)), a.duration()) + " hit=" + GalesWakeAttackProfile.stage(a.stage()).hitStart() + ".." + GalesWakeAttackProfile.stage(a.stage()).hitEnd() + " attempted=" + p.attempted() + " predicted=" + p.predicted()) + " held=" + (held || remoteHeld));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
		// Sequence is reset only here; clear() on a world change keeps it rising.
		sequence = 0;
	}

	private static void clear() {
		GalesWakeUltimatePosePreview.stop();
		animationSession++;
		GalesWakeAnimationApi.clear();
		// Runs before PLAYERS.clear() while the keys are still there, so each player's socket is
		// released.
		PLAYERS.keySet().forEach(GalesWakeWeaponSocket::clear);
		PLAYERS.clear();
		GalesWakePoseState.clear();
		GalesWakeWeaponSocket.retainPlayers(Set.of());
		held = false;
		remoteHeld = false;
		level = null;
		localPlayer = null;
		heartbeat = 0;
	}
}
