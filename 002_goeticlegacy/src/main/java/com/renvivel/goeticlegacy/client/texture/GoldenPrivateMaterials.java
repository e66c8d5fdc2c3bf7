/*
 * Drives GPU-generated replacements for a fixed set of item sprites. Each one is registered under
 * its own texture location and rebuilt each frame on the render thread. Callers mark a sprite as
 * wanted through ready() during a frame. At the start of the next render tick, render() creates
 * materials lazily, publishes finished GPU results and submits new generation jobs. At the end of
 * the tick, a fence is placed after every output that was bound, so an output is never overwritten
 * while the GPU may still sample it. All state hangs off one Owner, which is thrown away when the
 * resource manager, the level or a texture reload invalidates it.
 */
package com.renvivel.goeticlegacy.client.texture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL32;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenPrivateMaterials {
    /**
     * The position in this array is the source index used everywhere else: requested, the Owner
     * arrays, texture(int) and the size table in Material.
     */
    public static final String[] PATHS = {
            "item/3d/golden_library",
            "item/3d/golden_library_open",
            "item/3d/rhongomynaid",
            "item/golden_library",
            "item/golden_scroll",
            "item/rhongomynaid",
            "item/golden_library_open",
            "item/golden_card_reality",
            "item/golden_card_dream",
            "item/golden_card_eternity",
            "item/golden_card_reality_reversed"};

    /**
     * Holds every live material; null until the first qualifying start-phase tick, and set back to
     * null by reset().
     */
    private static Owner owner;
    /**
     * Volatile so that a write made on another thread is seen by the render thread, which reads
     * the flag in ready() and render().
     */
    private static volatile boolean invalidated;
    /**
     * Counts start-phase render ticks; it is never reset, including by reset().
     */
    private static long epoch;
    /**
     * Rotates the starting index of each frame's loop, so the one-creation and three-job limits
     * favour a different source each frame.
     */
    private static int cursor;
    /**
     * Set by ready() during a frame and cleared by render() after the source is processed, so only
     * sources asked for since the last start tick get work.
     */
    private static final boolean[] requested = new boolean[PATHS.length];

    private GoldenPrivateMaterials() {
    }

    static long frame() {
        return epoch;
    }

    static ResourceLocation location(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * For example, source 4 maps to goeticlegacy:golden_private/material_4, which is where its
     * Facade is registered.
     */
    static ResourceLocation texture(int source) {
        return location("golden_private/material_" + source);
    }

    /**
     * Returns -1 for any other namespace, or for a path not in PATHS; otherwise it returns the
     * first matching position.
     */
    static int index(ResourceLocation sprite) {
        if (!sprite.m_135827_().equals("goeticlegacy")) return -1;
        for (int i = 0; i < PATHS.length; i++) if (sprite.m_135815_().equals(PATHS[i])) return i;
        return -1;
    }

    /**
     * This has a side effect even when it returns false: it queues the source so the next start
     * tick can create or refresh its material.
     */
    static boolean ready(int source) {
        RenderSystem.assertOnRenderThread();
        requested[source] = true;
        return owner != null && !invalidated && owner.materials[source] != null;
    }

    static void invalidate() {
        invalidated = true;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Server-side level unloads are ignored; for a client level the teardown is deferred to
        // the render thread when called from elsewhere, because reset() asserts that thread.
        if (!event.getLevel().m_5776_()) return;
        if (RenderSystem.isOnRenderThread()) reset();
        else RenderSystem.recordRenderCall(GoldenPrivateMaterials::reset);
    }

    /**
     * Tears down all GPU state and pending requests; the next qualifying render tick builds a
     * fresh Owner.
     */
    public static void reset() {
        RenderSystem.assertOnRenderThread();
        Owner old = owner;
        // The field is cleared before close() runs, so even if closing throws, no later call sees
        // the half-closed owner.
        owner = null;
        invalidated = false;
        if (old != null) old.close();
        Arrays.fill(requested, false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(TickEvent.RenderTickEvent event) {
        RenderSystem.assertOnRenderThread();
        Minecraft mc = Minecraft.m_91087_();
        // The end phase only fences the outputs bound during this frame and returns; all creation
        // and submission happens in the start phase.
        if (event.phase == TickEvent.Phase.END) {
            if (owner != null) {
                try {
                    owner.fenceBindings();
                } catch (RuntimeException failure) {
                    // A fence failure disables every source for this owner, because no output
                    // could be reused without knowing the GPU is done with it.
                    for (int i = 0; i < PATHS.length; i++) {
                        owner.failed[i] = true;
                        if (owner.materials[i] != null) owner.materials[i].stop();
                    }
                    LogUtils.getLogger().warn("Golden private materials STATIC: consumption fence failed", failure);
                }
            }
            return;
        }
        epoch++;
        // Rebuilds from scratch after a texture reload or when the game's resource manager or
        // level instance differs from the one the owner was made with.
        if (invalidated || owner != null && (owner.resources != mc.m_91098_() || owner.level != mc.f_91073_)) reset();
        // No work happens without a level, while m_91265_() is non-null, or on drivers lacking
        // OpenGL 3.3, which the fence-sync calls need.
        if (mc.f_91073_ == null || mc.m_91265_() != null || !GL.getCapabilities().OpenGL33) return;
        if (owner == null) owner = new Owner(mc.m_91098_(), mc.f_91073_);
        int initialized = 0, jobs = 0;
        // 50 ms steps, matching game ticks
        long tick = System.nanoTime() / 50_000_000L;
        try (var ignored = GoldenMaterialState.batch()) {
            for (int n = 0; n < PATHS.length; n++) {
                int i = (cursor + n) % PATHS.length;
                if (owner.failed[i]) continue;
                try {
                    Material m = owner.materials[i];
                    // at most one material is created per frame
                    if (m == null && requested[i] && initialized++ == 0) {
                        m = new Material(owner, i);
                        owner.materials[i] = m;
                    }
                    if (m == null) continue;
                    m.publish();
                    // A job is submitted at most once per 50 ms step per material, only if the
                    // source was requested, and only once its previous job is no longer pending,
                    // with at most three submissions per frame overall.
                    if (jobs < 3 && requested[i] && tick != m.tick && m.gpu != null && !m.gpu.pending()) {
                        // The time passed is the step count in seconds, so a nanoTime of
                        // 3_125_000_000 gives step 62 and a time of 3.1.
                        m.gpu.submit(tick / 20.0);
                        m.tick = tick;
                        m.generated++;
                        jobs++;
                    }
                } catch (IOException | RuntimeException failure) {
                    // A failing source stays disabled until the next reset, while the other
                    // sources keep running.
                    owner.failed[i] = true;
                    Material m = owner.materials[i];
                    if (m != null) m.stop();
                    LogUtils.getLogger().warn("Golden private material STATIC source={}", PATHS[i], failure);
                }
                // The request is cleared whether or not the source succeeded, so ready() must be
                // called again in a later frame to keep it active.
                requested[i] = false;
            }
            cursor = (cursor + 1) % PATHS.length;
        }
    }

    /**
     * Returns a snapshot in insertion order, with one row per created material; a front value of
     * -1 means the original image is still being bound.
     */
    public static Map<String, Object> diagnostics() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("epoch", epoch);
        out.put("invalidated", invalidated);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (owner != null) for (Material m : owner.materials) if (m != null) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("source", PATHS[m.index]);
            row.put("generated", m.generated);
            row.put("published", m.published);
            row.put("textureSetups", m.bindings);
            row.put("busy", m.busy);
            row.put("front", m.front == null ? -1 : m.front.slot);
            row.put("failed", owner.failed[m.index]);
            rows.add(row);
        }
        out.put("materials", rows);
        return out;
    }

    /**
     * Owns the per-source materials and failure flags for one resource manager and level pair.
     */
    private static final class Owner implements AutoCloseable {
        final ResourceManager resources;
        final ClientLevel level;
        final Material[] materials = new Material[PATHS.length];
        final boolean[] failed = new boolean[PATHS.length];
        Owner(ResourceManager resources, ClientLevel level) {
            this.resources = resources;
            this.level = level;
        }
        void fenceBindings() {
            for (Material m : materials) if (m != null) for (Output o : m.outputs) if (o.used) {
                o.used = false;
                // The new fence replaces any older fence on the output, since it covers all
                // commands issued before it.
                long next = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                if (next == 0L) throw new IllegalStateException("Cannot fence private material consumption");
                if (o.consumer != 0L) GL32.glDeleteSync(o.consumer);
                o.consumer = next;
            }
        }
        /**
         * Every material is closed even if some throw; only the last failure is rethrown
         * afterwards.
         */
        @Override public void close() {
            RuntimeException failure = null;
            for (Material m : materials) if (m != null) try { m.close(); } catch (RuntimeException e) { failure = e; }
            if (failure != null) throw failure;
        }
    }

    /**
     * Holds one source's immutable original image, three outputs the GPU results rotate through,
     * the GPU job and the facade that the game binds.
     */
    private static final class Material implements AutoCloseable {
        final Owner owner; final int index; final List<Output> outputs = new ArrayList<>(); Output original;
        Output front; Facade facade; GoldenMaterialGpu.Programs programs; GoldenMaterialGpu gpu;
        /**
         * tick holds the last 50 ms step a job was submitted in; -1 lets the first step submit.
         * The remaining fields are counters reported by diagnostics().
         */
        long tick = -1L, generated, published, bindings, busy;
        Material(Owner owner, int index) throws IOException {
            this.owner = owner; this.index = index; NativeImage[] mips = null;
            try (GoldenMaterialState ignored = new GoldenMaterialState(true)) {
                String path = "textures/" + PATHS[index] + ".png";
                JsonObject source;
                // Settings come from the golden_library object inside the PNG's .mcmeta file
                // beside the texture.
                try (BufferedReader reader = owner.resources.m_215593_(location(path + ".mcmeta")).m_215508_()) {
                    source = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("golden_library");
                }
                int w = source.has("width") ? source.get("width").getAsInt() : 16;
                int h = source.has("height") ? source.get("height").getAsInt() : 16;
                // each source has a fixed square size
                int expected = index == 6 ? 18 : index == 2 ? 128 : index < 2 ? 64 : 16;
                if (w != expected || h != expected) throw new IOException("Unsupported source dimensions " + w + "x" + h);
                NativeImage image;
                try (InputStream input = owner.resources.m_215593_(location(path)).m_215507_()) {
                    image = NativeImage.m_85058_(input);
                }
                mips = new NativeImage[]{image};
                if (image.m_84982_() != w || image.m_85084_() != h) throw new IOException("PNG/source mismatch");
                // The level count is floor(log2(width)) capped at 4; 64 gives 6 and is capped to
                // 4, while 18 and 16 both give 4.
                mips = MipmapGenerator.m_246246_(mips, Math.min(4, 31 - Integer.numberOfLeadingZeros(w)));
                // Both arrays need exactly one entry per pixel; gray values must lie in 0 to 255
                // and region values in 0 to 3.
                int[] gray = ints(source, "gray", w * h, 255);
                int[] regions = ints(source, "regions", w * h, 3);
                float[] coords = null;
                if (source.has("coordinates")) {
                    JsonArray a = source.getAsJsonArray("coordinates");
                    // Two floats per pixel are required, each finite and within ±1024.
                    if (a.size() != w * h * 2) throw new IOException("Invalid coordinates count");
                    coords = new float[a.size()];
                    for (int i = 0; i < coords.length; i++) {
                        coords[i] = a.get(i).getAsFloat();
                        if (!Float.isFinite(coords[i]) || Math.abs(coords[i]) > 1024) throw new IOException("Invalid coordinates");
                    }
                }
                int palette = parsePalette(source);
                float ampScale = parseScale(source, "ampScale", 1f);
                float timeScale = parseScale(source, "timeScale", 1f);
                boolean staticBorder = source.has("staticBorder") && source.get("staticBorder").getAsBoolean();
                // Slot 3 keeps the unmodified image and is bound until the first result is
                // published; slots 0 to 2 are the rotating targets.
                original = new Output(3, mips);
                for (int i = 0; i < 3; i++) outputs.add(new Output(i, mips));
                programs = new GoldenMaterialGpu.Programs(owner.resources);
                gpu = new GoldenMaterialGpu(programs, w, h, gray, regions, coords, mips, palette, ampScale, timeScale, staticBorder);
                facade = new Facade(this);
                // Registering the facade makes texture(index) resolve to whichever output is
                // current.
                Minecraft.m_91087_().m_91097_().m_118495_(texture(index), facade);
            } catch (IOException | RuntimeException failure) {
                close(); throw failure;
            } finally {
                // The CPU-side images are closed on both success and failure, once they have been
                // uploaded to the outputs.
                if (mips != null) for (NativeImage mip : mips) if (mip != null) mip.close();
            }
        }
        /**
         * Copies a pending GPU result into one free output and makes that output the one the
         * facade returns.
         */
        void publish() {
            if (gpu == null || !gpu.pending()) return;
            // Only the first output that is not the front and whose consumer fence has signalled
            // is tried; the method returns after that single attempt.
            for (Output o : outputs) if (o != front && o.available()) {
                if (gpu.publish(o.m_117963_(), 0, 0)) { front = o; published++; }
                else if (gpu.pendingNanos() > 2_000_000_000L) throw new IllegalStateException("Private completion timeout");
                return;
            }
            // Counts frames where every non-front output was still in use by the GPU.
            busy++;
        }
        /**
         * Stops generation but keeps the outputs, so the facade keeps serving the last front, or
         * the original once front is cleared.
         */
        void stop() {
            front = null;
            if (gpu != null) { gpu.close(); gpu = null; }
            if (programs != null) { programs.close(); programs = null; }
        }
        @Override public void close() {
            stop();
            // The facade is marked closed first, so any later bind through it returns the
            // missing-texture id rather than a deleted output.
            if (facade != null) { facade.closed = true; Minecraft.m_91087_().m_91097_().m_118513_(texture(index)); }
            for (Output o : outputs) o.close();
            if (original != null) original.close();
        }
    }

    /**
     * A missing key selects palette 0; an unknown name rejects the whole source.
     */
    private static int parsePalette(JsonObject source) throws IOException {
        if (!source.has("palette")) return 0;
        String name = source.get("palette").getAsString();
        return switch (name) {
            case "golden" -> 0;
            case "golden_warm" -> 1;
            case "transcendent" -> 2;
            default -> throw new IOException("Unsupported golden palette " + name);
        };
    }

    /**
     * Accepts only finite values from 0 to 4 inclusive; a missing key yields the fallback.
     */
    private static float parseScale(JsonObject source, String key, float fallback) throws IOException {
        if (!source.has(key)) return fallback;
        float v = source.get(key).getAsFloat();
        if (!Float.isFinite(v) || v < 0f || v > 4f) throw new IOException("Invalid " + key + " " + v);
        return v;
    }

    /**
     * Requires the key to be present with exactly count entries, each within 0 to maximum
     * inclusive.
     */
    private static int[] ints(JsonObject source, String key, int count, int maximum) throws IOException {
        JsonArray a = source.getAsJsonArray(key);
        if (a == null || a.size() != count) throw new IOException("Invalid " + key);
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = a.get(i).getAsInt();
            if (out[i] < 0 || out[i] > maximum) throw new IOException("Invalid " + key);
        }
        return out;
    }

    /**
     * Stands in the texture manager for one material without a GL texture of its own; its id call
     * forwards to an output.
     */
    private static final class Facade extends AbstractTexture {
        final Material material; boolean closed;
        Facade(Material material) { this.material = material; }
        @Override public int m_117963_() {
            RenderSystem.assertOnRenderThread();
            if (closed) return MissingTextureAtlasSprite.m_118080_().m_117963_();
            // Each bind marks the chosen output as used, so the end-phase fence covers it before
            // publish may overwrite it.
            Output output = material.front == null ? material.original : material.front;
            output.used = true;
            material.bindings++;
            return output.m_117963_();
        }
        @Override public void m_6704_(ResourceManager manager) {}
        @Override public void m_117960_(boolean blur, boolean mipmap) {
            // The original's stored flags show the filter state shared by all four textures, so
            // unchanged settings skip the GL calls.
            if (closed || material.original.blurValue == blur && material.original.mipmapValue == mipmap) return;
            try (GoldenMaterialState ignored = new GoldenMaterialState(true)) {
                material.original.m_117960_(blur, mipmap);
                for (Output o : material.outputs) o.m_117960_(blur, mipmap);
            }
        }
        /**
         * Any reload through the texture manager just flags the whole system for a rebuild on the
         * next start tick.
         */
        @Override public void m_6479_(TextureManager manager, ResourceManager resources, ResourceLocation location, Executor executor) { invalidated = true; }
        /**
         * A no-op, because the facade never allocates an id; outputs release their own.
         */
        @Override public void m_117964_() {}
        public void close() { closed = true; }
    }

    /**
     * One RGBA8 GL texture with a full mip chain; consumer holds the fence for the last frame that
     * bound it.
     */
    private static final class Output extends AbstractTexture {
        final int slot; long consumer; boolean used, closed, blurValue, mipmapValue;
        Output(int slot, NativeImage[] mips) {
            this.slot = slot;
            try {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, m_117963_());
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, mips.length - 1);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                for (int i = 0; i < mips.length; i++) {
                    NativeImage image = mips[i];
                    // Each level is allocated empty at the image's size, then filled from the
                    // matching mip image.
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, i, GL11.GL_RGBA8, image.m_84982_(), image.m_85084_(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                    image.m_85040_(i, 0, 0, false);
                }
                // Starts with nearest filtering and mipmaps on, which also records the flags the
                // facade compares against.
                m_117960_(false, true);
            } catch (RuntimeException failure) { close(); throw failure; }
        }
        // Non-blocking check whether the GPU has finished reading this texture.
        boolean available() {
            // No fence means the output was never bound, or its last fence has already been seen
            // as signalled.
            if (consumer == 0L) return true;
            // A zero timeout polls the fence without blocking the render thread.
            int status = GL32.glClientWaitSync(consumer, 0, 0L);
            if (status == GL32.GL_WAIT_FAILED) throw new IllegalStateException("Private consumer fence failed");
            if (status == GL32.GL_TIMEOUT_EXPIRED) return false;
            // Any other status means the GPU has finished, so the fence is deleted and the output
            // can be written.
            GL32.glDeleteSync(consumer); consumer = 0L; return true;
        }
        @Override public void m_6704_(ResourceManager manager) {}
        @Override public void m_117960_(boolean blur, boolean mipmap) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, m_117963_());
            // For example, blur false with mipmap true selects GL_NEAREST_MIPMAP_LINEAR for
            // minification and GL_NEAREST for magnification.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mipmap ? blur ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_NEAREST_MIPMAP_LINEAR : blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
            blurValue = blur; mipmapValue = mipmap;
        }
        /**
         * Safe to call twice; the second call returns at once, so cleanup from the constructor and
         * from Material does not free twice.
         */
        public void close() {
            if (closed) return; closed = true;
            if (consumer != 0L) { GL32.glDeleteSync(consumer); consumer = 0L; }
            m_117964_();
        }
    }
}
