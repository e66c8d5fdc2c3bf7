/*
 * Pure timing logic for the volcano turret, with all state kept in the entity's CompoundTag. A
 * shell cycle steps through nine stages via pollShell. The missile side fires four magazine slots
 * per wave through pollMissile and completeMissileSlot, then reloads. recover resets both after an
 * interruption. The static helpers give socket positions, mask reads and the smoothed reload
 * progress.
 */
package com.renvivel.goeticlegacy.common.axis;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public final class AxisVolcanoCycle {
    public static final float MODEL_SCALE = 2.0f;
    public static final float WIDTH = 2.75f;
    public static final float HEIGHT = 3.0f;
    public static final int FULL_MAGAZINE = 0b1111;
    public static final int RELOAD_TICKS = 20;
    public static final int WAVE_TICKS = 110;
    public static final int CHILD_COUNT = 4;
    public static final float CHILD_DAMAGE = 0.45f;
    public static final float CHILD_RADIUS = 0.95f;
    public static final int WINDUP_TICKS = 40;
    public static final int SHELL_RETRY_TICKS = 5;

    private AxisVolcanoCycle() {}

    public record ShellStep(int step, int delay, boolean fire, boolean begin) {}

    public static int remainingLife(CompoundTag data, long now) {
        // The result is clamped to the range 0 to Integer.MAX_VALUE before the cast, so an expiry
        // far away or already passed cannot overflow the int.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, data.m_128454_("ExpireAt") - now));
    }

    /**
     * Cycles 0 through 8. Step 0 waits 80 ticks, step 1 begins a volley and waits 40, and steps 2
     * to 8 each fire and wait 5. Any previous value of 8 or more, or below 0, restarts at 0.
     */
    public static ShellStep nextShellStep(int previous) {
        int step = previous >= 8 || previous < 0 ? 0 : previous + 1;
        return new ShellStep(
                step,
                step == 0 ? 80 : step == 1 ? 40 : 5,
                step > 1,
                step == 1
        );
    }

    /**
     * Slots 0 to 3 launch 25, 50, 75 and 100 ticks after the wave starts. Other callers use this
     * method just to throw on a bad slot.
     */
    public static int launchOffset(int slot) {
        if (slot < 0 || slot >= CHILD_COUNT) {
            throw new IllegalArgumentException("slot outside magazine");
        }
        return 25 + 25 * slot;
    }

    public static ShellStep pollShell(CompoundTag data, long now, boolean hasTarget) {
        // The first poll only arms the 40-tick windup.
        if (!data.m_128441_("NextShellStep")) {
            data.m_128356_("NextShellStep", now + WINDUP_TICKS);
        }
        if (now < data.m_128454_("NextShellStep")) {
            return null;
        }
        ShellStep step = nextShellStep(data.m_128451_("ShellStep"));
        // Without a target, ShellStep stays at 0, so every 5 ticks the next poll tries step 1
        // again instead of skipping past it.
        if (step.step() == 1 && !hasTarget) {
            data.m_128356_("NextShellStep", now + SHELL_RETRY_TICKS);
            return null;
        }
        data.m_128405_("ShellStep", step.step());
        data.m_128356_("NextShellStep", now + step.delay());
        if (step.begin()) {
            data.m_128356_("ShellSince", now);
        }
        return step;
    }

    /**
     * Returns the slot that is due, or -1. The same slot keeps coming back on every call until
     * completeMissileSlot advances WaveSlot, so the caller must complete each returned slot.
     */
    public static int pollMissile(CompoundTag data, long now, boolean hasTarget) {
        long reloadSince = since(data, "ReloadSince");
        if (reloadSince >= 0L) {
            // ReloadSince can lie in the future (recover sets it to now + 40), and this check
            // holds the magazine until 20 ticks past that point.
            if (now < reloadSince + RELOAD_TICKS) {
                return -1;
            }
            data.m_128405_("LoadedMask", FULL_MAGAZINE);
            data.m_128356_("ReloadSince", -1L);
        }
        long waveSince = since(data, "WaveSince");
        if (waveSince < 0L) {
            if (!hasTarget || now < data.m_128454_("NextMissile")) {
                return -1;
            }
            // A wave only starts on a full magazine; otherwise a reload begins and this call fires
            // nothing.
            if (loadedMask(data) != FULL_MAGAZINE) {
                data.m_128356_("ReloadSince", now);
                return -1;
            }
            data.m_128356_("WaveSince", now);
            data.m_128405_("WaveSlot", 0);
            waveSince = now;
        }
        int slot = data.m_128451_("WaveSlot");
        // For example, a wave started at 100 returns slot 0 from tick 125 and slot 1 from tick
        // 150, once slot 0 has been completed.
        return slot >= 0 && slot < CHILD_COUNT && now - waveSince >= launchOffset(slot)
                ? slot
                : -1;
    }

    public static void completeMissileSlot(
            CompoundTag data,
            int slot,
            boolean launched,
            long now,
            int rest
    ) {
        // Validates the slot
        launchOffset(slot);
        int loaded = loadedMask(data);
        if (launched) {
            // Only a launched slot clears its bit, so a slot that failed to launch stays loaded.
            loaded &= ~(1 << slot);
        }
        data.m_128405_("LoadedMask", loaded);
        data.m_128405_("WaveSlot", slot + 1);
        if (slot == CHILD_COUNT - 1) {
            // The wave ends, and the reload is back-dated so it finishes exactly when the next
            // missile is allowed. For example, now 200 and rest 60 give ready 260 and ReloadSince
            // 240, and a rest under 20 is raised to 20.
            long ready = now + Math.max(RELOAD_TICKS, rest);
            data.m_128356_("WaveSince", -1L);
            data.m_128356_("NextMissile", ready);
            if (loaded != FULL_MAGAZINE) {
                data.m_128356_("ReloadSince", ready - RELOAD_TICKS);
            }
        }
    }

    public static void recover(CompoundTag data, long now) {
        data.m_128405_("ShellStep", 0);
        data.m_128356_("NextShellStep", now + WINDUP_TICKS);
        data.m_128356_("ShellSince", -1L);
        data.m_128356_("WaveSince", -1L);
        // A partial magazine reloads from now + 40 to now + 60, with firing held until then. A
        // full magazine leaves NextMissile as it was.
        if (loadedMask(data) != FULL_MAGAZINE) {
            data.m_128356_("ReloadSince", now + WINDUP_TICKS);
            data.m_128356_("NextMissile", now + WINDUP_TICKS + RELOAD_TICKS);
        } else {
            data.m_128356_("ReloadSince", -1L);
        }
    }

    public static Vec3 socket(int slot, float yaw, boolean departing) {
        // Validates the slot
        launchOffset(slot);
        // Slots 0 and 3 sit at +5.5 on x. Slots 0 and 1 end at +5.5 on z after the negation, and
        // slots 2 and 3 end at -5.5.
        double modelX = slot == 0 || slot == 3 ? 5.5D : -5.5D;
        double modelZ = slot < 2 ? -5.5D : 5.5D;
        // For example, slot 0 departing gives (5.5, 32.5, 5.5) * 0.125 = (0.6875, 4.0625, 0.6875)
        // before the rotation by the negated yaw in radians.
        return new Vec3(modelX, departing ? 32.5D : 22.5D, -modelZ)
                .m_82490_(0.125D)
                .m_82524_((float) -Math.toRadians(yaw));
    }

    public static Vec3 muzzle() {
        return new Vec3(0.0D, 2.875D, 0.0D);
    }

    public static long since(CompoundTag data, String key) {
        // 99 matches any numeric tag type
        return data.m_128425_(key, 99) ? data.m_128454_(key) : -1L;
    }

    public static int loadedMask(CompoundTag data) {
        // Keeps only the low four bits, so a stored 0b10110 reads as 0b0110. A missing tag counts
        // as a full magazine.
        return data.m_128425_("LoadedMask", 99)
                ? data.m_128451_("LoadedMask") & FULL_MAGAZINE
                : FULL_MAGAZINE;
    }

    public static float reloadProgress(double age) {
        float progress = (float) Math.max(0.0D, Math.min(1.0D, age / RELOAD_TICKS));
        // Smoothstep of age / 20, clamped to the range 0 to 1. Age 5 gives 0.15625, age 10 gives
        // 0.5, and age 20 or more gives 1.
        return progress * progress * (3.0f - 2.0f * progress);
    }

    /**
     * A one-shot latch on the tag: the first call sets "AxisTerminal" and returns true, and every
     * later call returns false.
     */
    public static boolean claimTerminal(CompoundTag data) {
        if (data.m_128471_("AxisTerminal")) {
            return false;
        }
        data.m_128379_("AxisTerminal", true);
        return true;
    }
}
