/*
 * Keeps client-side speech sessions, at most one per speaker UUID, for the level the client
 * currently has. receive adds, replaces or ends sessions from packets; the end of each client tick
 * drops sessions that have run out or whose speaker is gone; and progress turns a session into a
 * fraction for rendering. Each State records the game time at which its packet arrived, so elapsed
 * time joins the server-reported offset with local ticks. All state is cleared whenever the
 * client's level changes, on logout, and when the tracked level unloads.
 */
package com.renvivel.goeticlegacy.client.book;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.network.book.PacketGodfatherSpeech;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side playback state for Godfather speeches. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GodfatherSpeechClient {
    /**
     * The level the sessions belong to. Any mismatch with the client's current level clears
     * everything before it is used.
     */
    private static ClientLevel world;
    private static final Map<UUID, State> STATES = new HashMap<>();

    private GodfatherSpeechClient() {}

    /** One speaker's current speech session. */
    private static final class State {
        final PacketGodfatherSpeech packet;
        /**
         * Game time when the packet arrived, used as the base for the local ticks added in
         * elapsed.
         */
        final long received;
        Voice voice;

        State(PacketGodfatherSpeech packet) {
            this.packet = packet;
            this.received = world.m_46467_();
        }

        /** Ticks since the speech began, including time that passed before this packet arrived. */
        float elapsed(float partial) {
            // Example: the packet reports 10 ticks, it arrived at time 500, the time now is 503
            // and partial is 0.5, giving 13.5.
            return packet.elapsed() + (world.m_46467_() - received) + partial;
        }

        /**
         * Stops only the sound. Taking the State out of STATES is left to the caller.
         */
        void stop() {
            if (voice != null) {
                Minecraft.m_91087_().m_91106_().m_120399_(voice);
            }
        }
    }

    public static void receive(PacketGodfatherSpeech packet) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // A new or missing level throws away every session before the packet is handled.
        if (world != current) {
            clear();
            world = current;
        }
        // Packets for another dimension are ignored.
        if (world == null || !world.m_46472_().m_135782_().equals(packet.dimension())) return;

        State previous = STATES.get(packet.speaker());
        // A stop packet ends the speaker's session only if the session ids match, so a late stop
        // for an older session leaves a newer one playing.
        if (!packet.active()) {
            if (previous != null && previous.packet.session().equals(packet.session())) {
                STATES.remove(packet.speaker());
                previous.stop();
            }
            return;
        }
        // A repeated start packet for the same session is ignored, which keeps the first receipt
        // time.
        if (previous != null && previous.packet.session().equals(packet.session())) return;
        if (previous != null) previous.stop();

        State state = new State(packet);
        STATES.put(packet.speaker(), state);
        // Only a speech that has just started plays its voice.
        if (packet.elapsed() == 0 && world.m_46003_(packet.speaker()) != null) {
            // Voice reads the speaker's position in its constructor, which is why the speaker
            // lookup must succeed first.
            state.voice = new Voice(packet.speaker(), state);
            Minecraft.m_91087_().m_91106_().m_120367_(state.voice);
        }
    }

    /** Returns the speech progress in [0, 1), or -1 when the player is not speaking. */
    public static float progress(Player player, float partial) {
        if (world == null || player.m_9236_() != world || Minecraft.m_91087_().f_91073_ != world) return -1.0F;
        State state = STATES.get(player.m_20148_());
        if (state == null) return -1.0F;
        float elapsed = state.elapsed(partial);
        // Example: with duration 100, an elapsed value of 25 gives 0.25 and any value of 100 or
        // more gives -1. The result is clamped to at least 0.
        return elapsed >= state.packet.duration() ? -1.0F : Math.max(0.0F, elapsed / state.packet.duration());
    }

    private static void clear() {
        STATES.values().forEach(State::stop);
        STATES.clear();
        // Nulling world lets the next receive or tick adopt whatever level is current.
        world = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // After a level change, sessions are cleared here and world stays null until the next
        // receive sets it.
        if (world != Minecraft.m_91087_().f_91073_) {
            clear();
            return;
        }
        // Drop speeches that have ended or whose speaker is gone.
        if (world == null) return;
        // The voice of every expired session is stopped as the session is removed.
        STATES.values().removeIf(state -> {
            Player player = world.m_46003_(state.packet.speaker());
            boolean expired = state.elapsed(0.0F) >= state.packet.duration() || player == null || !player.m_6084_();
            if (expired) state.stop();
            return expired;
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only the unload of the tracked level clears state.
        if (event.getLevel() == world) clear();
    }

    /** Speech sound that follows the speaker's position. */
    private static final class Voice extends AbstractTickableSoundInstance {
        private final UUID speaker;
        private final State state;

        Voice(UUID speaker, State state) {
            super(ModSounds.MINISTER_SPEECH.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.speaker = speaker;
            this.state = state;
            this.f_119573_ = 1.0F;
            Player player = world.m_46003_(speaker);
            this.f_119575_ = player.m_20185_();
            this.f_119576_ = player.m_20186_();
            this.f_119577_ = player.m_20189_();
        }

        @Override
        public void m_7788_() {
            Player player = world == null ? null : world.m_46003_(speaker);
            // The identity comparison stops this voice once its session has been replaced or
            // removed, even if the speaker is still present.
            if (player == null || STATES.get(speaker) != state) {
                m_119609_();
                return;
            }
            this.f_119575_ = player.m_20185_();
            this.f_119576_ = player.m_20186_();
            this.f_119577_ = player.m_20189_();
        }
    }
}
