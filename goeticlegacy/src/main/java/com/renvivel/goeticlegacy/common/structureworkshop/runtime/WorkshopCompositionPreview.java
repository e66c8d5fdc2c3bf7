/*
 * Holds the saved state of one composition preview for a project: its placement (dimension,
 * target, rotation, seed), an approval fingerprint, a phase with progress counters, the placed
 * pieces, the room selections and the last error. progress and fail return new copies that change
 * only the phase, counters or error, so a preview is never modified in place. save writes FORMAT,
 * while load accepts 1 or 2 and rebuilds the nested pieces and selections through their own save
 * and load.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

public record WorkshopCompositionPreview(UUID projectId, UUID operationId, long revision,
                                         ResourceLocation dimension, BlockPos target, Rotation rotation,
                                         long seed, String approvalFingerprint, Phase phase,
                                         int pieceIndex, int cursor, int conflicts,
                                         List<Piece> pieces, List<Selection> selections,
                                         String lastError) {

    public static final int FORMAT = 2;

    /**
     * Copies both lists, turns a null error into an empty string, and rejects a revision below 1
     * or any negative pieceIndex, cursor or conflict count.
     */
    public WorkshopCompositionPreview {
        pieces = List.copyOf(pieces); selections = List.copyOf(selections);
        lastError = lastError == null ? "" : lastError;
        if (revision < 1 || pieceIndex < 0 || cursor < 0 || conflicts < 0) throw new IllegalArgumentException();
    }

    /**
     * The current lastError is carried over, so moving out of FAILED through progress keeps the
     * old message.
     */
    public WorkshopCompositionPreview progress(Phase next, int pieceIndex, int cursor, int conflicts) {
        return new WorkshopCompositionPreview(projectId, operationId, revision, dimension, target, rotation,
                seed, approvalFingerprint, next, pieceIndex, cursor, conflicts, pieces, selections, lastError);
    }

    /**
     * The counters stay where they stood, so the saved record shows how far work had got; a null
     * error ends up as an empty string through the constructor.
     */
    public WorkshopCompositionPreview fail(String error) {
        return new WorkshopCompositionPreview(projectId, operationId, revision, dimension, target, rotation,
                seed, approvalFingerprint, Phase.FAILED, pieceIndex, cursor, conflicts, pieces, selections, error);
    }

    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.m_128405_("FormatVersion", FORMAT); out.m_128362_("ProjectId", projectId); out.m_128362_("OperationId", operationId);
        out.m_128356_("Revision", revision); out.m_128359_("Dimension", dimension.toString()); out.m_128365_("Target", NbtUtils.m_129224_(target));
        out.m_128359_("Rotation", rotation.name()); out.m_128356_("Seed", seed); out.m_128359_("ApprovalFingerprint", approvalFingerprint);
        out.m_128359_("Phase", phase.name()); out.m_128405_("PieceIndex", pieceIndex); out.m_128405_("Cursor", cursor);
        out.m_128405_("Conflicts", conflicts); out.m_128359_("LastError", lastError); ListTag rawPieces = new ListTag(); pieces.forEach(value -> rawPieces.add(value.save()));
        out.m_128365_("Pieces", rawPieces); ListTag rawSelections = new ListTag(); selections.forEach(value -> rawSelections.add(value.save()));
        out.m_128365_("Selections", rawSelections); return out;
    }

    public static WorkshopCompositionPreview load(CompoundTag in) {
        // A dimension string that does not parse gives null and is rejected here, before the
        // constructor runs.
        int version = in.m_128451_("FormatVersion"); if (version != 1 && version != 2) throw new IllegalArgumentException("composition preview version");
        ResourceLocation dimension = ResourceLocation.m_135820_(in.m_128461_("Dimension")); if (dimension == null) throw new IllegalArgumentException("invalid preview dimension");
        // 10 = compound tag type
        ArrayList<Piece> pieces = new ArrayList<>(); ListTag rawPieces = in.m_128437_("Pieces", 10);
        for (int i = 0; i < rawPieces.size(); i++) pieces.add(Piece.load(rawPieces.m_128728_(i)));
        ArrayList<Selection> selections = new ArrayList<>(); ListTag rawSelections = in.m_128437_("Selections", 10);
        for (int i = 0; i < rawSelections.size(); i++) selections.add(Selection.load(rawSelections.m_128728_(i)));
        // Rotation and Phase are read with valueOf, so an unknown name throws
        // IllegalArgumentException; pieces and selections keep their saved order.
        return new WorkshopCompositionPreview(in.m_128342_("ProjectId"), in.m_128342_("OperationId"), in.m_128454_("Revision"),
                dimension, NbtUtils.m_129239_(in.m_128469_("Target")), Rotation.valueOf(in.m_128461_("Rotation")), in.m_128454_("Seed"),
                in.m_128461_("ApprovalFingerprint"), Phase.valueOf(in.m_128461_("Phase")), in.m_128451_("PieceIndex"),
                in.m_128451_("Cursor"), in.m_128451_("Conflicts"), pieces, selections, in.m_128461_("LastError"));
    }

    /**
     * The three helpers overlap: ACCEPTED is both accepted and placed, CLEANED is accepted but not
     * placed, FAILED is placed but not active, and DISCARDED belongs to none of them.
     */
    public enum Phase {
        BUILDING, READY, ACCEPTED, CLEANING_UNACCEPTED, CLEANING_ACCEPTED, CLEANED, DISCARDED, FAILED;

        public boolean active() { return this == BUILDING || this == CLEANING_UNACCEPTED || this == CLEANING_ACCEPTED; }

        public boolean accepted() { return this == ACCEPTED || this == CLEANED; }

        public boolean placed() { return this == READY || this == ACCEPTED || this == FAILED; }
    }

    public record Piece(int index, StructureRef.Blob content, Vec3i size, BlockPos templatePosition, Rotation rotation) {
        CompoundTag save() {
            CompoundTag out = new CompoundTag(); out.m_128405_("Index", index); out.m_128359_("Content", content.blobId());
            out.m_128385_("Size", new int[] {size.m_123341_(), size.m_123342_(), size.m_123343_()});
            out.m_128365_("TemplatePosition", NbtUtils.m_129224_(templatePosition)); out.m_128359_("Rotation", rotation.name()); return out;
        }
        static Piece load(CompoundTag in) {
            // Size must come back as exactly three ints, and they are handed to the Vec3i
            // constructor in the order save wrote them.
            int[] size = in.m_128465_("Size"); if (size.length != 3) throw new IllegalArgumentException("preview piece size");
            return new Piece(in.m_128451_("Index"), new StructureRef.Blob(in.m_128461_("Content")), new Vec3i(size[0], size[1], size[2]),
                    NbtUtils.m_129239_(in.m_128469_("TemplatePosition")), Rotation.valueOf(in.m_128461_("Rotation")));
        }
    }

    /**
     * Records which room filled a slot and whether it was a fallback, and can also record an
     * attachment: its own placement index, the parent's placement index and the connector ids on
     * both sides.
     */
    public record Selection(String slotId, ResourceLocation roomId, boolean fallback, int placementIndex,
                            int parentPlacementIndex, String parentConnector, String entryConnector) {
        /**
         * Uses -1 for both indexes and empty connectors, the same values load uses when those keys
         * are absent.
         */
        public Selection(String slotId, ResourceLocation roomId, boolean fallback) {
            this(slotId, roomId, fallback, -1, -1, "", "");
        }

        /**
         * Null connectors become empty strings, so save never writes null text.
         */
        public Selection { parentConnector = parentConnector == null ? "" : parentConnector;
            entryConnector = entryConnector == null ? "" : entryConnector; }

        CompoundTag save() {
            CompoundTag out = new CompoundTag(); out.m_128359_("Slot", slotId); out.m_128359_("Room", roomId.toString());
            out.m_128379_("Fallback", fallback); out.m_128405_("PlacementIndex", placementIndex);
            out.m_128405_("ParentPlacementIndex", parentPlacementIndex); out.m_128359_("ParentConnector", parentConnector);
            out.m_128359_("EntryConnector", entryConnector); return out;
        }

        /**
         * A missing PlacementIndex or ParentPlacementIndex key reads as -1 instead of 0, matching
         * the short constructor; a room id that fails to parse is rejected.
         */
        static Selection load(CompoundTag in) {
            ResourceLocation room = ResourceLocation.m_135820_(in.m_128461_("Room")); if (room == null) throw new IllegalArgumentException("preview room id");
            return new Selection(in.m_128461_("Slot"), room, in.m_128471_("Fallback"),
                    in.m_128441_("PlacementIndex") ? in.m_128451_("PlacementIndex") : -1,
                    in.m_128441_("ParentPlacementIndex") ? in.m_128451_("ParentPlacementIndex") : -1,
                    in.m_128461_("ParentConnector"), in.m_128461_("EntryConnector"));
        }
    }
}
