// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** Something world generation places at a position, configured by FC. */
public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configurationCodec;

    public Feature(Codec<FC> configurationCodec) {
        this.configurationCodec = configurationCodec;
    }

    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);
}
