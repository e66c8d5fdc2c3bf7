/*
 * Intercepts the vertices a body render would write, packs each into nine ints, and defers drawing
 * them to NihilShaderReplay. capture runs the render callback against one reused Collector. The
 * result is either queued as a Snapshot for later replay, or handed to the fallback consumer when
 * the capture overflows or the replay queue refuses a reservation. A Snapshot records the render
 * system's matrices, shader colour, fog and light directions at capture time; its draw rebuilds
 * the quads, uploads them to one shared VertexBuffer and draws them with NihilBodyRenderTypes'
 * shader, sometimes inside a NihilBodyComposite scope. release runs on logout and on some level
 * unloads, and frees the shared mesh and collector on the render thread.
 */
package com.renvivel.goeticlegacy.client.visual.nihilmark;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.renvivel.goeticlegacy.client.visual.nihilarmor.NihilShaderReplay;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilBodyShaderCapture {
    /**
     * Collector capacity in vertices, so the words array holds 65536 * 9 = 589,824 ints. The first
     * vertex past this limit switches the capture to overflow mode.
     */
    private static final int MAX_VERTICES = 65536;
    /**
     * Ints per vertex, in this order: x, y, z, packed colour, u, v, packed overlay, packed light,
     * packed normal. The Collector, flush and Snapshot.draw all step through the array by this
     * stride.
     */
    private static final int WORDS = 9;
    /**
     * Shared by every Snapshot.draw. draw ends it on every path, exceptions included, so each
     * replay starts from an idle builder.
     */
    private static final BufferBuilder BUILDER = new BufferBuilder(4096);
    /**
     * Created by the first draw and reused by every later one; only release closes and clears it.
     */
    private static VertexBuffer mesh;
    /**
     * Guards against nested capture calls, because the single Collector can hold only one render
     * at a time.
     */
    private static boolean capturing;
    /**
     * Allocated lazily and reused across captures; release drops it so the large array can be
     * collected.
     */
    private static Collector collector;

    private NihilBodyShaderCapture() {
    }

    /**
     * Returns false only when a capture is already in progress, so the caller must render some
     * other way. Every other outcome returns true, because the vertices were either queued for
     * replay or already written to fallback.
     */
    static boolean capture(NihilBodyRenderTypes.Key key, VertexConsumer fallback, Consumer<VertexConsumer> render) {
        if (capturing) {
            return false;
        }
        if (collector == null) {
            collector = new Collector();
        }
        // Resets the per-capture state. The words array is not cleared, because count bounds what
        // is read.
        collector.count = 0;
        collector.fallback = fallback;
        collector.overflow = false;
        capturing = true;
        try {
            render.accept(collector);
            // On overflow the vertices have already gone to fallback in order (see m_5752_). With
            // zero vertices there is nothing to replay. In both cases no snapshot is queued.
            if (collector.overflow || collector.count == 0) {
                return true;
            }
            if (!NihilShaderReplay.reserve(collector.count)) {
                // The replay queue has no room left; send the captured vertices
                // straight to the fallback consumer instead.
                collector.flush();
                return true;
            }
            // Copies only the used prefix of count * WORDS ints, because the collector's array is
            // reused by the next capture. Building the Snapshot here also reads the render state
            // as it is during capture.
            Snapshot input = new Snapshot(key, Arrays.copyOf(collector.words, collector.count * WORDS));
            NihilShaderReplay.enqueue(input::draw);
            return true;
        } finally {
            collector.count = 0;
            collector.fallback = null;
            capturing = false;
        }
    }

    /**
     * VertexConsumer that records each finished vertex instead of drawing it. The setters only
     * update the pending attributes, and m_5752_ commits them as one nine-int record.
     */
    private static final class Collector implements VertexConsumer {
        final int[] words = new int[MAX_VERTICES * WORDS];
        int count;
        VertexConsumer fallback;
        boolean overflow;
        float x, y, z, u, v;
        /**
         * Defaults to opaque white, and m_141991_ restores that, so a vertex whose render sets no
         * colour still records one.
         */
        int color = 0xFFFFFFFF;
        int overlay, light, normal;

        @Override public VertexConsumer m_5483_(double x, double y, double z) { this.x = (float) x; this.y = (float) y; this.z = (float) z; return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Packs red into the low byte and alpha into the high byte, the order emit unpacks.
            // For example, (255, 128, 0, 255) becomes 0xFF0080FF.
            color = (r & 255) | ((g & 255) << 8) | ((b & 255) << 16) | ((a & 255) << 24);
            return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) { this.u = u; this.v = v; return this; }
        /**
         * Two 16-bit halves, with the first argument in the low half; m_7120_ below packs light
         * the same way.
         */
        @Override public VertexConsumer m_7122_(int u, int v) { overlay = (u & 0xFFFF) | ((v & 0xFFFF) << 16); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { light = (u & 0xFFFF) | ((v & 0xFFFF) << 16); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            // Each component is scaled to a signed byte and stored in one of the three low bytes.
            // For example, -1.0 becomes -127 and is stored as 0x81; emit's (byte) cast turns it
            // back into -127 / 127 = -1.0.
            normal = ((byte) (x * 127)) & 255 | (((byte) (y * 127)) & 255) << 8 | (((byte) (z * 127)) & 255) << 16;
            return this;
        }
        @Override public void m_7404_(int r, int g, int b, int a) { m_6122_(r, g, b, a); }
        @Override public void m_141991_() { color = 0xFFFFFFFF; }

        @Override
        public void m_5752_() {
            // The first vertex beyond capacity sends everything buffered so far to fallback and
            // switches to overflow. From then on every vertex, this one included, goes straight to
            // fallback, so fallback receives the whole render in its original order.
            if (count >= MAX_VERTICES && !overflow) {
                flush();
                overflow = true;
            }
            if (overflow) {
                emit(fallback, x, y, z, color, u, v, overlay, light, normal);
                return;
            }
            int i = count++ * WORDS;
            words[i] = Float.floatToRawIntBits(x);
            words[i + 1] = Float.floatToRawIntBits(y);
            words[i + 2] = Float.floatToRawIntBits(z);
            words[i + 3] = color;
            words[i + 4] = Float.floatToRawIntBits(u);
            words[i + 5] = Float.floatToRawIntBits(v);
            words[i + 6] = overlay;
            words[i + 7] = light;
            words[i + 8] = normal;
        }

        /**
         * Replays the buffered records into fallback in capture order, then empties the buffer. It
         * runs on overflow and when the replay queue has no room.
         */
        void flush() {
            for (int i = 0; i < count * WORDS; i += WORDS) {
                emit(fallback, Float.intBitsToFloat(words[i]), Float.intBitsToFloat(words[i + 1]), Float.intBitsToFloat(words[i + 2]), words[i + 3],
                        Float.intBitsToFloat(words[i + 4]), Float.intBitsToFloat(words[i + 5]), words[i + 6], words[i + 7], words[i + 8]);
            }
            count = 0;
        }
    }

    /**
     * Reverses the Collector's packing: it splits colour, overlay, light and normal back into the
     * arguments the setters take, then commits one vertex to sink.
     */
    private static void emit(VertexConsumer sink, float x, float y, float z, int color, float u, float v, int overlay, int light, int normal) {
        sink.m_5483_(x, y, z).m_6122_(color & 255, (color >>> 8) & 255, (color >>> 16) & 255, color >>> 24)
                .m_7421_(u, v).m_7122_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF)
                .m_7120_(light & 0xFFFF, (light >>> 16) & 0xFFFF)
                .m_5601_((byte) normal / 127.0F, (byte) (normal >>> 8) / 127.0F, (byte) (normal >>> 16) / 127.0F).m_5752_();
    }

    /**
     * Reads the first three floats of the named uniform. A shader without that uniform yields a
     * zero vector instead of failing.
     */
    private static Vector3f light(ShaderInstance shader, String name) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform == null) {
            return new Vector3f();
        }
        FloatBuffer values = uniform.m_166761_();
        return new Vector3f(values.get(0), values.get(1), values.get(2));
    }

    /**
     * Everything needed to redraw one captured body later: the vertex words, plus render state
     * copied at construction, because by replay time the live matrices, colours and fog may have
     * changed.
     */
    private static final class Snapshot {
        final NihilBodyRenderTypes.Key key;
        final int[] words;
        /**
         * Field initialisers run before the constructor body, so these copies are taken during
         * capture.
         */
        final Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
        final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        final Matrix3f inverseView = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        final float[] color = RenderSystem.getShaderColor().clone();
        final float[] fog = RenderSystem.getShaderFogColor().clone();
        final float fogStart = RenderSystem.getShaderFogStart();
        final float fogEnd = RenderSystem.getShaderFogEnd();
        final int fogShape = RenderSystem.getShaderFogShape().m_202324_();
        final Vector3f light0;
        final Vector3f light1;

        Snapshot(NihilBodyRenderTypes.Key key, int[] words) {
            this.key = key;
            this.words = words;
            ShaderInstance shader = NihilBodyRenderTypes.shader(key);
            // The lights are pushed into the shader and then read back, so the replay reuses the
            // light directions in force at capture time.
            RenderSystem.setupShaderLights(shader);
            light0 = NihilBodyShaderCapture.light(shader, "Light0_Direction");
            light1 = NihilBodyShaderCapture.light(shader, "Light1_Direction");
        }

        void draw() {
            // The resources close in reverse order: Bindings restores the vertex array and buffer
            // bindings first, then EffectRenderState closes.
            try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
                RenderSystem.getModelViewMatrix().set(view);
                RenderSystem.getProjectionMatrix().set(projection);
                BUILDER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                // Stays true until the builder is ended. If emitting or sorting throws, the outer
                // finally ends BUILDER and calls m_231200_ on the result, so the shared builder is
                // left idle.
                boolean building = true;
                try {
                    for (int i = 0; i < words.length; i += WORDS) {
                        emit(BUILDER, Float.intBitsToFloat(words[i]), Float.intBitsToFloat(words[i + 1]), Float.intBitsToFloat(words[i + 2]), words[i + 3],
                                Float.intBitsToFloat(words[i + 4]), Float.intBitsToFloat(words[i + 5]), words[i + 6], words[i + 7], words[i + 8]);
                    }
                    if (key.sorted()) {
                        BUILDER.m_277127_(VertexSorting.f_276450_);
                    }

                    BufferBuilder.RenderedBuffer rendered = BUILDER.m_231175_();
                    building = false;
                    // uploaded and began record how far the draw got, so the finally blocks below
                    // undo only the steps that actually started.
                    boolean uploaded = false;
                    boolean began = false;
                    NihilBodyComposite.Scope target = null;
                    try {
                        // Set before configure, so key.original().m_110188_() still runs in the
                        // finally even if configure throws.
                        began = true;
                        float burst = NihilBodyRenderTypes.configure(key);
                        // Copied after configure, so the model-view uniform gets the matrix that
                        // is current after configuring. The projection uniform, by contrast, gets
                        // the saved projection.
                        Matrix4f actualView = new Matrix4f(RenderSystem.getModelViewMatrix());
                        Minecraft.m_91087_().m_91385_().m_83947_(true);
                        RenderSystem.depthMask(true);
                        Vector4f source = NihilBodyComposite.projectSource(rendered);
                        // A composite scope opens only when burst exceeds a small threshold and
                        // the key has a death, timeline or weapon component, a positive dodge, or
                        // is not full.
                        if (burst > 0.001F
                                && (key.death().present() || key.timeline().present()
                                        || key.weapon().present() || key.dodge() > 0.0F || !key.full())) {
                            Minecraft minecraft = Minecraft.m_91087_();
                            float worldAge = minecraft.f_91073_.m_46467_() + minecraft.m_91296_();
                            // Time input for the scope. With a timeline it is the timeline's age
                            // at the current world age plus a per-seed offset; seed 1030 adds
                            // (1030 & 1023) * 0.618 = 3.708. Otherwise it is m_46467_ modulo 200
                            // plus m_91296_, divided by 20; 12345 and 0.5 give (145 + 0.5) / 20 =
                            // 7.275, a value that repeats every 200.
                            target = NihilBodyComposite.begin(burst, key.timeline().present()
                                    ? key.timeline().at(worldAge).age() + (key.timeline().seed() & 1023) * 0.618F
                                    : (minecraft.f_91073_.m_46467_() % 200L + minecraft.m_91296_()) / 20.0F,
                                    key.bounds(), source, key.dodgeVariant());
                        }
                        if (mesh == null) {
                            mesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
                        }
                        mesh.m_85921_();
                        // Set before the upload, so the finally never calls m_231200_ on a buffer
                        // already handed to the mesh.
                        uploaded = true;
                        mesh.m_231221_(rendered);
                        ShaderInstance shader = NihilBodyRenderTypes.shader(key);
                        // Copies the twelve currently bound shader textures into the shader's
                        // samplers.
                        for (int sampler = 0; sampler < 12; sampler++) {
                            shader.m_173350_("Sampler" + sampler, RenderSystem.getShaderTexture(sampler));
                        }
                        // Each standard uniform is set only if the shader declares it, and takes
                        // its value from the snapshot.
                        if (shader.f_173308_ != null) {
                            shader.f_173308_.m_5679_(actualView);
                        }
                        if (shader.f_173309_ != null) {
                            shader.f_173309_.m_5679_(projection);
                        }
                        if (shader.f_200956_ != null) {
                            shader.f_200956_.m_200759_(inverseView);
                        }
                        if (shader.f_173312_ != null) {
                            shader.f_173312_.m_5941_(color);
                        }
                        if (shader.f_173315_ != null) {
                            shader.f_173315_.m_5985_(fogStart);
                        }
                        if (shader.f_173316_ != null) {
                            shader.f_173316_.m_5985_(fogEnd);
                        }
                        if (shader.f_173317_ != null) {
                            shader.f_173317_.m_5941_(fog);
                        }
                        if (shader.f_202432_ != null) {
                            shader.f_202432_.m_142617_(fogShape);
                        }
                        shader.m_173356_("Light0_Direction").m_5889_(light0.x, light0.y, light0.z);
                        shader.m_173356_("Light1_Direction").m_5889_(light1.x, light1.y, light1.z);
                        // m_173363_ and m_173362_ bracket the draw. The inner finally runs
                        // m_173362_ and VertexBuffer.m_85931_ even if the draw throws.
                        shader.m_173363_();
                        try {
                            mesh.m_166882_();
                        } finally {
                            shader.m_173362_();
                            VertexBuffer.m_85931_();
                        }
                        // finish runs only after a successful draw, while close in the finally
                        // below runs on every path.
                        if (target != null) {
                            target.finish();
                        }
                    } finally {
                        // Cleanup runs in this order: the un-uploaded buffer, then the composite
                        // scope, then key.original().m_110188_(). Each step sits in its own
                        // finally, so a failure in one still lets the next run.
                        try {
                            if (!uploaded) {
                                rendered.m_231200_();
                            }
                        } finally {
                            try {
                                if (target != null) {
                                    target.close();
                                }
                            } finally {
                                if (began) {
                                    key.original().m_110188_();
                                }
                            }
                        }
                    }
                } finally {
                    if (building) {
                        BUILDER.m_231175_().m_231200_();
                    }
                    // Runs on every path once building is done; Bindings.close calls it again
                    // before restoring the bindings.
                    BufferUploader.m_231208_();
                }
            }
        }
    }

    /**
     * Callable from any thread. Off the render thread it reschedules itself on the Minecraft
     * executor, because mesh teardown must happen on the render thread.
     */
    public static void release() {
        if (!RenderSystem.isOnRenderThread()) {
            Minecraft.m_91087_().execute(NihilBodyShaderCapture::release);
            return;
        }
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            if (mesh != null) {
                mesh.close();
            }
        } finally {
            mesh = null;
            collector = null;
            capturing = false;
            NihilShaderReplay.reset();
        }
    }

    /**
     * Records the current vertex-array and array-buffer bindings on construction. On close it
     * calls BufferUploader.m_231208_ and then restores them, so this class's own VAO and buffer
     * use does not leak into the surrounding rendering.
     */
    private static final class Bindings implements AutoCloseable {
        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);

        @Override
        public void close() {
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only levels whose m_5776_ returns true trigger a release.
        if (event.getLevel().m_5776_()) {
            release();
        }
    }
}
