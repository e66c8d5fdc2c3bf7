/*
 * Supplies a Forge sprite loader, registered as golden_library on the client mod bus, that turns
 * atlas textures carrying a golden_library metadata section into animated sprites. loadContents
 * parses and validates that section into a Source and wraps the image in Contents. The first
 * ticker request creates a GoldenMaterialGpu from the per-texel gray, region, alpha and coordinate
 * data. Each tick the ticker repaints frame 0 on the GPU, rebuilds mipmaps and uploads the result
 * into the atlas, at most once per tick. Tracked sprites repaint only while used() has reported a
 * draw within the last two ticks, and a GPU failure restores the original pixels for good.
 */
package com.renvivel.goeticlegacy.client.texture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteTicker;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterTextureAtlasSpriteLoadersEvent;
import net.minecraftforge.client.textures.ForgeTextureMetadata;
import net.minecraftforge.client.textures.ITextureAtlasSpriteLoader;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoldenLibrarySpriteLoader implements ITextureAtlasSpriteLoader {
    /**
     * Sprite paths in the goeticlegacy namespace whose repainting depends on recent use; all other
     * sprites from this loader repaint every tick.
     */
    private static final Set<String> TRACKED = Set.of(
        "item/golden_library",
        "item/golden_scroll",
        "item/rhongomynaid",
        "item/3d/golden_library",
        "item/3d/golden_library_open",
        "item/3d/rhongomynaid",
        "block/golden_bookshelf/formal_shelf");

    /**
     * Render code calls this to report that a sprite is being drawn; a null sprite, or one whose
     * contents were not built by this loader, is ignored.
     */
    public static void used(TextureAtlasSprite sprite) {
        if (sprite == null) {
            return;
        }
        if (sprite.m_245424_() instanceof Contents contents) {
            contents.used(sprite);
        }
    }

    /**
     * Returns false while the mod list is unavailable. If one particular renderer mod is loaded,
     * only one exact version string qualifies; otherwise the result is true only when neither of
     * two other renderer mods is loaded. When this is false, no sprite is tracked, so all of them
     * repaint every tick.
     */
    private static boolean supportedItemHooks() {
        ModList mods = ModList.get();
        if (mods == null) {
            return false;
        }
        if (mods.isLoaded("embeddium")) {
            return ((Object) mods.getModContainerById("embeddium").orElseThrow().getModInfo().getVersion()).toString()
                .equals("0.3.31+mc1.20.1");
        }
        return !mods.isLoaded("rubidium") && !mods.isLoaded("sodium");
    }

    /**
     * Per-texel arrays are row-major with width*height entries; coordinates holds two floats per
     * texel, or is null when the key is absent.
     */
    private record Source(int width, int height, int[] gray, int[] regions, float[] coordinates) {
    }

    private static final MetadataSectionSerializer<Source> SOURCE = new MetadataSectionSerializer<>() {
        public String m_7991_() {
            return "golden_library";
        }

        public Source m_6322_(JsonObject json) {
            // Dimensions default to 16 and must lie in 1..256, so a 16x16 source needs 256 gray
            // and region entries and, if present, 512 coordinates.
            int width = json.has("width") ? json.get("width").getAsInt() : 16;
            int height = json.has("height") ? json.get("height").getAsInt() : 16;
            if (width < 1 || height < 1 || width > 256 || height > 256) {
                throw new JsonSyntaxException("Material dimensions must be within 1..256");
            }
            int count = width * height;
            float[] coordinates = null;
            if (json.has("coordinates")) {
                JsonArray array = json.getAsJsonArray("coordinates");
                if (array.size() != count * 2) {
                    throw new JsonSyntaxException("Invalid material coordinates size");
                }
                coordinates = new float[count * 2];
                for (int i = 0; i < coordinates.length; i++) {
                    coordinates[i] = array.get(i).getAsFloat();
                    // Each coordinate must be finite with a magnitude of at most 1024; one bad
                    // value rejects the whole section.
                    if (!Float.isFinite(coordinates[i]) || Math.abs(coordinates[i]) > 1024.0F) {
                        throw new JsonSyntaxException("Invalid material coordinate");
                    }
                }
            }
            return new Source(
                width,
                height,
                read(json, "gray", 255, count),
                read(json, "regions", 3, count),
                coordinates);
        }

        // Reads a required integer array of exactly count entries, each in 0..maximum: 255 for
        // gray and 3 for regions. A missing key or a wrong length throws.
        private int[] read(JsonObject json, String key, int maximum, int count) {
            JsonArray array = json.getAsJsonArray(key);
            if (array == null || array.size() != count) {
                throw new JsonSyntaxException(key + " must contain " + count + " texels");
            }
            int[] values = new int[count];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.get(i).getAsInt();
                if (values[i] < 0 || values[i] > maximum) {
                    throw new JsonSyntaxException("Invalid " + key + " texel " + i);
                }
            }
            return values;
        }
    };

    @SubscribeEvent
    public static void register(RegisterTextureAtlasSpriteLoadersEvent event) {
        event.register("golden_library", new GoldenLibrarySpriteLoader());
    }

    @Override
    public SpriteContents loadContents(
        ResourceLocation name,
        Resource resource,
        FrameSize frameSize,
        NativeImage image,
        AnimationMetadataSection animationMeta,
        ForgeTextureMetadata forgeMeta) {
        try {
            // A resource without the golden_library section fails to load instead of falling back
            // to a plain sprite.
            Source source = resource.m_215509_().m_214059_(SOURCE).orElseThrow(() ->
                new JsonSyntaxException("Missing golden_library source metadata"));
            // The metadata arrays are indexed by image texel, so an image whose size differs from
            // the declared width and height is rejected.
            if (image.m_84982_() != source.width || image.m_85084_() != source.height) {
                throw new JsonSyntaxException("Material source dimensions do not match image");
            }
            LogUtils.getLogger().info(
                "Golden material source sprite={} pack={} size={}x{}",
                name,
                resource.m_215506_(),
                source.width,
                source.height);
            return new Contents(name, image, source, forgeMeta);
        } catch (IOException failure) {
            // Read errors are rethrown unchecked because this method declares no checked
            // exceptions.
            throw new IllegalStateException("Cannot read Golden Library material metadata", failure);
        }
    }

    @Override
    public TextureAtlasSprite makeSprite(
        ResourceLocation atlasName,
        SpriteContents contents,
        int atlasWidth,
        int atlasHeight,
        int spriteX,
        int spriteY,
        int mipmapLevel) {
        return new TextureAtlasSprite(atlasName, contents, atlasWidth, atlasHeight, spriteX, spriteY) {
        };
    }

    /**
     * Holds the material data, a copy of the original pixels for recovery, and the tick counters
     * that limit painting to once per tick.
     */
    private static final class Contents extends SpriteContents {
        private final Source source;
        private final int[] alpha;
        private final int[] originalPixels;
        private final boolean tracked;
        /**
         * ticks counts ticker calls and paintedTick is the last tick painted. lastUsedTick starts
         * at -3 so a tracked sprite is not painted before its first use: at tick 1 the gap is 1 -
         * (-3) = 4, which is outside the two-tick window.
         */
        private long ticks;
        private long paintedTick;
        private long lastUsedTick = -3L;
        /**
         * Written off the render thread, hence volatile. Once set, the sprite repaints every tick
         * as if it were untracked.
         */
        private volatile boolean untrackedConsumer;
        private boolean closed;
        private boolean gpuAttempted;
        private GoldenMaterialGpu gpu;

        private Contents(
            ResourceLocation name,
            NativeImage image,
            Source source,
            ForgeTextureMetadata metadata) {
            super(name, new FrameSize(source.width, source.height), image,
                AnimationMetadataSection.f_119012_, metadata);
            this.source = source;
            // Use-gating applies only to goeticlegacy sprites listed in TRACKED, and only when
            // supportedItemHooks() holds.
            this.tracked = name.m_135827_().equals("goeticlegacy")
                && TRACKED.contains(name.m_135815_())
                && supportedItemHooks();
            this.alpha = new int[source.width * source.height];
            this.originalPixels = new int[alpha.length];
            for (int y = 0; y < source.height; y++) {
                for (int x = 0; x < source.width; x++) {
                    int i = y * source.width + x;
                    originalPixels[i] = image.m_84985_(x, y);
                    // The top byte of each pixel becomes the alpha passed to the GPU material.
                    // originalPixels is what a GPU failure writes back.
                    alpha[i] = originalPixels[i] >>> 24;
                }
            }
        }

        /**
         * Off the render thread this only sets the flag that stops the ticker from gating the
         * sprite. On the render thread it records the use and, if this tick is not yet painted,
         * paints at once so the drawn frame is current.
         */
        private void used(TextureAtlasSprite sprite) {
            if (!RenderSystem.isOnRenderThread()) {
                untrackedConsumer = true;
                return;
            }
            if (closed || gpu == null) {
                return;
            }
            lastUsedTick = ticks;
            if (paintedTick == ticks) {
                return;
            }

            // The bound texture and four pixel-store settings are saved here and restored in
            // finally, so the caller's GL state is unchanged even if painting throws.
            int previousTexture = GL11.glGetInteger(32873);
            int alignment = GL11.glGetInteger(3317);
            int rowLength = GL11.glGetInteger(3314);
            int skipPixels = GL11.glGetInteger(3316);
            int skipRows = GL11.glGetInteger(3315);
            try {
                // The upload writes into whichever texture is bound, so the sprite's atlas texture
                // is bound first.
                RenderSystem.bindTexture(Minecraft.m_91087_()
                    .m_91097_().m_118506_(sprite.m_247685_()).m_117963_());
                update(sprite.m_174743_(), sprite.m_174744_());
            } finally {
                RenderSystem.bindTexture(previousTexture);
                GlStateManager._pixelStore(3317, alignment);
                GlStateManager._pixelStore(3314, rowLength);
                GlStateManager._pixelStore(3316, skipPixels);
                GlStateManager._pixelStore(3315, skipRows);
            }
        }

        private void update(int atlasX, int atlasY) {
            // The paintedTick check stops a second paint in the same tick when both used() and the
            // ticker call in.
            if (closed || gpu == null || paintedTick == ticks) {
                return;
            }
            try {
                gpu.paint(ticks / 20.0F, f_243731_[0]);
                // Mip levels are rebuilt from the freshly painted level 0 before upload so that
                // every level matches.
                rebuildMips();
                m_246850_(atlasX, atlasY);
                // GL errors from the upload are turned into exceptions so the catch below handles
                // them like painting failures.
                checkUpload();
            } catch (RuntimeException failure) {
                // After any failure the GPU is released for good, so the ticker does nothing more;
                // the original pixels are written back and uploaded once.
                gpu.close();
                gpu = null;
                LogUtils.getLogger().warn(
                    "Golden material GPU stopped; using original texture: backend=STATIC sprite={}",
                    m_246162_(),
                    failure);
                for (int y = 0; y < source.height; y++) {
                    for (int x = 0; x < source.width; x++) {
                        f_243731_[0].m_84988_(x, y, originalPixels[y * source.width + x]);
                    }
                }
                rebuildMips();
                try {
                    m_246850_(atlasX, atlasY);
                    checkUpload();
                } catch (RuntimeException restoreFailure) {
                    LogUtils.getLogger().warn(
                        "Golden material original texture upload failed; dynamic updates remain disabled: sprite={}",
                        m_246162_(),
                        restoreFailure);
                }
            }
            // Set even after a failure so the same tick is not retried.
            paintedTick = ticks;
        }

        private static void checkUpload() {
            int error = GL11.glGetError();
            if (error != 0) {
                throw new IllegalStateException(
                    "Golden material upload GL error 0x" + Integer.toHexString(error));
            }
        }

        @Override
        public void close() {
            // Closing twice does nothing. The GPU is released before the superclass frees the
            // images.
            if (closed) {
                return;
            }
            closed = true;
            if (gpu != null) {
                gpu.close();
                gpu = null;
            }
            super.close();
        }

        private void initializeGpu() {
            // Creation is attempted only once and only on the render thread; a null result leaves
            // the sprite static.
            if (closed || gpuAttempted || !RenderSystem.isOnRenderThread()) {
                return;
            }
            gpuAttempted = true;
            gpu = GoldenMaterialGpu.create(
                m_246162_(),
                source.width,
                source.height,
                source.gray,
                source.regions,
                alpha,
                source.coordinates,
                Minecraft.m_91087_().m_91098_());
        }

        /**
         * The old levels above 0 are closed because the new array replaces them; level 0 is the
         * generator's input and stays open.
         */
        private void rebuildMips() {
            if (f_243731_.length > 1) {
                NativeImage[] next = MipmapGenerator.m_246246_(new NativeImage[]{f_243731_[0]}, f_243731_.length - 1);
                for (int level = 1; level < f_243731_.length; level++) {
                    f_243731_[level].close();
                }
                f_243731_ = next;
            }
        }

        @Override
        public SpriteTicker m_246786_() {
            // With no GPU, a null ticker is returned, so nothing ever ticks this sprite.
            initializeGpu();
            if (gpu == null || closed) {
                return null;
            }
            return new SpriteTicker() {
                @Override
                public void m_247697_(int atlasX, int atlasY) {
                    if (closed || gpu == null) {
                        return;
                    }
                    ticks++;
                    // A tracked sprite repaints only within two ticks of its last use. With
                    // lastUsedTick at 8, ticks 9 and 10 repaint and tick 11 is skipped until the
                    // next use.
                    if (!tracked || untrackedConsumer || ticks - lastUsedTick <= 2L) {
                        update(atlasX, atlasY);
                    }
                }

                @Override
                public void close() {
                }
            };
        }
    }
}
