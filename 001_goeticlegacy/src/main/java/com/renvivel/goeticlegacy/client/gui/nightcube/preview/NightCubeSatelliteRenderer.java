/*
 * Draws the satellite pieces of the night cube preview inside a GUI: a shader-lit disc surface,
 * textured lantern and empty-slot sprites, and translucent entity "phantoms" posed from a time
 * value and a slot seed. Every immediate draw runs inside a DrawState that records GL and
 * render-system state on creation and puts it back on close, while prepare sets the blend, depth,
 * cull and shader state the draw needs. The surface shader arrives through the mod-bus shader
 * registration event, and surface draws nothing until it has. Phantom entries resolve to entity
 * ids through fixed pools or a boss table, and the entities built for them are cached per client
 * level in shared, unsynchronized static state.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.preview;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.mixin.render.LivingEntityRendererAccessor;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NightCubeSatelliteRenderer {
    private static final ResourceLocation LANTERN = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/nightcube_preview_lantern.png");
    private static final ResourceLocation SPELLSTONE_SILHOUETTE = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/nightcube_empty_spellstone.png");
    /**
     * Indexed by the category clamped to 0..2 in silhouette, so index 0 is book, 1 scroll and 2
     * lantern.
     */
    private static final ResourceLocation[] SILHOUETTES = Arrays.stream(new String[]{"book", "scroll",
                    "lantern"})
            .map(type -> ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/gui/nightcube_empty_" + type + ".png"))
            .toArray(ResourceLocation[]::new);

    /**
     * Rotated through by both phantom overloads with floorMod, so any species or seed, negative
     * ones included, picks a valid entry.
     */
    private static final String[] ORDINARY_PHANTOMS = {"minecraft:zombie", "minecraft:skeleton", "goety:wraith"};
    private static final String[] SERVANT_PHANTOMS = {"goety:zombie_servant", "goety:skeleton_servant"};
    /**
     * Keys are entry paths with any namespace already stripped by phantom, for example
     * "lantern_soul/wither" maps to "minecraft:wither"; a path missing here and outside the two
     * pools draws nothing.
     */
    private static final Map<String, String> BOSS_PHANTOMS = Map.ofEntries(
            Map.entry("lantern_soul/brood_mother", "goety:brood_mother"),
            Map.entry("lantern_soul/bone_lord", "goety:bone_lord"),
            Map.entry("lantern_soul/skull_lord", "goety:skull_lord"),
            Map.entry("lantern_soul/wither_necromancer", "goety:wither_necromancer"),
            Map.entry("lantern_soul/wight", "goety:wight"),
            Map.entry("lantern_soul/endersent", "goety:endersent"),
            Map.entry("lantern_soul/apostle", "goety:apostle"),
            Map.entry("lantern_soul/crone", "goety:crone"),
            Map.entry("lantern_soul/heresiarch", "goety:heresiarch"),
            Map.entry("lantern_soul/vizier", "goety:vizier"),
            Map.entry("lantern_soul/minister", "goety:minister"),
            Map.entry("lantern_soul/ender_keeper", "goety:ender_keeper"),
            Map.entry("lantern_soul/redstone_golem", "goety:redstone_golem"),
            Map.entry("lantern_soul/redstone_monstrosity", "goety:redstone_monstrosity"),
            Map.entry("lantern_soul/wither", "minecraft:wither"),
            Map.entry("lantern_soul/ender_dragon", "minecraft:ender_dragon"));

    /**
     * Holds one living entity per entity id for the current client level; computeIfAbsent stores
     * nothing when createLiving returns null, so an unknown id is retried on every draw instead of
     * being cached.
     */
    private static final Map<String, LivingEntity> MODEL_CACHE = new HashMap<>();
    /**
     * Level the cached entities were created in; a change of level empties MODEL_CACHE so no
     * entity outlives the world it belongs to.
     */
    private static ClientLevel modelLevel;
    public static final float PHANTOM_OFFSET_X = -0.46F;
    public static final float PHANTOM_OFFSET_Y = -0.42F;
    public static final float PHANTOM_SCALE = 0.72F;

    /**
     * A default-constructed blend mode applied in prepare and again in close, so both draws and
     * restores start from the same blend-mode state.
     */
    private static final BlendMode VANILLA_BLEND = new BlendMode();
    /**
     * Set by the registration callback; it stays null until resource loading registers the shader,
     * and surface checks for that.
     */
    private static ShaderInstance shader;

    private NightCubeSatelliteRenderer() {
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // The callback runs only once the game accepts the compiled shader, which is the only
        // place shader is assigned.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nightcube_ui_satellite"),
                        DefaultVertexFormat.f_85815_),
                registered -> shader = registered);
    }

    /**
     * Draws a screen-space quad centred on (x, y) and leaves the disc's look to the shader through
     * uniforms; it returns without drawing when the shader is missing or the radius is
     * non-positive, NaN or infinite.
     */
    public static void surface(GuiGraphics graphics, float x, float y, float radius, int type, boolean equipped,
                               float focus, float hover, float illumination, float seconds) {
        ShaderInstance program = shader;
        // Copying the static into a local keeps one shader instance for the whole draw even if
        // registration replaces it meanwhile.
        if (program == null || radius <= 0.0F || !Float.isFinite(radius)) return;
        // try-with-resources restores the captured GL state even if a uniform lookup or the upload
        // throws.
        try (DrawState state = new DrawState()) {
            graphics.m_280262_();
            prepare(program);
            program.m_173356_("Radius").m_5985_(radius);
            // Type, focus, hover and illumination are clamped before upload, so callers may pass
            // values out of range without the shader receiving them.
            program.m_173356_("SatelliteType").m_5985_(Mth.m_14045_(type, 0, 2));
            program.m_173356_("Equipped").m_5985_(equipped ? 1.0F : 0.0F);
            program.m_173356_("Focus").m_5985_(Mth.m_14036_(focus, 0.0F, 1.0F));
            program.m_173356_("Hover").m_5985_(Mth.m_14036_(hover, 0.0F, 1.0F));
            program.m_173356_("Illumination").m_5985_(Mth.m_14036_(illumination, 0.0F, 1.0F));
            program.m_173356_("Seconds").m_5985_(seconds);
            // The quad is larger than the disc to leave room for effects beyond the radius; radius
            // 20 gives extent 20 * 1.4 + 12 = 40, an 80 by 80 quad.
            float extent = radius * 1.4F + 12.0F;
            Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // The red and green channels carry the quad's local coordinates for the shader.
            buffer.m_252986_(matrix, x - extent, y - extent, 0.0F).m_85950_(0.0F, 0.0F, 0.0F, 1.0F).m_5752_();
            buffer.m_252986_(matrix, x - extent, y + extent, 0.0F).m_85950_(0.0F, 1.0F, 0.0F, 1.0F).m_5752_();
            buffer.m_252986_(matrix, x + extent, y + extent, 0.0F).m_85950_(1.0F, 1.0F, 0.0F, 1.0F).m_5752_();
            buffer.m_252986_(matrix, x + extent, y - extent, 0.0F).m_85950_(1.0F, 0.0F, 0.0F, 1.0F).m_5752_();
            // The built buffer is uploaded and drawn immediately with the shader set in prepare,
            // before DrawState restores the previous shader.
            BufferUploader.m_231202_(buffer.m_231175_());
        }
    }

    public static void lantern(GuiGraphics graphics, float x, float y, float dimension) {
        // Full illumination gives sprite brightness 1.0, so this overload draws the lantern at its
        // texture's own colour.
        lantern(graphics, x, y, dimension, 1.0F);
    }

    public static void lantern(GuiGraphics graphics, float x, float y, float dimension, float illumination) {
        sprite(graphics, x, y, dimension, illumination, LANTERN);
    }

    public static void silhouette(GuiGraphics graphics, float x, float y, float dimension, int type,
                                  float illumination) {
        // Clamping keeps the SILHOUETTES index in bounds: type 7 becomes 2 (lantern), type -1
        // becomes 0 (book).
        int category = Mth.m_14045_(type, 0, 2);
        ResourceLocation texture = SILHOUETTES[category];
        // The dedicated empty-slot renderer is tried first; only when it reports false is the
        // plain textured sprite drawn instead.
        if (!NightCubeEmptySlotRenderer.render(graphics, texture, x, y, dimension, category, illumination)) {
            sprite(graphics, x, y, dimension, illumination, texture);
        }
    }

    /**
     * Draws a texture centred on (x, y) with the position-texture-colour shader, darkened by
     * illumination; non-positive or non-finite sizes draw nothing.
     */
    private static void sprite(GuiGraphics graphics, float x, float y, float dimension, float illumination,
                               ResourceLocation texture) {
        if (dimension <= 0.0F || !Float.isFinite(dimension)) return;
        try (DrawState state = new DrawState()) {
            graphics.m_280262_();
            prepare(GameRenderer.m_172820_());
            RenderSystem.setShaderTexture(0, texture);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            float half = dimension * 0.5F;
            float light = Mth.m_14036_(illumination, 0.0F, 1.0F);
            // Smoothstep of the clamped light scaled into 0.24..1.0, so a sprite never goes fully
            // black: light 0 gives 0.24, light 0.5 gives 0.24 + 0.76 * 0.5 = 0.62, light 1 gives
            // 1.0.
            float brightness = 0.24F + 0.76F * light * light * (3.0F - 2.0F * light);
            texturedQuad(buffer, graphics.m_280168_().m_85850_().m_252922_(),
                    x - half, y - half, x + half, y + half, 0.0F, 0.0F, 1.0F, 1.0F,
                    brightness, 1.0F, 1.0F);
            BufferUploader.m_231202_(buffer.m_231175_());
        }
    }

    /**
     * Picks an ordinary phantom by species with a static pose (seconds 0); species -1 maps through
     * floorMod(-1, 3) = 2 to goety:wraith.
     */
    public static void phantom(GuiGraphics graphics, float x, float y, float radius, int species,
                               float illumination) {
        String entityId = ORDINARY_PHANTOMS[Math.floorMod(species, ORDINARY_PHANTOMS.length)];
        renderModelPhantom(graphics, x, y, radius, entityId, species, 0.0F, illumination);
    }

    /**
     * Resolves a lantern-soul entry id to an entity and draws it; null or blank ids draw nothing.
     */
    public static void phantom(GuiGraphics graphics, float x, float y, float radius, String entryId, int slotSeed,
                               float seconds, float illumination) {
        if (entryId == null || entryId.isBlank()) return;
        String path = entryId;
        int separator = path.indexOf(':');
        // Only the text after the first colon is matched, so the entry's namespace does not affect
        // the lookup.
        if (separator >= 0) path = path.substring(separator + 1);
        String[] pool = null;
        // The pools are matched by suffix while bosses need an exact key, so generic and servant
        // entries still match under a longer path prefix.
        if (path.endsWith("lantern_soul/generic")) {
            pool = ORDINARY_PHANTOMS;
        } else if (path.endsWith("lantern_soul/servant_contract")) {
            pool = SERVANT_PHANTOMS;
        }
        if (pool == null) {
            String entityId = BOSS_PHANTOMS.get(path);
            if (entityId != null) {
                renderModelPhantom(graphics, x, y, radius, entityId, slotSeed, seconds, illumination);
            }
            return;
        }
        // The pool entry advances every 1 / 0.45, about 2.2 seconds, offset by the slot seed;
        // seconds 5 and seed 1 give floor(2.25) + 1 = 3, and 3 mod 3 = 0, minecraft:zombie. The
        // index itself, not the seed, then becomes the pose seed.
        int sample = Math.floorMod((int) Math.floor(seconds * 0.45F) + slotSeed, pool.length);
        renderModelPhantom(graphics, x, y, radius, pool[sample], sample, seconds, illumination);
    }

    /**
     * Gets or builds the cached entity, resets its rotation, sets its age from seconds and draws
     * it either as a translucent model or through the inventory entity renderer.
     */
    private static void renderModelPhantom(GuiGraphics graphics, float x, float y, float radius,
                                           String entityId, int slotSeed, float seconds, float illumination) {
        if (radius <= 0.0F || !Float.isFinite(radius)) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a client level no entity can be created, so nothing is drawn, for example on the
        // title screen.
        if (level == null) return;
        if (modelLevel != level) {
            MODEL_CACHE.clear();
            modelLevel = level;
        }
        LivingEntity entity = MODEL_CACHE.computeIfAbsent(entityId, id -> createLiving(id, level));
        if (entity == null) return;

        // A gentle sine sway: yaw stays within 32 ± 4 degrees and pitch within 10 ± 1.5, with the
        // seed shifting the phase so neighbouring slots do not move in step.
        float yaw = 32.0F + Mth.m_14031_(seconds * 0.65F + slotSeed * 0.8F) * 4.0F;
        float pitch = 10.0F + Mth.m_14031_(seconds * 0.52F + slotSeed * 0.37F) * 1.5F;
        // All body, head and view rotations are zeroed so the model faces straight ahead and only
        // the pose-stack rotations below orient it.
        entity.f_20884_ = 0.0F;
        entity.f_20883_ = 0.0F;
        entity.f_20886_ = 0.0F;
        entity.f_20885_ = 0.0F;
        entity.m_146922_(0.0F);
        entity.f_19859_ = 0.0F;
        entity.m_146926_(0.0F);
        entity.f_19860_ = 0.0F;
        // Age comes from seconds at 20 ticks per second, floored at 0, so model animations keyed
        // on age follow the preview clock instead of the game's.
        entity.f_19797_ = Math.max(0, (int) (seconds * 20.0F));

        EntityRenderer<?> renderer = minecraft.m_91290_().m_114382_(entity);
        // Living renderers go through the custom translucent path; any other renderer falls back
        // to the standard inventory entity draw.
        if (renderer instanceof LivingEntityRenderer<?, ?> living) {
            renderLivingModel(graphics, entity, living, x, y, radius, illumination, yaw, pitch, slotSeed, seconds);
        } else {
            graphics.m_280262_();
            // Scale is chosen so the larger of width and height spans about 1.65 radii, with a
            // floor of 0.5 on the divisor and 1 on the result; radius 20 and a 1.95-tall entity
            // give round(33 / 1.95) = 17.
            int scale = Math.max(1, Math.round(radius * 1.65F /
                    Math.max(0.5F, Math.max(entity.m_20205_(), entity.m_20206_()))));
            InventoryScreen.m_280432_(graphics, Math.round(x), Math.round(y), scale,
                    Axis.f_252403_.m_252977_(180.0F), Axis.f_252436_.m_252977_(yaw), entity);
            graphics.m_280262_();
        }
    }

    private static LivingEntity createLiving(String entityId, ClientLevel level) {
        // Malformed id strings parse to null here and yield no entity instead of throwing.
        ResourceLocation id = ResourceLocation.m_135820_(entityId);
        if (id == null) return null;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) return null;
        Entity entity = type.m_20615_(level);
        // Entities that are not living are discarded, so the cache only ever receives living
        // entities or nothing.
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Renders the model directly from the renderer's model with the life-vessel translucent shader
     * when available, skipping the renderer's own layers.
     */
    private static void renderLivingModel(GuiGraphics graphics, LivingEntity entity, LivingEntityRenderer renderer,
                                          float x, float y, float radius, float illumination, float yaw,
                                          float pitch, int slotSeed, float seconds) {
        @SuppressWarnings("unchecked")
        EntityModel<LivingEntity> model = (EntityModel<LivingEntity>)
                ((LivingEntityRendererAccessor) renderer).goeticlegacy$getModel();
        if (model == null) return;
        ResourceLocation texture = renderer.m_5478_(entity);
        // Zero limb swing and zero head angles leave the entity's age as the only thing that
        // changes the animated pose.
        model.m_6839_(entity, 0.0F, 0.0F, Minecraft.m_91087_().m_91296_());
        model.f_102610_ = entity.m_6162_();
        model.f_102609_ = entity.m_20159_();
        model.m_6973_(entity, 0.0F, 0.0F, entity.f_19797_, 0.0F, 0.0F);

        // Compared by registry lookup, so when that entity type is not registered the lookup gives
        // null and the skull lord branch is not taken.
        boolean skullLord = entity.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.fromNamespaceAndPath("goety", "skull_lord"));
        float modelDimension = Math.max(0.75F, Math.max(entity.m_20205_(), entity.m_20206_()));
        // The larger entity dimension, floored at 0.75, is fitted to 1.45 radii; radius 20 and a
        // 1.95-tall model give 20 * 1.45 / 1.95 ≈ 14.9. The skull lord's divisor is capped at 1.2,
        // so it draws relatively larger.
        float scale = radius * 1.45F / (skullLord ? Math.min(modelDimension, 1.2F) : modelDimension);
        // Illumination maps linearly into 0.24..0.80: 0 gives 0.24, 0.5 gives 0.52, 1 gives 0.80.
        float alpha = Mth.m_14036_(0.24F + 0.56F * illumination, 0.24F, 0.80F);
        // The life-vessel uniforms are written only when they exist, so a missing shader leaves
        // these calls out without error.
        if (ModShaders.lifeVesselEntityAlpha != null) {
            ModShaders.lifeVesselEntityAlpha.m_5985_(alpha);
        }
        if (ModShaders.lifeVesselEntityProgress != null) {
            ModShaders.lifeVesselEntityProgress.m_5985_(0.0F);
        }
        if (ModShaders.lifeVesselEntityColorTint != null) {
            ModShaders.lifeVesselEntityColorTint.m_5805_(0.58F, 0.70F, 0.94F, 1.0F);
        }
        graphics.m_280262_();
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // The model origin sits 0.18 radii below the slot centre so the figure looks centred on
        // the slot.
        pose.m_252880_(x, y + radius * 0.18F, 0.35F);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        float idleRoll = Mth.m_14031_(seconds * 0.42F + slotSeed * 0.41F) * 1.4F;
        pose.m_252781_(Axis.f_252403_.m_252977_(idleRoll));
        // The z axis is negated along with the uniform x and y scale.
        pose.m_85841_(scale, scale, -scale);
        if (skullLord) {
            // Applied after scaling, so this shift is in model units and moves the skull lord's
            // model down by 1.125 units.
            pose.m_252880_(0.0F, -1.125F, 0.0F);
        }
        // Falls back to a vanilla render type with the same texture when the life-vessel shader is
        // not loaded.
        VertexConsumer consumer = graphics.m_280091_().m_6299_(
                ModShaders.getLifeVesselEntityShader() != null
                        ? ModRenderTypes.lifeVesselEntity(texture)
                        : RenderType.m_110473_(texture));
        // Packed light 0xF000F0 is full brightness, so the world light level never darkens the
        // phantom; only the alpha and tint uniforms vary it.
        model.m_7695_(pose, consumer, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
        graphics.m_280262_();
    }

    /**
     * Emits one quad in top-left, bottom-left, bottom-right, top-right order with a grey
     * brightness colour and separate alphas for the top and bottom edges.
     */
    private static void texturedQuad(BufferBuilder buffer, Matrix4f matrix, float left, float top,
                                     float right, float bottom, float u0, float v0, float u1, float v1,
                                     float brightness, float topAlpha, float bottomAlpha) {
        buffer.m_252986_(matrix, left, top, 0.0F).m_7421_(u0, v0)
                .m_85950_(brightness, brightness, brightness, topAlpha).m_5752_();
        buffer.m_252986_(matrix, left, bottom, 0.0F).m_7421_(u0, v1)
                .m_85950_(brightness, brightness, brightness, bottomAlpha).m_5752_();
        buffer.m_252986_(matrix, right, bottom, 0.0F).m_7421_(u1, v1)
                .m_85950_(brightness, brightness, brightness, bottomAlpha).m_5752_();
        buffer.m_252986_(matrix, right, top, 0.0F).m_7421_(u1, v0)
                .m_85950_(brightness, brightness, brightness, topAlpha).m_5752_();
    }

    /**
     * Puts every immediate draw on the same footing: default alpha blending with additive
     * equations, no depth test or depth writes, no culling, white shader colour and the given
     * shader.
     */
    private static void prepare(ShaderInstance program) {
        VANILLA_BLEND.m_85526_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShader(() -> program);
    }

    /** Captures the GL and render-system state on creation and restores it on close. */
    private static final class DrawState implements AutoCloseable {
        private final long captureStarted = NightCubePerformanceTelemetry.begin("gl_state_capture");
        private final ShaderInstance previous = RenderSystem.getShader();
        private final float[] color = RenderSystem.getShaderColor().clone();
        private final int texture = RenderSystem.getShaderTexture(0);
        private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        private final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final int elementBuffer = GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        private final int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        private final int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        private final int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        private final int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        private final int equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        private final int equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        private final int boundTexture;

        /**
         * The 2D texture binding belongs to a texture unit, so unit 0 is selected briefly to read
         * it and the previously active unit is selected again afterwards.
         */
        private DrawState() {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            RenderSystem.activeTexture(activeTexture);
            NightCubePerformanceTelemetry.end("gl_state_capture", captureStarted);
        }

        @Override
        public void close() {
            long restoreStarted = NightCubePerformanceTelemetry.begin("gl_state_restore");
            VANILLA_BLEND.m_85526_();
            RenderSystem.depthMask(depthMask);
            if (depth) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            RenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShader(() -> previous);
            // The previous shader is applied again as well as set, so the program it uses is back
            // in place.
            if (previous != null) previous.m_173362_();
            RenderSystem.setShaderTexture(0, texture);
            // Unit 0's texture is rebound and then the original active unit is selected again, the
            // same order used for the capture.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(boundTexture);
            RenderSystem.activeTexture(activeTexture);
            // The uploader's own buffer state is reset before the raw vertex-array and buffer
            // bindings are restored.
            BufferUploader.m_231208_();
            GlStateManager._glBindVertexArray(vertexArray);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            // The element buffer binding is stored in the vertex array object, so it is only
            // rebound when a vertex array is bound to receive it.
            if (vertexArray != 0) {
                GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, elementBuffer);
            }
            NightCubePerformanceTelemetry.end("gl_state_restore", restoreStarted);
        }
    }
}
