package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

/**
 * Durable progress of one workshop job for a project revision. A capture counts chunk tasks in
 * taskIndex of taskCount; validation and cleanup walk pieces (pieceIndex) and the blocks of the
 * current piece (cursor), with taskCount holding the piece count. validationTarget and rotation
 * are set for validation jobs only. conflicts counts blocks that could not be placed; lastError is
 * the message of a failure, empty otherwise.
 */
public record WorkshopJobRecord(UUID id, UUID projectId, long revision, ResourceLocation dimension,
                                WorkshopJobPhase phase, int taskCount, int taskIndex, int pieceIndex, int cursor,
                                @Nullable BlockPos validationTarget, Rotation rotation, int conflicts,
                                String lastError) {
    /** Written as FormatVersion; load rejects any other value. */
    public static final int FORMAT = 1;

    public WorkshopJobRecord {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(projectId, "projectId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(rotation, "rotation");
        lastError = lastError == null ? "" : lastError;
    }

    /** The same job in the next phase and position; the last error is kept. */
    public WorkshopJobRecord progress(WorkshopJobPhase next, int nextTaskIndex, int nextPieceIndex,
                                      int nextCursor, int nextConflicts) {
        return new WorkshopJobRecord(id, projectId, revision, dimension, next, taskCount, nextTaskIndex,
                nextPieceIndex, nextCursor, validationTarget, rotation, nextConflicts, lastError);
    }

    /** The job ended FAILED at its current position with the given message. */
    public WorkshopJobRecord fail(String message) {
        return new WorkshopJobRecord(id, projectId, revision, dimension, WorkshopJobPhase.FAILED, taskCount,
                taskIndex, pieceIndex, cursor, validationTarget, rotation, conflicts, message);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", FORMAT);
        tag.m_128362_("Id", id);
        tag.m_128362_("ProjectId", projectId);
        tag.m_128356_("Revision", revision);
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128359_("Phase", phase.name());
        tag.m_128405_("TaskCount", taskCount);
        tag.m_128405_("TaskIndex", taskIndex);
        tag.m_128405_("PieceIndex", pieceIndex);
        tag.m_128405_("Cursor", cursor);
        if (validationTarget != null) tag.m_128365_("ValidationTarget", NbtUtils.m_129224_(validationTarget));
        tag.m_128359_("Rotation", rotation.name());
        tag.m_128405_("Conflicts", conflicts);
        tag.m_128359_("LastError", lastError);
        return tag;
    }

    static WorkshopJobRecord load(CompoundTag tag) {
        if (tag.m_128451_("FormatVersion") != FORMAT) throw new IllegalArgumentException("workshop job version");
        return new WorkshopJobRecord(tag.m_128342_("Id"), tag.m_128342_("ProjectId"), tag.m_128454_("Revision"),
                new ResourceLocation(tag.m_128461_("Dimension")), WorkshopJobPhase.valueOf(tag.m_128461_("Phase")),
                tag.m_128451_("TaskCount"), tag.m_128451_("TaskIndex"), tag.m_128451_("PieceIndex"),
                tag.m_128451_("Cursor"),
                tag.m_128425_("ValidationTarget", 10) ? NbtUtils.m_129239_(tag.m_128469_("ValidationTarget")) : null,
                Rotation.valueOf(tag.m_128461_("Rotation")), tag.m_128451_("Conflicts"), tag.m_128461_("LastError"));
    }
}
