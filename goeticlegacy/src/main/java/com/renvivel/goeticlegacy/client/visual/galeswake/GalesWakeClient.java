/*
 * Tracks Gale's Wake attacks on the client. Key and mouse events go to input(), which sends
 * numbered input packets to the server and starts a predicted attack on the local player's
 * GalesWakePlayback. receive() merges server state packets into the per-player playbacks in
 * PLAYERS. Each client tick polls for missed releases, sends heartbeats while a press is held,
 * cancels when ready() fails, advances the playbacks and drops players that can no longer be
 * found. updatePoses() turns playbacks and ultimate previews into pose state and animation
 * snapshots, and ensureWorld() resets everything whenever the level or local player object
 * changes.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.visual.action.WeaponActionClient;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakePerformanceProbe;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakePoseState;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeUltimatePosePreview;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeWeaponSocket;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackProfile;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackState.Attack;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeState;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of Gale's Wake: predicts local attacks, plays back server state and publishes poses.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeClient {
    /**
     * Holds one playback per player UUID. local() and receive() create entries on demand, tick()
     * removes an entry once its id no longer resolves, and clear() empties the map.
     */
    private static final Map<UUID, GalesWakePlayback> PLAYERS = new HashMap<>();
    /**
     * level and localPlayer are compared by reference in ensureWorld(), so any replacement of
     * either object triggers a full clear().
     */
    private static Object level;
    private static Object localPlayer;
    /**
     * held follows presses on f_92096_ and remoteHeld presses on f_92095_. A press in input()
     * needs both to be false, so a press never sets one while the other is true.
     */
    private static boolean held;
    private static boolean remoteHeld;
    /**
     * Pre-incremented for every input packet, so the first packet carries 1. receive() compares it
     * with packet.inputSequence(), and only logout resets it.
     */
    private static int sequence;
    /**
     * Game time of the last press or heartbeat. A press at time 100 gives heartbeats at 110, 120
     * and so on while the press is held.
     */
    private static long heartbeat;
    /**
     * Bumped by every clear() and passed to sampling and publishing, so each reset yields a new
     * session value.
     */
    private static long animationSession;
    private GalesWakeClient() {}

    /**
     * Requires f_91073_ and f_91074_ to be set, f_91080_ and m_91265_() to be null, m_91302_() to
     * be true and m_91104_() to be false. The local player must also be eligible for the given
     * press kind.
     */
    private static boolean ready(boolean remote) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null
                && mc.m_91265_() == null && mc.m_91302_()
                && !mc.m_91104_() && GalesWakeCombat.eligible(mc.f_91074_, remote);
    }

    public static boolean targetsVanillaInteraction() {
        return targetsVanillaInteraction(Minecraft.m_91087_().f_91077_);
    }

    /**
     * An entity hit counts only for an armor stand or item frame. Any other hit counts only as a
     * block hit, and null gives false.
     */
    public static boolean targetsVanillaInteraction(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) {
            return entityHit.m_82443_() instanceof ArmorStand
                    || entityHit.m_82443_() instanceof ItemFrame;
        }
        return hit != null && hit.m_6662_() == HitResult.Type.BLOCK;
    }

    /**
     * Acts only while a remote press is held or the local attack is in a remote stage. It then
     * drops both flags, sends CANCEL and cancels the local playback.
     */
    public static void yieldToVanillaInteraction() {
        Attack attack = localAttack();
        if (!remoteHeld && (attack == null
                || !GalesWakeAttackProfile.remote(attack.stage()))) {
            return;
        }
        held = false;
        remoteHeld = false;
        send(PacketGalesWakeInput.Action.CANCEL);
        local().cancel();
        // Republishes poses at once, so the cancelled attack is not drawn until the next tick.
        updatePoses(0.0F);
    }

    private static void ensureWorld() {
        Minecraft mc = Minecraft.m_91087_();
        if (level != mc.f_91073_ || localPlayer != mc.f_91074_) {
            // clear() runs before the new references are stored because it nulls level and
            // localPlayer.
            clear();
            level = mc.f_91073_;
            localPlayer = mc.f_91074_;
        }
    }

    private static GalesWakePlayback local() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Creates the local entry on demand, so the result is null only when there is no local
        // player.
        return player == null ? null : PLAYERS.computeIfAbsent(player.m_20148_(),
                id -> new GalesWakePlayback());
    }

    public static Attack localAttack() {
        GalesWakePlayback p = local();
        return p == null ? null : p.attack();
    }

    public static Attack attack(UUID player) {
        GalesWakePlayback p = PLAYERS.get(player);
        return p == null ? null : p.attack();
    }

    public static boolean predicted(UUID player) {
        GalesWakePlayback p = PLAYERS.get(player);
        return p != null && p.predicted();
    }

    /**
     * Derives animation time from m_46467_() of f_91073_ plus the partial tick, and gives 0.0 when
     * f_91073_ is null.
     */
    public static double now(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0.0
                : GalesWakeAnimationClock.at(mc.f_91073_.m_46467_(), partial);
    }

    private static void send(PacketGalesWakeInput.Action action) {
        // The pre-increment keeps sequence equal to the number in the packet just sent.
        ModNetwork.INSTANCE.sendToServer(new PacketGalesWakeInput(++sequence, action));
    }

    /**
     * Unlike yieldToVanillaInteraction(), this cancels unconditionally and does not republish
     * poses.
     */
    public static void cancelForUltimate() {
        ensureWorld();
        held = false;
        remoteHeld = false;
        send(PacketGalesWakeInput.Action.CANCEL);
        GalesWakePlayback playback = local();
        if (playback != null) {
            playback.cancel();
        }
    }

    /**
     * Action 0 is a release and 1 a press, while other values such as a GLFW key repeat (2) fall
     * through and do nothing. A release sends RELEASE only if the matching flag was set.
     */
    private static void input(int action, boolean remote) {
        ensureWorld();
        if (action == 0) {
            if (remote ? remoteHeld : held) {
                if (remote) {
                    remoteHeld = false;
                } else {
                    held = false;
                }
                send(PacketGalesWakeInput.Action.RELEASE);
            }
        } else if (action == 1 && remote && targetsVanillaInteraction()) {
            yieldToVanillaInteraction();
        } else if (action == 1 && ready(remote)
                && !GalesWakeUltimateClient.locksAttacks() && !held && !remoteHeld
                && (localAttack() == null
                || GalesWakeAttackProfile.remote(localAttack().stage()) == remote)) {
            if (remote) {
                remoteHeld = true;
            } else {
                held = true;
            }
            // Restarting the heartbeat timer here delays the first heartbeat to 10 ticks after the
            // press.
            heartbeat = Minecraft.m_91087_().f_91073_.m_46467_();
            send(remote ? PacketGalesWakeInput.Action.REMOTE_PRESS
                    : PacketGalesWakeInput.Action.PRESS);
            // The prediction carries the sequence value just sent in the press packet, together
            // with the attribute value f_22283_.
            local().predict(now(0.0F),
                    Minecraft.m_91087_().f_91074_.m_21133_(Attributes.f_22283_),
                    sequence, remote);
            updatePoses(0.0F);
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Post event) {
        // The ultimate gets the button first, and when route() consumes it no attack input is
        // made.
        if (GalesWakeUltimateClient.route(
                InputConstants.Type.MOUSE.m_84895_(event.getButton()), event.getAction())) {
            return;
        }
        Options options = Minecraft.m_91087_().f_91066_;
        // f_92096_ drives the non-remote attack and f_92095_ the remote one. The first binding
        // that matches wins.
        if (options.f_92096_.m_90830_(event.getButton())) {
            input(event.getAction(), false);
        } else if (options.f_92095_.m_90830_(event.getButton())) {
            input(event.getAction(), true);
        }
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        // Keys follow the same routing and binding order as mouse buttons.
        if (GalesWakeUltimateClient.route(InputConstants.m_84827_(
                event.getKey(), event.getScanCode()), event.getAction())) {
            return;
        }
        Options options = Minecraft.m_91087_().f_91066_;
        if (options.f_92096_.m_90832_(event.getKey(), event.getScanCode())) {
            input(event.getAction(), false);
        } else if (options.f_92095_.m_90832_(event.getKey(), event.getScanCode())) {
            input(event.getAction(), true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ensureWorld();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }

        Attack attack = localAttack();
        // The press counts as remote while a remote press is held or the current stage is remote.
        // This decides which eligibility ready() checks.
        boolean remote = remoteHeld || attack != null
                && GalesWakeAttackProfile.remote(attack.stage());
        if (remoteHeld && targetsVanillaInteraction()) {
            yieldToVanillaInteraction();
        }
        // When not ready, any held press or live attack is dropped with a single CANCEL. local()
        // is non-null here because f_91074_ was checked above.
        if (!ready(remote)) {
            if (held || remoteHeld || localAttack() != null) {
                held = false;
                remoteHeld = false;
                send(PacketGalesWakeInput.Action.CANCEL);
                local().cancel();
            }
        } else {
            // Polling the bindings catches releases that never reached the event handlers.
            if (held && !mc.f_91066_.f_92096_.m_90857_()) {
                input(0, false);
            }
            if (remoteHeld && !mc.f_91066_.f_92095_.m_90857_()) {
                input(0, true);
            }
            // Heartbeats go out only while a press is held and 10 or more ticks have passed since
            // the last one.
            if ((held || remoteHeld) && mc.f_91073_.m_46467_() - heartbeat >= 10L) {
                heartbeat = mc.f_91073_.m_46467_();
                send(PacketGalesWakeInput.Action.HEARTBEAT);
            }
            local().tick(now(0.0F), held || remoteHeld,
                    mc.f_91074_.m_21133_(Attributes.f_22283_), sequence);
        }
        // Other players' playbacks advance only when m_91104_() is false, with no hold, a zero
        // attribute value and sequence 0.
        if (!mc.m_91104_()) {
            for (Map.Entry<UUID, GalesWakePlayback> entry : PLAYERS.entrySet()) {
                if (!entry.getKey().equals(mc.f_91074_.m_20148_())) {
                    entry.getValue().tick(now(0.0F), false, 0.0, 0);
                }
            }
        }
        // Drops playbacks whose UUID no longer resolves through m_46003_. Weapon sockets are
        // trimmed to the current players.
        PLAYERS.keySet().removeIf(id -> mc.f_91073_.m_46003_(id) == null);
        GalesWakeWeaponSocket.retainPlayers(mc.f_91073_.m_6907_().stream()
                .map(p -> p.m_20148_()).collect(Collectors.toSet()));
        updatePoses(0.0F);
    }

    public static void receive(PacketGalesWakeState packet) {
        ensureWorld();
        Minecraft mc = Minecraft.m_91087_();
        // Packets for any other dimension are ignored.
        if (mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(packet.player());
        GalesWakePlayback playback = PLAYERS.computeIfAbsent(packet.player(),
                id -> new GalesWakePlayback());
        long previous = playback.attack() == null ? -1L : playback.attack().serial();
        // A not-held reply covering the newest press ends local holding. An older reply, such as
        // inputSequence 4 while sequence is 5, leaves the newer press held.
        if (self && !packet.held() && packet.inputSequence() >= sequence) {
            held = false;
            remoteHeld = false;
        }
        // Progress is compared before and after the merge to report corrections, but only for the
        // local player's same attack serial.
        Attack before = playback.attack();
        double beforeProgress = before == null ? 0.0 : before.progress(now(0.0F));
        playback.receive(packet, now(0.0F), self, held || remoteHeld);
        Attack after = playback.attack();
        if (self && before != null && after != null
                && before.serial() == after.serial()) {
            GalesWakePerformanceProbe.correction(beforeProgress,
                    after.progress(now(0.0F)));
        }
        // A new or ended attack resets that player's weapon socket. A serial different from
        // previous counts as new, and previous is -1 when there was no attack.
        if (playback.attack() == null
                || playback.attack().serial() != previous) {
            GalesWakeWeaponSocket.clear(packet.player());
        }
        updatePoses(0.0F);
    }

    @SubscribeEvent
    public static void render(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            updatePoses(event.renderTickTime);
        }
    }

    /**
     * For each eligible player the order is the ultimate pose first, then a live attack, then the
     * local ultimate preview, then idle. A snapshot is recorded in every case.
     */
    public static void updatePoses(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long probe = GalesWakePerformanceProbe.start();
        // Pose state is rebuilt from scratch, so ineligible players end the call with no pose.
        GalesWakePoseState.clear();
        Map<UUID, GalesWakeAnimationApi.Snapshot> snapshots = new HashMap<>();
        double frameTime = now(partial);
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            if (!GalesWakeCombat.eligible(player)) {
                continue;
            }
            GalesWakePlayback playback = PLAYERS.get(player.m_20148_());
            Attack attack = playback == null ? null : playback.attack();
            snapshots.put(player.m_20148_(),
                    GalesWakeAnimationApi.sample(attack, frameTime, animationSession,
                            playback != null && playback.predicted(),
                            player.m_5737_() == HumanoidArm.LEFT));
            GalesWakeUltimatePosePreview.Pose preview =
                    GalesWakeUltimateClient.pose(player.m_20148_(), frameTime);
            if (attack != null && preview == null) {
                if (player == mc.f_91074_) {
                    // A live attack without an ultimate pose stops the local ultimate preview.
                    GalesWakeUltimatePosePreview.stop();
                }
                GalesWakePoseState.set(player.m_20148_(), player.m_5737_(),
                        (float) attack.progress(frameTime), attack.stage());
                continue;
            }
            if (preview == null && player == mc.f_91074_) {
                preview = GalesWakeUltimatePosePreview
                        .sample(mc.f_91073_, player.m_20148_(), frameTime);
            }
            if (preview == null) {
                GalesWakePoseState.setIdle(player.m_20148_(), player.m_5737_());
            } else {
                GalesWakePoseState.set(player.m_20148_(), player.m_5737_(),
                        preview.progress(), preview.stage());
            }
        }
        GalesWakeAnimationApi.publish(snapshots);
        WeaponActionClient.publish(partial, animationSession);
        GalesWakePerformanceProbe.end(7, probe);
    }

    /**
     * Only logout also resets sequence, so world changes through ensureWorld() keep the numbering
     * running.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        sequence = 0;
    }

    /**
     * Sockets are cleared for each known player before PLAYERS is emptied, because their ids come
     * from its key set. The nulled references let the next ensureWorld() record the current ones.
     */
    private static void clear() {
        GalesWakeUltimatePosePreview.stop();
        animationSession++;
        GalesWakeAnimationApi.clear();
        WeaponActionClient.clear();
        PLAYERS.keySet().forEach(GalesWakeWeaponSocket::clear);
        PLAYERS.clear();
        GalesWakePoseState.clear();
        GalesWakeWeaponSocket.retainPlayers(Set.of());
        held = false;
        remoteHeld = false;
        level = null;
        localPlayer = null;
        heartbeat = 0L;
    }
}
