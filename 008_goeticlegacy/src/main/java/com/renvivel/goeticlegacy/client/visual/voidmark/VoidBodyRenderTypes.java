/*
 * Replaces an entity's body RenderType with a shader-driven variant while void-mark, death,
 * sword-combat, dodge or full void-armor state applies to it. select checks the entity and the
 * original type, then snapshots that frame's state into a Key. surface caches one Surface per Key.
 * Each Surface pushes the Key's state into shader uniforms through configure when it draws, and
 * may wrap the draw in a VoidBodyComposite scope. The two shaders load on reload, and until both
 * arrive every entity keeps its original type. The cache is cleared on reload and when a level
 * unloads whose m_5776_ is true.
 */
package com.renvivel.goeticlegacy.client.visual.voidmark;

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
import com.renvivel.goeticlegacy.client.visual.voidarmor.VoidShaderReplay;
import com.renvivel.goeticlegacy.client.visual.voidswordcombat.VoidSwordCombatVisuals;
import com.renvivel.goeticlegacy.common.item.armor.VoidArmorItem;
import com.renvivel.goeticlegacy.common.item.book.VizierShadowProjection;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidBodyRenderTypes {
    /**
     * Insertion order makes the first key iterated the oldest one inserted, and a cache hit does
     * not move a key. Keys use record equality, so a lookup hits only when every component
     * compares equal, matrices and frames included.
     */
    private static final Map<Key, RenderType> TYPES = new LinkedHashMap<>();
    /**
     * Both stay null until the registerShaders callbacks deliver them, and select returns null
     * while either is missing.
     */
    private static ShaderInstance shader, translucentShader;
    /**
     * Lets the body-batch diagnostic log only once, and registerShaders resets it.
     */
    private static boolean reportedBody;
    /**
     * Bound as the "Field" sampler on each configure call.
     */
    private static final ResourceLocation FIELD = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/armor/void_armor_volume.png");
    private VoidBodyRenderTypes() {}
    /**
     * Uses an identity pose and partial 0, so the inverse, eye and bounds are all taken from an
     * untransformed pose.
     */
    public static RenderType surface(RenderType original, ResourceLocation texture, LivingEntity entity) {
        return surface(original, texture, entity, new PoseStack(), 0f);
    }
    public static RenderType surface(RenderType original, ResourceLocation texture, LivingEntity entity, PoseStack poses, float partial) {
        // While the replay pack is active, its collecting pass and any unsupported case keep the
        // original type, and captureShaderBody handles the collecting path instead.
        if (VoidShaderReplay.pack() && (VoidShaderReplay.collecting() || !VoidShaderReplay.supported())) return original;
        Key key = select(original, texture, entity, poses, partial);
        if (key == null) return original;
        RenderType cached = TYPES.get(key);
        if (cached != null) return cached;
        // Evict the oldest entry once the cache is full
        if (TYPES.size() >= 256) {
            // With 256 entries the first-inserted key goes before the new one is put, so the size
            // never exceeds 256.
            TYPES.remove(TYPES.keySet().iterator().next());
        }
        RenderType created = new Surface(key);
        TYPES.put(key, created);
        return created;
    }

    /**
     * Returns null whenever the original type should be kept, otherwise a Key holding every value
     * configure and Surface read later.
     */
    static Key select(RenderType original, ResourceLocation texture, LivingEntity entity, PoseStack poses, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (original == null || shader == null || translucentShader == null || entity.m_20145_() || entity.m_5833_()
                || mc.m_91314_(entity) || MirrorReflectionRenderer.isCapturing()
                || PhylacteryItem.isProjectionEntity(entity)
                || entity instanceof AbstractClientPlayer player && VizierShadowProjection.authorized(player)) return null;
        var state = GeomancyBodyMaterial.state(entity);
        // Any of these geomancy states suppresses the void body completely.
        if (state.gray() || state.crystallized() || state.arcanized()) return null;
        VoidMarkVisuals.Timeline timeline = VoidMarkVisuals.timeline(entity);
        VoidDeathVisuals.Frame death = VoidDeathVisuals.frame(entity, partial);
        VoidSwordCombatVisuals.BodyFrame weapon = VoidSwordCombatVisuals.body(entity, partial);
        boolean marked = timeline.present() || death.present();
        // Only client players with all four VoidArmorItem pieces count as full.
        boolean full = entity instanceof AbstractClientPlayer && VoidArmorItem.countPieces(entity) == 4;
        long evadeEnd = VoidMarkVisuals.evadeEnd(entity);
        float dodge = VoidMarkVisuals.evadeStrength(entity, partial);
        // With no mark, armor or weapon frame, the entity stays in scope until level game time
        // reaches evadeEnd.
        if (!marked && !full && !weapon.present() && evadeEnd <= entity.m_9236_().m_46467_()) return null;
        // Identity comparisons with the types built for the same texture decide the blending
        // flags, which become cutout = !solid and sorted = translucent in the Key.
        boolean solid = original == RenderType.m_110446_(texture);
        boolean armor = (weapon.present() || dodge > 0f) && original == RenderType.m_110431_(texture);
        boolean translucent = original == RenderType.m_110473_(texture)
                || original == RenderType.m_110470_(texture)
                || original == RenderType.m_110467_(texture);
        // Any other original type, for example one built for a different texture, is left
        // untouched.
        if (!(armor || solid || translucent
                || original == RenderType.m_110452_(texture)
                || original == RenderType.m_110458_(texture)
                || original == RenderType.m_110443_(texture, false)
                || original == RenderType.m_110448_(texture, true)
                || original == RenderType.m_110448_(texture, false))) return null;
        // Gives each marked entity without full armor a clock offset from 0 to 31 taken from its
        // UUID hash, so a hash of -7 gives floorMod 25, which adds 7.825 to Clock.
        int phase = marked && !full ? Math.floorMod(entity.m_20148_().hashCode(), 32) : 0;
        // The inverse, eye and bounds are only needed while a mark, weapon or dodge effect is
        // active, so they are left null otherwise.
        Matrix4f inverse = !marked && !weapon.present() && !(dodge > 0f)
                ? null
                : new Matrix4f(poses.m_85850_().m_252922_()).invert();
        // Camera position expressed in the entity's model space
        Vector3f eye = !marked && !weapon.present() && !(dodge > 0f)
                ? null
                : new Matrix4f(RenderSystem.getModelViewMatrix())
                        .mul(poses.m_85850_().m_252922_())
                        .invert()
                        .transformPosition(new Vector3f());
        // Mirrors y around 1.5 and negates z, so an eye at (0, 0.2, 3) becomes (0, 1.3, -3).
        if (eye != null) eye.set(eye.x, 1.5f - eye.y, -eye.z);
        // Screen-space bounds of the entity's box (min x, min y, max x, max y); null if any corner is behind the camera
        Vector4f bounds = null;
        if (marked || weapon.present() || dodge > 0f) {
            Matrix4f view = new Matrix4f(RenderSystem.getProjectionMatrix())
                    .mul(RenderSystem.getModelViewMatrix())
                    .mul(poses.m_85850_().m_252922_());
            Vector4f p = new Vector4f();
            // Starts with min 1 and max 0 so the first corner overwrites both. Each coordinate is
            // mapped from the -1..1 range into 0..1 by p/w*0.5+0.5.
            bounds = new Vector4f(1f, 1f, 0f, 0f);
            // A width of 0.6 gives 0.42, while 0.5 gives 0.35 and is raised to 0.4.
            float radius = Math.max(entity.m_20205_() * 0.7f, 0.4f);
            // These ranges give eight corners spanning the entity's height below y = 1.5.
            float[] xs = {-radius, radius}, ys = {1.5f - entity.m_20206_(), 1.5f}, zs = {-radius, radius};
            corners: for (float x : xs) for (float y : ys) for (float z : zs) {
                view.transform(p.set(x, y, z, 1f));
                // A w near zero or negative cannot be divided through, so the whole box is dropped
                // and the label leaves all three loops.
                if (p.w <= .0001f) { bounds = null; break corners; }
                bounds.x = Math.min(bounds.x, p.x / p.w * .5f + .5f);
                bounds.z = Math.max(bounds.z, p.x / p.w * .5f + .5f);
                bounds.y = Math.min(bounds.y, p.y / p.w * .5f + .5f);
                bounds.w = Math.max(bounds.w, p.y / p.w * .5f + .5f);
            }
        }
        // A height of 1.8 gives 2.16, and anything whose larger side times 1.2 is below 1.55 uses
        // 1.55.
        float bodyReach = Math.max(1.55f,
                Math.max(entity.m_20206_(), entity.m_20205_()) * 1.2f);
        // The dodge variant is forced to 0 while a death frame is present.
        return new Key(original, phase, evadeEnd, !solid, translucent, full, timeline, inverse, eye, bounds,
                death, weapon, armor, dodge, bodyReach,
                death.present() ? 0 : VoidMarkVisuals.evadeVariant(entity));
    }

    /**
     * Counterpart of surface during replay collection, returning true only when a Key exists, the
     * sight line is not transparent and VoidBodyShaderCapture accepts the draw.
     */
    public static boolean captureShaderBody(RenderType original, ResourceLocation texture,
            LivingEntity entity, PoseStack poses, float partial, VertexConsumer fallback,
            Consumer<VertexConsumer> render) {
        if (!VoidShaderReplay.collecting() || !VoidShaderReplay.supported()) return false;
        Key key = select(original, texture, entity, poses, partial);
        return key != null && !VoidShaderReplay.transparentSightLine(entity)
                && VoidBodyShaderCapture.capture(key, fallback, render);
    }

    /**
     * Frozen per-draw state, so one Surface always renders the values captured when it was
     * created.
     */
    record Key(RenderType original, int phase, long evadeEnd, boolean cutout, boolean sorted, boolean full,
            VoidMarkVisuals.Timeline timeline, Matrix4f inverse, Vector3f eye, Vector4f bounds,
            VoidDeathVisuals.Frame death, VoidSwordCombatVisuals.BodyFrame weapon, boolean armor, float dodge,
            float bodyReach, int dodgeVariant) {}
    static ShaderInstance shader(Key key) {
        return key.sorted ? translucentShader : shader;
    }
    /**
     * Runs the original's setup first, so the shader set at the end replaces whatever that setup
     * chose. Returns the burst value Surface uses to decide on a composite scope.
     */
    static float configure(Key key) {
        key.original.m_110185_();
        Minecraft mc = Minecraft.m_91087_();
        ShaderInstance selected = key.sorted ? translucentShader : shader;
        // The clock wraps every 200 ticks: game time 4321 with partial 0.5 gives 121.5, so Clock
        // becomes 6.075 plus the phase offset.
        float ticks = mc.f_91073_ == null ? 0f : mc.f_91073_.m_46467_() % 200L + mc.m_91296_();
        float remaining = mc.f_91073_ == null ? 0f : key.evadeEnd - mc.f_91073_.m_46467_() - mc.m_91296_();
        selected.m_173356_("Clock").m_5985_(ticks / 20f + key.phase * .313f);
        selected.m_173356_("Impulse").m_5985_(key.dodge);
        selected.m_173356_("DodgeVariant").m_5985_(key.dodgeVariant);
        selected.m_173356_("Cutout").m_5985_(key.cutout ? 1f : 0f);
        selected.m_173356_("ArmorGrain").m_5985_(key.full ? 1f : 0f);
        VoidMarkVisuals.Frame frame = key.timeline.at(mc.f_91073_ == null ? 0.0 :
                mc.f_91073_.m_46467_() + mc.m_91296_());
        // A death frame's burst wins outright. Otherwise the strongest of the weapon, timeline
        // burst and dodge is used.
        float impulse = key.death.present() ? key.death.burst()
                : Math.max(key.weapon.strength(), Math.max(frame.burst(), key.dodge));
        if (key.timeline.present() && impulse > 0.2f && !reportedBody) {
            reportedBody = true;
            LogUtils.getLogger()
                    .info("[VoidMark] Native body batch frame={} root={} eye={}",
                            frame, key.inverse, key.eye);
        }
        // Armor overlays use mode 2, marked or dying bodies 1, full armor alone 0, and everything
        // else 2.
        selected.m_173356_("Mode").m_5985_(key.armor ? 2f
                : (key.death.present() || key.timeline.present() ? 1f
                        : key.full ? 0f : 2f));
        selected.m_173356_("WeaponBurst").m_5985_(key.death.present()
                ? 0f : key.weapon.strength());
        selected.m_173356_("WeaponClock").m_5985_(key.weapon.clock());
        selected.m_173356_("Progress").m_5985_(key.death.present() ? 1f : frame.progress());
        selected.m_173356_("BodyReach").m_5985_(key.bodyReach);
        selected.m_173356_("Age").m_5985_(frame.age());
        selected.m_173356_("Refresh").m_5985_(frame.refresh());
        selected.m_173356_("Burst").m_5985_(impulse);
        // -1 marks the absence of a death frame.
        selected.m_173356_("Death").m_5985_(key.death.present() ? key.death.tick() : -1f);
        // Null inverse and eye fall back to identity and the origin, so the uniforms are always
        // written.
        selected.m_173356_("RootInverse").m_5679_(key.inverse == null ? new Matrix4f() : key.inverse);
        Vector3f eye = key.eye == null ? new Vector3f() : key.eye;
        selected.m_173356_("Eye").m_5889_(eye.x, eye.y, eye.z);
        selected.m_173350_("Field", mc.m_91097_().m_118506_(FIELD).m_117963_());
        RenderSystem.setShader(() -> selected);
        return impulse;
    }
    private static final class Surface extends RenderType {
        private final RenderType original; private final Key key;
        private VoidBodyComposite.Scope capture; private com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer submitting;
        private boolean cleared, began;
        /**
         * Copies the original's format, mode, buffer size and flags, sorting on upload only for
         * translucent keys. The setup and clear lambdas do nothing because the overrides below do
         * that work.
         */
        Surface(Key key) { super("goeticlegacy_void_body", key.original.m_110508_(), key.original.m_173186_(),
                key.original.m_110507_(), key.original.m_110405_(), key.sorted, () -> {}, () -> {}); this.original = key.original; this.key = key; }
        @Override public void m_110185_() {
            began = true;
            float burst = configure(key);
            // A scope opens only for bursts above 0.001 when some effect is active or armor is
            // incomplete. Its time value is the timeline age plus the seed's low ten bits times
            // 0.618, or else the wrapped tick clock over 20.
            if (burst > .001f && (key.death.present() || key.timeline.present()
                    || key.weapon.present() || key.dodge > 0f || !key.full)) capture = VoidBodyComposite.begin(
                    burst,
                    key.timeline.present() ? key.timeline.at(Minecraft.m_91087_().f_91073_.m_46467_()
                            + Minecraft.m_91087_().m_91296_()).age() + (key.timeline.seed() & 1023) * .618f
                            : (Minecraft.m_91087_().f_91073_.m_46467_() % 200L
                            + Minecraft.m_91087_().m_91296_()) / 20f,
                    key.bounds, VoidBodyComposite.projectSource(submitting), key.dodgeVariant);
        }
        /**
         * The nested finally blocks still close the scope and clear the original state if finish
         * throws. cleared tells the draw path that clearing already happened.
         */
        @Override public void m_110188_() { try { if (capture != null) capture.finish(); } finally {
        try { if (capture != null) capture.close(); } finally {
            capture = null; cleared = true; original.m_110188_(); } } }
        /**
         * Draws only when builder.m_85732_() is true. submitting is set before setup so
         * projectSource can read the buffer about to be uploaded.
         */
        public void m_276775_(com.mojang.blaze3d.vertex.BufferBuilder builder, VertexSorting sorting) {
            if (builder.m_85732_()) {
                cleared = false;
                began = false;
                if (key.sorted) builder.m_277127_(sorting);
                submitting = builder.m_231175_();
                // Set just before the upload, so this code releases the buffer only when setup
                // failed before handing it over.
                boolean handedToUploader = false;
                try {
                    m_110185_();
                    handedToUploader = true;
                    BufferUploader.m_231202_(submitting);
                    m_110188_();
                } finally {
                    try {
                        if (!handedToUploader) submitting.m_231200_();
                    } finally {
                        submitting = null;
                        try {
                            if (capture != null) capture.close();
                        } finally {
                            capture = null;
                            // Covers a setup that ran without its clear completing, so the
                            // original's state is not left applied.
                            if (began && !cleared) original.m_110188_();
                        }
                    }
                }
            }
        }
        /**
         * Delegates to the original so this variant reports the same m_7280_ result.
         */
        @Override public Optional<RenderType> m_7280_() { return original.m_7280_(); }
    }
    @SubscribeEvent public static void unload(LevelEvent.Unload e) { if (e.getLevel().m_5776_()) TYPES.clear(); }
    /**
     * Drops the capture resources, cached types, shaders and log flag before loading, so no
     * Surface built for the old shaders survives a reload. Both shaders use the same vertex
     * format.
     */
    public static void registerShaders(RegisterShadersEvent e) throws IOException {
        VoidBodyShaderCapture.release();
        TYPES.clear(); shader = translucentShader = null; reportedBody = false;
        e.registerShader(new ShaderInstance(e.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_body"),
                DefaultVertexFormat.f_85812_), s -> shader = s);
        e.registerShader(new ShaderInstance(e.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_body_translucent"),
                DefaultVertexFormat.f_85812_), s -> translucentShader = s);
    }
}
