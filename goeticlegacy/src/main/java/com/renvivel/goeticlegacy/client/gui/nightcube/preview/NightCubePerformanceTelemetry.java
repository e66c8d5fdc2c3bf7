/*
 * Measures CPU time per named stage for each frame, plus optional GPU timer-query results, and
 * buffers them as CSV rows. It is on only when the goeticlegacy.nightcubePerf property still
 * yields a non-empty label after cleaning. Otherwise the public methods return without doing
 * anything, and begin returns 0. Callers bracket a frame with beginFrame and endFrame and wrap
 * stages in begin/end or beginGpu/endGpu. CPU time recorded while no frame is open is held and
 * added to the next frame. Rows are appended to metrics.csv under a label-named directory every 60
 * frames.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.preview;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

public final class NightCubePerformanceTelemetry {
    /**
     * The label is read once when the class loads and also names the output directory.
     */
    private static final String LABEL = label(System.getProperty("goeticlegacy.nightcubePerf", ""));
    private static final boolean ENABLED = !LABEL.isEmpty();
    private static final boolean DISABLE_CACHES = Boolean.parseBoolean(System.getProperty("goeticlegacy.nightcubePerfNoCache", "false"));
    private static final boolean RECORDING = Boolean.parseBoolean(System.getProperty("goeticlegacy.nightcubeRecord", "false"));
    /**
     * Holds one timer query per stage, kept and reused across frames.
     */
    private static final Map<String, GpuQuery> GPU = new LinkedHashMap<>();
    /**
     * Holds CPU time from end() calls made while no frame is open.
     */
    private static final Map<String, Long> STANDALONE = new LinkedHashMap<>();

    /**
     * Null between endFrame and the next beginFrame.
     */
    private static Frame frame;
    /**
     * Zero means no input is waiting to be measured.
     */
    private static long lastInput;
    /**
     * Stays null until the first beginFrame. Its non-null state is also what marks output as
     * initialised.
     */
    private static StringBuilder rows;
    private static Path output;
    private static boolean gpuAvailable;
    private static boolean gpuInitialized;
    private static long frameCount;

    private NightCubePerformanceTelemetry() {
    }

    private static String label(String raw) {
        if (raw == null) return "";
        // The label is trimmed, then each character outside letters, digits, '_', '.' and '-'
        // becomes '_'. For example, " my run/1 " becomes "my_run_1".
        String cleaned = raw.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
        return cleaned.length() > 48 ? cleaned.substring(0, 48) : cleaned;
    }

    public static boolean enabled() {
        return ENABLED;
    }

    public static boolean disableCaches() {
        return DISABLE_CACHES;
    }

    /**
     * Returning 0 when disabled makes end() ignore the matching call.
     */
    public static long begin(String ignored) {
        return ENABLED ? System.nanoTime() : 0L;
    }

    public static void end(String stage, long started) {
        if (ENABLED && started != 0L) add(stage, System.nanoTime() - started);
    }

    public static void input() {
        if (ENABLED) lastInput = System.nanoTime();
    }

    public static void beginFrame() {
        if (!ENABLED) return;
        initOutput();
        // Finished GPU results are collected before the frame starts, so a frame's GPU columns
        // show the latest available result, which can come from an earlier frame.
        pollGpu();
        frame = new Frame(System.nanoTime());
        // Time recorded between frames is counted in this frame, and the holding map is emptied.
        STANDALONE.forEach((stage, nanos) -> frame.cpu.merge(stage, nanos, Long::sum));
        STANDALONE.clear();
    }

    public static void endFrame() {
        if (!ENABLED || frame == null) return;
        frame.cpu.put("frame_cpu", System.nanoTime() - frame.started);
        if (lastInput != 0L) {
            // Latency runs from the latest input() to the end of this frame. Clearing it means
            // each input is reported once, and max keeps it from going below zero.
            frame.inputLatency = Math.max(0L, System.nanoTime() - lastInput);
            lastInput = 0L;
        }
        // This order must match the CPU columns in the header written by initOutput. A stage that
        // was not timed is written as 0.
        String[] stages = {"scene_background", "scene_foreground", "satellites_back", "satellites_front",
                "belt", "item_draw", "gl_state_capture", "gl_state_restore",
                "projection", "candidates"};
        StringBuilder row = new StringBuilder(Long.toString(frame.number)).append(',')
                .append(frame.cpu.getOrDefault("frame_cpu", 0L));
        for (String stage : stages) row.append(',').append(frame.cpu.getOrDefault(stage, 0L));
        row.append(',').append(frame.inputLatency).append(',').append(RECORDING ? 1 : 0);
        // A stage with no query uses EMPTY, whose lastNs is 0.
        for (String stage : new String[]{"scene_background", "scene_foreground", "satellites_back",
                "satellites_front", "belt"}) row.append(',').append(GPU.getOrDefault(stage, GpuQuery.EMPTY).lastNs);
        rows.append(row).append('\n');
        frameCount++;
        if (frameCount % 60L == 0L) flush();
        // Clearing the frame sends later end() calls to STANDALONE until the next beginFrame.
        frame = null;
    }

    private static void add(String stage, long nanos) {
        if (frame != null) frame.cpu.merge(stage, nanos, Long::sum);
        else STANDALONE.merge(stage, nanos, Long::sum);
    }

    public static void beginGpu(String stage) {
        if (!ENABLED || !initGpu()) return;
        GpuQuery query = GPU.computeIfAbsent(stage, key -> new GpuQuery());
        // A stage whose query is already running is not started again.
        if (!query.active) {
            try {
                GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, query.id);
                query.active = true;
            } catch (RuntimeException failure) {
                // After any GL failure, beginGpu, endGpu and pollGpu all stop using queries,
                // because initGpu now returns the stored false.
                gpuAvailable = false;
            }
        }
    }

    public static void endGpu(String stage) {
        if (!ENABLED || !gpuAvailable) return;
        GpuQuery query = GPU.get(stage);
        if (query != null && query.active) {
            try {
                GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
                query.active = false;
            } catch (RuntimeException failure) {
                gpuAvailable = false;
            }
        }
    }

    private static boolean initGpu() {
        // The OpenGL 3.3 check runs once. After that only failures can change the result, by
        // setting it to false.
        if (gpuInitialized) return gpuAvailable;
        gpuInitialized = true;
        try {
            // LWJGL throws IllegalStateException when no GL context is current on this thread.
            gpuAvailable = GL.getCapabilities().OpenGL33;
        } catch (IllegalStateException failure) {
            gpuAvailable = false;
        }
        return gpuAvailable;
    }

    private static void pollGpu() {
        if (!initGpu()) return;
        for (GpuQuery query : GPU.values()) {
            // Running queries are skipped, and so are placeholders with id 0.
            if (query.active || query.id == 0) continue;
            try {
                // Only read a result once the GPU reports it as available.
                if (GL15.glGetQueryObjecti(query.id, GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                    // lastNs keeps its old value until a newer result becomes available.
                    query.lastNs = GL33.glGetQueryObjecti64(query.id, GL15.GL_QUERY_RESULT);
                }
            } catch (RuntimeException failure) {
                gpuAvailable = false;
                return;
            }
        }
    }

    private static void initOutput() {
        if (rows != null) return;
        // The path is resolved against the working directory, two levels up.
        output = Path.of("../../diagnostics/nightcube-perf-" + LABEL).toAbsolutePath().normalize();
        rows = new StringBuilder(
                "frame,frame_cpu_ns,scene_background_cpu_ns,scene_foreground_cpu_ns,"
                        + "satellites_back_cpu_ns,satellites_front_cpu_ns,belt_cpu_ns,item_draw_cpu_ns,"
                        + "gl_state_capture_cpu_ns,gl_state_restore_cpu_ns,projection_cpu_ns,"
                        + "candidates_cpu_ns,input_latency_ns,recording_enabled,"
                        + "scene_background_gpu_ns,scene_foreground_gpu_ns,satellites_back_gpu_ns,"
                        + "satellites_front_gpu_ns,belt_gpu_ns\n");
        // The header is written straight away. The file is opened in append mode, so a second run
        // with the same label adds another header to the same file.
        flush();
    }

    private static void flush() {
        if (rows == null || rows.length() == 0) return;
        try {
            Files.createDirectories(output);
            Files.writeString(output.resolve("metrics.csv"), rows.toString(), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            // The buffer is cleared only after a successful write. On an IOException the rows stay
            // and are retried at the next flush.
            rows.setLength(0);
        } catch (IOException ignored) {
        }
    }

    private static final class Frame {
        private static long nextNumber;
        /**
         * Frames are numbered from 1 by a counter shared by all instances.
         */
        private final long number = ++nextNumber;
        private final long started;
        private final Map<String, Long> cpu = new LinkedHashMap<>();
        private long inputLatency;

        private Frame(long started) {
            this.started = started;
        }
    }

    private static final class GpuQuery {
        /**
         * Built without a GL call, so the class can supply a default query with no context
         * present.
         */
        private static final GpuQuery EMPTY = new GpuQuery(false);
        private final int id;
        private boolean active;
        private long lastNs;

        private GpuQuery() {
            this(true);
        }

        private GpuQuery(boolean allocate) {
            // Only allocating instances call glGenQueries, which needs a current GL context.
            this.id = allocate ? GL15.glGenQueries() : 0;
            this.lastNs = 0L;
        }
    }
}
