/*
 * Holds the shared OpenAL EFX objects for the Tears End sound: one echo effect and slot, one
 * reverb effect and slot, and one lowpass filter. Each is created on first request and reused
 * until cleared. It also scales gains for portal and ordinary sources, capping ordinary gain by
 * the largest portal gain seen, and counts sources of each kind between calls to resetMetrics.
 * Channels register through track so that clearAllOnAudioThread can strip their filters before the
 * shared objects are deleted, while abandonAll drops the handles without making any OpenAL calls.
 */
package com.renvivel.goeticlegacy.client.visual.tearsend;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.openal.EXTEfx;

public final class TearsEndEfxState {
    /**
     * A concurrent key set, so track and untrack can run without the class lock while
     * clearAllOnAudioThread loops over a snapshot.
     */
    private static final Set<TearsEndChannelAccess> TRACKED = ConcurrentHashMap.newKeySet();
    private static int echoEffect;
    private static int echoSlot;
    private static int reverbEffect;
    private static int reverbSlot;
    private static int lowpassFilter;
    /**
     * Largest portal gain handed out since the last reset; it never falls below 1.35, the minimum
     * portal target.
     */
    private static float portalGain = 1.35f;
    private static int portalSources;
    private static int ordinarySources;

    private TearsEndEfxState() {
    }

    /**
     * A zero handle means the slot does not exist yet, so the first call builds it and later calls
     * return the cached slot. The effect is fully configured before it is attached, because the
     * slot takes the effect's settings when it is attached.
     */
    public static int ensureEchoSlot() {
        if (echoSlot != 0) return echoSlot;
        echoEffect = EXTEfx.alGenEffects();
        EXTEfx.alEffecti(echoEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_ECHO);
        EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_DELAY, 0.07f);
        EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_LRDELAY, 0.025f);
        EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_DAMPING, 0.32f);
        EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_FEEDBACK, 0.28f);
        EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_SPREAD, 0.15f);
        echoSlot = EXTEfx.alGenAuxiliaryEffectSlots();
        EXTEfx.alAuxiliaryEffectSloti(echoSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, echoEffect);
        return echoSlot;
    }

    public static int ensureReverbSlot() {
        if (reverbSlot != 0) return reverbSlot;
        reverbEffect = EXTEfx.alGenEffects();
        EXTEfx.alEffecti(reverbEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DENSITY, 0.86f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DIFFUSION, 0.92f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_GAIN, 0.42f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_GAINHF, 0.12f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_TIME, 0.78f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_HFRATIO, 0.28f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_REFLECTIONS_GAIN, 0.24f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_REFLECTIONS_DELAY, 0.018f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_LATE_REVERB_GAIN, 0.36f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_LATE_REVERB_DELAY, 0.042f);
        reverbSlot = EXTEfx.alGenAuxiliaryEffectSlots();
        EXTEfx.alAuxiliaryEffectSloti(reverbSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverbEffect);
        return reverbSlot;
    }

    /**
     * Same lazy pattern as the slots, but a filter has no slot, so the filter handle itself is
     * returned.
     */
    public static int ensureLowpassFilter() {
        if (lowpassFilter != 0) return lowpassFilter;
        lowpassFilter = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(lowpassFilter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        EXTEfx.alFilterf(lowpassFilter, EXTEfx.AL_LOWPASS_GAIN, 0.42f);
        EXTEfx.alFilterf(lowpassFilter, EXTEfx.AL_LOWPASS_GAINHF, 0.075f);
        return lowpassFilter;
    }

    /**
     * For example, original 1.0 gives max(1.35, 1.85) = 1.85, and original 0.5 gives max(1.35,
     * 0.925) = 1.35. Negative input counts as zero, and the running maximum only grows until it is
     * reset.
     */
    public static synchronized float portalGain(float original) {
        float target = Math.max(1.35f, Math.max(0f, original) * 1.85f);
        portalGain = Math.max(portalGain, target);
        return target;
    }

    /**
     * With portalGain 1.85 and original 1.0, the result is min(0.14, 0.777) = 0.14; at the floor
     * portalGain of 1.35, the cap of 0.567 only applies above an original of about 4.05.
     */
    public static synchronized float ordinaryGain(float original) {
        float source = Math.max(0f, original);
        return Math.min(source * 0.14f, portalGain * 0.42f);
    }

    /**
     * Resets only the two counters; gains and EFX handles are left untouched.
     */
    public static synchronized void resetMetrics() {
        ordinarySources = 0;
        portalSources = 0;
    }

    public static synchronized void recordSource(boolean portal) {
        if (portal) portalSources++;
        else ordinarySources++;
    }

    public static synchronized int portalSourceCount() {
        return portalSources;
    }

    public static synchronized int ordinarySourceCount() {
        return ordinarySources;
    }

    /**
     * Channels registered here are cleared by clearAllOnAudioThread; adding a channel that is
     * already in the set has no effect.
     */
    public static void track(TearsEndChannelAccess channel) {
        TRACKED.add(channel);
    }

    public static void untrack(TearsEndChannelAccess channel) {
        TRACKED.remove(channel);
    }

    public static synchronized void clearAllOnAudioThread() {
        // Loops over a snapshot array so concurrent track or untrack calls cannot disturb the
        // loop, and a channel that throws is logged and skipped so the others are still cleared.
        for (TearsEndChannelAccess channel : TRACKED.toArray(TearsEndChannelAccess[]::new)) {
            try {
                channel.goeticlegacy$clearTearsEndFilter();
            } catch (RuntimeException error) {
                LogUtils.getLogger().debug("[TearsEnd] EFX source was already destroyed", error);
            }
        }
        // Every filter is detached from its channel before the shared slots and filter are deleted
        // below.
        TRACKED.clear();
        try {
            deleteSlots();
        } catch (RuntimeException | LinkageError error) {
            LogUtils.getLogger().debug("[TearsEnd] EFX slots were already unavailable", error);
            lowpassFilter = 0;
            reverbEffect = 0;
            reverbSlot = 0;
            echoEffect = 0;
            echoSlot = 0;
            portalGain = 1.35f;
        }
    }

    /**
     * Unlike clearAllOnAudioThread, this makes no OpenAL calls and detaches no filters from
     * tracked channels; the handles are simply forgotten.
     */
    public static synchronized void abandonAll() {
        TRACKED.clear();
        lowpassFilter = 0;
        reverbEffect = 0;
        reverbSlot = 0;
        echoEffect = 0;
        echoSlot = 0;
        portalGain = 1.35f;
    }

    /**
     * Each slot is deleted before the effect it holds, and a handle is deleted only if it is
     * nonzero.
     */
    private static void deleteSlots() {
        if (echoSlot != 0) EXTEfx.alDeleteAuxiliaryEffectSlots(echoSlot);
        if (echoEffect != 0) EXTEfx.alDeleteEffects(echoEffect);
        if (reverbSlot != 0) EXTEfx.alDeleteAuxiliaryEffectSlots(reverbSlot);
        if (reverbEffect != 0) EXTEfx.alDeleteEffects(reverbEffect);
        if (lowpassFilter != 0) EXTEfx.alDeleteFilters(lowpassFilter);
        lowpassFilter = 0;
        reverbEffect = 0;
        reverbSlot = 0;
        echoEffect = 0;
        echoSlot = 0;
        portalGain = 1.35f;
    }
}
