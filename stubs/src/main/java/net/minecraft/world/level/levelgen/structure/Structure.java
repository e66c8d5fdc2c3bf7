// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A configured structure: decides where in a chunk it starts and which pieces it lays out. */
public abstract class Structure {
    private final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public StructureSettings settings() {
        return settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> m_226567_(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(Structure::settings);
    }

    public static <S extends Structure> Codec<S> m_226607_(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.create(instance -> instance.group(m_226567_(instance)).apply(instance, factory));
    }

    protected abstract Optional<GenerationStub> m_214086_(GenerationContext context);

    public abstract StructureType<?> m_213658_();

    /**
     * The stand-in keeps no biome, spawn or terrain settings for structures, so the settings are
     * empty and write nothing.
     */
    public record StructureSettings() {
        public static final MapCodec<StructureSettings> CODEC = Codec.unit(StructureSettings::new).fieldOf("settings");
    }

    public record GenerationContext(ChunkGenerator f_226622_, RandomState f_226624_, StructureTemplateManager f_226625_,
            RandomSource f_226626_, long f_226627_, ChunkPos f_226628_, LevelHeightAccessor f_226629_) {
    }

    /** Where a structure starts and how its pieces are laid out from there. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
