/*
 * Runs one material's animated color effect on the GPU and copies the result into a texture atlas.
 * Programs compiles two shader programs from goeticlegacy resources and fixes their uniform
 * locations and sampler units; each GoldenMaterialGpu uploads a float source texture plus the
 * original mip images, then makes one RGBA8 target texture and framebuffer per mip level. submit()
 * draws level 0 with the color program, builds each later level from the previous one with the mip
 * program and places a fence; publish() polls that fence without blocking and, once signalled,
 * copies every level into the atlas. submit() throws while a fence is still pending, so calls must
 * alternate, and close() frees every GL object.
 */
package com.renvivel.goeticlegacy.client.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL32.*;

/** Owns GPU-only staging textures, framebuffers and generated mip chains for one material. */
final class GoldenMaterialGpu implements AutoCloseable {
    /** Shared shader programs and stable uniform locations. */
    static final class Programs implements AutoCloseable {
        /**
         * Uniform locations, valid for the lifetime of the two linked programs; location()
         * guarantees none is negative.
         */
        private int color;
        private int mip;
        private int colorSource;
        private int colorOriginal;
        private int timeHigh;
        private int timeLow;
        private int palette;
        private int ampScale;
        private int timeScale;
        private int staticBorder;
        private int previous;
        private int mipOriginal;
        private int transparent;
        private int level;

        /**
         * Any IO or runtime failure deletes whichever programs were already linked before
         * rethrowing.
         */
        Programs(ResourceProvider resources) throws IOException {
            try {
                String vertex = read(resources, "golden_library.vsh");
                color = link(vertex, read(resources, "golden_library.fsh"));
                mip = link(vertex, read(resources, "golden_library_mip.fsh"));
                colorSource = location(color, "Source");
                colorOriginal = location(color, "Original");
                timeHigh = location(color, "TimeHigh");
                timeLow = location(color, "TimeLow");
                palette = location(color, "Palette");
                ampScale = location(color, "AmpScale");
                timeScale = location(color, "TimeScale");
                staticBorder = location(color, "StaticBorder");
                previous = location(mip, "Previous");
                mipOriginal = location(mip, "Original");
                transparent = location(mip, "Transparent");
                level = location(mip, "Level");
                // The active program is saved and restored so setting defaults leaves outside GL
                // state unchanged.
                int previousProgram = glGetInteger(GL_CURRENT_PROGRAM);
                try {
                    glUseProgram(color);
                    // Source reads unit 0 and Original unit 1, matching bind(0, source) and
                    // bind(1, original) in submit().
                    glUniform1i(colorSource, 0);
                    glUniform1i(colorOriginal, 1);
                    // Palette and the scale and border uniforms are only defaults; submit()
                    // overwrites them on every draw.
                    glUniform1i(palette, 0);
                    glUniform1f(ampScale, 1f);
                    glUniform1f(timeScale, 1f);
                    glUniform1i(staticBorder, 0);
                    glUseProgram(mip);
                    // Previous samples unit 0, which submit() binds to the prior mip level's
                    // target.
                    glUniform1i(previous, 0);
                    glUniform1i(mipOriginal, 1);
                } finally {
                    glUseProgram(previousProgram);
                }
            } catch (IOException | RuntimeException failure) {
                close();
                throw failure;
            }
        }

        /**
         * A result of -1 means the name is not an active uniform, which aborts construction.
         */
        private static int location(int program, String uniform) {
            int location = glGetUniformLocation(program, uniform);
            if (location < 0) throw new IllegalStateException("Missing flow gold uniform " + uniform);
            return location;
        }

        /**
         * Loads from shaders/material/ in the goeticlegacy namespace and rejoins lines with \n,
         * dropping any trailing newline.
         */
        private static String read(ResourceProvider resources, String file) throws IOException {
            try (var reader = resources
                    .m_215593_(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "shaders/material/" + file))
                    .m_215508_()) {
                return reader.lines().collect(Collectors.joining("\n"));
            }
        }

        /**
         * The shader is deleted on compile failure and its info log becomes the exception message.
         */
        private static int shader(int type, String text) {
            int shader = glCreateShader(type);
            try {
                glShaderSource(shader, text);
                glCompileShader(shader);
                if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
                    throw new IllegalStateException(glGetShaderInfoLog(shader));
                }
                return shader;
            } catch (RuntimeException failure) {
                glDeleteShader(shader);
                throw failure;
            }
        }

        /**
         * f and p stay 0 until created, so cleanup deletes only objects that exist.
         */
        private static int link(String vertex, String fragment) {
            int v = shader(GL_VERTEX_SHADER, vertex);
            int f = 0;
            int p = 0;
            try {
                f = shader(GL_FRAGMENT_SHADER, fragment);
                p = glCreateProgram();
                glAttachShader(p, v);
                glAttachShader(p, f);
                glLinkProgram(p);
                if (glGetProgrami(p, GL_LINK_STATUS) == GL_FALSE) {
                    throw new IllegalStateException(glGetProgramInfoLog(p));
                }
                return p;
            } catch (RuntimeException failure) {
                if (p != 0) glDeleteProgram(p);
                throw failure;
            } finally {
                // Deleting attached shaders only flags them; GL frees them with the program, so
                // the linked program stays usable.
                glDeleteShader(v);
                if (f != 0) glDeleteShader(f);
            }
        }

        @Override
        public void close() {
            // glIsProgram guards against stale ids, and zeroing makes a second close a no-op.
            if (color != 0) {
                if (glIsProgram(color)) glDeleteProgram(color);
                color = 0;
            }
            if (mip != 0) {
                if (glIsProgram(mip)) glDeleteProgram(mip);
                mip = 0;
            }
        }
    }

    private final int width;
    private final int height;
    /**
     * One render target texture per mip level, each attached to the matching entry of
     * framebuffers.
     */
    private final int[] levels;
    private final int[] framebuffers;
    /**
     * source holds per-pixel input as RGBA32F; original holds the uploaded original mip chain.
     */
    private int source;
    private int original;
    private int vao;
    /**
     * Nonzero while a submit awaits publish; pending() is defined by this field alone.
     */
    private long fence;
    private long submittedAt;
    private final Programs programs;
    private final boolean transparent;
    private final int palette;
    private final float ampScale;
    private final float timeScale;
    private final boolean staticBorder;
    private boolean closed;
    /**
     * Id of the last atlas that passed validateAtlas(), letting repeat publishes skip the size
     * checks.
     */
    private int validatedAtlas;

    GoldenMaterialGpu(Programs programs, int width, int height, int[] gray, int[] regions, float[] coordinates, NativeImage[] originalMips) {
        // Defaults: palette 0, both scales 1 and no static border.
        this(programs, width, height, gray, regions, coordinates, originalMips, 0, 1f, 1f, false);
    }

    GoldenMaterialGpu(Programs programs, int width, int height, int[] gray, int[] regions, float[] coordinates, NativeImage[] originalMips,
            int palette, float ampScale, float timeScale, boolean staticBorder) {
        RenderSystem.assertOnRenderThread();
        this.programs = programs;
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.ampScale = ampScale;
        this.timeScale = timeScale;
        this.staticBorder = staticBorder;
        // Level count is the smaller of the supplied mips and floor(log2(min side)) + 1; a 16x8
        // material gives 32 - 28 = 4 levels, so five supplied mips still yield four.
        levels = new int[Math.min(originalMips.length, 32 - Integer.numberOfLeadingZeros(Math.min(width, height)))];
        framebuffers = new int[levels.length];
        boolean hasTransparent = false;
        // The flag is set if any level-0 pixel has a zero top byte and is later sent to the mip
        // program.
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                hasTransparent |= originalMips[0].m_84985_(x, y) >>> 24 == 0;
            }
        }
        transparent = hasTransparent;
        // The state guard is closed even when initialization throws.
        try (GoldenMaterialState ignored = new GoldenMaterialState(true)) {
            check("before initialization");
            vao = glGenVertexArrays();
            source = texture(width, height, GL_RGBA32F);
            FloatBuffer data = MemoryUtil.memAllocFloat(width * height * 4);
            try {
                // Per texel: R,G hold coordinates, or x and y from the index when coordinates is
                // null (width 4, i 6 gives 2 and 1); B holds gray and A the region.
                for (int i = 0; i < width * height; ++i) {
                    data.put(coordinates == null ? i % width : coordinates[2 * i])
                            .put(coordinates == null ? i / width : coordinates[2 * i + 1])
                            .put(gray[i]).put(regions[i]);
                }
                data.flip();
                glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, GL_RGBA, GL_FLOAT, data);
            } finally {
                MemoryUtil.memFree(data);
            }

            original = glGenTextures();
            glBindTexture(GL_TEXTURE_2D, original);
            // Max level is levels.length - 1, so only the mips that get targets are uploaded and
            // sampled.
            parameters(levels.length - 1);
            for (int level = 0; level < levels.length; ++level) {
                NativeImage image = originalMips[level];
                ByteBuffer pixels = MemoryUtil.memAlloc(image.m_84982_() * image.m_85084_() * 4);
                try {
                    for (int y = 0; y < image.m_85084_(); ++y) {
                        for (int x = 0; x < image.m_84982_(); ++x) {
                            int abgr = image.m_84985_(x, y);
                            // Bytes are written low byte first, so the order in memory matches the
                            // GL_RGBA upload.
                            pixels.put((byte) abgr).put((byte) (abgr >>> 8)).put((byte) (abgr >>> 16)).put((byte) (abgr >>> 24));
                        }
                    }
                    pixels.flip();
                    glTexImage2D(GL_TEXTURE_2D, level, GL_RGBA8, image.m_84982_(), image.m_85084_(), 0, GL_RGBA,
                            GL_UNSIGNED_BYTE, pixels);
                } finally {
                    MemoryUtil.memFree(pixels);
                }
            }
            for (int level = 0; level < levels.length; ++level) {
                // Sizes halve per level and clamp at 1; level 3 of 16x8 is 2x1.
                levels[level] = texture(Math.max(1, width >> level), Math.max(1, height >> level), GL_RGBA8);
            }
            for (int level = 0; level < levels.length; ++level) {
                framebuffers[level] = glGenFramebuffers();
                glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[level]);
                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, levels[level], 0);
                glDrawBuffer(GL_COLOR_ATTACHMENT0);
                glReadBuffer(GL_COLOR_ATTACHMENT0);
                // Every level's framebuffer must be complete before any drawing happens.
                if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Golden material framebuffer incomplete");
                }
            }
            check("initialize");
        } catch (RuntimeException failure) {
            close();
            throw failure;
        }
    }

    /**
     * Passing null data only allocates storage; the upload type follows the internal format.
     */
    private static int texture(int width, int height, int format) {
        int id = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, id);
        parameters(0);
        glTexImage2D(GL_TEXTURE_2D, 0, format, width, height, 0, GL_RGBA,
                format == GL_RGBA32F ? GL_FLOAT : GL_UNSIGNED_BYTE, (ByteBuffer) null);
        return id;
    }

    private static void parameters(int maxLevel) {
        // Nearest filtering and edge clamping keep texels exact, with no blending across mip
        // levels or borders.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, maxLevel);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    }

    private void drawLevel(int level) {
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffers[level]);
        // The viewport must match the target's level size, otherwise draws cover the wrong area.
        glViewport(0, 0, Math.max(1, width >> level), Math.max(1, height >> level));
    }

    private static void bind(int unit, int texture) {
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D, texture);
    }

    boolean pending() { return fence != 0L; }
    long pendingNanos() { return pending() ? System.nanoTime() - submittedAt : 0L; }

    /** Records draw and mip commands and fences them. */
    void submit(double seconds) {
        // Rejected on a closed object, a pending fence, or a non-finite or negative time.
        if (closed || pending() || !Double.isFinite(seconds) || seconds < 0.0) {
            throw new IllegalStateException("Invalid material submission");
        }
        try (GoldenMaterialState ignored = new GoldenMaterialState()) {
            check("before submit");
            glBindVertexArray(vao);
            drawLevel(0);
            glUseProgram(programs.color);
            bind(0, source);
            bind(1, original);
            // Splits time so low stays below 4096 and keeps fractional precision as a float;
            // 10000.5 seconds gives high 8192 and low 1808.5.
            double high = Math.floor(seconds / 4096.0) * 4096.0;
            float low = (float) (seconds - high);
            glUniform1f(programs.timeHigh, (float) high);
            glUniform1f(programs.timeLow, low);
            glUniform1i(programs.palette, palette);
            glUniform1f(programs.ampScale, ampScale);
            glUniform1f(programs.timeScale, timeScale);
            glUniform1i(programs.staticBorder, staticBorder ? 1 : 0);
            // Three vertices with the attribute-less vertex array bound.
            glDrawArrays(GL_TRIANGLES, 0, 3);
            glUseProgram(programs.mip);
            glUniform1i(programs.transparent, transparent ? 1 : 0);
            // Each level samples the previous level's target, so levels must be drawn in
            // increasing order.
            for (int level = 1; level < levels.length; ++level) {
                drawLevel(level);
                bind(0, levels[level - 1]);
                glUniform1i(programs.level, level);
                glDrawArrays(GL_TRIANGLES, 0, 3);
            }
            check("generate");
            // The fence marks completion of all commands above; publish() polls it.
            fence = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            if (fence == 0L) throw new IllegalStateException("Cannot create material completion fence");
            submittedAt = System.nanoTime();
        }
    }

    /** Non-blocking; copies every generated level into the validated atlas once the fence has signalled. */
    boolean publish(int atlas, int x, int y) {
        if (closed || !pending()) return false;
        // A zero timeout makes this a poll; already-signalled and satisfied results both fall
        // through to the copy.
        int status = glClientWaitSync(fence, 0, 0L);
        if (status == GL_WAIT_FAILED) throw new IllegalStateException("Golden material completion failed");
        if (status == GL_TIMEOUT_EXPIRED) return false;
        try (GoldenMaterialState ignored = new GoldenMaterialState()) {
            check("before publish");
            validateAtlas(atlas, x, y);
            for (int level = 0; level < levels.length; ++level) {
                glBindFramebuffer(GL_READ_FRAMEBUFFER, framebuffers[level]);
                bind(0, atlas);
                // Offsets shift with the level; x = 48 lands at 12 on level 2.
                glCopyTexSubImage2D(GL_TEXTURE_2D, level, x >> level, y >> level, 0, 0,
                        Math.max(1, width >> level), Math.max(1, height >> level));
            }
            check("publish");
            // The fence is removed only after a successful copy; if the copy throws, pending()
            // stays true.
            glDeleteSync(fence);
            fence = 0L;
            return true;
        }
    }

    private void validateAtlas(int atlas, int x, int y) {
        // Atlas id 0 is never cached, so it always fails below.
        if (validatedAtlas == atlas && atlas != 0) return;
        if (atlas == 0 || !glIsTexture(atlas)) throw new IllegalStateException("Material atlas unavailable");
        bind(0, atlas);
        for (int level = 0; level < levels.length; ++level) {
            int w = glGetTexLevelParameteri(GL_TEXTURE_2D, level, GL_TEXTURE_WIDTH);
            int h = glGetTexLevelParameteri(GL_TEXTURE_2D, level, GL_TEXTURE_HEIGHT);
            int format = glGetTexLevelParameteri(GL_TEXTURE_2D, level, GL_TEXTURE_INTERNAL_FORMAT);
            if (format != GL_RGBA8 && format != GL_RGBA) {
                throw new IllegalStateException("Unsupported golden atlas format " + format);
            }
            // Example: x = 48 and width 16 on level 2 needs 12 + 4 = 16 texels of atlas width
            // there.
            if (x < 0 || y < 0 || (x >> level) + Math.max(1, width >> level) > w
                    || (y >> level) + Math.max(1, height >> level) > h) {
                throw new IllegalStateException("Material outside atlas mip " + level);
            }
        }
        validatedAtlas = atlas;
    }

    static void check(String stage) {
        int error = glGetError();
        // Reports the first queued GL error in hex with the stage name.
        if (error != GL_NO_ERROR) throw new IllegalStateException("Golden material " + stage + " GL 0x" + Integer.toHexString(error));
    }

    @Override
    public void close() {
        // Idempotent; ids never created are zero and skipped.
        if (closed) return;
        closed = true;
        if (fence != 0L) {
            glDeleteSync(fence);
            fence = 0L;
        }
        for (int id : levels) if (id != 0) glDeleteTextures(id);
        if (source != 0) glDeleteTextures(source);
        if (original != 0) glDeleteTextures(original);
        for (int id : framebuffers) if (id != 0) glDeleteFramebuffers(id);
        if (vao != 0) glDeleteVertexArrays(vao);
    }
}
