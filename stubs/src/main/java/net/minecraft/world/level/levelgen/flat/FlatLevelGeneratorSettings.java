// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * The settings of a flat world. The stand-in keeps no layers or structure overrides, so the codec
 * has nothing to write and reads back empty settings.
 */
public class FlatLevelGeneratorSettings {
    public static final Codec<FlatLevelGeneratorSettings> f_70347_ = Codec.unit(() -> new FlatLevelGeneratorSettings(Optional.empty()));

    private final Optional<HolderSet<StructureSet>> structureOverrides;

    public FlatLevelGeneratorSettings(Optional<HolderSet<StructureSet>> structureOverrides) {
        this.structureOverrides = structureOverrides;
    }

    public Optional<HolderSet<StructureSet>> m_209810_() {
        return structureOverrides;
    }
}
