// Stand-in for net.minecraft.client.resources.model.SimpleBakedModel (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A baked model holding its quads: unculled ones and ones culled per side. */
public class SimpleBakedModel implements BakedModel {
    protected final List<BakedQuad> f_119476_;
    protected final Map<Direction, List<BakedQuad>> f_119477_;
    protected final boolean f_119478_;
    protected final boolean f_119479_;
    protected final boolean f_119480_;
    protected final TextureAtlasSprite f_119481_;
    protected final ItemTransforms f_119482_;
    protected final ItemOverrides f_119483_;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces,
                            boolean hasAmbientOcclusion, boolean usesBlockLight, boolean isGui3d,
                            TextureAtlasSprite particleIcon, ItemTransforms transforms, ItemOverrides overrides) {
        this.f_119476_ = unculledFaces;
        this.f_119477_ = culledFaces;
        this.f_119478_ = hasAmbientOcclusion;
        this.f_119479_ = isGui3d;
        this.f_119480_ = usesBlockLight;
        this.f_119481_ = particleIcon;
        this.f_119482_ = transforms;
        this.f_119483_ = overrides;
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return side == null ? f_119476_ : f_119477_.getOrDefault(side, List.of());
    }

    @Override
    public boolean m_7541_() {
        return f_119478_;
    }

    @Override
    public boolean m_7539_() {
        return f_119479_;
    }

    @Override
    public boolean m_7547_() {
        return f_119480_;
    }

    @Override
    public boolean m_7521_() {
        return false;
    }

    @Override
    public TextureAtlasSprite m_6160_() {
        return f_119481_;
    }

    @Override
    public ItemTransforms m_7442_() {
        return f_119482_;
    }

    @Override
    public ItemOverrides m_7343_() {
        return f_119483_;
    }

    /** Collects quads and settings, then builds the model. */
    public static class Builder {
        private final List<BakedQuad> unculledFaces = new ArrayList<>();
        private final Map<Direction, List<BakedQuad>> culledFaces = new EnumMap<>(Direction.class);
        private final ItemOverrides overrides;
        private final boolean hasAmbientOcclusion;
        private final boolean usesBlockLight;
        private final boolean isGui3d;
        private final ItemTransforms transforms;
        private TextureAtlasSprite particleIcon;

        public Builder(boolean hasAmbientOcclusion, boolean usesBlockLight, boolean isGui3d, ItemTransforms transforms,
                       ItemOverrides overrides) {
            this.hasAmbientOcclusion = hasAmbientOcclusion;
            this.usesBlockLight = usesBlockLight;
            this.isGui3d = isGui3d;
            this.transforms = transforms;
            this.overrides = overrides;
        }

        public Builder m_119530_(Direction side, BakedQuad quad) {
            culledFaces.computeIfAbsent(side, key -> new ArrayList<>()).add(quad);
            return this;
        }

        public Builder m_119526_(BakedQuad quad) {
            unculledFaces.add(quad);
            return this;
        }

        public Builder m_119528_(TextureAtlasSprite sprite) {
            this.particleIcon = sprite;
            return this;
        }

        /**
         * This stub builds even when no particle sprite was set and leaves it null, whereas the
         * game's builder throws a RuntimeException for a missing particle.
         */
        public BakedModel m_119533_() {
            return new SimpleBakedModel(unculledFaces, culledFaces, hasAmbientOcclusion, usesBlockLight, isGui3d,
                    particleIcon, transforms, overrides);
        }
    }
}
