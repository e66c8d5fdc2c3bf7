/*
 * Registers a sprite loader under "golden_library" that turns sprites carrying a golden_library
 * metadata section into GPU-animated atlas sprites. When that section is missing or invalid, it
 * falls back to a static sprite. The SOURCE serializer validates the section into a Source,
 * loadContents checks it against the image, and makeSprite records where Contents landed in the
 * atlas. Contents registers with GoldenMaterialRuntime when its ticker is requested and counts
 * ticks. In frame it lazily builds GoldenMaterialGpu, publishes finished results into the atlas
 * texture and submits the next tick. A GPU failure stops the sprite and restores its original
 * image in the atlas.
 */
package com.renvivel.goeticlegacy.client.texture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteTicker;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterTextureAtlasSpriteLoadersEvent;
import net.minecraftforge.client.textures.ForgeTextureMetadata;
import net.minecraftforge.client.textures.ITextureAtlasSpriteLoader;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoldenLibrarySpriteLoader implements ITextureAtlasSpriteLoader {

    /**
     * A counter shared by all Contents, giving each one a distinct, increasing generation number.
     */
    private static final AtomicLong GENERATIONS = new AtomicLong();

    /**
     * The validated section. gray holds 0..255 and regions 0..3, one entry per texel. coordinates,
     * when present, holds two floats per texel.
     */
    private record Source(int width, int height, int[] gray, int[] regions,
                          float[] coordinates,
                          int palette, float ampScale, float timeScale, boolean staticBorder) {
    }

    private static final MetadataSectionSerializer<Source> SOURCE =
            new MetadataSectionSerializer<>() {
                @Override
                public String m_7991_() {
                    return "golden_library";
                }

                @Override
                public Source m_6322_(JsonObject json) {
                    // Width and height default to 16. The 256 cap keeps texels at most 65536, and
                    // twice that fits in an int, so the toIntExact calls cannot overflow.
                    int width = json.has("width") ? json.get("width").getAsInt() : 16;
                    int height = json.has("height") ? json.get("height").getAsInt() : 16;
                    if (width < 1 || height < 1 || width > 256 || height > 256) {
                        throw new JsonSyntaxException(
                                "Material dimensions must be within 1..256");
                    }
                    long texels = (long) width * height;
                    float[] coordinates = null;
                    if (json.has("coordinates")) {
                        JsonArray source = json.getAsJsonArray("coordinates");
                        // A 16x16 material needs exactly 512 coordinate values.
                        if (source.size() != texels * 2L) {
                            throw new JsonSyntaxException(
                                    "Invalid material coordinates size");
                        }
                        coordinates = new float[Math.toIntExact(texels * 2L)];
                        for (int index = 0; index < coordinates.length; index++) {
                            coordinates[index] = source.get(index).getAsFloat();
                            // NaN, infinities and magnitudes above 1024 are rejected.
                            if (!Float.isFinite(coordinates[index])
                                    || Math.abs(coordinates[index]) > 1024.0F) {
                                throw new JsonSyntaxException(
                                        "Invalid material coordinate");
                            }
                        }
                    }
                    // An absent palette means 0, the same as "golden"; an unknown name fails the
                    // whole section.
                    int palette = 0;
                    if (json.has("palette")) {
                        palette = switch (json.get("palette").getAsString()) {
                            case "golden" -> 0;
                            case "golden_warm" -> 1;
                            case "transcendent" -> 2;
                            default -> throw new JsonSyntaxException(
                                    "Unsupported golden palette " +
                                            json.get("palette").getAsString());
                        };
                    }
                    float amplitude = json.has("ampScale")
                            ? json.get("ampScale").getAsFloat() : 1.0F;
                    float time = json.has("timeScale")
                            ? json.get("timeScale").getAsFloat() : 1.0F;
                    // Both scales default to 1 and must be finite and within 0..4.
                    if (!Float.isFinite(amplitude) || amplitude < 0.0F ||
                            amplitude > 4.0F || !Float.isFinite(time) ||
                            time < 0.0F || time > 4.0F) {
                        throw new JsonSyntaxException("Invalid golden material scale");
                    }
                    boolean staticBorder = json.has("staticBorder") &&
                            json.get("staticBorder").getAsBoolean();
                    // gray and regions are required, unlike every other key.
                    return new Source(width, height,
                            read(json, "gray", 255, texels),
                            read(json, "regions", 3, texels), coordinates,
                            palette, amplitude, time,
                            staticBorder);
                }

                // Reads one int per texel, each within 0..maximum. A missing array is reported the
                // same way as a wrong length.
                private int[] read(JsonObject root, String key, int maximum, long texels) {
                    JsonArray source = root.getAsJsonArray(key);
                    if (source == null || source.size() != texels) {
                        throw new JsonSyntaxException(key + " must contain " + texels
                                + " texels");
                    }
                    int[] values = new int[Math.toIntExact(texels)];
                    for (int index = 0; index < values.length; index++) {
                        values[index] = source.get(index).getAsInt();
                        if (values[index] < 0 || values[index] > maximum) {
                            throw new JsonSyntaxException("Invalid " + key + " texel "
                                    + index);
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
    public SpriteContents loadContents(ResourceLocation name, Resource resource,
            FrameSize frameSize, NativeImage image, AnimationMetadataSection animationMeta,
            ForgeTextureMetadata forgeMeta) {
        try {
            // An absent section or any JsonSyntaxException from the serializer lands in the catch
            // below.
            Source source = resource.m_215509_().m_214059_(SOURCE).orElseThrow(
                    () -> new JsonSyntaxException("Missing golden_library source metadata"));
            // Contents takes its frame size from the section, so it must match the image exactly.
            if (image.m_84982_() != source.width || image.m_85084_() != source.height) {
                throw new JsonSyntaxException("Material source dimensions do not match image");
            }
            LogUtils.getLogger().info(
                    "Golden material source sprite={} pack={} size={}x{}",
                    name, resource.m_215506_(), source.width, source.height);
            return new Contents(name, image, source, forgeMeta,
                    resource.m_215506_());
        } catch (IOException | RuntimeException failure) {
            // The fallback keeps the sprite loadable as one frame covering the whole image, with
            // no golden animation.
            LogUtils.getLogger().warn(
                    "Golden material backend=STATIC sprite={} pack={} reason=invalid-optional-metadata",
                    name, resource.m_215506_(), failure);
            return new SpriteContents(name, new FrameSize(image.m_84982_(), image.m_85084_()),
                    image, AnimationMetadataSection.f_119012_, forgeMeta);
        }
    }

    @Override
    public TextureAtlasSprite makeSprite(ResourceLocation atlasName, SpriteContents contents,
            int atlasWidth, int atlasHeight, int spriteX, int spriteY, int mipmapLevel) {
        // Only golden sprites record their atlas name and position. They must be attached before
        // the ticker is requested, because m_246786_ returns null while atlas is unset.
        if (contents instanceof Contents material) {
            material.attach(atlasName, spriteX, spriteY);
        }
        return new TextureAtlasSprite(atlasName, contents, atlasWidth, atlasHeight,
                spriteX, spriteY) {
        };
    }

    static final class Contents extends SpriteContents {

        private final Source source;
        private final String sourcePack;
        private final long generation = GENERATIONS.incrementAndGet();
        private ResourceLocation atlas;
        private int atlasX;
        private int atlasY;
        /**
         * Atlas texture handle, read when the ticker is created and used for both publishing and
         * restoring.
         */
        private int atlasId;
        /**
         * Incremented once per ticker call. While it is 0, frame does nothing.
         */
        private long ticks;
        /**
         * The last tick value submitted. Starting at -1 makes the first tick count as new.
         */
        private long submittedTick = -1L;
        /**
         * Cache for gpuBytes. Zero means not yet computed; any valid size gives at least 16 bytes.
         */
        private long reservedBytes;
        private long submissions;
        private long publications;
        private long busyFrames;
        /**
         * Volatile because close may run off the render thread while frame and the ticker read it.
         */
        private volatile boolean closed;
        private boolean stopped;
        /**
         * Prevents registering with the runtime, and creating a ticker, more than once.
         */
        private boolean registered;
        /**
         * Set once the atlas may hold GPU output, so stop knows it must put the original image
         * back.
         */
        private boolean wroteAtlas;
        private GoldenMaterialGpu gpu;
        private GoldenMaterialGpu.Programs programs;

        private Contents(ResourceLocation name, NativeImage image, Source source,
                ForgeTextureMetadata metadata, String sourcePack) {
            super(name, new FrameSize(source.width, source.height), image,
                    AnimationMetadataSection.f_119012_, metadata);
            this.source = source;
            this.sourcePack = sourcePack;
        }

        private void attach(ResourceLocation name, int x, int y) {
            atlas = name;
            atlasX = x;
            atlasY = y;
        }

        ResourceLocation atlasName() {
            return atlas;
        }

        String sourcePack() {
            return sourcePack;
        }

        long generation() {
            return generation;
        }

        boolean stopped() {
            return stopped || closed;
        }

        boolean initialized() {
            return gpu != null;
        }

        /**
         * True for a new tick to submit or a result waiting to be published. With ticks 5 and
         * submittedTick 5, it is true only while gpu.pending() holds.
         */
        boolean needsFrame() {
            return !stopped() && ticks > 0L
                    && (ticks != submittedTick || gpu != null && gpu.pending());
        }

        boolean needsSubmission() {
            return !stopped() && ticks > 0L && ticks != submittedTick;
        }

        int texels() {
            return source.width * source.height;
        }

        long submissions() {
            return submissions;
        }

        /**
         * Sums 16 bytes per texel and 8 per texel over the mip levels. For 16x16 the level count
         * is min(f_243731_.length, 5). With all 5 levels that gives 256+64+16+4+1 = 341 mip
         * texels, so 4096 + 2728 = 6824 bytes.
         */
        long gpuBytes() {
            if (reservedBytes != 0L) {
                return reservedBytes;
            }
            long mipTexels = 0L;
            int mipmapLevels = Math.min(f_243731_.length,
                    32 - Integer.numberOfLeadingZeros(Math.min(source.width, source.height)));
            for (int level = 0; level < mipmapLevels; level++) {
                mipTexels += (long) (source.width >> level) * (source.height >> level);
            }
            return reservedBytes =
                    (long) source.width * source.height * 16L + mipTexels * 8L;
        }

        void frame(ResourceProvider resources) {
            frame(resources, true);
        }

        /**
         * With allowSubmission false, frame only publishes pending output: it neither builds the
         * GPU objects nor submits a tick.
         */
        void frame(ResourceProvider resources, boolean allowSubmission) {
            if (closed || stopped || ticks == 0L) {
                return;
            }
            try {
                // Built lazily on the first allowed frame after a tick. They are built again if
                // releaseGpu cleared them while the sprite was not stopped.
                if (gpu == null) {
                    if (!allowSubmission) {
                        return;
                    }
                    programs = new GoldenMaterialGpu.Programs(resources);
                    gpu = new GoldenMaterialGpu(programs, source.width, source.height,
                            source.gray, source.regions, source.coordinates,
                            f_243731_,
                            source.palette, source.ampScale, source.timeScale,
                            source.staticBorder);
                    LogUtils.getLogger().info(
                            "Golden material backend=GPU-resident sprite={} atlas={} pack={} generation={} textureBytes={}",
                            m_246162_(), atlas, sourcePack, generation, gpuBytes());
                }
                if (gpu.pending()) {
                    // Set before publishing, so a publish that fails partway still leads stop to
                    // restore the atlas.
                    wroteAtlas = true;
                    // A false result is retried on the next frame. Once the result has been
                    // pending for more than two seconds (2_000_000_000 ns), the sprite is stopped.
                    if (!gpu.publish(atlasId, atlasX, atlasY)) {
                        busyFrames++;
                        if (gpu.pendingNanos() > 2_000_000_000L) {
                            stop("GPU-completion-timeout", null);
                        }
                        return;
                    }
                    publications++;
                }
                // A submission only follows a successful publish or a GPU with nothing pending,
                // and happens once per tick value.
                if (submittedTick == ticks || !allowSubmission) {
                    return;
                }
                // The time passed is ticks / 20, so tick 40 gives 2.0.
                gpu.submit(ticks / 20.0D);
                submissions++;
                submittedTick = ticks;
            } catch (IOException | RuntimeException failure) {
                // A failure stops the sprite here instead of propagating out of frame.
                stop("GPU-pipeline-failure", failure);
            }
        }

        private void stop(String reason, Throwable failure) {
            // Set first so that frame, the ticker and needsFrame stop acting before cleanup
            // begins.
            stopped = true;
            releaseGpu();
            GoldenMaterialRuntime.diagnostic(this, reason, failure);
            if (!wroteAtlas) {
                return;
            }
            // Binds the atlas texture and calls m_246850_ at the stored position inside a
            // GoldenMaterialState scope. A restore failure is only reported, and wroteAtlas is
            // cleared either way.
            try (GoldenMaterialState ignored = new GoldenMaterialState(true)) {
                GL11.glBindTexture(3553, atlasId);
                m_246850_(atlasX, atlasY);
                GoldenMaterialGpu.check("original PNG restoration");
            } catch (RuntimeException restoreFailure) {
                GoldenMaterialRuntime.diagnostic(this,
                        "original-PNG-restore-failed", restoreFailure);
            }
            wroteAtlas = false;
        }

        /**
         * Closes the GPU state before the programs it was built from. Nulling both makes
         * initialized() false and lets frame rebuild them.
         */
        void releaseGpu() {
            if (gpu != null) {
                gpu.close();
                gpu = null;
            }
            if (programs != null) {
                programs.close();
                programs = null;
            }
        }

        @Override
        public SpriteTicker m_246786_() {
            // No ticker is made once the sprite is closed, stopped, already registered or not yet
            // attached.
            if (closed || stopped || registered || atlas == null) {
                return null;
            }
            // The value queried with 32873 is kept as atlasId.
            atlasId = GL11.glGetInteger(32873);
            registered = GoldenMaterialRuntime.register(this);
            // A failed registration stops the sprite, so it stays static.
            if (!registered) {
                stopped = true;
                GoldenMaterialRuntime.diagnostic(this,
                        "GL33-unavailable-or-resource-budget", null);
                return null;
            }
            return new SpriteTicker() {
                @Override
                public void m_247697_(int x, int y) {
                    // Ticks stop counting once the sprite is closed or stopped.
                    if (!closed && !stopped) {
                        Contents.this.ticks++;
                    }
                }

                @Override
                public void close() {
                }
            };
        }

        /**
         * synchronized plus the closed check makes this run once. closed takes effect at once. The
         * cleanup runs on the render thread, either directly or queued through recordRenderCall.
         */
        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (RenderSystem.isOnRenderThread()) {
                closeOwned();
            } else {
                RenderSystem.recordRenderCall(this::closeOwned);
            }
        }

        private void closeOwned() {
            // Deregisters from the runtime before the base contents are closed.
            GoldenMaterialRuntime.remove(this);
            super.close();
        }

    }

}
