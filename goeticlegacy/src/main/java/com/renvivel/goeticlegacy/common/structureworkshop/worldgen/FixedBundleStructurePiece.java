/*
 * Template piece used for both fixed and room pieces, carrying the chosen rotation so that a saved
 * piece can be rebuilt. New pieces build their placement settings from the rotation directly.
 * Loaded pieces read the rotation back from the tag written on save.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.worldgen;

import com.renvivel.goeticlegacy.registries.ModStructureWorkshopRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class FixedBundleStructurePiece extends TemplateStructurePiece {
    public FixedBundleStructurePiece(StructureTemplateManager manager, ResourceLocation template, BlockPos position, Rotation rotation) {
        // The template id doubles as the template name string, and depth is fixed at 0.
        super(ModStructureWorkshopRegistries.FIXED_BUNDLE_PIECE.get(), 0, manager, template, template.toString(), settings(rotation), position);
    }

    public FixedBundleStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        // The settings factory receives the rotation stored in the loaded tag, so it relies on the
        // save step writing that rotation under the same key.
        super(ModStructureWorkshopRegistries.FIXED_BUNDLE_PIECE.get(), tag, context.f_226956_(), ignored -> settings(readRotation(tag)));
    }

    private static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings()
                .m_74379_(rotation)
                .m_74377_(Mirror.NONE)
                .m_74392_(false)
                .m_163782_(false)
                .m_74383_(BlockIgnoreProcessor.f_74046_);
    }

    /**
     * A rotation name that Rotation.valueOf rejects falls back to NONE instead of failing the
     * load.
     */
    private static Rotation readRotation(CompoundTag tag) {
        try {
            return Rotation.valueOf(tag.m_128461_("WorkshopRotation"));
        } catch (IllegalArgumentException ignored) {
            return Rotation.NONE;
        }
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        // Saves the current rotation by enum name so that readRotation can restore it.
        tag.m_128359_("WorkshopRotation", f_73657_.m_74404_().name());
    }

    @Override
    protected void m_213704_(String name, BlockPos position, ServerLevelAccessor level, RandomSource random, BoundingBox boundingBox) {
        // Marker blocks are not interpreted here; the call only passes the position to the level
        // with false.
        level.m_7471_(position, false);
    }
}
