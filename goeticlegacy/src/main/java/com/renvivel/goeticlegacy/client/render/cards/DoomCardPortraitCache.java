/*
 * Renders the servant entity stored on a Doom Card item stack into a small offscreen image and
 * caches it as a texture, and builds a red pulse mask texture from the card's item image.
 * lookupOrRequest turns a stack into a CacheKey. It returns a handle if that key is already baked;
 * otherwise it queues a PendingRequest. At the start of each render tick, onRenderTick drains a
 * limited number of requests: buildPreview makes a fixed-pose entity, bakeIntoSlot renders it into
 * the shared scratch target, and readBackStraightAlpha copies the pixels into a DynamicTexture
 * stored in a free slot. State is static, and clear releases every texture and empties all maps;
 * it runs on logout and when a client level unloads.
 */
package com.renvivel.goeticlegacy.client.render.cards;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.cards.DoomCardData;
import com.renvivel.goeticlegacy.mixin.cards.GoldenCardEntityRenderDispatcherAccessor;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Offscreen portrait cache for Doom Card UI.
 *
 * <p>Each servant's preview entity is rendered once into a shared scratch {@link TextureTarget},
 * read back with straight alpha and stored as a {@link DynamicTexture} in one of a fixed number of
 * slots. Bakes are queued from lookups and processed at the start of render ticks with a per-frame
 * budget. The cache also derives a red pulse mask from the Doom Card item texture.
 */
@OnlyIn(Dist.CLIENT)
public final class DoomCardPortraitCache {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Slots are emptied only by clearOnRenderThread, so at most 32 distinct keys can be baked
     * between clears; after that, lookups stop queueing.
     */
    static final int MAX_SLOTS = 32;
    /**
     * Counts only requests that reach a bake. Requests dropped for another level, or already
     * cached or failed, do not use the budget.
     */
    static final int MAX_ATTEMPTS_PER_FRAME = 4;
    /**
     * Once 16 requests are waiting, lookupOrRequest returns null without queueing.
     */
    private static final int MAX_PENDING = 16;
    /**
     * The 60 by 120 pixel target matches the 6 by 12 orthographic projection in bakeIntoSlot, so
     * one projection unit is 10 pixels on each axis.
     */
    private static final int PORTRAIT_W = 60;
    private static final int PORTRAIT_H = 120;
    /**
     * Number of texture units that unbindDoomedTextures scans.
     */
    private static final int TEXTURE_SLOTS = 12;
    private static final ResourceLocation CARD_BASE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/doom_card.png");
    /**
     * The mask texture is registered under this id, and lookupOrRequestRedPulseMask returns it
     * once the mask is built.
     */
    private static final ResourceLocation RED_PULSE_MASK_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "doom_card_pulse_mask");

    public record PortraitHandle(int slotIndex, ResourceLocation textureId) {}

    /** Identifies a bake by entity type, preview signature and level identity. */
    record CacheKey(String entityTypeId, int previewSig, int levelIdentity) {}

    /**
     * typeId repeats key.entityTypeId. entityData is whatever DoomCardData.copyEntityData returned
     * when the lookup ran, and may be null.
     */
    private record PendingRequest(CacheKey key, String typeId, @Nullable CompoundTag entityData) {}

    /**
     * Each slot keeps one texture id for life. bakeIntoSlot sets key and texture together on
     * success, and clearOnRenderThread sets them back to null.
     */
    static final class Slot {
        final int index;
        final ResourceLocation textureId;
        @Nullable
        CacheKey key;
        @Nullable
        DynamicTexture texture;

        Slot(int index) {
            this.index = index;
            this.textureId = ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy", "doom_card_portrait/slot_" + index);
        }

        /**
         * A slot counts as taken while either field is set.
         */
        boolean isFree() {
            return key == null && texture == null;
        }
    }

    private static final Slot[] SLOTS = new Slot[MAX_SLOTS];
    /**
     * Holds only successfully baked keys; it is written after the readback completes.
     */
    private static final Map<CacheKey, Slot> BY_KEY;
    /**
     * Keys here are never queued again until clear runs, or until recordFailure empties the set.
     */
    private static final Set<CacheKey> FAILED;
    private static final Deque<PendingRequest> PENDING_QUEUE;
    /**
     * Mirrors the keys in PENDING_QUEUE so that repeated lookups of one key queue it only once. A
     * key is removed when its request is polled.
     */
    private static final Set<CacheKey> PENDING_KEYS;
    /**
     * Every builder made by newBakeBuilder is kept here, so discardBakeBuffers can reach the
     * builders inside bakeSource.
     */
    private static final List<BufferBuilder> BAKE_BUILDERS;

    @Nullable
    private static MultiBufferSource.BufferSource bakeSource;
    @Nullable
    private static TextureTarget scratchTarget;
    @Nullable
    private static ByteBuffer readbackBuffer;
    /**
     * True while bakeIntoSlot runs; onRenderTick does nothing with the queue while it is set.
     */
    private static boolean baking;
    @Nullable
    private static DynamicTexture redPulseTexture;
    /**
     * Set by lookups and consumed by onRenderTick.
     */
    private static boolean redPulseMaskRequested;
    /**
     * Set at the start of the build, so a build that fails is not retried until clear resets both
     * flags.
     */
    private static boolean redPulseMaskAttempted;

    static {
        for (int i = 0; i < MAX_SLOTS; i++) {
            SLOTS[i] = new Slot(i);
        }
        BY_KEY = new HashMap<>(64);
        FAILED = new HashSet<>();
        PENDING_QUEUE = new ArrayDeque<>();
        PENDING_KEYS = new HashSet<>();
        BAKE_BUILDERS = new ArrayList<>();
    }

    private DoomCardPortraitCache() {}

    /** Returns a cached handle, or queues a bake and returns null. */
    @Nullable
    public static PortraitHandle lookupOrRequest(@Nullable ClientLevel level, ItemStack stack) {
        // The key includes the identity hash of the level object. The same servant in a new
        // ClientLevel instance therefore gets a new key and a new bake.
        if (level == null || !DoomCardData.hasServant(stack)) return null;
        String typeId = DoomCardData.entityTypeId(stack);
        if (typeId == null) return null;
        CacheKey key = new CacheKey(typeId, DoomCardData.previewSignature(stack),
                System.identityHashCode(level));
        Slot existing = BY_KEY.get(key);
        if (existing != null && existing.texture != null) {
            return new PortraitHandle(existing.index, existing.textureId);
        }
        // A key that failed, is already queued, or arrives while the queue is full gets null and
        // is not queued.
        if (FAILED.contains(key) || PENDING_KEYS.contains(key) || PENDING_QUEUE.size() >= MAX_PENDING) {
            return null;
        }
        // With no free slot the request could never be baked, so it is not queued at all.
        if (selectFreeSlot(SLOTS) == null) {
            return null;
        }
        PENDING_KEYS.add(key);
        PENDING_QUEUE.addLast(new PendingRequest(key, typeId, DoomCardData.copyEntityData(stack)));
        return null;
    }

    /**
     * Returns the id only after the texture exists. Otherwise the first call raises a request
     * flag. After one build attempt, whether it worked or not, no new request is raised until
     * clear.
     */
    @Nullable
    public static ResourceLocation lookupOrRequestRedPulseMask() {
        if (redPulseTexture != null) {
            return RED_PULSE_MASK_ID;
        }
        if (!redPulseMaskAttempted) {
            redPulseMaskRequested = true;
        }
        return null;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Work is done only in the START phase, so new textures are ready before the frame that
        // uses them.
        if (event.phase != TickEvent.Phase.START) return;
        RenderSystem.assertOnRenderThread();
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }
        // The flag is cleared before building, so the mask is built at most once per request.
        if (redPulseMaskRequested && !redPulseMaskAttempted && mc.m_91265_() == null) {
            redPulseMaskRequested = false;
            buildRedPulseMaskOnBoundary(mc);
        }
        // Returns early while a bake is running, so a nested render tick cannot start a second
        // bake on the shared scratch target.
        if (PENDING_QUEUE.isEmpty() || mc.f_91073_ == null || mc.m_91265_() != null || baking) {
            return;
        }
        // Compared with each key's levelIdentity, so requests made in an earlier level instance
        // are dropped here.
        int activeLevelId = System.identityHashCode(mc.f_91073_);

        int attempts = 0;
        // Example: the queue holds 6 requests and the first 2 belong to an old level. Both are
        // dropped without counting, the next 4 are baked, and the queue ends up empty.
        while (attempts < MAX_ATTEMPTS_PER_FRAME && !PENDING_QUEUE.isEmpty()) {
            PendingRequest req = PENDING_QUEUE.pollFirst();
            if (req == null) break;
            // The key is removed when its request is polled, so a request dropped below can be
            // queued again by a later lookup.
            PENDING_KEYS.remove(req.key);

            if (req.key.levelIdentity != activeLevelId) {
                continue;
            }
            // Skips a key that was baked or marked failed after it was queued.
            if (BY_KEY.containsKey(req.key) || FAILED.contains(req.key)) continue;

            Slot slot = selectFreeSlot(SLOTS);
            // No slot can be freed short of clear, so none of the waiting requests could be baked;
            // the whole queue is dropped.
            if (slot == null) {
                PENDING_QUEUE.clear();
                PENDING_KEYS.clear();
                return;
            }
            attempts++;

            LivingEntity preview = buildPreview(mc.f_91073_, req.typeId, req.entityData);
            // Whether the preview could not be built or the bake threw, the key goes to FAILED so
            // it is not retried every frame.
            if (preview == null || !bakeIntoSlot(slot, req.key, preview, req.typeId)) {
                recordFailure(req.key);
            }
        }
    }

    @Nullable
    static Slot selectFreeSlot(Slot[] slots) {
        for (Slot s : slots) {
            if (s.isFree()) {
                return s;
            }
        }
        return null;
    }

    /**
     * Polls up to maxAttempts items and counts each one, whatever the predicate returns. Example:
     * 6 items with maxAttempts 4 returns 4 and leaves 2 in the queue.
     */
    static <T> int processAttemptsWithBudget(Deque<T> queue, int maxAttempts,
                                             Predicate<T> attemptRunner) {
        int attempts = 0;
        while (attempts < maxAttempts && !queue.isEmpty()) {
            T item = queue.pollFirst();
            attempts++;
            attemptRunner.test(item);
        }
        return attempts;
    }

    /** De-premultiplies an ABGR pixel ({@code 0..0xFF} alpha). */
    static int unpremultiplyPixel(int abgr) {
        int a = (abgr >>> 24) & 0xFF;
        // A fully transparent pixel becomes 0 in every channel. A fully opaque pixel needs no
        // division and is returned as it is.
        if (a == 0) return 0;
        if (a == 255) return abgr;
        // Each channel is scaled by 255 / a and capped at 255. Example: a = 128 and red = 64 gives
        // 64 * 255 / 128 = 127.5, which rounds to 128.
        int r = Math.min(255, Math.round((abgr & 0xFF) * 255.0f / a));
        int g = Math.min(255, Math.round(((abgr >>> 8) & 0xFF) * 255.0f / a));
        int b = Math.min(255, Math.round(((abgr >>> 16) & 0xFF) * 255.0f / a));
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Splits the image into a 16 by 16 grid and ignores the inner cells (columns 5 to 10, rows 2
     * to 13). It keeps only reddish pixels and scales their alpha by how red they are.
     */
    static int computePulseMaskPixel(int abgr, int x, int y, int width, int height) {
        int a = (abgr >>> 24) & 0xFF;
        // The zero-size check keeps the grid division below from dividing by zero.
        if (a == 0 || width <= 0 || height <= 0) {
            return 0;
        }
        // Example: with width 64, x = 20 gives sx = 20 * 16 / 64 = 5, which is the first inner
        // column.
        int sx = (x * 16) / width;
        int sy = (y * 16) / height;
        boolean inner = sx >= 5 && sx <= 10 && sy >= 2 && sy <= 13;
        if (inner) {
            return 0;
        }
        int r = abgr & 0xFF;
        int g = (abgr >>> 8) & 0xFF;
        int b = (abgr >>> 16) & 0xFF;
        // A pixel is kept only if red is above 70 and above 1.8 times blue. Red 135 with blue 50
        // passes, since 135 > 90.
        if (r <= 70 || r <= b * 1.8f) {
            return 0;
        }
        // The weight rises from 0 at red 70 to 1 at red 200. Red 135 gives 65 / 130 = 0.5, so
        // alpha 255 becomes round(127.5) = 128. The colour channels are kept as they are.
        float weight = Math.max(0.0f, Math.min(1.0f, (r - 70.0f) / 130.0f));
        int outA = Math.round(a * weight);
        if (outA <= 0) {
            return 0;
        }
        return (outA << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Marks the attempt first, so an early return or an exception still counts as the one attempt.
     * Any throwable is logged and swallowed, and the mask simply stays absent.
     */
    private static void buildRedPulseMaskOnBoundary(Minecraft mc) {
        redPulseMaskAttempted = true;
        if (mc.m_91098_() == null || mc.m_91097_() == null) {
            return;
        }
        try (EffectRenderState ignored = new EffectRenderState()) {
            Optional<Resource> resOpt = mc.m_91098_().m_213713_(CARD_BASE_TEXTURE);
            if (resOpt.isEmpty()) {
                return;
            }
            NativeImage source;
            try (InputStream in = resOpt.get().m_215507_()) {
                source = NativeImage.m_85058_(in);
            }
            try {
                int w = source.m_84982_();
                int h = source.m_85084_();
                NativeImage mask = new NativeImage(w, h, false);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int outAbgr = computePulseMaskPixel(source.m_84985_(x, y), x, y, w, h);
                        mask.m_84988_(x, y, outAbgr);
                    }
                }
                DynamicTexture dyn = new DynamicTexture(mask);
                dyn.m_117960_(false, false);
                mc.m_91097_().m_118495_(RED_PULSE_MASK_ID, dyn);
                // Stored only after registration, so lookups never return the id before the
                // texture is registered.
                redPulseTexture = dyn;
            } finally {
                source.close();
            }
        } catch (Throwable t) {
            LOGGER.warn("[DoomCard] Failed to derive red pulse mask from {}", CARD_BASE_TEXTURE, t);
        }
    }

    /**
     * Returns true only if the slot was filled. The slot, BY_KEY and the texture manager are
     * changed only after the readback succeeds, so a failed bake leaves the slot free. The GL and
     * RenderSystem state saved below is restored in the finally block whatever happens.
     */
    private static boolean bakeIntoSlot(Slot slot, CacheKey newKey, LivingEntity preview, String typeId) {
        RenderSystem.assertOnRenderThread();
        Minecraft mc = Minecraft.m_91087_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();

        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        float[] prevClear = new float[4];
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, prevClear);
        double prevClearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        // Copied into new matrices, so changes made during the bake do not change the saved
        // values.
        Matrix4f prevTexMat = new Matrix4f(RenderSystem.getTextureMatrix());
        Matrix4f prevProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting prevSorting = RenderSystem.getVertexSorting();

        // The dispatcher's shadow setting is read before the bake turns shadows off, so it can be
        // restored afterwards.
        boolean previousShadow = ((GoldenCardEntityRenderDispatcherAccessor) dispatcher)
                .goeticlegacy$shouldRenderShadow();
        baking = true;
        boolean success = false;
        try (EffectRenderState ignored = new EffectRenderState()) {
            // Created once at 60 by 120 and reused by every bake; only clear destroys it.
            if (scratchTarget == null) {
                scratchTarget = new TextureTarget(PORTRAIT_W, PORTRAIT_H, true, Minecraft.f_91002_);
                scratchTarget.m_83936_(GL11.GL_NEAREST);
            }
            scratchTarget.m_83947_(true);

            // Reset state that may linger from GUI or held-item rendering: scissor, stencil,
            // sRGB conversion, color logic op, polygon offset and mode, color mask and depth.
            RenderSystem.disableScissor();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            RenderSystem.disableColorLogicOp();
            RenderSystem.disablePolygonOffset();
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);

            // Clear to transparent black; orthographic projection with X right 0..6, Y up 0..12.
            RenderSystem.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GL11.glClearDepth(1.0);
            RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0.0f, 6.0f, 0.0f, 12.0f, -10.0f, 10.0f),
                    VertexSorting.f_276633_);

            // Reset the model-view stack for the scope of the bake.
            PoseStack mvStack = RenderSystem.getModelViewStack();
            // The push is matched by a pop in the inner finally block, so the shared model-view
            // stack is restored even if entity rendering throws.
            mvStack.m_85836_();
            try {
                mvStack.m_166856_();
                RenderSystem.applyModelViewMatrix();

                // Fit the entity's bounding box into the portrait canvas, with minimum box
                // dimensions so tiny mobs are not scaled up without bound.
                PoseStack entityPose = new PoseStack();
                // Example: a 0.6 by 1.8 box is not wide. It gives scale = min(8, 5.52 / 0.69 =
                // 8.0, 11.28 / 1.044 ≈ 10.8) = 8.0. Its height 14.4 is above 11.04, so baseY =
                // 11.28 - 14.4 = -3.12: the top of the box sits at 11.28 and the lower part falls
                // below the canvas.
                float bbWidth = Math.max(0.5f, preview.m_20205_());
                float bbHeight = Math.max(0.8f, preview.m_20206_());
                // Example: a 2.0 by 1.5 box is wide. maxDepthScale = 4, and scale = min(4, 5.7 /
                // 1.7 ≈ 3.35, 11.04 / 1.275 ≈ 8.66) ≈ 3.35. Then baseY ≈ (12 - 5.03) / 2 ≈ 3.49.
                boolean wideBeast = bbWidth > 1.2f;
                // Caps the scale so wide models stay within the projection's depth range.
                float maxDepthScale = 8.0f / Math.max(bbWidth, 1.0f);
                float scale;
                float baseY;
                if (wideBeast) {
                    // Wide models: fit width and height, then centre vertically.
                    scale = Math.min(maxDepthScale,
                            Math.min(6.0f * 0.95f / (bbWidth * 0.85f),
                                     12.0f * 0.92f / (bbHeight * 0.85f)));
                    baseY = (12.0f - bbHeight * scale) * 0.5f;
                } else {
                    scale = Math.min(maxDepthScale,
                            Math.min(6.0f * 0.92f / (bbWidth * 1.15f),
                                     12.0f * 0.94f / (bbHeight * 0.58f)));
                    // Models taller than the usable height are anchored to a fixed top line;
                    // the rest are centred vertically.
                    if (bbHeight * scale > 11.04f) {
                        baseY = 11.28f - bbHeight * scale;
                    } else {
                        baseY = (12.0f - bbHeight * scale) * 0.5f;
                    }
                }
                // Translates before scaling, so x = 3 (the horizontal centre) and baseY stay in
                // canvas units while the model is scaled around its own origin. The -20 degree
                // rotation is applied last.
                entityPose.m_252880_(3.0f, baseY, 0.0f);
                entityPose.m_85841_(scale, scale, scale);
                entityPose.m_252781_(Axis.f_252436_.m_252977_(-20.0f));

                MultiBufferSource.BufferSource owned = ensureBakeSource();

                // Render without shadows at full-bright packed light.
                dispatcher.m_114468_(false);
                // The entity is drawn at the pose origin, with the pose set up above.
                dispatcher.m_114384_(preview, 0.0, 0.0, 0.0, 0.0f, 1.0f,
                        entityPose, owned, 0xF000F0);
                owned.m_109911_();
            } finally {
                mvStack.m_85849_();
                RenderSystem.applyModelViewMatrix();
            }

            // Reads back after the model-view stack is restored but before anything else draws to
            // the scratch target.
            NativeImage straight = readBackStraightAlpha(scratchTarget);
            DynamicTexture dyn = new DynamicTexture(straight);
            dyn.m_117960_(false, false);

            slot.key = newKey;
            slot.texture = dyn;
            BY_KEY.put(newKey, slot);
            mc.m_91097_().m_118495_(slot.textureId, dyn);
            success = true;
        } catch (Throwable t) {
            LOGGER.warn("[DoomCard] Offscreen portrait bake failed for {}", typeId, t);
            discardBakeBuffers();
            success = false;
        } finally {
            // Runs on success and on failure, putting back each value captured before the bake.
            dispatcher.m_114468_(previousShadow);

            RenderSystem.setProjectionMatrix(prevProj, prevSorting);
            RenderSystem.setTextureMatrix(prevTexMat);
            RenderSystem.clearColor(prevClear[0], prevClear[1], prevClear[2], prevClear[3]);
            GL11.glClearDepth(prevClearDepth);
            // Reset the uploader's cached buffer state before restoring the previous VAO/VBO bindings.
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(prevVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevArray);
            // Cleared last, so onRenderTick cannot start another bake until all state is restored.
            baking = false;
        }
        return success;
    }

    /**
     * Reads the target's colour buffer into a new {@link NativeImage}, flipping rows to top-down
     * order and de-premultiplying each pixel.
     */
    static NativeImage readBackStraightAlpha(TextureTarget target) {
        int w = target.f_83915_;
        int h = target.f_83916_;
        int bytes = w * h * 4;
        // The buffer is reused across calls and only grows. At 60 by 120 it holds 28800 bytes.
        if (readbackBuffer == null || readbackBuffer.capacity() < bytes) {
            readbackBuffer = BufferUtils.createByteBuffer(bytes);
        }
        readbackBuffer.clear();
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        int prevAlign = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        int prevRowLen = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        int prevSkipPx = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        int prevSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        try {
            // Alignment 1 with no row length or skips packs the rows tightly at w * 4 bytes, which
            // matches the idx formula below. The earlier pack settings are restored in the finally
            // block.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, readbackBuffer);
        } finally {
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, prevAlign);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, prevRowLen);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, prevSkipPx);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, prevSkipRows);
        }

        NativeImage out = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            // GL returns rows from the bottom up, so they are flipped. With h = 120, row 0 goes to
            // dstY 119.
            int dstY = h - 1 - y;
            for (int x = 0; x < w; x++) {
                int idx = (y * w + x) * 4;
                int r = readbackBuffer.get(idx) & 0xFF;
                int g = readbackBuffer.get(idx + 1) & 0xFF;
                int b = readbackBuffer.get(idx + 2) & 0xFF;
                int a = readbackBuffer.get(idx + 3) & 0xFF;
                // Repacks the RGBA bytes into the ABGR int layout used by unpremultiplyPixel and
                // the image's pixel setter.
                int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                out.m_84988_(x, dstY, unpremultiplyPixel(abgr));
            }
        }
        return out;
    }

    /**
     * For each of the 12 units it clears RenderSystem's shader texture entry if it holds a doomed
     * id, then unbinds the unit's GL 2D texture if that is doomed. An empty set returns without
     * touching GL. The unit that was active before is restored at the end.
     */
    static void unbindDoomedTextures(Set<Integer> doomedTextureIds) {
        if (doomedTextureIds.isEmpty()) {
            return;
        }
        int prevActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        try {
            for (int i = 0; i < TEXTURE_SLOTS; i++) {
                if (doomedTextureIds.contains(RenderSystem.getShaderTexture(i))) {
                    RenderSystem.setShaderTexture(i, 0);
                }
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                if (bound != 0 && doomedTextureIds.contains(bound)) {
                    RenderSystem.bindTexture(0);
                }
            }
        } finally {
            RenderSystem.activeTexture(prevActive);
        }
    }

    /**
     * On the render thread the cache is released right away; from any other thread the work is
     * queued with recordRenderCall.
     */
    public static void clear() {
        if (RenderSystem.isOnRenderThread()) {
            clearOnRenderThread();
        } else {
            RenderSystem.recordRenderCall(DoomCardPortraitCache::clearOnRenderThread);
        }
    }

    /**
     * Collects the GL ids of the scratch target, the slots and the mask, unbinds them, then
     * releases them. The finally block resets the maps, buffers and flags even when the method
     * returns early or throws.
     */
    private static void clearOnRenderThread() {
        Set<Integer> doomedIds = new HashSet<>();
        if (scratchTarget != null) {
            // Only positive ids are collected.
            if (scratchTarget.m_83975_() > 0) doomedIds.add(scratchTarget.m_83975_());
            if (scratchTarget.m_83980_() > 0) doomedIds.add(scratchTarget.m_83980_());
        }
        for (Slot slot : SLOTS) {
            if (slot.texture != null && slot.texture.m_117963_() > 0) {
                doomedIds.add(slot.texture.m_117963_());
            }
        }
        if (redPulseTexture != null && redPulseTexture.m_117963_() > 0) {
            doomedIds.add(redPulseTexture.m_117963_());
        }

        try {
            if (doomedIds.isEmpty() && scratchTarget == null && redPulseTexture == null) {
                return;
            }
            unbindDoomedTextures(doomedIds);
            Minecraft mc = Minecraft.m_91087_();
            try (EffectRenderState ignored = new EffectRenderState()) {
                for (Slot slot : SLOTS) {
                    if (slot.texture != null) {
                        if (mc != null && mc.m_91097_() != null) {
                            mc.m_91097_().m_118513_(slot.textureId);
                        }
                        slot.texture.close();
                        slot.texture = null;
                    }
                    // The key is set to null for every slot, so after this every slot is free.
                    slot.key = null;
                }
                if (redPulseTexture != null) {
                    if (mc != null && mc.m_91097_() != null) {
                        mc.m_91097_().m_118513_(RED_PULSE_MASK_ID);
                    }
                    redPulseTexture.close();
                    redPulseTexture = null;
                }
                if (scratchTarget != null) {
                    destroyTargetQuietly(scratchTarget);
                    scratchTarget = null;
                }
            }
        } finally {
            BY_KEY.clear();
            FAILED.clear();
            PENDING_QUEUE.clear();
            PENDING_KEYS.clear();
            discardBakeBuffers();
            // Resetting both flags lets the mask be requested and built again.
            redPulseMaskRequested = false;
            redPulseMaskAttempted = false;
        }
    }

    /**
     * Only RuntimeException is caught and logged, so one failure here does not stop the rest of
     * clear.
     */
    static void destroyTargetQuietly(TextureTarget target) {
        try {
            target.m_83930_();
        } catch (RuntimeException e) {
            LOGGER.warn("[DoomCard] Failed to destroy scratch portrait FBO", e);
        }
    }

    private static void recordFailure(CacheKey key) {
        // The set is emptied when it holds more than 64 keys before an add, so it never holds more
        // than 65. Keys cleared this way can be queued again.
        if (FAILED.size() > 64) {
            FAILED.clear();
        }
        FAILED.add(key);
    }

    /**
     * Built once on the first bake. It has seven fixed render types, each with its own builder,
     * and one fallback builder. After the first call pooledBakeBuilderCount returns 8.
     */
    static MultiBufferSource.BufferSource ensureBakeSource() {
        if (bakeSource != null) {
            return bakeSource;
        }
        Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
        for (RenderType type : new RenderType[]{
                RenderType.m_110481_(),
                RenderType.m_110484_(),
                RenderType.m_110490_(),
                RenderType.m_110493_(),
                RenderType.m_110487_(),
                RenderType.m_110496_(),
                RenderType.m_110499_(),
        }) {
            fixed.put(type, newBakeBuilder());
        }
        bakeSource = MultiBufferSource.m_109900_(fixed, newBakeBuilder());
        return bakeSource;
    }

    private static BufferBuilder newBakeBuilder() {
        // Each builder starts with a capacity of 2048 and is recorded in BAKE_BUILDERS.
        BufferBuilder b = new BufferBuilder(2048);
        BAKE_BUILDERS.add(b);
        return b;
    }

    /**
     * Makes the same call on every builder ever created, including those inside bakeSource.
     */
    static void discardBakeBuffers() {
        for (BufferBuilder b : BAKE_BUILDERS) {
            b.m_85730_();
        }
    }

    static int pooledBakeBuilderCount() {
        return BAKE_BUILDERS.size();
    }

    /**
     * Returns null for an unparsable or unknown type id, for a non-living entity, or when building
     * throws (logged).
     */
    @Nullable
    private static LivingEntity buildPreview(ClientLevel level, String typeId,
                                             @Nullable CompoundTag entityData) {
        ResourceLocation rl = ResourceLocation.m_135820_(typeId);
        if (rl == null) return null;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
        if (type == null) return null;
        try {
            Entity entity = type.m_20615_(level);
            if (!(entity instanceof LivingEntity living)) return null;
            if (entityData != null) {
                CompoundTag safe = DoomCardData.sanitizeEntityData(entityData);
                // Before the data is loaded, the id is forced to the queued type and the custom
                // name tags are removed, so the preview carries no custom name.
                safe.m_128359_("id", typeId);
                safe.m_128473_("CustomName");
                safe.m_128473_("CustomNameVisible");
                living.m_20258_(safe);
            }
            freezePose(living);
            return living;
        } catch (Throwable t) {
            LOGGER.warn("[DoomCard] Failed to construct preview entity for {}", typeId, t);
            return null;
        }
    }

    /**
     * Sets a fixed list of entity fields to zero and two flags to false. Each preview is then
     * rendered from the same fixed state, whatever data it was loaded from.
     */
    private static void freezePose(LivingEntity living) {
        living.f_19797_ = 0;
        living.m_146922_(0.0f);
        living.f_19859_ = 0.0f;
        living.m_146926_(0.0f);
        living.f_19860_ = 0.0f;
        living.f_20883_ = 0.0f;
        living.f_20884_ = 0.0f;
        living.f_20885_ = 0.0f;
        living.f_20886_ = 0.0f;
        living.f_20916_ = 0;
        living.f_20919_ = 0;
        living.m_6842_(false);
        living.m_20340_(false);
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Clears only for unloads where event.getLevel().m_5776_() is true.
        if (event.getLevel().m_5776_()) {
            clear();
        }
    }
}
