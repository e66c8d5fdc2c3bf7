/*
 * Runs the client side of the Gale's Wake ultimate. Attack and use key events flow through route
 * and pollInputs into a chord detector, and the resulting PRESS, RELEASE, HEARTBEAT or CANCEL
 * inputs go to the server with a rising sequence number. State packets come back through receive,
 * which filters stale ones and keeps one Cast per player holding the ground sample, impact and
 * audio effects. The tick handler expires casts and keeps heartbeats going, while the render and
 * camera handlers draw previews, rifts and view shake from that same static state. ensureWorld
 * wipes that state whenever the level or local player reference changes.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.ScreenSceneCapture;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeCutPreview;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeGroundPreview;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeUltimatePosePreview;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeWindPreview;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeWindPreviewShaders;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeRiftEntity;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeUltimateState.Phase;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeUltimateClient {
    /**
     * Active casts keyed by casting player's UUID; entries leave on END, local cancel, expiry or
     * world change, and each removal path closes the Cast's effects.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * Last accepted state packet per player, used to refuse older or duplicate packets; kept after
     * END, so late packets from an ended cast are still refused.
     */
    private static final Map<UUID, PacketGalesWakeUltimateState> LATEST = new HashMap<>();
    private static final GalesWakeUltimateChord CHORD = new GalesWakeUltimateChord();
    private static ClientLevel level;
    /**
     * Held only for reference comparison in ensureWorld.
     */
    private static Object localPlayer;
    /**
     * Pre-incremented in send, so the first packet carries 1; only logout resets it, clear does
     * not.
     */
    private static int sequence;
    /**
     * Value of level.m_46467_() at the last PRESS or HEARTBEAT, used to space heartbeats.
     */
    private static long heartbeat;
    /**
     * Serial of the cast whose screen cut has been started for the local player; -1 means none,
     * letting the next drawn cast start one.
     */
    private static long screenSerial = -1L;
    /**
     * Compared against level.m_46467_(); reset to 0 by clear, so availability is not blocked after
     * a world change.
     */
    private static long cooldown;

    private GalesWakeUltimateClient() {
    }

    /**
     * Compares by reference, so any change, including to or from null, clears every cast and
     * packet before storing the new pair; casts never carry from one level into another.
     */
    private static void ensureWorld() {
        Minecraft mc = Minecraft.m_91087_();
        if (level != mc.f_91073_ || localPlayer != mc.f_91074_) {
            clear();
            level = mc.f_91073_;
            localPlayer = mc.f_91074_;
        }
    }

    /**
     * Every caller re-evaluates this because any condition can change between calls; all of them
     * must hold, including GalesWakeCombat.eligible for the current player.
     */
    private static boolean ready() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null
                && mc.m_91265_() == null && mc.m_91302_() && !mc.m_91104_()
                && GalesWakeCombat.eligible(mc.f_91074_);
    }

    private static void send(PacketGalesWakeUltimateInput.Action action) {
        ModNetwork.INSTANCE.sendToServer(new PacketGalesWakeUltimateInput(++sequence, action));
    }

    /**
     * Returns whether the key event belongs to the chord: true if it was owned before polling or
     * became owned by it. Keys bound to neither attack nor use return false without touching the
     * chord.
     */
    public static boolean route(InputConstants.Key key, int action) {
        ensureWorld();
        Minecraft minecraft = Minecraft.m_91087_();
        boolean attack = matches(minecraft.f_91066_.f_92096_, key);
        boolean use = matches(minecraft.f_91066_.f_92095_, key);
        if (!attack && !use) {
            return false;
        }
        boolean owned = CHORD.owned();
        // Passing -1 for the side this key does not match makes down poll that binding's current
        // state instead of using this event.
        pollInputs(attack ? action : -1, use ? action : -1);
        return owned || CHORD.owned();
    }

    /**
     * Mouse keys match by button, keyboard keys by code plus scancode, and any other type by
     * equality with the bound key.
     */
    private static boolean matches(KeyMapping mapping, InputConstants.Key key) {
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return mapping.m_90830_(key.m_84873_());
        }
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            return mapping.m_90832_(key.m_84873_(), GLFW.glfwGetKeyScancode(key.m_84873_()));
        }
        return key.equals(mapping.getKey());
    }

    private static boolean down(KeyMapping mapping, int action) {
        if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_RELEASE) {
            return action == GLFW.GLFW_PRESS;
        }
        // No explicit press/release event: poll the physical state of the bound key
        InputConstants.Key key = mapping.getKey();
        // A negative code means nothing usable to poll, so the binding counts as up.
        if (key.m_84873_() < 0) {
            return false;
        }
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        // Scancode bindings rely on the mapping's own state; mouse and keysym bindings are polled
        // from the window directly.
        return key.m_84868_() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS
                : key.m_84868_() == InputConstants.Type.SCANCODE
                ? mapping.m_90857_()
                : InputConstants.m_84830_(window, key.m_84873_());
    }

    private static void pollInputs(int attackAction, int useAction) {
        Minecraft minecraft = Minecraft.m_91087_();
        // While the chord is unowned, nothing starts when not ready or when attack and use share
        // one key, since the two buttons could not be told apart. Once owned, polling continues
        // even if not ready, so the chord can still finish.
        if (!CHORD.owned() && (!ready() || minecraft.f_91066_.f_92096_.getKey().equals(minecraft.f_91066_.f_92095_.getKey()))) {
            return;
        }
        // The cast can start only when ready, the cooldown has passed and the local player has no
        // cast in CASTS yet.
        boolean available = ready() && level.m_46467_() >= cooldown
                && !CASTS.containsKey(minecraft.f_91074_.m_20148_());
        boolean wasOwned = CHORD.owned();
        GalesWakeUltimateChord.Action action = CHORD.update(down(minecraft.f_91066_.f_92096_, attackAction),
                down(minecraft.f_91066_.f_92095_, useAction), available);
        // On the step into ownership, GalesWakeClient.cancelForUltimate runs, and a still-running
        // cooldown is shown in whole seconds rounded up: 21 ticks left gives (21+19)/20 = 2, 20
        // left gives 1.
        if (!wasOwned && CHORD.owned()) {
            GalesWakeClient.cancelForUltimate();
            if (ready() && level.m_46467_() < cooldown) {
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        "message.goeticlegacy.galeswake.cooldown", (cooldown - level.m_46467_() + 19L) / 20L), true);
            }
        }
        if (action == GalesWakeUltimateChord.Action.PRESS) {
            // Restarting the heartbeat clock here makes the first HEARTBEAT go out 10 ticks after
            // the press.
            heartbeat = level.m_46467_();
            GalesWakeUltimatePosePreview.stop();
            send(PacketGalesWakeUltimateInput.Action.PRESS);
        } else if (action == GalesWakeUltimateChord.Action.RELEASE) {
            send(PacketGalesWakeUltimateInput.Action.RELEASE);
        }
    }

    /**
     * Attacks stay locked while the chord is owned, for all of CHARGE, and in DRAW or RIFT for 25
     * ticks after draw: with draw 100, locked while level.m_46467_() is below 125.
     */
    public static boolean locksAttacks() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (CHORD.owned()) {
            return true;
        }
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return false;
        }
        Cast cast = CASTS.get(minecraft.f_91074_.m_20148_());
        if (cast == null) {
            return false;
        }
        PacketGalesWakeUltimateState state = cast.state;
        // && binds tighter than ||, so the 25-tick window limits only DRAW and RIFT; CHARGE locks
        // with no time limit.
        return state.phase() == Phase.CHARGE
                || (state.phase() == Phase.DRAW || state.phase() == Phase.RIFT)
                && minecraft.f_91073_.m_46467_() < state.draw() + 25L;
    }

    /**
     * Pose 5 carries charge progress from the time since start; pose 6 carries (now - draw) / 25
     * clamped at 0, so now = draw + 10 gives 0.4. Any other phase or time returns null.
     */
    public static GalesWakeUltimatePosePreview.Pose pose(UUID owner, double now) {
        Cast cast = CASTS.get(owner);
        if (cast == null) {
            return null;
        }
        PacketGalesWakeUltimateState state = cast.state;
        if (state.phase() == Phase.CHARGE) {
            return new GalesWakeUltimatePosePreview.Pose(5,
                    GalesWakeUltimatePosePreview.chargeProgress(now - state.start()));
        }
        if ((state.phase() == Phase.DRAW || state.phase() == Phase.RIFT) && now < state.draw() + 25.0) {
            return new GalesWakeUltimatePosePreview.Pose(6, (float) Math.max(0.0,
                    (now - state.draw()) / 25.0));
        }
        return null;
    }

    public static PacketGalesWakeUltimateState activeState(UUID owner) {
        Cast cast = CASTS.get(owner);
        return cast == null ? null : cast.state;
    }

    /**
     * Packets are dropped while there is no local player, while m_91265_() is non-null, or when
     * their dimension differs from the current level.
     */
    public static void receive(PacketGalesWakeUltimateState packet) {
        ensureWorld();
        Minecraft minecraft = Minecraft.m_91087_();
        if (level == null || minecraft.f_91074_ == null || minecraft.m_91265_() != null
                || !level.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        boolean self = minecraft.f_91074_.m_20148_().equals(packet.player());
        // Serial 0 carries only a cooldown / unavailability notice, not a cast
        if (packet.serial() == 0L) {
            if (self) {
                cooldown = packet.cooldownEnd();
                // Math.max stops a past cooldown from showing a negative count: 40 ticks past
                // gives (-40+19)/20 = -1 in Java's truncating division, shown as 0.
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        cooldown > level.m_46467_()
                                ? "message.goeticlegacy.galeswake.cooldown"
                                : "message.goeticlegacy.galeswake.unavailable",
                        Math.max(0L, (cooldown - level.m_46467_() + 19L) / 20L)), true);
            }
            return;
        }
        PacketGalesWakeUltimateState prior = LATEST.get(packet.player());
        // Accepts only a higher serial, or the same serial with a higher revision. With prior (3,
        // 2): (3, 2) and (2, 9) are dropped, while (3, 3) and (4, 0) are accepted.
        if (prior != null && (packet.serial() < prior.serial()
                || packet.serial() == prior.serial() && packet.revision() <= prior.revision())) {
            return;
        }
        // Stored before the END check, so END itself becomes the reference that blocks older
        // packets of that cast.
        LATEST.put(packet.player(), packet);
        if (self) {
            cooldown = packet.cooldownEnd();
        }
        if (packet.phase() == Phase.END) {
            Cast ended = CASTS.remove(packet.player());
            if (ended != null) {
                ended.close();
            }
            if (self) {
                GalesWakeCutPreview.stop();
                screenSerial = -1L;
            }
            return;
        }
        Cast old = CASTS.get(packet.player());
        // A matching serial means the same cast: its ground sample and Cast object, with impact
        // and audio, are kept and only the state is swapped. A new serial closes the old cast's
        // effects and samples the ground afresh.
        GalesWakeGroundPreview.Surface ground = old != null && old.state.serial() == packet.serial()
                ? old.ground
                : GalesWakeGroundPreview.sample(level, packet.center(), packet.start());
        Cast updated = old != null && old.state.serial() == packet.serial()
                ? old : null;
        if (updated == null) {
            if (old != null) {
                old.close();
            }
            updated = new Cast(packet, ground);
        } else {
            updated.state = packet;
        }
        CASTS.put(packet.player(), updated);
        updated.updateEffects();
        // The local screen cut starts once per serial, as soon as a draw time is known, beginning
        // 5 ticks before draw; later revisions of that serial do not restart it, and CANCEL stops
        // it.
        if (self && packet.phase() == Phase.CANCEL) {
            GalesWakeCutPreview.stop();
            screenSerial = -1L;
        } else if (self && packet.draw() >= 0L && screenSerial != packet.serial()) {
            GalesWakeCutPreview.startAuthoritative(level, packet.eye(), packet.look(), packet.draw() - 5L);
            screenSerial = packet.serial();
        }
        // Runs after every accepted non-END packet, so pose changes take effect without waiting
        // for a tick.
        GalesWakeClient.updatePoses(0.0F);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ensureWorld();
        Minecraft minecraft = Minecraft.m_91087_();
        if (level == null || minecraft.f_91074_ == null) {
            return;
        }
        Cast selfCast = CASTS.get(minecraft.f_91074_.m_20148_());
        // A local cast in progress is cancelled on the client at once when ready fails, without
        // waiting for the server; casts already in CANCEL are left to expire on their own. The
        // remove cannot return null here because selfCast was found under the same key.
        if (!ready() && selfCast != null && selfCast.state.phase() != Phase.CANCEL) {
            send(PacketGalesWakeUltimateInput.Action.CANCEL);
            CASTS.remove(minecraft.f_91074_.m_20148_()).close();
            GalesWakeCutPreview.stop();
            screenSerial = -1L;
        }
        // Whenever m_91265_() is non-null, every cast is dropped along with the local screen cut.
        if (minecraft.m_91265_() != null) {
            CASTS.values().forEach(Cast::close);
            CASTS.clear();
            GalesWakeCutPreview.stop();
            screenSerial = -1L;
        }
        if (CHORD.owned()) {
            // Polling with -1 on both sides catches keys released without an event reaching route.
            pollInputs(-1, -1);
        }
        // While charging, a heartbeat goes out every 10 ticks (press at 100 gives 110, 120, ...);
        // if ready fails, the chord is cancelled and the server told.
        if (CHORD.charging()) {
            long now = level.m_46467_();
            if (!ready()) {
                CHORD.cancel();
                send(PacketGalesWakeUltimateInput.Action.CANCEL);
            } else if (now - heartbeat >= 10L) {
                heartbeat = now;
                send(PacketGalesWakeUltimateInput.Action.HEARTBEAT);
            }
        }
        CASTS.entrySet().removeIf(entry -> {
            PacketGalesWakeUltimateState state = entry.getValue().state;
            // A CANCEL cast lasts 13 ticks past cancelAt; a drawn cast lasts 223 ticks past draw,
            // so draw 1000 ends at 1223. An undrawn, uncancelled cast expires only when its player
            // is not found or m_6084_() is false.
            boolean expired = state.phase() == Phase.CANCEL
                    ? level.m_46467_() >= state.cancelAt() + 13L
                    : state.draw() >= 0L && level.m_46467_() >= state.draw() + 23L
                    + 200L;
            Player actor = level.m_46003_(entry.getKey());
            if (actor == null || !actor.m_6084_()) {
                expired = true;
            }
            if (expired && entry.getKey().equals(minecraft.f_91074_.m_20148_())) {
                GalesWakeCutPreview.stop();
                screenSerial = -1L;
            }
            if (expired) {
                entry.getValue().close();
            }
            return expired;
        });
        // Effects of surviving casts are refreshed every tick, after expired ones have been
        // closed.
        CASTS.values().forEach(Cast::updateEffects);
        Cast local = CASTS.get(minecraft.f_91074_.m_20148_());
        // Every 5th tick during CHARGE shows the percentage elapsed*100/60, capped at 100: 30
        // ticks gives 50, 60 or more gives 100.
        if (local != null && local.state.phase() == Phase.CHARGE && level.m_46467_() % 5L == 0L) {
            minecraft.f_91074_.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.galeswake.charge",
                    Math.min(100L, (level.m_46467_() - local.state.start()) * 100L / 60L)), true);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Nothing draws during a mirror capture, outside AFTER_LEVEL, when the level reference
        // differs or while m_91265_() is non-null.
        if (MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || level == null
                || Minecraft.m_91087_().f_91073_ != level || Minecraft.m_91087_().m_91265_() != null) {
            return;
        }
        double now = level.m_46467_() + event.getPartialTick();
        for (Cast cast : CASTS.values()) {
            PacketGalesWakeUltimateState state = cast.state;
            Player actor = level.m_46003_(state.player());
            // During CHARGE the effect follows the actor's interpolated position; in other phases,
            // or if the actor is not found, it uses the packet center.
            Vec3 center = state.phase() == Phase.CHARGE && actor != null
                    ? actor.m_20318_(event.getPartialTick()) : state.center();
            // The ground is resampled once the center moves more than 0.5 blocks (squared distance
            // .25) or crosses an integer Y boundary.
            if (cast.ground.center().m_82557_(center) > .25
                    || Math.floor(cast.ground.center().f_82480_) != Math.floor(center.f_82480_)) {
                cast.ground = GalesWakeGroundPreview.sample(level, center, state.start());
            }
            // Ground is drawn for every phase but CANCEL; wind is drawn for all phases and
            // receives cancelAt.
            if (state.phase() != Phase.CANCEL) {
                GalesWakeGroundPreview.render(event, cast.ground, center, state.draw());
            }
            GalesWakeWindPreview.renderAuthoritative(event, center, state.look(), state.start(),
                    state.draw(), state.cancelAt());
            // The view matrix is built from the camera's two angles, the second offset by 180
            // degrees, and passed with the projection matrix to the impact renderer.
            Matrix4f view = new Matrix4f().rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
            cast.impact.renderWorld(cast.impact.sample(level, now, screenEffectScale()), event.getCamera().m_90583_(),
                    view, event.getProjectionMatrix());
            // Cut time is in seconds measured from 5 ticks before draw, so now = draw gives 0.25.
            if (state.draw() >= 0L && state.phase() != Phase.CANCEL) {
                GalesWakeCutPreview.renderWorld(event, state.eye(), state.look(), (now - state.draw() + 5.0) / 20.0);
            }
        }
    }

    /**
     * LOW priority makes this run after normal-priority AFTER_LEVEL handlers such as render above.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void renderRifts(RenderLevelStageEvent event) {
        if (MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || level == null
                || Minecraft.m_91087_().f_91073_ != level) {
            return;
        }
        // Without the rift shader no rift is drawn.
        ShaderInstance shader = GalesWakeWindPreviewShaders.riftShader();
        if (shader == null) {
            return;
        }
        ArrayList<GalesWakeRiftEntity> rifts = new ArrayList<>();
        Vec3 camera = event.getCamera().m_90583_();
        Minecraft minecraft = Minecraft.m_91087_();
        Cast localCast = minecraft.f_91074_ == null ? null : CASTS.get(minecraft.f_91074_.m_20148_());
        // Skip the local player's own rift while the screen-space cut dominates the view
        Vec3 screenEye = localCast != null && GalesWakeCutPreview.isAuthoritativeScreenDominant()
                ? localCast.state.eye() : null;
        for (Entity entity : level.m_104735_()) {
            // Rifts count within 128 blocks of the camera (16384 = 128 squared); a rift within 0.1
            // blocks of the local eye is skipped while the screen cut dominates.
            if (entity instanceof GalesWakeRiftEntity rift
                    && rift.m_20182_().m_82557_(camera) < 16384.0
                    && (screenEye == null || rift.m_20182_().m_82557_(screenEye) > .01)) {
                rifts.add(rift);
            }
        }
        if (rifts.isEmpty()) {
            return;
        }
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // The scene copy is taken only if some rift is within 48 blocks; if the copy is skipped or
        // binding fails, sceneReady is false and renderRift is told so.
        boolean needScene = rifts.stream().anyMatch(rift -> rift.m_20182_().m_82557_(camera) < 48.0 * 48.0);
        if (needScene) {
            ScreenSceneCapture.capture(main);
        }
        boolean sceneReady = needScene && ScreenSceneCapture.bind(shader, "Scene",
                shader.m_173356_("Resolution"));
        double now = level.m_46467_() + event.getPartialTick();
        for (GalesWakeRiftEntity rift : rifts) {
            double age = now - rift.born();
            // Rifts are drawn only for ages in [0, 16), passed on in seconds.
            if (age < 0.0 || age >= 16.0) {
                continue;
            }
            GalesWakeCutPreview.renderRift(event, rift.cut(), rift.look(), age / 20.0, sceneReady);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Unlike clear, logout also restarts the sequence numbers.
        clear();
        sequence = 0;
    }

    public static float screenEffectScale() {
        // The option value is cast to Double before narrowing to float.
        return ((Double) Minecraft.m_91087_().f_91066_.m_231924_().m_231551_()).floatValue();
    }

    /**
     * Null unless a local player exists, the level reference matches, m_91265_() is null and that
     * player has a cast.
     */
    public static GalesWakeUltimateImpact localImpact() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ != level || minecraft.m_91265_() != null) {
            return null;
        }
        Cast cast = CASTS.get(minecraft.f_91074_.m_20148_());
        return cast == null ? null : cast.impact;
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // View shake adds the impact sample's pitch and roll to the event's angles, and is skipped
        // during a mirror capture.
        GalesWakeUltimateImpact impact = localImpact();
        if (impact == null || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        GalesWakeUltimateImpact.Sample sample = impact.sample(level,
                level.m_46467_() + event.getPartialTick(), screenEffectScale());
        event.setPitch(event.getPitch() + sample.pitch());
        event.setRoll(event.getRoll() + sample.roll());
    }

    public static void clear() {
        // Effects are closed before the map empties, so no impact or audio stays alive; the chord,
        // cooldown and GalesWakeUltimateComposition are reset too.
        CASTS.values().forEach(Cast::close);
        GalesWakeUltimateComposition.clear();
        CASTS.clear();
        LATEST.clear();
        CHORD.clear();
        screenSerial = -1L;
        cooldown = 0L;
        GalesWakeCutPreview.stop();
    }

    /**
     * Effects for one cast serial: state is replaced by newer revisions, ground by resampling,
     * impact is made once, and audio is made later.
     */
    private static final class Cast {
        PacketGalesWakeUltimateState state;
        GalesWakeGroundPreview.Surface ground;
        final GalesWakeUltimateImpact impact;
        GalesWakeUltimateAudio audio;

        Cast(PacketGalesWakeUltimateState state, GalesWakeGroundPreview.Surface ground) {
            this.state = state;
            this.ground = ground;
            Minecraft minecraft = Minecraft.m_91087_();
            // The impact is told whether the cast belongs to the local player.
            impact = new GalesWakeUltimateImpact(minecraft.f_91073_, state.player(), state.serial(),
                    minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(state.player()));
        }

        void updateEffects() {
            Player actor = level.m_46003_(state.player());
            // Audio is created the first time the actor is found and stays null until then, so its
            // start and draw come from the state at that moment.
            if (audio == null && actor != null) {
                audio = new GalesWakeUltimateAudio(level, actor, state.serial(), state.start(),
                        state.draw(), GalesWakeUltimateAudio.SoundSet.registered());
            }
            // The impact center is raised 1 block above the packet center.
            impact.update(state.start(), state.draw(), state.cancelAt(),
                    state.center().m_82520_(0.0, 1.0, 0.0), state.look(), level.m_46467_());
            // Once a draw time is known, impact and audio both echo at the wind contact tick
            // derived from it.
            if (state.draw() >= 0L) {
                double contact = GalesWakeWindPreview.contactTick(state.draw());
                impact.echoAt(contact, level.m_46467_());
                if (audio != null) {
                    audio.echoAt(contact);
                }
            }
            if (audio != null) {
                audio.update(level, level.m_46467_(), state.draw(), state.cancelAt(), state.center());
            }
        }

        void close() {
            impact.clear();
            if (audio != null) {
                audio.clear();
            }
        }
    }
}
