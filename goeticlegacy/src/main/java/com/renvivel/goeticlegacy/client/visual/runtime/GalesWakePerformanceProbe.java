/*
 * Client-only profiling that is off until the gl_galeswake_perf command starts it, and then runs
 * for at most 60 seconds. While it runs, rendering code brackets phases with start/end, reports
 * model and correction events through hand and correction, and records pose rows through
 * poseSample. At the start of each render frame, frame() tracks frame gaps and per-attack progress
 * jumps. Once a second it logs a summary and clears the window counters. On stop or timeout, the
 * buffered pose rows are written to a CSV file. All state is in static fields shared by these
 * entry points.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.platform.GlUtil;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeAnimationClock;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackState;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only profiling probe. It has no effect until the command
 * enables it and removes detailed timing/diagnostic work when it disables.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakePerformanceProbe {
    /**
     * Deadline as a System.nanoTime value; zero means disabled, and enabled() tests only this
     * field.
     */
    private static long until;
    private static long lastFrame;
    private static long nextReport;
    private static float eventPartial;
    private static long captureStart;
    private static int sampleCount;
    /**
     * The samples array is one flat table of 8192 rows by 10 columns (81,920 doubles), where row
     * r, column c sits at r * 10 + c.
     */
    private static final int SAMPLE_LIMIT = 8192;
    private static final int SAMPLE_WIDTH = 10;
    private static final double[] samples = new double[SAMPLE_LIMIT * SAMPLE_WIDTH];
    private static boolean noRibbon;

    // Records one motion sample of the local attack's pose while the probe runs.
    public static void poseSample(int mode, float finalPartial) {
        // Once 8192 rows are held, further samples are dropped until saveSamples resets the count.
        if (!enabled() || sampleCount >= SAMPLE_LIMIT) { return; }
        Minecraft client = Minecraft.m_91087_();
        GalesWakeAttackState.Attack attack = GalesWakeClient.localAttack();
        if (attack == null || client.f_91073_ == null) { return; }
        // The post-increment reserves a row: with sampleCount 3 the row starts at index 30 and the
        // count becomes 4.
        int index = sampleCount++ * SAMPLE_WIDTH;
        // Fractional milliseconds since begin() set captureStart.
        samples[index] = (System.nanoTime() - captureStart) / 1_000_000.0D;
        samples[index + 1] = client.f_91073_.m_46467_();
        samples[index + 2] = eventPartial;
        samples[index + 3] = client.m_91296_();
        samples[index + 4] = attack.serial();
        samples[index + 5] = mode;
        samples[index + 6] = attack.duration();
        samples[index + 7] = finalPartial;
        // Progress is taken from GalesWakeAnimationClock at the same two client values stored in
        // columns 1 and 3.
        samples[index + 8] = attack.progress(GalesWakeAnimationClock.at(client.f_91073_.m_46467_(), client.m_91296_()));
        samples[index + 9] = attack.start();
    }

    /**
     * Writes each buffered row as one CSV line in a logs folder under the client's directory,
     * named with the current epoch milliseconds.
     */
    private static void saveSamples() {
        // An empty capture creates no file.
        if (sampleCount == 0) { return; }
        try {
            Path directory = Minecraft.m_91087_().f_91069_.toPath().resolve("logs");
            Files.createDirectories(directory);
            Path output = directory.resolve("galeswake-motion-" + System.currentTimeMillis() + ".csv");
            try (BufferedWriter writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8)) {
                // Header order follows the column indices in poseSample: the caller's mode fills
                // the stage column, finalPartial fills actualPoseProgress, and the clock-based
                // progress fills expectedFrameProgress.
                writer.write("elapsedMs,gameTick,eventPartial,framePartial,serial,stage,durationTicks,"
                    + "actualPoseProgress,expectedFrameProgress,attackStartTick\n");
                for (int row = 0; row < sampleCount; row++) {
                    for (int column = 0; column < SAMPLE_WIDTH; column++) {
                        if (column != 0) { writer.write(','); }
                        writer.write(Double.toString(samples[row * SAMPLE_WIDTH + column]));
                    }
                    writer.newLine();
                }
            }
            LogUtils.getLogger().info("[GalesWakePerf] Motion samples={} file={}", sampleCount, output);
        } catch (IOException exception) {
            LogUtils.getLogger().warn("[GalesWakePerf] Cannot save motion samples", exception);
        }
        // The count is cleared even after a write failure, so those rows are discarded either way.
        sampleCount = 0;
    }

    /**
     * Per-phase nanosecond totals, maxima and call counts, indexed like LABELS, so end() needs an
     * index from 0 to 7.
     */
    private static final long[] sum = new long[8];
    private static final long[] max = new long[8];
    private static final long[] count = new long[8];
    private static int frames;
    private static int handCalls;
    private static int packets;
    private static double largestCorrection;
    private static double progressJump;
    private static double lastProgress;
    /**
     * A value of -1 means no attack was seen last frame, so the first frame of an attack is never
     * compared for a jump.
     */
    private static long lastSerial = -1L;
    private static long lastGc;
    private static int attackFrames;
    private static final java.util.List<java.lang.management.GarbageCollectorMXBean> GC =
        java.lang.management.ManagementFactory.getGarbageCollectorMXBeans();
    /**
     * Sums cumulative collection time over all collectors, clamping the -1 that a collector
     * returns for "undefined" to zero.
     */
    private static long gcMillis() {
        long total = 0L;
        for (var collector : GC) { total += Math.max(0L, collector.getCollectionTime()); }
        return total;
    }
    /**
     * Class name of the last model passed to hand(); it stays "unknown" until then.
     */
    private static String buffer = "unknown";
    private static final String[] LABELS = {
        "skin", "item", "sharedFlush", "slashBuild", "shaderDetect",
        "slashSubmit", "replay", "poseUpdate"
    };
    private static double gapMax;

    private GalesWakePerformanceProbe() {}

    public static boolean enabled() { return until != 0L; }
    /**
     * True only while enabled in no_ribbon mode; stop() clears noRibbon as well.
     */
    public static boolean suppressRibbon() { return enabled() && noRibbon; }

    // Inexpensive checkpoints; returns zero when disabled.
    public static long start() { return enabled() ? System.nanoTime() : 0L; }
    /**
     * A zero start means the probe was off when start() ran, so that phase is skipped even if the
     * probe turns on before end().
     */
    public static void end(int index, long start) {
        if (start == 0L) { return; }
        long elapsed = System.nanoTime() - start;
        sum[index] += elapsed;
        max[index] = Math.max(max[index], elapsed);
        count[index]++;
    }
    public static void hand(Object model) {
        if (!enabled()) { return; }
        handCalls++;
        // Only the most recent class name is kept.
        buffer = model.getClass().getName();
    }
    public static void correction(double before, double after) {
        if (!enabled()) { return; }
        packets++;
        // Largest absolute correction in the window; for example, before 0.4 and after 0.1 gives
        // 0.3.
        largestCorrection = Math.max(largestCorrection, Math.abs(after - before));
    }

    /**
     * Clears the per-window counters only; gapMax, lastSerial and the samples are handled by the
     * callers.
     */
    private static void reset() {
        java.util.Arrays.fill(sum, 0L); java.util.Arrays.fill(max, 0L);
        java.util.Arrays.fill(count, 0L); packets = 0; handCalls = 0; frames = 0;
        largestCorrection = 0.0D;
        progressJump = 0.0D; attackFrames = 0;
    }

    /**
     * Flushes any rows left from a previous capture before starting a new one; the returned 1 is
     * the command result.
     */
    private static int begin(boolean withoutRibbon) {
        saveSamples();
        sampleCount = 0; captureStart = System.nanoTime();
        reset(); gapMax = 0.0D; lastSerial = -1L; lastGc = gcMillis();
        noRibbon = withoutRibbon;
        // No frame gap is measured for the first frame after activation.
        lastFrame = 0L;
        // Running start again while active restarts the 60-second window.
        until = System.nanoTime() + 60_000_000_000L;
        nextReport = System.nanoTime() + 1_000_000_000L;
        Minecraft client = Minecraft.m_91087_();
        LogUtils.getLogger().info("[GalesWakePerf] BEGIN mode={} buffer pending; mods={} renderer={} resolution={}x{}",
            withoutRibbon ? "noRibbon" : "normal", net.minecraftforge.fml.ModList.get().size(),
            GlUtil.m_84820_(), client.m_91268_().m_85441_(), client.m_91268_().m_85442_());
        // The chat notice, which names the mode and the automatic stop, is sent only when a local
        // player exists.
        if (client.f_91074_ != null) {
            client.f_91074_.m_5661_(Component.m_237113_("玉影凌风诊断："
                + (withoutRibbon ? "临时关闭刀光" : "正常刀光") + "，60 秒后自动停止；结果写入 logs/latest.log"),
                false);
        }
        return 1;
    }

    /**
     * Shared by the stop command and the timeout in frame(); it saves samples before clearing the
     * deadline.
     */
    private static int stop() {
        saveSamples();
        until = 0L; noRibbon = false; reset();
        LogUtils.getLogger().info("[GalesWakePerf] STOP; normal rendering restored");
        return 1;
    }

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("gl_galeswake_perf")
                .then(Commands.m_82127_("start").executes(context -> begin(false)))
                .then(Commands.m_82127_("no_ribbon").executes(context -> begin(true)))
                .then(Commands.m_82127_("stop").executes(context -> stop())));
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Runs once per frame, in the START phase only.
        if (event.phase != TickEvent.Phase.START || !enabled()) { return; }
        eventPartial = event.renderTickTime;
        long now = System.nanoTime();
        // The expiry check comes first, so the frame that passes the deadline is not measured.
        if (now >= until) { stop(); return; }
        // Gap in milliseconds between frame starts; for example, 60 fps gives about 16.7.
        if (lastFrame != 0L) { gapMax = Math.max(gapMax, (now - lastFrame) / 1_000_000.0D); }
        lastFrame = now; frames++;
        GalesWakeAttackState.Attack attack = GalesWakeClient.localAttack();
        if (attack != null) {
            attackFrames++;
            double currentProgress = attack.progress(GalesWakeClient.now(event.renderTickTime));
            // Jumps are compared only within the same attack serial; a new serial or a frame with
            // no attack starts a fresh comparison.
            if (lastSerial == attack.serial()) {
                progressJump = Math.max(progressJump, Math.abs(currentProgress - lastProgress));
            }
            lastSerial = attack.serial(); lastProgress = currentProgress;
        } else {
            lastSerial = -1L;
        }
        if (now < nextReport) { return; }
        long gc = gcMillis();
        StringBuilder phases = new StringBuilder();
        for (int index = 0; index < LABELS.length; index++) {
            // Average milliseconds per call; for example, 3,000,000 ns over 4 calls gives 0.75.
            double average = count[index] == 0L ? 0.0D : sum[index] / 1_000_000.0D / count[index];
            phases.append(String.format(java.util.Locale.ROOT, " %s=%.3f/%.3fms(n=%d)",
                LABELS[index], average, max[index] / 1_000_000.0D, count[index]));
        }
        // Stage and duration come from this frame's attack, or -1 and 0 when there is none.
        LogUtils.getLogger().info("[GalesWakePerf] mode={} frames={} gapMaxMs={} handCalls={} buffer={} stage={} "
            + "durationTicks={} packets={} correctionMax={} attackFrames={} progressJumpMax={} gcMs={} phases(avg/max):{}",
            noRibbon ? "noRibbon" : "normal", frames, gapMax, handCalls, buffer,
            attack == null ? -1 : attack.stage(), attack == null ? 0.0D : attack.duration(),
            packets, largestCorrection, attackFrames, progressJump, gc - lastGc, phases);
        // The logged gcMs is the collection time spent during this window only.
        lastGc = gc;
        // The next deadline is counted from now, so reports drift later by however late this frame
        // was.
        reset(); gapMax = 0.0D; nextReport = now + 1_000_000_000L;
    }
}
