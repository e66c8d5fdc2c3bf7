/*
 * Tracks ultimate casts announced by server state packets, drives their effects, previews and
 * audio, and turns the local attack-and-use chord into input packets. receive() filters stale
 * packets through LATEST and keeps one Cast per player UUID in CASTS; tick() polls the chord,
 * sends cancels and heartbeats, expires casts and advances effects. The render and camera handlers
 * read CASTS. All static state belongs to one level and player object: ensureWorld() wipes it
 * through clear() when either changes.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.portal.PortalVisuals;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeCutPreview;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeGroundPreview;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeUltimatePosePreview;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeWindPreview;
import com.renvivel.goeticlegacy.client.visual.sage.SageCastPreparation;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeRiftEntity;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeUltimateState;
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
import net.minecraft.network.chat.Component;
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
     * One cast seen on the client. state is replaced by each newer revision of the same serial,
     * while impact is built once per cast and told whether the cast belongs to the local player.
     */
    private static final class Cast {
        PacketGalesWakeUltimateState state;
        GalesWakeGroundPreview.Surface ground;
        final GalesWakeUltimateImpact impact;
        GalesWakeUltimateAudio audio;

        Cast(PacketGalesWakeUltimateState state, GalesWakeGroundPreview.Surface ground) {
            this.state = state;
            this.ground = ground;
            var minecraft = Minecraft.m_91087_();
            impact = new GalesWakeUltimateImpact(minecraft.f_91073_, state.player(), state.serial(),
                    minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(state.player()));
        }

        /**
         * Pushes the current state into impact and audio once per client tick and after every
         * accepted packet. The contact echo is scheduled only once a draw tick is known (draw() >=
         * 0).
         */
        void updateEffects() {
            var actor = level.m_46003_(state.player());
            // 音频需要施法者实体，而实体可能尚未加载，因此在这里延迟创建，而不是在构造函数里
            if (audio == null && actor != null) {
                audio = new GalesWakeUltimateAudio(level, actor, state.serial(), state.start(), state.draw(),
                        GalesWakeUltimateAudio.SoundSet.registered());
            }
            impact.update(state.start(), state.draw(), state.cancelAt(), state.center().m_82520_(0, 1, 0),
                    state.look(), level.m_46467_());
            if (state.draw() >= 0) {
                var echo = GalesWakeWindPreview.contactTick(state.draw());
                impact.echoAt(echo, level.m_46467_());
                if (audio != null) audio.echoAt(echo);
            }
            if (audio != null) audio.update(level, level.m_46467_(), state.draw(), state.cancelAt(), state.center());
        }

        void close() {
            impact.clear();
            if (audio != null) audio.clear();
        }
    }

    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * Newest accepted packet per player, kept after the cast ends so a late packet with an older
     * serial or revision is still rejected.
     */
    private static final Map<UUID, PacketGalesWakeUltimateState> LATEST = new HashMap<>();
    private static ClientLevel level;
    private static Object localPlayer;
    private static final GalesWakeUltimateChord CHORD = new GalesWakeUltimateChord();
    /**
     * Pre-incremented in send(), so the first input packet after logout carries 1.
     */
    private static int sequence;
    /**
     * Value of level.m_46467_() at PRESS or at the last heartbeat; tick() sends another heartbeat
     * once 10 have passed while charging.
     */
    private static long heartbeat;
    /**
     * Serial whose cut preview was started for the local player; -1 means none, so each serial
     * starts it at most once.
     */
    private static long screenSerial = -1;

    private GalesWakeUltimateClient() {
    }

    private static void ensureWorld() {
        var minecraft = Minecraft.m_91087_();
        if (level != minecraft.f_91073_ || localPlayer != minecraft.f_91074_) {
            clear();
            level = minecraft.f_91073_;
            localPlayer = minecraft.f_91074_;
        }
    }

    /**
     * Gate for starting or keeping a charge: every Minecraft check must hold and GalesWakeCombat
     * must find the player eligible. When it turns false, tick() cancels the charge and any local
     * cast not already cancelling.
     */
    private static boolean ready() {
        var minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ != null && minecraft.f_91074_ != null && minecraft.f_91080_ == null
                && minecraft.m_91265_() == null && minecraft.m_91302_() && !minecraft.m_91104_()
                && GalesWakeCombat.eligible(minecraft.f_91074_);
    }

    private static void send(PacketGalesWakeUltimateInput.Action action) {
        ModNetwork.INSTANCE.sendToServer(new PacketGalesWakeUltimateInput(++sequence, action));
    }

    /**
     * Key-event hook that returns whether to consume the event. Only attack and use keys are
     * handled; the event's action goes to the matching mapping, and -1 makes the other be polled
     * live. Ownership is checked before and after polling, so the release that ends a chord is
     * still consumed.
     */
    public static boolean route(InputConstants.Key key, int action) {
        ensureWorld();
        var minecraft = Minecraft.m_91087_();
        var attack = matches(minecraft.f_91066_.f_92096_, key);
        var use = matches(minecraft.f_91066_.f_92095_, key);
        if (!attack && !use) return false;
        var owned = CHORD.owned();
        pollInputs(attack ? action : -1, use ? action : -1);
        return owned || CHORD.owned();
    }

    private static boolean matches(KeyMapping mapping, InputConstants.Key key) {
        if (key.m_84868_() == InputConstants.Type.MOUSE) return mapping.m_90830_(key.m_84873_());
        if (key.m_84868_() == InputConstants.Type.KEYSYM)
            return mapping.m_90832_(key.m_84873_(), GLFW.glfwGetKeyScancode(key.m_84873_()));
        return key.equals(mapping.getKey());
    }

    private static boolean down(KeyMapping mapping, int action) {
        // 1 = press, 0 = release; any other value polls the current key state
        if (action == 1 || action == 0) return action == 1;
        var key = mapping.getKey();
        if (key.m_84873_() < 0) return false;
        var window = Minecraft.m_91087_().m_91268_().m_85439_();
        return key.m_84868_() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS
                : key.m_84868_() == InputConstants.Type.SCANCODE
                ? mapping.m_90857_()
                : InputConstants.m_84830_(window, key.m_84873_());
    }

    /**
     * Single path into the chord for key events and the per-tick poll. available also needs attack
     * and use on different keys, no vanilla interaction target, and no local cast already in
     * CASTS, so a second chord cannot start mid-cast.
     */
    private static void pollInputs(int attackAction, int useAction) {
        var minecraft = Minecraft.m_91087_();
        var available = ready() && !GalesWakeClient.targetsVanillaInteraction()
                && !minecraft.f_91066_.f_92096_.getKey().equals(minecraft.f_91066_.f_92095_.getKey())
                && GalesWakeCombat.eligible(minecraft.f_91074_, true)
                && !CASTS.containsKey(minecraft.f_91074_.m_20148_());
        var action = CHORD.update(down(minecraft.f_91066_.f_92096_, attackAction),
                down(minecraft.f_91066_.f_92095_, useAction), available);
        // On PRESS, other GalesWake actions and the pose preview stop and the heartbeat clock
        // restarts before the packet is sent.
        if (action == GalesWakeUltimateChord.Action.PRESS) {
            GalesWakeClient.cancelForUltimate();
            heartbeat = level.m_46467_();
            GalesWakeUltimatePosePreview.stop();
            send(PacketGalesWakeUltimateInput.Action.PRESS);
        } else if (action == GalesWakeUltimateChord.Action.RELEASE) {
            send(PacketGalesWakeUltimateInput.Action.RELEASE);
        }
    }

    /**
     * && binds tighter than ||: a CHARGE cast locks with no time limit, while DRAW and RIFT lock
     * only until 25 after draw(). Holding the chord also locks.
     */
    public static boolean locksAttacks() {
        var minecraft = Minecraft.m_91087_();
        if (CHORD.owned()) return true;
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return false;
        var cast = CASTS.get(minecraft.f_91074_.m_20148_());
        if (cast == null) return false;
        var p = cast.state;
        return p.phase() == GalesWakeUltimateState.Phase.CHARGE
                || (p.phase() == GalesWakeUltimateState.Phase.DRAW || p.phase() == GalesWakeUltimateState.Phase.RIFT)
                && minecraft.f_91073_.m_46467_() < p.draw() + 25L;
    }

    /**
     * Uses the same windows as locksAttacks(). Pose 6 progress is (now - draw) / 25, floored at 0;
     * e.g. now = draw + 10 gives 0.4, and past draw + 25 no pose is returned.
     */
    public static GalesWakeUltimatePosePreview.Pose pose(UUID owner, double now) {
        var cast = CASTS.get(owner);
        if (cast == null) return null;
        var p = cast.state;
        if (p.phase() == GalesWakeUltimateState.Phase.CHARGE) {
            return new GalesWakeUltimatePosePreview.Pose(5,
                    GalesWakeUltimatePosePreview.chargeProgress(now - p.start()));
        }
        if ((p.phase() == GalesWakeUltimateState.Phase.DRAW || p.phase() == GalesWakeUltimateState.Phase.RIFT)
                && now < p.draw() + 25L) {
            return new GalesWakeUltimatePosePreview.Pose(6,
                    (float) Math.max(0, (now - p.draw()) / 25.0));
        }
        return null;
    }

    public static PacketGalesWakeUltimateState activeState(UUID owner) {
        var cast = CASTS.get(owner);
        return cast == null ? null : cast.state;
    }

    public static boolean charging() {
        return CHORD.charging();
    }

    /**
     * Applies one server state packet. Packets for another dimension, or arriving while m_91265_()
     * is set, are ignored.
     */
    public static void receive(PacketGalesWakeUltimateState p) {
        ensureWorld();
        var minecraft = Minecraft.m_91087_();
        if (level == null || minecraft.f_91074_ == null || minecraft.m_91265_() != null
                || !level.m_46472_().m_135782_().equals(p.dimension())) {
            return;
        }
        var self = minecraft.f_91074_.m_20148_().equals(p.player());
        // Serial 0 is a refusal, not a cast: the local charge is dropped and a message shows the
        // remaining cooldown rounded up in steps of 20. E.g. 21 left gives (21 + 19) / 20 = 2;
        // once the cooldown has passed it gives 0.
        if (p.serial() == 0) {
            if (self) {
                CHORD.cancel();
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        p.cooldownEnd() > level.m_46467_()
                                ? "message.goeticlegacy.galeswake.cooldown"
                                : "message.goeticlegacy.galeswake.unavailable",
                        (Math.max(0, p.cooldownEnd() - level.m_46467_() + 19) / 20)), true);
            }
            return;
        }
        var prior = LATEST.get(p.player());
        // Drops stale packets: with serial 4 revision 3 stored, serial 3 or serial 4 revision 3 is
        // ignored, while serial 4 revision 4 or serial 5 is applied.
        if (prior != null && (p.serial() < prior.serial()
                || p.serial() == prior.serial() && p.revision() <= prior.revision())) {
            return;
        }
        LATEST.put(p.player(), p);
        // END closes the cast's effects and, for the local player, the cut preview; its LATEST
        // entry still blocks older revisions.
        if (p.phase() == GalesWakeUltimateState.Phase.END) {
            var ended = CASTS.remove(p.player());
            if (ended != null) ended.close();
            if (self) { GalesWakeCutPreview.stop(); screenSerial = -1; }
            return;
        }
        var old = CASTS.get(p.player());
        // The ground sample is kept within one serial and taken anew for a new serial; render()
        // resamples it as the center moves.
        var ground = old != null && old.state.serial() == p.serial() ? old.ground
                : GalesWakeGroundPreview.sample(level, p.center(), p.start());
        Cast updated;
        // A new serial replaces the Cast after closing the old one's effects. A newer revision of
        // the same serial only swaps state, so impact and audio carry on.
        if (old == null || old.state.serial() != p.serial()) {
            if (old != null) old.close();
            updated = new Cast(p, ground);
        } else {
            updated = old;
            updated.state = p;
        }
        CASTS.put(p.player(), updated);
        updated.updateEffects();
        if (self && p.phase() == GalesWakeUltimateState.Phase.CANCEL) {
            GalesWakeCutPreview.stop(); screenSerial = -1;
        } else if (self && p.draw() >= 0 && screenSerial != p.serial()) {
            GalesWakeCutPreview.startAuthoritative(level, p.eye(), p.look(), p.draw() - 5L);
            screenSerial = p.serial();
        }
        GalesWakeClient.updatePoses(0.0F);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ensureWorld();
        var minecraft = Minecraft.m_91087_();
        if (level == null || minecraft.f_91074_ == null) return;
        var selfCast = CASTS.get(minecraft.f_91074_.m_20148_());
        // Losing readiness mid-cast, except while cancelling, tells the server to cancel and
        // removes the local cast right away.
        if (!ready() && selfCast != null && selfCast.state.phase() != GalesWakeUltimateState.Phase.CANCEL) {
            send(PacketGalesWakeUltimateInput.Action.CANCEL);
            CASTS.remove(minecraft.f_91074_.m_20148_()).close();
            GalesWakeCutPreview.stop(); screenSerial = -1;
        }
        if (minecraft.m_91265_() != null) { CASTS.values().forEach(Cast::close); CASTS.clear(); GalesWakeCutPreview.stop(); screenSerial = -1; }
        // Polling with -1 for both keys makes the chord follow the live key state even when no key
        // event arrives.
        pollInputs(-1, -1);
        if (CHORD.charging()) {
            var now = level.m_46467_();
            // A charge that outlasts readiness is cancelled both locally and on the server;
            // otherwise a heartbeat goes out every 10 since the last one.
            if (!ready()) { CHORD.cancel(); send(PacketGalesWakeUltimateInput.Action.CANCEL); }
            else if (now - heartbeat >= 10L) {
                heartbeat = now; send(PacketGalesWakeUltimateInput.Action.HEARTBEAT);
            }
        }
        CASTS.entrySet().removeIf(entry -> {
            var p = entry.getValue().state;
            // CANCEL casts expire 13 after cancelAt; others expire 223 after draw and never by
            // time while draw is negative. A cast whose player entity is missing or fails
            // m_6084_() also expires, closing its effects and, for the local player, the cut
            // preview.
            var expired = p.phase() == GalesWakeUltimateState.Phase.CANCEL
                    ? level.m_46467_() >= p.cancelAt() + 13L
                    : p.draw() >= 0 && level.m_46467_() >= p.draw() + 223L;
            var actor = level.m_46003_(entry.getKey());
            if (actor == null || !actor.m_6084_()) expired = true;
            if (expired && entry.getKey().equals(minecraft.f_91074_.m_20148_())) { GalesWakeCutPreview.stop(); screenSerial = -1; }
            if (expired) entry.getValue().close();
            return expired;
        });
        CASTS.values().forEach(Cast::updateEffects);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (MirrorReflectionRenderer.isCapturing()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || level == null
                || Minecraft.m_91087_().f_91073_ != level || Minecraft.m_91087_().m_91265_() != null) return;
        var now = level.m_46467_() + (double) event.getPartialTick();
        for (var cast : CASTS.values()) {
            var p = cast.state;
            var actor = level.m_46003_(p.player());
            // While charging, the effects follow the player's interpolated position; later phases
            // stay at the packet's center.
            var center = p.phase() == GalesWakeUltimateState.Phase.CHARGE && actor != null
                    ? actor.m_20318_(event.getPartialTick()) : p.center();
            // Resamples when m_82557_ between the sampled and current center exceeds 0.25, or when
            // f_82480_ crosses a whole number, e.g. 64.9 to 65.1.
            if (cast.ground.center().m_82557_(center) > 0.25 || Math.floor(cast.ground.center().f_82480_) != Math.floor(center.f_82480_)) {
                cast.ground = GalesWakeGroundPreview.sample(level, center, p.start());
            }
            if (p.phase() != GalesWakeUltimateState.Phase.CANCEL) {
                GalesWakeGroundPreview.render(event, cast.ground, center, p.draw());
            }
            GalesWakeWindPreview.renderAuthoritative(event, center, p.look(), p.start(), p.draw(), p.cancelAt());
            var view = new Matrix4f()
                    .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
            cast.impact.renderWorld(cast.impact.sample(level, now, screenEffectScale()),
                    event.getCamera().m_90583_(), view, event.getProjectionMatrix());
            if (p.draw() >= 0 && p.phase() != GalesWakeUltimateState.Phase.CANCEL) {
                GalesWakeCutPreview.renderWorld(event, p.eye(), p.look(), (now - p.draw() + 5.0) / 20.0);
            }
        }
    }

    /**
     * Lowest priority places these screen passes after the other AFTER_LEVEL handlers, and they
     * run in this fixed order, impact composition first and portals last.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderComposition(RenderLevelStageEvent event) {
        if (MirrorReflectionRenderer.isCapturing()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || level == null
                || Minecraft.m_91087_().f_91073_ != level || Minecraft.m_91087_().m_91265_() != null) return;
        GalesWakeUltimateComposition.renderImpact(event, GalesWakeCutPreview.spatialColorDisplacedThisFrame());
        SageCastPreparation.renderScreen(event);
        GalesWakeCutPreview.afterScreenComposition(Minecraft.m_91087_().m_91385_());
        renderRifts(event);
        PortalVisuals.renderAfterComposition(event);
    }

    public static boolean ownsWorldTail(ClientLevel currentLevel) {
        return level != null && level == currentLevel && Minecraft.m_91087_().m_91265_() == null;
    }

    /**
     * Collects rift entities whose m_82557_ to the camera is under 128 * 128 = 16384 and hands
     * them to RiftMainRenderer in one call.
     */
    public static void renderRifts(RenderLevelStageEvent event) {
        if (MirrorReflectionRenderer.isCapturing()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || level == null
                || Minecraft.m_91087_().f_91073_ != level) return;
        var rifts = new ArrayList<GalesWakeRiftEntity>();
        var camera = event.getCamera().m_90583_();
        for (var entity : level.m_104735_()) {
            if (entity instanceof GalesWakeRiftEntity rift && rift.m_20182_().m_82557_(camera) < 128.0 * 128.0) {
                rifts.add(rift);
            }
        }
        RiftMainRenderer.render(event, rifts);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); sequence = 0; }

    public static float screenEffectScale() {
        return Minecraft.m_91087_().f_91066_.m_231924_().m_231551_().floatValue();
    }

    public static GalesWakeUltimateImpact localImpact() {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ != level || minecraft.m_91265_() != null) return null;
        var cast = CASTS.get(minecraft.f_91074_.m_20148_());
        return cast == null ? null : cast.impact;
    }

    /**
     * Adds the local impact's pitch and roll, scaled by screenEffectScale(), to the camera each
     * frame; skipped during mirror capture.
     */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        var impact = localImpact();
        if (impact == null || MirrorReflectionRenderer.isCapturing()) return;
        var sample = impact.sample(level, level.m_46467_() + event.getPartialTick(), screenEffectScale());
        event.setPitch(event.getPitch() + sample.pitch());
        event.setRoll(event.getRoll() + sample.roll());
    }

    /**
     * Closes every cast before emptying CASTS so no impact or audio keeps running. Emptying LATEST
     * lets serials start fresh in the next world.
     */
    public static void clear() {
        RiftMainRenderer.reset();
        CASTS.values().forEach(Cast::close);
        GalesWakeUltimateComposition.clear();
        CASTS.clear();
        LATEST.clear();
        CHORD.clear();
        screenSerial = -1;
        GalesWakeCutPreview.stop();
    }
}
