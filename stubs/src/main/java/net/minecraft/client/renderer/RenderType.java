// Stand-in for net.minecraft.client.renderer.RenderType (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * A named way of drawing: vertex format, primitive mode, buffer size and render state. The
 * factory methods hand out one shared instance per name and arguments, so identity comparisons hold.
 */
public abstract class RenderType extends RenderStateShard {
    private static final Map<List<Object>, RenderType> SHARED = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode,
                                                int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                                                CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType shared(String name, VertexFormat format, VertexFormat.Mode mode, boolean sort,
                                     ResourceLocation texture, Object... args) {
        List<Object> key = new java.util.ArrayList<>();
        key.add(name);
        key.addAll(Arrays.asList(args));
        return SHARED.computeIfAbsent(key, k -> {
            CompositeState.CompositeStateBuilder builder = CompositeState.m_110628_();
            if (texture != null) {
                // Only the texture shard is set. The game's types also set shader, transparency,
                // cull, lightmap and overlay shards, so translucent and no-cull types here keep
                // the builder's opaque, culled defaults.
                builder.m_173290_(new TextureStateShard(texture, false, false));
            }
            // Every type gets a 256-byte buffer here, while the game gives many types, such as
            // solid and translucent, far larger buffers.
            return m_173215_(name, format, mode, 256, true, sort, builder.m_110691_(false));
        });
    }

    private static RenderType entity(String name, ResourceLocation texture, boolean sort, Object... args) {
        return shared(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, sort, texture, args);
    }

    public static RenderType m_110451_() {
        return shared("solid", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, false, null);
    }

    public static RenderType m_110457_() {
        return shared("cutout_mipped", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, false, null);
    }

    public static RenderType m_110463_() {
        return shared("cutout", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, false, null);
    }

    public static RenderType m_110466_() {
        return shared("translucent", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, true, null);
    }

    public static RenderType m_110431_(ResourceLocation texture) {
        return entity("armor_cutout_no_cull", texture, false, texture);
    }

    public static RenderType m_110436_(ResourceLocation texture, float u, float v) {
        // The u and v offsets only select the shared instance here. The game's swirl type uses
        // them to scroll its texture.
        return entity("energy_swirl", texture, true, texture, u, v);
    }

    public static RenderType m_110443_(ResourceLocation texture, boolean outline) {
        return entity("entity_cutout_no_cull", texture, false, texture, outline);
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        return entity("entity_solid", texture, false, texture);
    }

    public static RenderType m_110448_(ResourceLocation texture, boolean outline) {
        return entity("entity_cutout_no_cull_z_offset", texture, false, texture, outline);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return entity("entity_cutout", texture, false, texture);
    }

    public static RenderType m_110454_(ResourceLocation texture, boolean outline) {
        return entity("entity_translucent", texture, true, texture, outline);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return m_110443_(texture, true);
    }

    public static RenderType m_110467_(ResourceLocation texture) {
        return entity("item_entity_translucent_cull", texture, true, texture);
    }

    public static RenderType m_110470_(ResourceLocation texture) {
        return entity("entity_translucent_cull", texture, true, texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return m_110454_(texture, true);
    }

    public static RenderType m_110476_(ResourceLocation texture) {
        return entity("entity_smooth_cutout", texture, false, texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return entity("eyes", texture, false, texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture, true, texture);
    }

    public static RenderType m_110497_(ResourceLocation texture) {
        return shared("text", DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, false, texture, texture);
    }

    public static RenderType m_110502_() {
        return shared("lightning", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, false, null);
    }

    public static RenderType lightning() {
        return m_110502_();
    }

    public static RenderType m_110504_() {
        return shared("lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, false, null);
    }

    private static RenderType glint(String name) {
        return shared(name, DefaultVertexFormat.f_85817_, VertexFormat.Mode.QUADS, false, null);
    }

    public static RenderType m_110481_() {
        return glint("glint_translucent");
    }

    public static RenderType m_110484_() {
        return glint("glint");
    }

    public static RenderType m_110487_() {
        return glint("glint_direct");
    }

    public static RenderType m_110490_() {
        return glint("entity_glint");
    }

    public static RenderType m_110493_() {
        return glint("entity_glint_direct");
    }

    public static RenderType m_110496_() {
        return glint("armor_glint");
    }

    public static RenderType m_110499_() {
        return glint("armor_entity_glint");
    }

    public static RenderType m_285907_() {
        return shared("gui", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, false, null);
    }

    public static RenderType m_286086_() {
        return shared("gui_overlay", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, false, null);
    }

    public VertexFormat m_110508_() {
        return format;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    public int m_110507_() {
        return bufferSize;
    }

    public boolean m_110405_() {
        return affectsCrumbling;
    }

    public Optional<RenderType> m_7280_() {
        return Optional.empty();
    }

    /** Ends the builder and hands its buffer to the (inert) uploader between setup and clear. */
    public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
        if (!builder.m_85732_()) {
            return;
        }
        if (sortOnUpload) {
            builder.m_277127_(sorting);
        }
        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        m_110185_();
        BufferUploader.m_231202_(rendered);
        m_110188_();
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;
        private final Optional<RenderType> outline;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::m_110185_),
                    () -> state.states.forEach(RenderStateShard::m_110188_));
            this.state = state;
            // Always empty in this stub, and shared builds pass affectsOutline false. In the game,
            // an entity type whose state affects the outline answers its outline render type here.
            this.outline = Optional.empty();
        }

        @Override
        public Optional<RenderType> m_7280_() {
            return outline;
        }

        @Override
        public String toString() {
            return "RenderType[" + f_110133_ + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        private final EmptyTextureStateShard textureState;
        private final boolean affectsOutline;
        final ImmutableList<RenderStateShard> states;

        private CompositeState(EmptyTextureStateShard textureState, boolean affectsOutline,
                               ImmutableList<RenderStateShard> states) {
            this.textureState = textureState;
            this.affectsOutline = affectsOutline;
            this.states = states;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + states + ", outline=" + affectsOutline + "]";
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = new EmptyTextureStateShard();
            private ShaderStateShard shaderState = new ShaderStateShard();
            private TransparencyStateShard transparencyState = f_110134_;
            private DepthTestStateShard depthTestState = f_110113_;
            private CullStateShard cullState = f_110158_;
            private LightmapStateShard lightmapState = f_110153_;
            private OverlayStateShard overlayState = new OverlayStateShard(false);
            private LayeringStateShard layeringState = new LayeringStateShard("no_layering", () -> { }, () -> { });
            private OutputStateShard outputState = new OutputStateShard("main_target", () -> { }, () -> { });
            private WriteMaskStateShard writeMaskState = f_110114_;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard state) {
                this.textureState = state;
                return this;
            }

            public CompositeStateBuilder m_173292_(ShaderStateShard state) {
                this.shaderState = state;
                return this;
            }

            public CompositeStateBuilder m_110685_(TransparencyStateShard state) {
                this.transparencyState = state;
                return this;
            }

            public CompositeStateBuilder m_110663_(DepthTestStateShard state) {
                this.depthTestState = state;
                return this;
            }

            public CompositeStateBuilder m_110661_(CullStateShard state) {
                this.cullState = state;
                return this;
            }

            public CompositeStateBuilder m_110671_(LightmapStateShard state) {
                this.lightmapState = state;
                return this;
            }

            public CompositeStateBuilder m_110677_(OverlayStateShard state) {
                this.overlayState = state;
                return this;
            }

            public CompositeStateBuilder m_110669_(LayeringStateShard state) {
                this.layeringState = state;
                return this;
            }

            public CompositeStateBuilder m_110675_(OutputStateShard state) {
                this.outputState = state;
                return this;
            }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard state) {
                this.writeMaskState = state;
                return this;
            }

            public CompositeState m_110691_(boolean affectsOutline) {
                // The game's composite state also carries texturing, line-width and colour-logic
                // shards, which this builder has neither fields nor setters for.
                return new CompositeState(textureState, affectsOutline, ImmutableList.of(textureState, shaderState,
                        transparencyState, depthTestState, cullState, lightmapState, overlayState, layeringState,
                        outputState, writeMaskState));
            }
        }
    }
}
