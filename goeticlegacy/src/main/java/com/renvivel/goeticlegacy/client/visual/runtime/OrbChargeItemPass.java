/*
 * Renders the orb charge effect from a loaded effect definition, one shader layer at a time, and
 * replays captured item poses later in the frame. submit and submitParticles snapshot the combined
 * model-view/pose and projection matrices into PENDING, and renderPending drains them into
 * RiftMainRenderer's surface batch. That batch draws each frame twice: once for bodies and once
 * for bloom extraction. The static outputSrgb and bloomOnly flags carry the current pass into
 * LayerPass.apply, which runs whenever a layer's render type is set up. Layers are cached per
 * definition in RECIPES and rebuilt whenever a reload yields a new definition instance.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualRenderTypes;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec2;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL14;

public final class OrbChargeItemPass {

    /**
     * Keyed by "short" or "long", so at most two recipes are live at once.
     */
    private static final Map<String, Recipe> RECIPES = new HashMap<>();
    /**
     * world holds the level that was current at capture, so renderPending can drop frames from a
     * level that has since been replaced.
     */
    private record Pending(Matrix4f pose, Matrix3f normal, Matrix4f projection,
            float ticks, int duration, float remaining, boolean first, Object world, boolean particlesOnly) {}
    /**
     * Frames are stored with their owner, first flag and camera distance; take(first) hands back
     * the ones queued under that flag.
     */
    private static final OrbFrameQueue<Pending> PENDING = new OrbFrameQueue<>(8);
    /**
     * A private buffer source is flushed after every replayed frame, so one orb's vertices never
     * batch with another's or with vanilla buffers.
     */
    private static final MultiBufferSource.BufferSource REPLAY =
            MultiBufferSource.m_109898_(new BufferBuilder(256 * 1024));
    private static boolean outputSrgb;
    private static boolean bloomOnly;
    private OrbChargeItemPass() {}

    /**
     * Pairs one definition layer with its render type and the per-draw inputs that render writes
     * before each layer's vertices are emitted.
     */
    private static final class LayerPass {
        final EffectDefinition.Layer layer;
        final boolean additive;
        final boolean depthWrite;
        final RenderType type;
        final int index;
        boolean green;
        float age;
        float clock;
        float warmup;
        float retire;
        float widthScale;
        float window;

        LayerPass(EffectDefinition.Layer layer, int index) {
            this.layer = layer;
            this.index = index;
            // Only layer 7 blends additively; layers 0 to 4 write depth, and from 5 on they do
            // not.
            this.additive = index == 7;
            this.depthWrite = index < 5;
            // The setup supplier points EffectShaders.orbMaterialState at this pass and applies it
            // at once, so the uniforms match whichever layer is being drawn.
            this.type = GfbsVisualRenderTypes.effect("orb_item_" + layer.mesh(), layer.texture(), () -> {
                EffectShaders.orbMaterialState = this::apply;
                apply();
                return EffectShaders.orbCharge;
            }, additive ? "additive" : "alpha", false, true, depthWrite);
        }

        void apply() {
            ShaderInstance shader = EffectShaders.orbCharge;
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    additive ? GlStateManager.DestFactor.ONE : GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            // The bloom-only pass never writes depth, so extraction cannot occlude the body pass.
            RenderSystem.depthMask(depthWrite && !bloomOnly);
            shader.m_173356_("OutputSrgb").m_5985_(outputSrgb ? 1 : 0);
            shader.m_173356_("BloomOnly").m_5985_(bloomOnly ? 1 : 0);
            shader.m_173356_("GreenPalette").m_5985_(green ? 1 : 0);
            for (EffectDefinition.FloatBinding binding : layer.floats()) {
                float value = input(binding.external(), binding.value());
                // Each float uniform is its base or external value, times its curve at the chosen
                // input, times its retire curve at retire. For example, base 2, curve 0.5 and
                // retire curve 1 upload 1.
                value *= binding.curve().sample(input(binding.curveInput(), 0))
                        * binding.retireCurve().sample(retire);
                // ViewRibbonWidth is multiplied by the pose's x-axis scale, and PacketWindow is
                // replaced outright by the window computed from the duration.
                if (binding.uniform().name().equals("ViewRibbonWidth")) value *= widthScale;
                if (binding.uniform().name().equals("PacketWindow")) value = window;
                shader.m_173356_(binding.uniform().name()).m_5985_(value);
            }
            for (EffectDefinition.VectorBinding binding : layer.vectors()) {
                VisualVec3 v = binding.value();
                shader.m_173356_(binding.uniform().name()).m_5889_(v.x(), v.y(), v.z());
            }
            for (EffectDefinition.Vector2Binding binding : layer.vectors2()) {
                VisualVec2 v = binding.value();
                shader.m_173356_(binding.uniform().name()).m_7971_(v.x(), v.y());
            }
        }

        /**
         * Maps binding input names to this pass's live values. seed and intensity are constants,
         * and any unknown name yields the binding's own fallback.
         */
        float input(String name, float fallback) {
            return switch (name) {
                case "$age", "$layerAge" -> age;
                case "$chargeClock", "orbClock" -> clock;
                case "warmup" -> warmup;
                case "seed" -> 0.37f;
                case "intensity" -> 1f;
                case "$retire" -> retire;
                default -> fallback;
            };
        }
    }

    private record Recipe(EffectDefinition definition, List<LayerPass> layers) {}
    /**
     * Drops cached recipes and queued frames, and replaces the material hook with a no-op so no
     * stale layer is applied.
     */
    public static void clear() {
        RECIPES.clear();
        clearPending();
        EffectShaders.orbMaterialState = () -> {};
    }

    public static void clearPending() {
        PENDING.clear();
    }

    /**
     * The current model-view is multiplied into the pose now, because renderFrames resets
     * model-view to identity before replaying.
     */
    public static void submit(UUID owner, PoseStack pose, float ticks, int duration,
            float remaining, boolean first, double cameraDistance) {
        Matrix4f model = RenderSystem.getModelViewMatrix();
        PENDING.put(owner, first, cameraDistance, new Pending(new Matrix4f(model).mul(pose.m_85850_().m_252922_()),
                new Matrix3f(model).mul(pose.m_85850_().m_252943_()), new Matrix4f(RenderSystem.getProjectionMatrix()),
                ticks, duration, remaining, first, Minecraft.m_91087_().f_91073_, false));
    }

    /**
     * Same capture as submit, but the frame is never queued as first and replays only the particle
     * layers.
     */
    public static void submitParticles(UUID owner, PoseStack pose, float ticks, int duration,
            float remaining, double cameraDistance) {
        Matrix4f model = RenderSystem.getModelViewMatrix();
        PENDING.put(owner, false, cameraDistance, new Pending(new Matrix4f(model).mul(pose.m_85850_().m_252922_()),
                new Matrix3f(model).mul(pose.m_85850_().m_252943_()), new Matrix4f(RenderSystem.getProjectionMatrix()),
                ticks, duration, remaining, false, Minecraft.m_91087_().f_91073_, true));
    }

    public static void renderPending(boolean first) {
        Minecraft mc = Minecraft.m_91087_();
        // Frames are discarded if the level changed since capture or there is no local player.
        List<Pending> frames = PENDING.take(first)
                .stream().filter(frame -> frame.world == mc.f_91073_ && mc.f_91074_ != null).toList();
        if (frames.isEmpty()) return;
        renderFrames(frames);
    }

    private static void renderFrames(List<Pending> frames) {
        Minecraft mc = Minecraft.m_91087_();
        try (EffectRenderState ignored = new EffectRenderState()) {
            mc.m_91385_().m_83947_(true);
            // Captured poses already contain the model-view matrix, so it is set to identity to
            // avoid applying it twice.
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.applyModelViewMatrix();
            RiftMainRenderer.renderSurfaceBatch(mc.m_91385_(), (noise, cracks) -> new RiftMainRenderer.BatchPass() {
                @Override public void bodies(boolean srgb) { draw(srgb, false); }
                @Override public void emission(boolean srgb) {}
                // Only the extraction variant of emission draws, with bloomOnly on; the plain
                // emission call adds nothing.
                @Override public void emission(boolean srgb, boolean extract) { if (extract) draw(srgb, true); }
                private void draw(boolean srgb, boolean extract) {
                    outputSrgb = srgb;
                    bloomOnly = extract;
                    for (Pending frame : frames) {
                        // Each frame restores the projection it was captured with and rebuilds a
                        // pose stack from the stored matrices.
                        RenderSystem.getProjectionMatrix().set(frame.projection);
                        PoseStack pose = new PoseStack();
                        pose.m_85850_().m_252922_().set(frame.pose);
                        pose.m_85850_().m_252943_().set(frame.normal);
                        OrbChargeItemPass.render(pose, REPLAY, frame.ticks, frame.duration, frame.remaining,
                                frame.particlesOnly);
                        REPLAY.m_109911_();
                    }
                }
            });
        } finally {
            // Runs even if drawing throws, re-uploading whatever model-view matrix is current.
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Converts ticks to seconds, clamped at zero.
     */
    public static float clock(float ticks, int duration) {
        return Math.max(0f, ticks / 20f);
    }

    /**
     * Stretches time so short effects play the timeline's fixed length. Duration 10 at tick 5
     * gives 5·20/10 = 10. Duration 40 at tick 20 gives 20·60/40 = 30. Anything above 60 passes
     * through unchanged. The max with 1 avoids dividing by zero.
     */
    public static float sampleAge(float ticks, int duration) {
        return ticks * (duration <= 60 ? (duration <= 20 ? 20f : 60f) / Math.max(1, duration) : 1f);
    }

    public static float window(int duration) {
        // Length of the sampled timeline in seconds, minus one tick. Durations up to 20 give
        // (20−1)/20 = 0.95, up to 60 give 2.95, and 100 gives 99/20 = 4.95.
        return (sampleAge(duration, duration) - 1f) / 20f;
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, float ticks, int duration,
            float remaining) {
        // Direct callers get sRGB output and the normal pass, overriding any flags left by a
        // batch.
        outputSrgb = true;
        bloomOnly = false;
        render(pose, buffers, ticks, duration, remaining, false);
    }

    private static void render(PoseStack pose, MultiBufferSource buffers, float ticks, int duration,
            float remaining, boolean particlesOnly) {
        render(pose, buffers, ticks, duration, remaining, particlesOnly, false);
    }

    /**
     * Draws the particle layers in the green palette at 6.6× scale with a fixed 55-tick timeline
     * and nothing retired. It flushes REPLAY itself.
     */
    public static void renderSacrificeParticles(PoseStack pose, float ticks, boolean outputSrgb,
            boolean bloomOnly) {
        OrbChargeItemPass.outputSrgb = outputSrgb;
        OrbChargeItemPass.bloomOnly = bloomOnly;
        pose.m_85836_();
        pose.m_85841_(6.6f, 6.6f, 6.6f);
        render(pose, REPLAY, ticks, 55, 1f, true, true);
        REPLAY.m_109911_();
        pose.m_85849_();
    }

    private static void render(PoseStack pose, MultiBufferSource buffers, float ticks, int duration,
            float remaining, boolean particlesOnly, boolean sacrificeGreen) {
        // Nothing is drawn until the shader has loaded and the matching definition id is
        // registered.
        if (EffectShaders.orbCharge == null) return;
        String name = duration <= 20 ? "short" : "long";
        float sampleTicks = OrbChargeItemPass.sampleAge(ticks, duration);
        ResourceLocation orbId = EffectResources.location("goeticlegacy:orb_revision_" + name);
        if (!EffectResources.ids().contains(orbId)) return;
        EffectDefinition definition = EffectResources.require(orbId);
        Recipe recipe = RECIPES.get(name);
        // An identity comparison catches reloaded definitions, since a reload yields a new
        // instance and the layer passes must rebind.
        if (recipe == null || recipe.definition != definition) {
            List<LayerPass> layers = new ArrayList<>();
            for (int i = 0; i < definition.layers().size(); i++) layers.add(new LayerPass(definition.layers().get(i), i));
            recipe = new Recipe(definition, layers);
            RECIPES.put(name, recipe);
        }
        pose.m_85836_();
        if (!particlesOnly) pose.m_85837_(0.5322104375, 1.1779849375, 0.53125);
        float scale = particlesOnly ? 0.25f : 0.46f;
        pose.m_85841_(scale, scale, scale);
        // Layer 0 is never drawn; particle-only frames and durations of 6 or less keep only layers
        // 5 and 6.
        for (int index = 1; index < recipe.layers.size(); index++) {
            if (particlesOnly && index != 5 && index != 6) continue;
            if (duration <= 6 && index != 5 && index != 6) continue;
            LayerPass pass = recipe.layers.get(index);
            pass.green = sacrificeGreen;
            pass.age = sampleTicks / 20f;
            pass.clock = clock(sampleTicks, duration);
            pass.warmup = Math.min(1f, ticks / 4f);
            pass.window = window(duration);
            // remaining of 1 gives retire 0, and remaining of 0 gives fully retired.
            pass.retire = 1f - remaining;
            Matrix4f poseMatrix = pose.m_85850_().m_252922_();
            // Length of the pose matrix's first column, i.e. how much the current transform scales
            // local x. For example, a uniform scale of 0.46 gives 0.46.
            pass.widthScale = (float) Math.sqrt(
                    poseMatrix.m00() * poseMatrix.m00() + poseMatrix.m01() * poseMatrix.m01()
                            + poseMatrix.m02() * poseMatrix.m02());
            VertexConsumer consumer = buffers.m_6299_(pass.type);
            for (MeshAssembly.Part part : ProceduralGeometry.assembly(pass.layer.mesh()).parts()) {
                // In green mode, each part name must end in "_" plus an integer, otherwise
                // parseInt throws. Parts whose number mod 3 is 1 are skipped, e.g. "_1", "_4" and
                // "_7".
                if (sacrificeGreen && Integer.parseInt(part.name().substring(part.name().lastIndexOf('_') + 1)) % 3 == 1) continue;
                // Particle layers on timelines longer than 60 ticks use the dedicated particle
                // timeline; every other part samples its own track, by clock or by age.
                MeshAssembly.Pose sampled = duration > 60 && (index == 5 || index == 6)
                        ? OrbParticleTimeline.sample(part, pass.age, pass.window, pass.warmup, pass.retire)
                        : part.sample(part.chargeClock() ? pass.clock : pass.age, 0.37f, pass.warmup, pass.retire, false);
                // A part collapsed to zero or negative scale on any axis is hidden for this tick.
                if (sampled.sx() <= 0f || sampled.sy() <= 0f || sampled.sz() <= 0f) continue;
                pose.m_85836_();
                pose.m_252880_(sampled.x(), sampled.y(), sampled.z());
                pose.m_252781_(sampled.rotation());
                pose.m_85841_(sampled.sx(), sampled.sy(), sampled.sz());
                if (part.name().startsWith("particles_")) pose.m_85841_(0.85f, 0.85f, 0.85f);
                for (int t = 0; t < part.indices().length; t += 3) {
                    // Quad-mode render types receive each triangle as a quad whose fourth corner
                    // repeats the third vertex, so the same triangle index data feeds both modes.
                    int emitted = pass.type.m_173186_() == VertexFormat.Mode.QUADS ? 4 : 3;
                    for (int corner = 0; corner < emitted; corner++) {
                        int vertex = part.indices()[t + Math.min(corner, 2)];
                        consumer.m_252986_(pose.m_85850_().m_252922_(), part.positions()[vertex * 3], part.positions()[vertex * 3 + 1], part.positions()[vertex * 3 + 2])
                                .m_85950_(part.colors()[vertex * 4], part.colors()[vertex * 4 + 1], part.colors()[vertex * 4 + 2], part.colors()[vertex * 4 + 3])
                                .m_7421_(part.uv()[vertex * 2], part.uv()[vertex * 2 + 1])
                                .m_86008_(0).m_85969_(15728880)
                                .m_252939_(pose.m_85850_().m_252943_(), part.normals()[vertex * 3], part.normals()[vertex * 3 + 1], part.normals()[vertex * 3 + 2]).m_5752_();
                    }
                }
                pose.m_85849_();
            }
        }
        pose.m_85849_();
    }
}
