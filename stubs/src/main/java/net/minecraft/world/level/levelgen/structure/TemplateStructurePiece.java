// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.TemplateStructurePiece (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A structure piece made of a saved template placed at a position with place settings. */
public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String f_163658_;
    protected StructureTemplate f_73656_;
    protected StructurePlaceSettings f_73657_;
    protected BlockPos f_73658_;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager,
            ResourceLocation location, String templateName, StructurePlaceSettings placeSettings, BlockPos templatePosition) {
        super(type, genDepth, boxOf(manager.m_230359_(location), placeSettings, templatePosition));
        this.f_163658_ = templateName;
        this.f_73658_ = templatePosition;
        this.f_73656_ = manager.m_230359_(location);
        this.f_73657_ = placeSettings;
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager,
            Function<ResourceLocation, StructurePlaceSettings> placeSettings) {
        // The box read from the tag's "BB" is kept, while the game's constructor replaces it with
        // the box the loaded template gives at its position and settings.
        super(type, tag);
        this.f_163658_ = tag.m_128461_("Template");
        this.f_73658_ = new BlockPos(tag.m_128451_("TPX"), tag.m_128451_("TPY"), tag.m_128451_("TPZ"));
        ResourceLocation location = new ResourceLocation(f_163658_);
        this.f_73656_ = manager.m_230359_(location);
        this.f_73657_ = placeSettings.apply(location);
    }

    private static BoundingBox boxOf(StructureTemplate template, StructurePlaceSettings settings, BlockPos position) {
        return template.m_74633_(settings, position);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("TPX", f_73658_.m_123341_());
        tag.m_128405_("TPY", f_73658_.m_123342_());
        tag.m_128405_("TPZ", f_73658_.m_123343_());
        tag.m_128359_("Template", f_163658_);
    }

    /** Places the template at its position with the piece's settings. */
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // This stub ignores chunkBox, so placement isn't clipped to the chunk as it is in the
        // game. It also never calls m_213704_ for data markers.
        f_73656_.m_230328_(level, f_73658_, pivot, f_73657_, random, 2);
    }

    protected abstract void m_213704_(String name, BlockPos position, ServerLevelAccessor level, RandomSource random,
            BoundingBox boundingBox);
}
