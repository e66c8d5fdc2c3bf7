/*
 * Draws three kinds of preview art into a GUI: a shader-drawn square around a point whose look is
 * driven by uniforms, flat textured sprites dimmed by an illumination value, and small 3D entity
 * models ("phantoms") picked from id tables. Every sprite and surface draw is wrapped in a
 * DrawState, which records the GL and RenderSystem state first and puts it back when closed.
 * Phantom entities are created once per id and cached against the client level they were built in.
 * Models are drawn into a depth snapshot target after its depth is cleared. The cache and snapshot
 * are dropped on shader reload, logout and level change.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.preview;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.shaders.Uniform;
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
import com.renvivel.goeticlegacy.client.render.WorldDepthSnapshot;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.mixin.render.LivingEntityRendererAccessor;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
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
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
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

/**
 * Listens on the mod bus on the client only, so registerShaders receives RegisterShadersEvent; the
 * nested WorldLifecycle uses the default bus for logout.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NightCubeSatelliteRenderer {
    /**
     * Texture drawn by both lantern overloads through sprite.
     */
    private static final ResourceLocation LANTERN = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/nightcube_preview_lantern.png");
    private static final ResourceLocation SPELLSTONE_SILHOUETTE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/nightcube_empty_spellstone.png");
    /**
     * Indexed 0 book, 1 scroll, 2 lantern; silhouette clamps its type into this range, so type 7
     * gives index 2 and the lantern texture.
     */
    private static final ResourceLocation[] SILHOUETTES = Arrays.stream(
                    new String[] {"book", "scroll", "lantern"})
            .map(type -> ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy", "textures/gui/nightcube_empty_" + type + ".png"))
            .toArray(ResourceLocation[]::new);
    /**
     * Population for the species overload of phantom and for generic lantern-soul entries; indexes
     * wrap with floorMod, so species -1 gives floorMod(-1, 3) = 2, which is goety:wraith.
     */
    private static final String[] ORDINARY_PHANTOMS = {
            "minecraft:zombie",
            "minecraft:skeleton",
            "goety:wraith"
    };
    /**
     * Population used when an entry path ends with lantern_soul/servant_contract.
     */
    private static final String[] SERVANT_PHANTOMS = {
            "goety:zombie_servant",
            "goety:skeleton_servant"
    };
    /**
     * Keys are entry paths with the namespace already removed and must match exactly. Values are
     * entity registry ids handed to createLiving.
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
     * One entity per id, all made in modelLevel. computeIfAbsent stores nothing when createLiving
     * returns null, so a failing id is tried again on every draw.
     */
    private static final Map<String, LivingEntity> MODEL_CACHE = new HashMap<>();
    /**
     * Level the cached entities belong to; a different level clears the cache before the next
     * lookup.
     */
    private static ClientLevel modelLevel;
    public static final float PHANTOM_OFFSET_X = -0.46F;
    public static final float PHANTOM_OFFSET_Y = -0.42F;
    public static final float PHANTOM_SCALE = 0.72F;
    private static final BlendMode VANILLA_BLEND = new BlendMode();
    /**
     * Plain source-alpha blending; close applies it after VANILLA_BLEND before setting the
     * captured blend function directly.
     */
    private static final BlendMode GUI_BLEND = new BlendMode(
            GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL14.GL_FUNC_ADD);
    /**
     * Private buffer for the immediate buffer source in renderLivingModel. It starts at 256 bytes,
     * is shared by every phantom draw, and is reset after each one.
     */
    private static final BufferBuilder PHANTOM_BUFFER = new BufferBuilder(256);
    /**
     * Depth snapshot target that phantoms are drawn into; PHANTOM_DEPTH_OWNER is the token passed
     * with each forFrame and capture call.
     */
    private static final WorldDepthSnapshot PHANTOM_DEPTH = new WorldDepthSnapshot();
    private static final Object PHANTOM_DEPTH_OWNER = new Object();
    /**
     * Re-entry guard: true for the whole of a phantom draw, so a phantom requested while another
     * is being drawn is skipped.
     */
    private static boolean drawingPhantom;
    /**
     * Set by the registration callback; while null, surface draws nothing.
     */
    @Nullable
    private static ShaderInstance shader;

    private NightCubeSatelliteRenderer() {
    }

    /**
     * Each shader reload first clears the model cache and depth snapshot, then registers
     * nightcube_ui_satellite with the same vertex format that surface writes, which is position
     * plus a four-float color.
     */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        clearModels();
        event.registerShader(new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath(
                        "goeticlegacy", "nightcube_ui_satellite"),
                DefaultVertexFormat.f_85815_),
                registered -> shader = registered);
    }

    /**
     * Returns at once when the shader is not registered or the radius is zero, negative, NaN or
     * infinite. Otherwise it sets the uniforms and draws one square centred on (x, y).
     */
    public static void surface(
            GuiGraphics graphics,
            float x,
            float y,
            float radius,
            int type,
            boolean equipped,
            float focus,
            float hover,
            float illumination,
            float seconds) {
        ShaderInstance program = shader;
        if (program == null || radius <= 0.0F || !Float.isFinite(radius)) {
            return;
        }
        // The state is captured before prepare changes it, and try-with-resources restores it even
        // if a draw call throws.
        try (DrawState ignored = new DrawState()) {
            graphics.m_280262_();
            prepare(program);
            program.m_173356_("Radius").m_5985_(radius);
            // The type is clamped as an integer to 0..2 and then sent as a float, so 5 arrives as
            // 2.0.
            program.m_173356_("SatelliteType").m_5985_(Mth.m_14045_(type, 0, 2));
            program.m_173356_("Equipped").m_5985_(equipped ? 1.0F : 0.0F);
            program.m_173356_("Focus").m_5985_(Mth.m_14036_(focus, 0.0F, 1.0F));
            program.m_173356_("Hover").m_5985_(Mth.m_14036_(hover, 0.0F, 1.0F));
            program.m_173356_("Illumination").m_5985_(Mth.m_14036_(illumination, 0.0F, 1.0F));
            // Seconds is passed through unclamped so time-based effects in the shader keep
            // running.
            program.m_173356_("Seconds").m_5985_(seconds);
            // Half-width covers 1.4 times the radius plus a fixed 12-unit margin; radius 10 gives
            // 26, a 52-unit square.
            float half = radius * 1.4F + 12.0F;
            Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85815_);
            // The red and green channels carry the corner's 0/1 position (top-left 0,0;
            // bottom-left 0,1; bottom-right 1,1; top-right 1,0), blue is 0 and alpha is 1, so the
            // shader receives per-corner coordinates through the color attribute.
            builder.m_252986_(matrix, x - half, y - half, 0.0F)
                    .m_85950_(0.0F, 0.0F, 0.0F, 1.0F).m_5752_();
            builder.m_252986_(matrix, x - half, y + half, 0.0F)
                    .m_85950_(0.0F, 1.0F, 0.0F, 1.0F).m_5752_();
            builder.m_252986_(matrix, x + half, y + half, 0.0F)
                    .m_85950_(1.0F, 1.0F, 0.0F, 1.0F).m_5752_();
            builder.m_252986_(matrix, x + half, y - half, 0.0F)
                    .m_85950_(1.0F, 0.0F, 0.0F, 1.0F).m_5752_();
            // Ends the builder and draws right away with the shader set in prepare.
            BufferUploader.m_231202_(builder.m_231175_());
        }
    }

    /**
     * Shorthand for a fully lit lantern.
     */
    public static void lantern(
            GuiGraphics graphics, float x, float y, float dimension) {
        lantern(graphics, x, y, dimension, 1.0F);
    }

    public static void lantern(
            GuiGraphics graphics,
            float x,
            float y,
            float dimension,
            float illumination) {
        sprite(graphics, x, y, dimension, illumination, LANTERN);
    }

    /**
     * Tries NightCubeEmptySlotRenderer first and only draws the flat sprite of the same texture
     * when that call returns false.
     */
    public static void silhouette(
            GuiGraphics graphics,
            float x,
            float y,
            float dimension,
            int type,
            float illumination) {
        int silhouette = Mth.m_14045_(type, 0, 2);
        ResourceLocation texture = SILHOUETTES[silhouette];
        if (!NightCubeEmptySlotRenderer.render(
                graphics, texture, x, y, dimension, silhouette, illumination)) {
            sprite(graphics, x, y, dimension, illumination, texture);
        }
    }

    /**
     * Draws a size-by-size textured square centred on the point, darkened by illumination; zero,
     * negative or non-finite sizes draw nothing.
     */
    private static void sprite(
            GuiGraphics graphics,
            float centerX,
            float centerY,
            float size,
            float illumination,
            ResourceLocation texture) {
        if (size <= 0.0F || !Float.isFinite(size)) {
            return;
        }
        try (DrawState ignored = new DrawState()) {
            graphics.m_280262_();
            prepare(GameRenderer.m_172820_());
            RenderSystem.setShaderTexture(0, texture);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85819_);
            // Illumination is clamped to 0..1 before the smoothstep below, so values outside that
            // range cannot push luminance past its bounds.
            float half = size * 0.5F;
            float clamped = Mth.m_14036_(illumination, 0.0F, 1.0F);
            // Smoothstep eased from 0.24 to 1: illumination 0 gives 0.24, 1 gives 1.0, and 0.5
            // gives 0.5·0.5·(3−1) = 0.5, so 0.24 + 0.38 = 0.62.
            float luminance = 0.24F
                    + 0.76F * clamped * clamped * (3.0F - 2.0F * clamped);
            // Maps the whole texture (UV 0..1) with equal top and bottom alpha of 1.
            texturedQuad(builder, graphics.m_280168_().m_85850_().m_252922_(),
                    centerX - half, centerY - half, centerX + half, centerY + half,
                    0.0F, 0.0F, 1.0F, 1.0F, luminance, 1.0F, 1.0F);
            BufferUploader.m_231202_(builder.m_231175_());
        }
    }

    /**
     * Always draws from the ordinary population. The species value doubles as the motion seed, and
     * time is fixed at 0, so the sway comes from the seed alone.
     */
    public static void phantom(
            GuiGraphics graphics,
            float x,
            float y,
            float radius,
            int species,
            float illumination) {
        String id = ORDINARY_PHANTOMS[
                Math.floorMod(species, ORDINARY_PHANTOMS.length)];
        renderModelPhantom(
                graphics, x, y, radius, id, species, 0.0F, illumination);
    }

    /**
     * Resolves a lantern-soul entry id to an entity and draws it. Null or blank ids draw nothing.
     */
    public static void phantom(
            GuiGraphics graphics,
            float x,
            float y,
            float radius,
            String entryId,
            int slotSeed,
            float seconds,
            float illumination) {
        if (entryId == null || entryId.isBlank()) {
            return;
        }
        String path = entryId;
        // Only text after the first colon is kept, so "x:lantern_soul/wight" becomes
        // "lantern_soul/wight"; ids without a colon are used whole.
        int separator = path.indexOf(':');
        if (separator >= 0) {
            path = path.substring(separator + 1);
        }
        // Generic and servant entries are matched by suffix, so any prefix before
        // lantern_soul/generic still selects the ordinary population.
        String[] population = path.endsWith("lantern_soul/generic")
                ? ORDINARY_PHANTOMS
                : path.endsWith("lantern_soul/servant_contract")
                        ? SERVANT_PHANTOMS
                        : null;
        // Bosses need an exact path match; an unknown path draws nothing. The slot seed is passed
        // on as the motion seed.
        if (population == null) {
            String id = BOSS_PHANTOMS.get(path);
            if (id != null) {
                renderModelPhantom(
                        graphics, x, y, radius, id,
                        slotSeed, seconds, illumination);
            }
            return;
        }
        // Cycles the population over time: floor(seconds · 0.45) steps about every 2.2 seconds. At
        // seconds 5, slotSeed 1 and the servant list, floor(2.25) = 2, 2 + 1 = 3, floorMod(3, 2) =
        // 1, giving goety:skeleton_servant. The chosen index, not slotSeed, becomes the motion
        // seed.
        int selected = Math.floorMod(
                (int) Math.floor(seconds * 0.45F) + slotSeed, population.length);
        renderModelPhantom(
                graphics, x, y, radius, population[selected],
                selected, seconds, illumination);
    }

    /**
     * Finds or creates the cached entity, checks that the main render target is bound as it should
     * be, prepares the depth snapshot, and only then draws. Any failed check returns without
     * drawing.
     */
    private static void renderModelPhantom(
            GuiGraphics graphics,
            float centerX,
            float centerY,
            float size,
            String entityId,
            int motionSeed,
            float seconds,
            float illumination) {
        if (size <= 0.0F || !Float.isFinite(size) || drawingPhantom) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // Entities built for an earlier level are discarded, and the depth snapshot is closed,
        // before anything is looked up for the new one.
        if (modelLevel != level) {
            clearModels();
            modelLevel = level;
        }
        LivingEntity entity = MODEL_CACHE.computeIfAbsent(
                entityId, id -> createLiving(id, level));
        if (entity == null) {
            return;
        }
        // Set before any draw work; the finally resets it even on early return or exception.
        drawingPhantom = true;
        try {
            graphics.m_280262_();
            try (EffectRenderState ignored = new EffectRenderState()) {
                // Any return inside this block still runs the state object's close and then the
                // outer finally.
                RenderTarget target = minecraft.m_91385_();
                // Only draw when the main target is bound as-is, single-sampled.
                if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
                        != target.f_83920_
                        || !matchesAttachment(GL30.GL_COLOR_ATTACHMENT0,
                        target.m_83975_())
                        || !matchesAttachment(GL30.GL_DEPTH_ATTACHMENT,
                        target.m_83980_())
                        || GL11.glGetInteger(GL13.GL_SAMPLES) != 0) {
                    return;
                }
                // Uses this frame's snapshot if there is one; otherwise captures once and asks
                // again. A failed capture or a second null leaves the phantom undrawn.
                RenderTarget phantomTarget =
                        PHANTOM_DEPTH.forFrame(target, PHANTOM_DEPTH_OWNER);
                if (phantomTarget == null) {
                    if (!PHANTOM_DEPTH.capture(target, PHANTOM_DEPTH_OWNER)) {
                        return;
                    }
                    phantomTarget =
                            PHANTOM_DEPTH.forFrame(target, PHANTOM_DEPTH_OWNER);
                }
                if (phantomTarget == null) {
                    return;
                }
                // Draws go to the snapshot target, not the main one.
                phantomTarget.m_83947_(false);
                // Depth writes are turned on before the clear so the clear actually wipes depth
                // and the model can depth-test against its own faces.
                RenderSystem.depthMask(true);
                RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
                drawModelPhantom(
                        graphics, entity, centerX, centerY, size, motionSeed,
                        seconds, illumination);
            }
        } finally {
            drawingPhantom = false;
        }
    }

    // True when the draw framebuffer has the given texture attached at mip level 0.
    private static boolean matchesAttachment(int attachment, int expected) {
        // Zero or non-texture names fail before any attachment query; a renderbuffer attachment, a
        // different texture or a mip level other than 0 also fails.
        return expected > 0
                && GL11.glIsTexture(expected)
                && GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_DRAW_FRAMEBUFFER, attachment,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL11.GL_TEXTURE
                && GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_DRAW_FRAMEBUFFER, attachment,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == expected
                && GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_DRAW_FRAMEBUFFER, attachment,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL) == 0;
    }

    /**
     * Drives a gentle sway from time and seed: yaw stays within 32 ± 4 degrees and pitch within 10
     * ± 1.5. Different seeds shift the sine phase so neighbouring slots do not move in step.
     */
    private static void drawModelPhantom(
            GuiGraphics graphics,
            LivingEntity entity,
            float centerX,
            float centerY,
            float size,
            int motionSeed,
            float seconds,
            float illumination) {
        Minecraft minecraft = Minecraft.m_91087_();
        float yaw = 32.0F + Mth.m_14031_(seconds * 0.65F + motionSeed * 0.8F) * 4.0F;
        float pitch = 10.0F + Mth.m_14031_(seconds * 0.52F + motionSeed * 0.37F) * 1.5F;
        // These angle fields are zeroed on the shared cached entity before every draw, so a pose
        // left by an earlier draw does not carry over.
        entity.f_20884_ = 0.0F;
        entity.f_20883_ = 0.0F;
        entity.f_20886_ = 0.0F;
        entity.f_20885_ = 0.0F;
        entity.m_146922_(0.0F);
        entity.f_19859_ = 0.0F;
        entity.m_146926_(0.0F);
        entity.f_19860_ = 0.0F;
        // Counted at 20 per second, so 2.5 seconds gives 50; negative times are held at 0.
        entity.f_19797_ = Math.max(0, (int) (seconds * 20.0F));
        EntityRenderer<?> renderer = minecraft.m_91290_().m_114382_(entity);
        // Living renderers are drawn through their model directly; any other renderer falls back
        // to the inventory-style entity draw below.
        if (renderer instanceof LivingEntityRenderer<?, ?> living) {
            renderLivingModel(
                    graphics, entity, living, centerX, centerY, size,
                    illumination, yaw, pitch, motionSeed, seconds);
            return;
        }
        graphics.m_280262_();
        // Integer scale from the larger of width and height, floored at 0.5; size 20 with a 0.6 by
        // 1.95 entity gives 33 / 1.95 ≈ 16.9, rounded to 17, and never below 1.
        int scale = Math.max(1, Math.round(size * 1.65F
                / Math.max(0.5F, Math.max(entity.m_20205_(), entity.m_20206_()))));
        InventoryScreen.m_280432_(
                graphics,
                Math.round(centerX),
                Math.round(centerY),
                scale,
                Axis.f_252403_.m_252977_(180.0F),
                Axis.f_252436_.m_252977_(yaw),
                entity);
        graphics.m_280262_();
    }

    /**
     * Returns null when the id does not parse, the registry gives null, or the created entity is
     * missing or not living.
     */
    private static LivingEntity createLiving(String id, ClientLevel level) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) {
            return null;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
        if (type == null) {
            return null;
        }
        Entity entity = type.m_20615_(level);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Renders the entity's model alone with the life-vessel shader if it exists. It saves and
     * later restores the model's flags and that shader's uniform values, because both are shared
     * with other rendering.
     */
    @SuppressWarnings("unchecked")
    private static void renderLivingModel(
            GuiGraphics graphics,
            LivingEntity entity,
            LivingEntityRenderer renderer,
            float centerX,
            float centerY,
            float size,
            float illumination,
            float yaw,
            float pitch,
            int motionSeed,
            float seconds) {
        EntityModel model =
                ((LivingEntityRendererAccessor) renderer).goeticlegacy$getModel();
        if (model == null) {
            return;
        }
        // The renderer's model is shared, so these three values are put back in the finally.
        boolean young = model.f_102610_;
        boolean riding = model.f_102609_;
        float attackTime = model.f_102608_;
        // The old uniform values are read from this shader before new ones are set and are written
        // back afterwards; with no shader, nothing is saved or restored.
        ShaderInstance shader = ModShaders.getLifeVesselEntityShader();
        Uniform alphaUniform = shader == null ? null : shader.m_173348_("Alpha");
        Uniform progressUniform = shader == null ? null : shader.m_173348_("Progress");
        Uniform tintUniform = shader == null ? null : shader.m_173348_("ColorTint");
        float priorAlpha = alphaUniform == null ? 0.0F : alphaUniform.m_166761_().get(0);
        float priorProgress = progressUniform == null ? 0.0F : progressUniform.m_166761_().get(0);
        float[] priorTint = new float[4];
        if (tintUniform != null) {
            for (int i = 0; i < 4; ++i) {
                priorTint[i] = tintUniform.m_166761_().get(i);
            }
        }
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        try {
            ResourceLocation texture = renderer.m_5478_(entity);
            // Prepares and animates the model with zero limb motion and the entity's tick counter
            // as age, so the pose follows the time set in drawModelPhantom.
            model.m_6839_(entity, 0.0F, 0.0F, Minecraft.m_91087_().m_91296_());
            model.f_102610_ = entity.m_6162_();
            model.f_102609_ = entity.m_20159_();
            model.f_102608_ = 0.0F;
            model.m_6973_(entity, 0.0F, 0.0F, entity.f_19797_, 0.0F, 0.0F);

            // goety:skull_lord gets its own sizing and a downward shift below.
            boolean tallSkull = entity.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(
                    ResourceLocation.fromNamespaceAndPath("goety", "skull_lord"));
            // Larger dimension, at least 0.75; the scale is size · 1.45 divided by it. Size 20
            // with measured 2.0 gives 14.5, while a skull lord has its divisor capped at 1.2,
            // giving about 24.2.
            float measured = Math.max(0.75F, Math.max(entity.m_20205_(), entity.m_20206_()));
            float scale = size * 1.45F / (tallSkull ? Math.min(measured, 1.2F) : measured);
            // Alpha runs from 0.24 to 0.80 with illumination: 0.5 gives 0.24 + 0.28 = 0.52, and
            // anything from 1 up stays at 0.80.
            float clarity = Mth.m_14036_(0.24F + 0.56F * illumination, 0.24F, 0.80F);
            if (ModShaders.lifeVesselEntityAlpha != null) {
                ModShaders.lifeVesselEntityAlpha.m_5985_(clarity);
            }
            if (ModShaders.lifeVesselEntityProgress != null) {
                ModShaders.lifeVesselEntityProgress.m_5985_(0.0F);
            }
            if (ModShaders.lifeVesselEntityColorTint != null) {
                ModShaders.lifeVesselEntityColorTint.m_5805_(0.58F, 0.70F, 0.94F, 1.0F);
            }
            // Centres the model slightly below the slot centre by 0.18 · size, with a small
            // positive depth.
            pose.m_252880_(centerX, centerY + size * 0.18F, 0.35F);
            pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
            pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
            // Small roll of up to ±1.4 degrees, phased by time and seed like yaw and pitch.
            float roll = Mth.m_14031_(seconds * 0.42F + motionSeed * 0.41F) * 1.4F;
            pose.m_252781_(Axis.f_252403_.m_252977_(roll));
            // The z axis is negated while x and y keep the same uniform scale.
            pose.m_85841_(scale, scale, -scale);
            if (tallSkull) {
                // Applied after scaling, so the shift is in model units.
                pose.m_252880_(0.0F, -1.125F, 0.0F);
            }
            // Uses the private buffer so this draw does not share a builder with other rendering.
            // The render type follows whether the life-vessel shader exists.
            MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(PHANTOM_BUFFER);
            VertexConsumer buffer = buffers.m_6299_(ModShaders.getLifeVesselEntityShader() != null
                    ? ModRenderTypes.lifeVesselEntity(texture)
                    : RenderType.m_110473_(texture));
            // 0xF000F0 packs full block and sky light, so lighting does not change the phantom's
            // brightness.
            model.m_7695_(pose, buffer, 0xF000F0, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, 1.0F);
            // Flushes the batch so the model is drawn while the pose and uniforms are still set.
            buffers.m_109911_();
        } finally {
            try {
                // If an exception left the builder mid-build, the batch is ended and its result
                // released, so the next begin does not fail on a buffer still building.
                if (PHANTOM_BUFFER.m_85732_()) {
                    BufferBuilder.RenderedBuffer abandoned = PHANTOM_BUFFER.m_231168_();
                    if (abandoned != null) {
                        abandoned.m_231200_();
                    }
                }
                PHANTOM_BUFFER.m_85730_();
            } finally {
                // Nested finally so the pose pop and the restoring of model and uniform state
                // still run if buffer cleanup throws.
                pose.m_85849_();
                model.f_102610_ = young;
                model.f_102609_ = riding;
                model.f_102608_ = attackTime;
                if (alphaUniform != null) {
                    alphaUniform.m_5985_(priorAlpha);
                }
                if (progressUniform != null) {
                    progressUniform.m_5985_(priorProgress);
                }
                if (tintUniform != null) {
                    tintUniform.m_5805_(priorTint[0], priorTint[1], priorTint[2], priorTint[3]);
                }
            }
        }
    }

    /**
     * Registered on the default event bus, unlike the outer class, so it receives the logout
     * event.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
    public static final class WorldLifecycle {
        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            clearModels();
        }
    }

    /**
     * Also runs from shader registration and logout. GL resources must be freed on the render
     * thread, so when called elsewhere the close is queued there.
     */
    private static void clearModels() {
        MODEL_CACHE.clear();
        modelLevel = null;
        if (RenderSystem.isOnRenderThread()) {
            PHANTOM_DEPTH.close();
        } else {
            RenderSystem.recordRenderCall(PHANTOM_DEPTH::close);
        }
    }

    /**
     * Writes one quad in the same corner order as surface: top-left, bottom-left, bottom-right,
     * top-right. All RGB channels use one brightness value, and alpha is given for the top and
     * bottom edges separately to allow a vertical fade.
     */
    private static void texturedQuad(
            BufferBuilder builder,
            Matrix4f matrix,
            float left,
            float top,
            float right,
            float bottom,
            float u0,
            float v0,
            float u1,
            float v1,
            float brightness,
            float topAlpha,
            float bottomAlpha) {
        builder.m_252986_(matrix, left, top, 0.0F)
                .m_7421_(u0, v0)
                .m_85950_(brightness, brightness, brightness, topAlpha).m_5752_();
        builder.m_252986_(matrix, left, bottom, 0.0F)
                .m_7421_(u0, v1)
                .m_85950_(brightness, brightness, brightness, bottomAlpha).m_5752_();
        builder.m_252986_(matrix, right, bottom, 0.0F)
                .m_7421_(u1, v1)
                .m_85950_(brightness, brightness, brightness, bottomAlpha).m_5752_();
        builder.m_252986_(matrix, right, top, 0.0F)
                .m_7421_(u1, v0)
                .m_85950_(brightness, brightness, brightness, topAlpha).m_5752_();
    }

    /**
     * Common setup for flat GUI quads. It enables standard alpha blending with additive equations,
     * turns off depth testing and depth writes so the quad is neither hidden by nor hiding other
     * depth, turns off culling so winding does not matter, and uses white shader color with the
     * given program.
     */
    private static void prepare(ShaderInstance program) {
        VANILLA_BLEND.m_85526_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        GL20.glBlendEquationSeparate(
                GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShader(() -> program);
    }

    // Snapshot of the GL and RenderSystem state touched here, restored on close.
    private static final class DrawState implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so the timer starts before the first
         * state read and the constructor ends it.
         */
        private final long captureStarted =
                NightCubePerformanceTelemetry.begin("gl_state_capture");
        @Nullable
        private final ShaderInstance previous;
        private final float[] color;
        private final int texture;
        private final int activeTexture;
        private final int boundTexture;
        private final int vertexArray;
        private final int arrayBuffer;
        private final int elementBuffer;
        private final boolean blend;
        private final boolean depth;
        private final boolean cull;
        private final boolean depthMask;
        private final int sourceRgb;
        private final int destinationRgb;
        private final int sourceAlpha;
        private final int destinationAlpha;
        private final int equationRgb;
        private final int equationAlpha;

        /**
         * Fills every field; the matching close puts each one back.
         */
        private DrawState() {
            previous = RenderSystem.getShader();
            color = RenderSystem.getShaderColor().clone();
            texture = RenderSystem.getShaderTexture(0);
            activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            // Texture unit 0's binding can only be read with unit 0 active, so it is switched to
            // briefly and the previous unit is made active again.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            RenderSystem.activeTexture(activeTexture);
            vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            elementBuffer = GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
            blend = GL11.glIsEnabled(GL11.GL_BLEND);
            depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
            equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
            equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
            NightCubePerformanceTelemetry.end("gl_state_capture", captureStarted);
        }

        @Override
        public void close() {
            long restoreStarted = NightCubePerformanceTelemetry.begin("gl_state_restore");
            VANILLA_BLEND.m_85526_();
            GUI_BLEND.m_85526_();
            RenderSystem.depthMask(depthMask);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            RenderSystem.blendFuncSeparate(
                    sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.setShaderColor(
                    color[0], color[1], color[2], color[3]);
            RenderSystem.setShader(() -> previous);
            if (previous != null) {
                previous.m_173362_();
            }
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(boundTexture);
            RenderSystem.activeTexture(activeTexture);
            BufferUploader.m_231208_();
            GlStateManager._glBindVertexArray(vertexArray);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            // The element buffer binding is part of the vertex array's state, so it is rebound
            // only when a nonzero vertex array is bound.
            if (vertexArray != 0) {
                GlStateManager._glBindBuffer(
                        GL15.GL_ELEMENT_ARRAY_BUFFER, elementBuffer);
            }
            NightCubePerformanceTelemetry.end("gl_state_restore", restoreStarted);
        }
    }
}
