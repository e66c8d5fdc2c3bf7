/*
 * Runs a compute shader over a sprite's per-texel data on the GPU and copies the packed colour
 * results into an image each time it is painted. create() is the only way in: it checks for OpenGL
 * 4.3, loads and hashes the shader source, builds the program and buffers, and does one trial
 * evaluation at time 0 with an alpha check before returning the instance. If any step fails it
 * closes the partial instance and returns null, so the caller keeps the static texture. Once
 * created, paint() re-runs evaluate() and the alpha check for each frame. evaluate() saves and
 * restores the GL program and storage-buffer bindings around the dispatch so surrounding rendering
 * is left as it was.
 */
package com.renvivel.goeticlegacy.client.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

final class GoldenMaterialGpu implements AutoCloseable {
    /**
     * program, input and output hold GL object names and stay 0 until created; delete() uses 0 to
     * skip objects that were never made.
     */
    private int program, input, output, timeLocation, countLocation;
    /**
     * Texel count, width*height, which sizes both buffers, the result readback and the dispatch.
     */
    private int count;
    /**
     * Native-memory readback of the output buffer, one packed int per texel; it is freed in
     * delete(), not by the garbage collector.
     */
    private IntBuffer result;
    private boolean closed;
    private int[] alpha;
    /**
     * Only used in log lines, so a failure before the shader loads still logs a readable value.
     */
    private String shaderIdentity = "not-loaded";

    static GoldenMaterialGpu create(ResourceLocation sprite, int width, int height, int[] gray, int[] regions,
            int[] alpha, float[] uv, ResourceProvider resources) {
        if (!GL.getCapabilities().OpenGL43) {
            LogUtils.getLogger().info(
                    "Golden material backend=STATIC sprite={} size={}x{} reason=OpenGL43-unavailable",
                    sprite, width, height);
            return null;
        }
        GoldenMaterialGpu gpu = new GoldenMaterialGpu();
        // Hashed before the GPU work so the failure log can still report which input was used.
        String inputHash = inputHash(width, height, gray, regions, alpha, uv);
        try {
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "shaders/material/golden_library.comp");
            Resource resource = resources.m_215593_(location);
            String source;
            try (BufferedReader reader = resource.m_215508_()) {
                source = reader.lines().collect(Collectors.joining("\n"));
            }
            // The identity is a prefix taken from the resource plus the SHA-256 of the exact
            // source text, so logs show precisely which shader ran.
            gpu.shaderIdentity = resource.m_215506_() + ":"
                    + sha256(source.getBytes(StandardCharsets.UTF_8));
            gpu.initialize(width, height, gray, regions, alpha, uv, source);
            // Trial run at time 0; together with validateAlpha this rejects a shader that compiles
            // but produces the wrong alpha, before the instance is handed out.
            gpu.evaluate(0.0F);
            gpu.validateAlpha();
            LogUtils.getLogger().info(
                    "Golden material backend=GPU sprite={} size={}x{} inputSha256={} shader={} renderer={} GL={}",
                    sprite, width, height, inputHash, gpu.shaderIdentity, GL11.glGetString(GL11.GL_RENDERER),
                    GL11.glGetString(GL11.GL_VERSION));
            return gpu;
        } catch (IOException | RuntimeException exception) {
            // close() deletes whatever initialize managed to create; handles still at 0 are
            // skipped.
            gpu.close();
            LogUtils.getLogger().warn(
                    "Golden material GPU unavailable; using original texture: backend=STATIC sprite={} size={}x{} inputSha256={} shader={} renderer={} GL={}",
                    sprite, width, height, inputHash, gpu.shaderIdentity, GL11.glGetString(GL11.GL_RENDERER),
                    GL11.glGetString(GL11.GL_VERSION), exception);
            return null;
        }
    }

    /**
     * The shader must keep the top byte of each packed result equal to the source alpha; any texel
     * that differs throws, which create() turns into the static fallback.
     */
    private void validateAlpha() {
        for (int i = 0; i < count; i++) {
            int actual = result.get(i) >>> 24;
            if (actual != alpha[i]) {
                throw new IllegalStateException("GPU material alpha differs at texel " + i + " expected="
                        + alpha[i] + " actual=" + actual);
            }
        }
    }

    /**
     * Layout is a 12-byte header (width, height, a 0/1 flag for uv) plus 20 bytes per texel: gray,
     * region and alpha as ints and two float coordinates. Without uv the coordinates come from the
     * index; for example width 16 and i=35 gives x=3.0 and y=2.0, the same values initialize
     * uploads.
     */
    private static String inputHash(int width, int height, int[] gray, int[] regions, int[] alpha, float[] uv) {
        ByteBuffer bytes = ByteBuffer.allocate(12 + width * height * 20).order(ByteOrder.LITTLE_ENDIAN);
        bytes.putInt(width).putInt(height).putInt(uv == null ? 0 : 1);
        for (int i = 0; i < width * height; i++) {
            bytes.putInt(gray[i]).putInt(regions[i]).putInt(alpha[i])
                    .putFloat(uv == null ? i % width : uv[2 * i])
                    .putFloat(uv == null ? i / width : uv[2 * i + 1]);
        }
        return sha256(bytes.array());
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private void initialize(int width, int height, int[] gray, int[] regions, int[] alpha, float[] uv, String source) {
        RenderSystem.assertOnRenderThread();
        this.alpha = alpha;
        // Clears the check against errors left by earlier rendering, so they are not blamed on
        // this code later; any such error disables the GPU path.
        checkErrors("pre-existing before initialize; conservatively disabling GPU");
        int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
            }
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, shader);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
            }
        } finally {
            // Runs on success and failure alike; once the program is linked it no longer needs the
            // shader object.
            GL20.glDeleteShader(shader);
        }
        count = width * height;
        result = MemoryUtil.memAllocInt(count);
        // The current generic storage-buffer binding is saved so the finally block can put it back
        // after the uploads rebind it.
        int binding = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
        // Five floats per texel: x, y, gray, region, alpha.
        FloatBuffer data = MemoryUtil.memAllocFloat(count * 5);
        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    data.put(uv == null ? x : uv[2 * i]);
                    data.put(uv == null ? y : uv[2 * i + 1]);
                    data.put(gray[i]);
                    data.put(regions[i]);
                    data.put(alpha[i]);
                }
            }
            data.flip();
            input = GL15.glGenBuffers();
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, input);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, data, GL15.GL_STATIC_DRAW);
            output = GL15.glGenBuffers();
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, output);
            // Output is left uninitialised at 4 bytes per texel, one packed int each; the long
            // literal keeps the byte count from overflowing int.
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, count * 4L, GL15.GL_DYNAMIC_READ);
        } finally {
            MemoryUtil.memFree(data);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, binding);
        }
        timeLocation = GL20.glGetUniformLocation(program, "Time");
        countLocation = GL20.glGetUniformLocation(program, "PixelCount");
        // A location of -1 means the linked program has no active uniform of that name, so the
        // shader is rejected rather than run with unset inputs.
        if (timeLocation < 0 || countLocation < 0) throw new IllegalStateException("Missing material uniforms");
        checkErrors("initialize");
    }

    private void evaluate(float seconds) {
        RenderSystem.assertOnRenderThread();
        if (closed) throw new IllegalStateException("GPU material closed");
        // Callers can test supportsTime first to avoid this exception.
        if (!supportsTime(seconds)) throw new IllegalArgumentException("GPU material time outside validated range");
        checkErrors("pre-existing before evaluate; conservatively disabling GPU");
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousBinding = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
        // Indexed bindings 0 and 1, with their offsets and sizes, are recorded because the
        // dispatch overwrites exactly those slots.
        int sourceBinding = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, 0);
        int resultBinding = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, 1);
        long sourceStart = GL32.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_START, 0);
        long sourceSize = GL32.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_SIZE, 0);
        long resultStart = GL32.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_START, 1);
        long resultSize = GL32.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_SIZE, 1);
        try {
            GL20.glUseProgram(program);
            checkErrors("bind program");
            GL20.glUniform1i(countLocation, count);
            GL20.glUniform1f(timeLocation, seconds);
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, input);
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, output);
            checkErrors("bind buffers/uniforms");
            // Groups of 64 rounded up: count 100 gives 2 groups, 128 invocations, so the last
            // group runs 28 past the texel count, and PixelCount is uploaded alongside for that
            // case.
            GL43.glDispatchCompute((count + 63) / 64, 1, 1);
            // Makes the shader's storage writes visible to the glGetBufferSubData readback below.
            GL42.glMemoryBarrier(GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
            checkErrors("dispatch/barrier");
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, output);
            // Resets position and limit so the readback fills the whole buffer, count ints.
            result.clear();
            GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, result);
            checkErrors("evaluate");
        } finally {
            // Restored even when a GL error throws, so a failed evaluation does not leave this
            // program or these buffers bound for other rendering.
            GL20.glUseProgram(previousProgram);
            restoreIndexed(0, sourceBinding, sourceStart, sourceSize);
            restoreIndexed(1, resultBinding, resultStart, resultSize);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, previousBinding);
        }
    }

    static boolean supportsTime(float seconds) {
        // Accepts finite times from 0 up to 86400 seconds, 24 hours, inclusive; NaN and negative
        // values fail.
        return Float.isFinite(seconds) && seconds >= 0.0F && seconds <= 24.0F * 60.0F * 60.0F;
    }

    private static void checkErrors(String operation) {
        int error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            throw new IllegalStateException("Material GPU " + operation + " GL error 0x"
                    + Integer.toHexString(error));
        }
    }

    private static void restoreIndexed(int index, int binding, long start, long size) {
        // A zero buffer or zero size means the slot was bound whole or not at all, so it is
        // restored with a base binding; otherwise the original offset and size are bound again.
        if (binding == 0 || size == 0L) GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, index, binding);
        else GL30.glBindBufferRange(GL43.GL_SHADER_STORAGE_BUFFER, index, binding, start, size);
    }

    /**
     * The image is filled row by row from result using the image's own dimensions, so it must hold
     * no more texels than count.
     */
    void paint(float seconds, NativeImage image) {
        evaluate(seconds);
        validateAlpha();
        for (int y = 0; y < image.m_85084_(); y++) {
            for (int x = 0; x < image.m_84982_(); x++) {
                image.m_84988_(x, y, result.get(y * image.m_84982_() + x));
            }
        }
    }

    @Override
    public void close() {
        // Idempotent; closed is set first so evaluate refuses to run even while deletion is still
        // queued.
        if (closed) return;
        closed = true;
        if (!RenderSystem.isOnRenderThread()) {
            // GL objects may only be deleted on the render thread, so from any other thread the
            // deletion is queued there.
            RenderSystem.recordRenderCall(this::delete);
            return;
        }
        delete();
    }

    private void delete() {
        if (program != 0) { GL20.glDeleteProgram(program); program = 0; }
        if (input != 0) { GL15.glDeleteBuffers(input); input = 0; }
        if (output != 0) { GL15.glDeleteBuffers(output); output = 0; }
        if (result != null) { MemoryUtil.memFree(result); result = null; }
    }
}
