/*
 * Applies the void apple sound mix. While active, update(t) reads an ambience gain and a
 * high-frequency level from VoidAppleTimeline and passes them to the sound engine through
 * EngineAccess. Each sound or stream channel that starts also gets both values through
 * ChannelAccess, with a flag saying whether it is SOUND. begin() and end() switch the mix on and
 * off, resetting both values to 1.0, and deviceLost() clears the state without touching the engine
 * and schedules VoidAppleVisual.cancel.
 */
package com.renvivel.goeticlegacy.client.visual.voidapple;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.client.event.sound.PlayStreamingSourceEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidAppleAudio {
    public static final ResourceLocation SOUND =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_apple_dream");
    private static volatile boolean active;
    private static SoundEngine engine;
    public static volatile float gain = 1.0F;
    public static volatile float hf = 1.0F;

    private VoidAppleAudio() {}

    /**
     * False when either of the two named sound mods is loaded.
     */
    public static boolean lowpassAllowed() {
        ModList mods = ModList.get();
        return !mods.isLoaded("sound_physics_remastered") && !mods.isLoaded("soundphysics");
    }

    public static void begin() {
        active = true;
        hf = 1.0F;
        gain = 1.0F;
        // The sound manager is cast to ManagerAccess, so this throws ClassCastException if the
        // manager does not implement it.
        engine = ((ManagerAccess) Minecraft.m_91087_().m_91106_()).goeticlegacy$voidAppleEngine();
        // Applies the timeline's starting values immediately instead of waiting for the first
        // update.
        update(0.0);
    }

    public static void update(double t) {
        if (!active) return;
        gain = (float) VoidAppleTimeline.ambience(t);
        hf = (float) VoidAppleTimeline.highFrequency(t);
        // With no engine set, the values are stored but not pushed.
        if (engine instanceof EngineAccess access) access.goeticlegacy$voidAppleMix(gain, hf);
    }

    public static void end() {
        active = false;
        hf = 1.0F;
        gain = 1.0F;
        // Restores unit gain and high-frequency level on the engine before dropping it.
        if (engine instanceof EngineAccess access) access.goeticlegacy$voidAppleMix(1.0F, 1.0F);
        engine = null;
    }

    public static boolean active() { return active; }

    private static void source(SoundInstance sound, Channel channel) {
        // Sounds that start while inactive, or on channels without ChannelAccess, keep their
        // normal mix.
        if (!active || !(channel instanceof ChannelAccess access)) return;
        access.goeticlegacy$voidAppleMix(SOUND.equals(sound.m_7904_()), gain, hf);
    }

    @SubscribeEvent public static void source(PlaySoundSourceEvent e) { source(e.getSound(), e.getChannel()); }
    @SubscribeEvent public static void streaming(PlayStreamingSourceEvent e) { source(e.getSound(), e.getChannel()); }

    /**
     * Unlike end(), the engine gets no reset mix; the visual is cancelled through the client's
     * execute queue.
     */
    public static void deviceLost() {
        active = false;
        hf = 1.0F;
        gain = 1.0F;
        engine = null;
        Minecraft.m_91087_().execute(VoidAppleVisual::cancel);
    }

    public interface ManagerAccess { SoundEngine goeticlegacy$voidAppleEngine(); }
    public interface EngineAccess { void goeticlegacy$voidAppleMix(float gain, float hf); }
    public interface ChannelAccess { void goeticlegacy$voidAppleMix(boolean voidApple, float gain, float hf); }
}
