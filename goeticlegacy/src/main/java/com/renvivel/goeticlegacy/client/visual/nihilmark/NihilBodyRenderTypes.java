/*
 * Replaces an entity's body render type with a shader-driven variant while it shows mark, death,
 * sword-combat or evade effects, or wears four Nihil armor pieces. surface() asks select() for a
 * Key that snapshots this frame's effect state, matrices and screen bounds, and caches one Surface
 * per Key. When a Surface draws, its setup calls configure(), which runs the original setup, fills
 * the chosen BodyShader's uniforms, binds the Field texture and installs the shader. It may also
 * open a NihilBodyComposite scope that its clear finishes. registerShaders() reloads both shader
 * variants and empties the cache, as does a level unload that passes its check.
 */
package com.renvivel.goeticlegacy.client.visual.nihilmark;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.geomancy.GeomancyBodyMaterial;
import com.renvivel.goeticlegacy.client.visual.nihilarmor.NihilShaderReplay;
import com.renvivel.goeticlegacy.client.visual.nihilswordcombat.NihilSwordCombatVisuals;
import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;
import com.renvivel.goeticlegacy.common.item.book.VizierShadowProjection;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilBodyRenderTypes {
    /**
     * Insertion-ordered cache so the first key is always the oldest insertion; record equality
     * means keys whose matrices, eye or bounds differ in any value miss and add an entry.
     */
    private static final Map<Key, RenderType> TYPES = new LinkedHashMap<>();
    /**
     * Both shaders stay null until their registration callbacks run, and select() returns null
     * until then, so callers keep the original type.
     */
    private static BodyShader shader;
    private static BodyShader translucentShader;
    private static boolean reportedBody;
    private static final ResourceLocation FIELD = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/armor/nihil_armor_volume.png");

    private NihilBodyRenderTypes() {
    }

    public static RenderType surface(RenderType original, ResourceLocation texture, LivingEntity entity) {
        return surface(original, texture, entity, new PoseStack(), 0);
    }

    /**
     * Returns original whenever no Nihil variant applies, so callers can always use the result
     * directly.
     */
    public static RenderType surface(RenderType original, ResourceLocation texture, LivingEntity entity, PoseStack poses, float partial) {
        // Keep the vanilla pass while a shader pack replay is collecting or unsupported.
        if (NihilShaderReplay.pack() && (NihilShaderReplay.collecting() || !NihilShaderReplay.supported())) return original;
        Key key = select(original, texture, entity, poses, partial);
        if (key == null) return original;
        RenderType cached = TYPES.get(key);
        if (cached != null) return cached;
        // At the 256-entry cap the oldest entry is dropped before the put, so the map never grows
        // past 256.
        if (TYPES.size() >= 256) TYPES.remove(TYPES.keySet().iterator().next());
        RenderType created = new Surface(key);
        TYPES.put(key, created);
        return created;
    }

    /**
     * Returns null to mean "keep the original type", or a Key holding everything the shader
     * uniforms need for this frame.
     */
    static Key select(RenderType original, ResourceLocation texture, LivingEntity entity, PoseStack poses, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (original == null || shader == null || translucentShader == null || entity.m_20145_() || entity.m_5833_() || mc.m_91314_(entity)
            || MirrorReflectionRenderer.isCapturing() || PhylacteryItem.isProjectionEntity(entity)) return null;
        if (entity instanceof AbstractClientPlayer player && VizierShadowProjection.authorized(player)) return null;
        GeomancyBodyMaterial.State material = GeomancyBodyMaterial.state(entity);
        if (material.gray() || material.crystallized() || material.arcanized()) return null;
        NihilMarkVisuals.Timeline timeline = NihilMarkVisuals.timeline(entity);
        NihilDeathVisuals.Frame death = NihilDeathVisuals.frame(entity, partial);
        NihilSwordCombatVisuals.BodyFrame weapon = NihilSwordCombatVisuals.body(entity, partial);
        boolean marked = timeline.present() || death.present();
        boolean full = entity instanceof AbstractClientPlayer && NihilArmorItem.countPieces(entity) == 4;
        // Keep the body type while an evade is still running.
        long evadeEnd = NihilMarkVisuals.evadeEnd(entity);
        float dodge = NihilMarkVisuals.evadeStrength(entity, partial);
        // With no mark, full armor set, weapon frame or live evade, there is nothing to draw. Once
        // the game time reaches evadeEnd, this path also returns null.
        if (!marked && !full && !weapon.present() && evadeEnd <= entity.m_9236_().m_46467_()) return null;
        // These identity comparisons only match when the factory hands back the same instance for
        // this texture.
        boolean solid = original == RenderType.m_110446_(texture);
        boolean armor = (weapon.present() || dodge > 0.0f) && original == RenderType.m_110431_(texture);
        boolean translucent = original == RenderType.m_110473_(texture) || original == RenderType.m_110470_(texture)
            || original == RenderType.m_110467_(texture);
        // Any other kind of render type is left untouched.
        if (!armor && !solid && !translucent
            && original != RenderType.m_110452_(texture) && original != RenderType.m_110458_(texture) && original != RenderType.m_110443_(texture, false)
            && original != RenderType.m_110448_(texture, true) && original != RenderType.m_110448_(texture, false)) return null;
        // floorMod keeps the phase in 0..31 even for a negative hash, e.g. -5 gives 27, which
        // later shifts the clock by 27 * 0.313 = 8.451 seconds. A full armor set always uses phase
        // 0.
        int phase = marked && !full ? Math.floorMod(entity.m_20148_().hashCode(), 32) : 0;
        // The inverse pose and eye are computed only when some effect needs body-space
        // coordinates. Otherwise they stay null and coordinates() falls back to identity and the
        // origin.
        Matrix4f inverse = !marked && !weapon.present() && !(dodge > 0.0f) ? null
            : new Matrix4f(poses.m_85850_().m_252922_()).invert();
        Vector3f eye = !marked && !weapon.present() && !(dodge > 0.0f) ? null
            : new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poses.m_85850_().m_252922_()).invert()
            .transformPosition(new Vector3f());
        if (eye != null) eye.set(eye.x, 1.5f - eye.y, -eye.z); // Camera position in body space, measured from the 1.5 model offset.
        Vector4f bounds = null;
        // Project the body box to screen space; no bounds when a corner lies behind the camera.
        if (marked || weapon.present() || dodge > 0.0f) {
            Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix()).mul(poses.m_85850_().m_252922_());
            Vector4f p = new Vector4f();
            // Starts with min at 1 and max at 0, so the first projected corner sets both. x and y
            // hold the minimum u and v in 0..1 screen space, z and w the maximum.
            bounds = new Vector4f(1.0f, 1.0f, 0.0f, 0.0f);
            // A width of 0.6 gives radius 0.42, while 0.5 gives 0.35 and is raised to 0.4. The y
            // range runs from 1.5 minus the height up to 1.5, e.g. -0.3 to 1.5 for height 1.8.
            float radius = Math.max(entity.m_20205_() * 0.7f, 0.4f);
            corners: for (float x : new float[] {-radius, radius}) for (float y : new float[] {1.5f - entity.m_20206_(), 1.5f})
            for (float z : new float[] {-radius, radius}) {
                mvp.transform(p.set(x, y, z, 1.0f));
                if (p.w <= 0.0001f) { bounds = null; break corners; }
                bounds.x = Math.min(bounds.x, p.x / p.w * 0.5f + 0.5f); bounds.z = Math.max(bounds.z, p.x / p.w * 0.5f + 0.5f);
                bounds.y = Math.min(bounds.y, p.y / p.w * 0.5f + 0.5f); bounds.w = Math.max(bounds.w, p.y / p.w * 0.5f + 0.5f);
            }
        }
        // Height 1.8 gives 2.16, and a small 0.5 entity is held at the 1.55 floor.
        float bodyReach = Math.max(1.55f, Math.max(entity.m_20206_(), entity.m_20205_()) * 1.20f);
        // cutout is true for every matched type except the solid one. sorted marks the translucent
        // group and picks the translucent shader. The dodge variant is forced to 0 during a death
        // frame.
        return new Key(original, phase, evadeEnd, !solid, translucent, full, timeline, inverse, eye, bounds, death, weapon, armor, dodge, bodyReach,
            death.present() ? 0 : NihilMarkVisuals.evadeVariant(entity));
    }

    /**
     * Used during shader-pack replay: returns true only when a Key applies and
     * NihilBodyShaderCapture accepted the render, and false leaves drawing to the caller.
     */
    public static boolean captureShaderBody(final RenderType original, final ResourceLocation texture,
        final LivingEntity entity, final PoseStack poses, final float partial, final VertexConsumer fallback,
        final Consumer<VertexConsumer> render) {
        // Outside a supported collecting replay nothing is captured here.
        if (!NihilShaderReplay.collecting() || !NihilShaderReplay.supported()) return false;
        Key key = select(original, texture, entity, poses, partial);
        return key != null && !NihilShaderReplay.transparentSightLine(entity)
            && NihilBodyShaderCapture.capture(key, fallback, render);
    }

    /**
     * Record equality compares every component with equals, so any changed frame value selects a
     * different cached Surface.
     */
    record Key(RenderType original, int phase, long evadeEnd, boolean cutout, boolean sorted, boolean full, NihilMarkVisuals.Timeline timeline, Matrix4f inverse,
        Vector3f eye, Vector4f bounds, NihilDeathVisuals.Frame death, NihilSwordCombatVisuals.BodyFrame weapon, boolean armor,
        float dodge, float bodyReach, int dodgeVariant) {
    }

    /**
     * Wraps one loaded shader and looks up each uniform handle once by name, so per-draw updates
     * only write values.
     */
    private static final class BodyShader implements Supplier<ShaderInstance> {
        private final ShaderInstance instance;
        private final AbstractUniform clock, impulse, dodgeVariant, cutout, armorGrain, mode, weaponBurst, weaponClock, progress, bodyReach, age, refresh, burst, death, rootInverse, eye;
        private final Matrix4f identity = new Matrix4f();
        private BodyShader(ShaderInstance instance) {
            this.instance = instance;
            clock = instance.m_173356_("Clock"); impulse = instance.m_173356_("Impulse"); dodgeVariant = instance.m_173356_("DodgeVariant");
            cutout = instance.m_173356_("Cutout"); armorGrain = instance.m_173356_("ArmorGrain"); mode = instance.m_173356_("Mode"); weaponBurst = instance.m_173356_("WeaponBurst");
            weaponClock = instance.m_173356_("WeaponClock"); progress = instance.m_173356_("Progress"); bodyReach = instance.m_173356_("BodyReach"); age = instance.m_173356_("Age");
            refresh = instance.m_173356_("Refresh"); burst = instance.m_173356_("Burst"); death = instance.m_173356_("Death");
            rootInverse = instance.m_173356_("RootInverse"); eye = instance.m_173356_("Eye");
        }
        @Override public ShaderInstance get() { return instance; }
        private void surface(Key key, float ticks) {
            // ticks arrives as game time modulo 200 plus partial, so the clock runs 0 to 10
            // seconds before the per-entity phase offset is added.
            clock.m_5985_(ticks / 20.0f + key.phase * 0.313f); impulse.m_5985_(key.dodge);
            dodgeVariant.m_5985_(key.dodgeVariant); cutout.m_5985_(key.cutout ? 1.0f : 0.0f);
            armorGrain.m_5985_(key.full ? 1.0f : 0.0f);
        }
        private void effect(Key key, NihilMarkVisuals.Frame frame, float strength) {
            // Armor-channel draws use mode 2, marked or dying bodies use 1, a full armor set alone
            // uses 0, and anything else falls back to 2.
            mode.m_5985_(key.armor ? 2.0f : key.death.present() || key.timeline.present() ? 1.0f : key.full ? 0.0f : 2.0f);
            weaponBurst.m_5985_(key.death.present() ? 0.0f : key.weapon.strength());
            weaponClock.m_5985_(key.weapon.clock());
            progress.m_5985_(key.death.present() ? 1.0f : frame.progress()); bodyReach.m_5985_(key.bodyReach);
            // Death is -1 when no death frame is present, and the death tick otherwise.
            age.m_5985_(frame.age()); refresh.m_5985_(frame.refresh()); burst.m_5985_(strength); death.m_5985_(key.death.present() ? key.death.tick() : -1.0f);
        }
        private void coordinates(Key key) {
            // A null inverse means no effect needed body space, so identity is uploaded instead.
            rootInverse.m_5679_(key.inverse == null ? identity : key.inverse);
            if (key.eye == null) eye.m_5889_(0.0f, 0.0f, 0.0f);
            else eye.m_5889_(key.eye.x, key.eye.y, key.eye.z);
        }
    }

    /**
     * Copies the original's format, mode, buffer size and flags. Its setup and clear lambdas do
     * nothing because the overridden setup and clear below do that work.
     */
    private static final class Surface extends RenderType {
        private final RenderType original;
        private NihilBodyComposite.Scope capture;
        private BufferBuilder.RenderedBuffer submitting;
        private boolean cleared, began;
        private final Key key;
        Surface(Key key) {
            super("goeticlegacy_nihil_body", key.original.m_110508_(), key.original.m_173186_(), key.original.m_110507_(),
                key.original.m_110405_(), key.sorted, () -> {}, () -> {});
            this.original = key.original; this.key = key;
        }
        @Override public void m_110185_() {
            // began lets the draw method's cleanup know setup ran, so the original state is
            // restored even if clear never runs.
            began = true; float burst = configure(key);
            // The composite scope opens only for a visible burst, and only when some effect is
            // active or the armor set is incomplete.
            if (burst > 0.001f && (key.death.present() || key.timeline.present()
                || key.weapon.present() || key.dodge > 0.0f || !key.full)) {
                // The time is the timeline age plus the low 10 seed bits times 0.618 (seed 1030
                // gives 6 * 0.618 = 3.708). Without a timeline it is the 200-tick wrapped game
                // time in seconds.
                capture = NihilBodyComposite.begin(burst,
                    key.timeline.present()
                        ? key.timeline.at(Minecraft.m_91087_().f_91073_.m_46467_() + (double) Minecraft.m_91087_().m_91296_())
                        .age() + (key.timeline.seed() & 1023) * 0.618f
                        : (Minecraft.m_91087_().f_91073_.m_46467_() % 200 + Minecraft.m_91087_().m_91296_()) / 20.0f,
                    key.bounds, NihilBodyComposite.projectSource(submitting), key.dodgeVariant);
            }
        }
        @Override public void m_110188_() {
            // Nested finally blocks make sure close and the original clear still run if finish
            // throws. cleared stops the draw method's cleanup from clearing a second time.
            try { if (capture != null) capture.finish(); } finally {
                try { if (capture != null) capture.close(); } finally { capture = null; cleared = true; original.m_110188_(); }
            }
        }
        @Override public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
            // Nothing to submit unless the builder is active.
            if (!builder.m_85732_()) return;
            // Resetting both flags per draw lets the finally block tell which of setup and clear
            // actually ran this time.
            cleared = false;
            began = false;
            // Sorting has to happen before the builder ends, and only applies to translucent-group
            // types.
            if (key.sorted) builder.m_277127_(sorting);
            submitting = builder.m_231175_();
            boolean handedToUploader = false;
            try {
                // handedToUploader is set before the upload, so a buffer is released manually only
                // when setup threw before reaching the uploader.
                m_110185_(); handedToUploader = true; BufferUploader.m_231202_(submitting); m_110188_();
            } finally {
                // If setup threw after opening a capture, the capture is closed here. The original
                // state is cleared when setup began but clear did not run.
                try { if (!handedToUploader) submitting.m_231200_(); }
                finally { submitting = null; try { if (capture != null) capture.close(); } finally { capture = null; if (began && !cleared) original.m_110188_(); } }
            }
        }
        /**
         * Outline rendering is delegated unchanged to the original type.
         */
        @Override public Optional<RenderType> m_7280_() { return original.m_7280_(); }
    }

    /**
     * Cached Surfaces hold entity-specific keys, so they are dropped when a level that passes this
     * check unloads.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload e) { if (e.getLevel().m_5776_()) TYPES.clear(); }

    /**
     * Releases captured shader state and resets the cache, shaders and one-time log flag before
     * registering. select() then keeps original types until both callbacks have set their shaders.
     */
    public static void registerShaders(RegisterShadersEvent e) throws IOException {
        NihilBodyShaderCapture.release();
        TYPES.clear(); translucentShader = null;
        shader = null;
        reportedBody = false;
        e.registerShader(new ShaderInstance(e.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_body"), DefaultVertexFormat.f_85812_), s -> shader = new BodyShader(s));
        e.registerShader(new ShaderInstance(e.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_body_translucent"), DefaultVertexFormat.f_85812_), s -> translucentShader = new BodyShader(s));
    }

    /**
     * Sorted keys use the translucent shader and all others the base shader, the same choice
     * configure() makes.
     */
    static ShaderInstance shader(Key key) { return (key.sorted ? translucentShader : shader).instance; }

    /**
     * Runs the original setup first, then overrides its shader. Returns the burst strength that
     * decides whether the Surface opens a composite.
     */
    static float configure(Key key) {
        key.original.m_110185_();
        Minecraft mc = Minecraft.m_91087_();
        BodyShader selected = key.sorted ? translucentShader : shader;
        // Without a level, time falls back to 0, so the clock and frame are taken at tick zero.
        long gameTime = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        float partial = mc.f_91073_ == null ? 0.0f : mc.m_91296_();
        float ticks = gameTime % 200L + partial;
        NihilMarkVisuals.Frame frame = key.timeline.at(gameTime + partial);
        // A death frame's burst takes priority. Otherwise the strongest of the weapon, mark frame
        // and dodge is used, e.g. weapon 0.3, frame 0.5 and dodge 0 give 0.5.
        float impulse = key.death.present() ? key.death.burst()
            : Math.max(key.weapon.strength(), Math.max(frame.burst(), key.dodge));
        // Logs one frame per shader load, the first time a marked body draws with a burst above
        // 0.2.
        if (key.timeline.present() && impulse > 0.2f && !reportedBody) {
            reportedBody = true;
            Logger log = LogUtils.getLogger();
            log.info("[NihilMark] Native body batch frame={} root={} eye={}", frame, key.inverse, key.eye);
        }
        selected.surface(key, ticks);
        selected.effect(key, frame, impulse);
        selected.coordinates(key);
        // Bind the volume texture to the shader's Field sampler.
        selected.instance.m_173350_("Field", mc.m_91097_().m_118506_(FIELD).m_117963_());
        // Installing the shader last replaces whatever the original setup had bound.
        RenderSystem.setShader(selected);
        return impulse;
    }
}
