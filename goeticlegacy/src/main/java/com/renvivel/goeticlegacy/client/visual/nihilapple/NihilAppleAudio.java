/*
 * Drives a client-side mix for the nihil apple effect. begin captures a SoundEngine and marks the
 * effect active, update samples NihilAppleTimeline for gain and high-frequency values and pushes
 * them to that engine, and end or deviceLost clears the state. While active, each sound or
 * streaming source that starts gets the current values plus a flag saying whether it is SOUND. The
 * volatile fields are the state shared between these calls.
 */
package com.renvivel.goeticlegacy.client.visual.nihilapple;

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

/** Client-only gain and high-frequency mix control for the nihil apple sound. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilAppleAudio {

  public static final ResourceLocation SOUND =
      ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_apple_dream");
  /**
   * Volatile so that a write on one thread is seen by reads on any other thread, such as in the
   * event handlers and update.
   */
  private static volatile boolean active;
  public static volatile float hf = 1F;
  public static volatile float gain = 1F;
  private static SoundEngine engine;

  private NihilAppleAudio() {}

  /**
   * Returns false if either mod id is loaded, and true only when both are absent.
   */
  public static boolean lowpassAllowed() {
    var mods = ModList.get();
    return !mods.isLoaded("sound_physics_remastered") && !mods.isLoaded("soundphysics");
  }

  public static void begin() {
    active = true;
    hf = 1F;
    gain = 1F;
    // Resolves the engine through the ManagerAccess cast. update(0D) then applies the timeline's
    // starting values at once, in place of the 1F defaults set just above.
    engine = ((ManagerAccess) Minecraft.m_91087_().m_91106_()).goeticlegacy$nihilAppleEngine();
    update(0D);
  }

  /**
   * Does nothing before begin or after end or deviceLost. If the engine does not implement
   * EngineAccess, the values are still stored for source to read.
   */
  public static void update(double local) {
    if (!active) {
      return;
    }
    gain = (float) NihilAppleTimeline.ambience(local);
    hf = (float) NihilAppleTimeline.highFrequency(local);
    if (engine instanceof EngineAccess access) {
      access.goeticlegacy$nihilAppleMix(gain, hf);
    }
  }

  public static void end() {
    active = false;
    hf = 1F;
    gain = 1F;
    // Restores a neutral 1F, 1F mix before the engine reference is dropped; once engine is null,
    // the instanceof check can no longer reach it.
    if (engine instanceof EngineAccess access) {
      access.goeticlegacy$nihilAppleMix(1F, 1F);
    }
    engine = null;
  }

  public static boolean active() {
    return active;
  }

  /**
   * Passes true as the apple flag only when the sound's m_7904_ value equals SOUND. Other sounds
   * get the same gain and hf with false.
   */
  private static void source(SoundInstance sound, Channel channel) {
    if (active && channel instanceof ChannelAccess access) {
      access.goeticlegacy$nihilAppleMix(SOUND.equals(sound.m_7904_()), gain, hf);
    }
  }

  @SubscribeEvent
  public static void source(PlaySoundSourceEvent event) {
    source(event.getSound(), event.getChannel());
  }

  @SubscribeEvent
  public static void streaming(PlayStreamingSourceEvent event) {
    source(event.getSound(), event.getChannel());
  }

  /**
   * Clears state like end, but sends no mix to the engine before dropping it, then queues
   * NihilAppleVisual.cancel through Minecraft's execute instead of calling it directly.
   */
  public static void deviceLost() {
    active = false;
    hf = 1F;
    gain = 1F;
    engine = null;
    Minecraft.m_91087_().execute(NihilAppleVisual::cancel);
  }

  public interface ManagerAccess {
    SoundEngine goeticlegacy$nihilAppleEngine();
  }

  public interface EngineAccess {
    void goeticlegacy$nihilAppleMix(float gain, float highFrequency);
  }

  public interface ChannelAccess {
    void goeticlegacy$nihilAppleMix(boolean apple, float gain, float highFrequency);
  }
}
